// Stand-in for the host server's node affiliations interface.
package telnolor.pubsub.repository;

import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.xmpp.jid.BareJID;

/** The affiliations of one node. */
public interface IAffiliations {

	/** Sets the user's affiliation; {@code none} removes the user. */
	void addAffiliation(BareJID jid, Affiliation affiliation);

	UsersAffiliation[] getAffiliations();
}
