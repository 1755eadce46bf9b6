// Stand-in for the host server's cached node subscriptions interface.
package telnolor.pubsub.repository.cached;

import java.util.Map;

import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

/** Cached subscriptions that remember what changed since they were last written. */
public interface ISubscriptionsCached
		extends ISubscriptions {

	/** Returns the live map of changes since the last write, not a copy. */
	Map<BareJID, UsersSubscription> getChanged();

	/** Clears the map of changes. */
	void resetChangedFlag();
}
