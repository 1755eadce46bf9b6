// Stand-in for the host server's interface of components that run in a cluster.
package telnolor.cluster.api;

/** Hears of nodes, by host name, joining and leaving. */
public interface ClusteredComponentIfc {

	void setClusterController(ClusterControllerIfc controller);

	void nodeConnected(String node);

	void nodeDisconnected(String node);
}
