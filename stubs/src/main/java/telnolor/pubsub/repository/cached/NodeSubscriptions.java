// Stand-in for the host server's cached node subscriptions.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.TreeMap;

import telnolor.pubsub.Subscription;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

/** Sorted by user, from a copy of the given map. A removal records the none value as the change. */
public class NodeSubscriptions
		implements ISubscriptionsCached {

	private final Map<BareJID, UsersSubscription> subscriptions;
	private final Map<BareJID, UsersSubscription> changed = new TreeMap<>();

	public NodeSubscriptions(Map<BareJID, UsersSubscription> subscriptions) {
		this.subscriptions = new TreeMap<>(subscriptions);
	}

	@Override
	public void addSubscription(UsersSubscription subscription) {
		if (subscription.getSubscription() == Subscription.none) {
			subscriptions.remove(subscription.getJid());
		} else {
			subscriptions.put(subscription.getJid(), subscription);
		}
		changed.put(subscription.getJid(), subscription);
	}

	@Override
	public UsersSubscription[] getSubscriptions() {
		return subscriptions.values().toArray(new UsersSubscription[0]);
	}

	@Override
	public Map<BareJID, UsersSubscription> getChanged() {
		return changed;
	}

	@Override
	public void resetChangedFlag() {
		changed.clear();
	}
}
