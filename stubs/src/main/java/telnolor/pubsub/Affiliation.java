// Stand-in for the host server's pubsub affiliation enum.
package telnolor.pubsub;

public enum Affiliation {
	none,
	member,
	publisher,
	owner,
	outcast
}
