// Stand-in for the host server's node affiliations interface.
package telnolor.pubsub.repository;

import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.xmpp.jid.BareJID;

public interface IAffiliations {

	/** {@code none} removes the user. */
	void addAffiliation(BareJID jid, Affiliation affiliation);

	UsersAffiliation[] getAffiliations();
}
