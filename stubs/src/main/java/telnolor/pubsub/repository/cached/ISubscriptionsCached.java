// Stand-in for the host server's cached node subscriptions interface.
package telnolor.pubsub.repository.cached;

import java.util.Map;

import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

public interface ISubscriptionsCached
		extends ISubscriptions {

	/** Returns the live map of changes since the last write, not a copy. */
	Map<BareJID, UsersSubscription> getChanged();

	void resetChangedFlag();
}
