package telnolor.pubsub.cluster;

import telnolor.xmpp.jid.JID;

/**
 * Notified about nodes being connected to or disconnected from the cluster.
 */
public interface ClusterNodesAware {

	/**
	 * Method is called when new node is added to cluster
	 *
	 * @param node JID of node connected to the cluster
	 */
	void nodeConnected(JID node);

	/**
	 * Method is called when node is removed from the cluster
	 *
	 * @param node JID of node disconnected from the cluster
	 */
	void nodeDisconnected(JID node);

}
