// Stand-in for the host server's node subscriptions interface.
package telnolor.pubsub.repository;

import telnolor.pubsub.repository.stateless.UsersSubscription;

public interface ISubscriptions {

	/** A {@code none} subscription removes the user. */
	void addSubscription(UsersSubscription subscription);

	UsersSubscription[] getSubscriptions();
}
