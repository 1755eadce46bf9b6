// Stand-in for the host server's processing priorities.
package telnolor.server;

public enum Priority {
	HIGH, NORMAL, LOW
}
