// Stand-in for the host server's record of a user's affiliation with a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Affiliation;
import telnolor.xmpp.jid.BareJID;

/** An immutable pair of a user and the user's affiliation with a node. */
public class UsersAffiliation {

	private final BareJID jid;
	private final Affiliation affiliation;

	public UsersAffiliation(BareJID jid, Affiliation affiliation) {
		this.jid = jid;
		this.affiliation = affiliation;
	}

	public BareJID getJid() {
		return jid;
	}

	public Affiliation getAffiliation() {
		return affiliation;
	}
}
