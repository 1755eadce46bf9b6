// Stand-in for the host server's cluster command failure.
package telnolor.cluster.api;

/** Thrown by a command listener that cannot run its command. */
public class ClusterCommandException
		extends Exception {

	/** Creates the exception with a message. */
	public ClusterCommandException(String message) {
		super(message);
	}

	/** Creates the exception with a message and its cause. */
	public ClusterCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
