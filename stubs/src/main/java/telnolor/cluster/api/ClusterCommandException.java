// Stand-in for the host server's cluster command failure.
package telnolor.cluster.api;

public class ClusterCommandException
		extends Exception {
}
