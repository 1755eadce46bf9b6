// Stand-in for the host server's node subscriptions interface.
package telnolor.pubsub.repository;

import telnolor.pubsub.repository.stateless.UsersSubscription;

/** The subscriptions of one node. */
public interface ISubscriptions {

	/** Sets the user's subscription; a {@code none} subscription removes the user. */
	void addSubscription(UsersSubscription subscription);

	UsersSubscription[] getSubscriptions();
}
