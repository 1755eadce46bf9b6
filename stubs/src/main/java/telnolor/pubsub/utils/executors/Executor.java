// Stand-in for the host server's pubsub task executor; only its priorities are used.
package telnolor.pubsub.utils.executors;

/** Holds the priorities with which pubsub work is scheduled. */
public class Executor {

	/** The priority of a scheduled task. */
	public enum Priority {
		high,
		normal,
		low
	}
}
