// Stand-in for the host server's pubsub subscription state enum.
package telnolor.pubsub;

/** The state of a user's subscription to a pubsub node. */
public enum Subscription {
	none,
	pending,
	unconfigured,
	subscribed
}
