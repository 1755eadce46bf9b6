// Stand-in for the host server's pubsub subscription state enum.
package telnolor.pubsub;

public enum Subscription {
	none,
	pending,
	unconfigured,
	subscribed
}
