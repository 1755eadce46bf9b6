// Stand-in for the host server's interface of components that run in a cluster.
package telnolor.cluster.api;

/** A component that gets a cluster controller and hears of nodes joining and leaving. */
public interface ClusteredComponentIfc {

	/** Gives the component the controller that carries its cluster commands. */
	void setClusterController(ClusterControllerIfc controller);

	/** Tells the component that the node of this host name joined the cluster. */
	void nodeConnected(String node);

	/** Tells the component that the node of this host name left the cluster. */
	void nodeDisconnected(String node);
}
