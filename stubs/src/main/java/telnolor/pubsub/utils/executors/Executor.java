// Stand-in for the host server's pubsub task executor; only its priorities are used.
package telnolor.pubsub.utils.executors;

public class Executor {

	public enum Priority {
		high,
		normal,
		low
	}
}
