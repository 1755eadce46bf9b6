// Stand-in for the host server's cached node affiliations interface.
package telnolor.pubsub.repository.cached;

import java.util.Map;

import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.xmpp.jid.BareJID;

public interface IAffiliationsCached
		extends IAffiliations {

	/** Returns the live map of changes since the last write, not a copy. */
	Map<BareJID, UsersAffiliation> getChanged();

	void resetChangedFlag();
}
