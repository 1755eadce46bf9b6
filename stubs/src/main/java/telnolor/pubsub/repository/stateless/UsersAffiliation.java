// Stand-in for the host server's record of a user's affiliation with a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Affiliation;
import telnolor.xmpp.jid.BareJID;

public record UsersAffiliation(BareJID jid, Affiliation affiliation) {

	public BareJID getJid() {
		return jid;
	}

	public Affiliation getAffiliation() {
		return affiliation;
	}
}
