// Stand-in for the host server's pubsub affiliation enum.
package telnolor.pubsub;

/** The affiliation of a user with a pubsub node. */
public enum Affiliation {
	none,
	member,
	publisher,
	owner,
	outcast
}
