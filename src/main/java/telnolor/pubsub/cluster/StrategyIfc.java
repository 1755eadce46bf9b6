/*
 * Declares the pluggable clustering strategy for a publish-subscribe component. The component
 * hands it packets to route or filter, and reports node, collection, affiliation, subscription,
 * configuration, presence-capability and user changes so the strategy can react. The three setters
 * pass in the collaborators the strategy works with: the cluster controller, the configuration and
 * the component itself. Two defaults keep single-node behaviour: broadcasting does nothing and
 * local delivery is always allowed.
 */
package telnolor.pubsub.cluster;

import java.util.List;
import java.util.Map;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.ISubscriptionsCached;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface StrategyIfc {

	/**
	 * The default body is empty, so an implementation that does not override it sends no
	 * notification at all.
	 */
	default void broadcastNotification(Executor.Priority priority, BareJID serviceJID,
			String nodeName, Element notification) {

	}

	boolean filterOutPacket(Packet packet);

	/**
	 * Method returns Jids of nodes to which packet should be sent, can return all
	 * connected nodes, or return just JIDs to node which handle given node
	 * 
	 * @throws PubSubException
	 */
	List<JID> getNodesForPacket(Packet packet) throws PubSubException;

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	JID getLocalNodeJid();

	boolean isLocalNode(BareJID serviceJID, String nodeName);

	void nodeAddedToCollection(BareJID serviceJID, String nodeName, String collectionName);

	void nodeAddedToRootCollection(BareJID serviceJID, String nodeName);

	/**
	 * The affiliations map is keyed by bare user JID, one entry per affected user.
	 */
	void nodeAffiliationsChanged(BareJID serviceJID, String nodeName, Map<BareJID, UsersAffiliation> affiliations);

	void nodeRemovedFromCollection(BareJID serviceJID, String nodeName, String collectionName);

	void nodeRemovedFromRootCollection(BareJID serviceJID, String nodeName);

	void nodeConfigurationChanged(BareJID serviceJID, String nodeName, AbstractNodeConfig cfg);

	void nodeConnected(JID nodeJid);

	void nodeDisconnected(JID nodeJid);

	void nodeSubscriptionsChanged(BareJID serviceJID, String nodeName, Map<BareJID, UsersSubscription> subscriptions);

	void presenceCapsChanged(BareJID serviceJid, JID jid, String node);

	void presenceCapsRemoved(BareJID serviceJid, JID jid);

	void packetProcessed();

	void setClusterController(ClusterControllerIfc clusterController);

	void setConfig(PubSubConfig config);

	void setPubSubComponent(PubSubComponentClusteredIfc pubSubComponent);

	boolean sendException(Packet requestPacket, ComponentException exception);

	void userRemoved(BareJID userJid);

	/**
	 * Returns the configuration the caller should keep, which may differ from the one passed in.
	 */
	AbstractNodeConfig wrapNodeConfig(BareJID serviceJID, String nodeName, AbstractNodeConfig nodeConfig);

	ISubscriptionsCached newNodeSubscriptions(BareJID serviceJid, String name,
			Object nodeId,
			Map<BareJID, UsersSubscription> subscriptionsCache);

	boolean isOnlineLocally(JID jid);

	/**
	 * Returns true for every JID unless overridden, so local delivery is never suppressed by
	 * default.
	 */
	default boolean shouldBroadcastNotificationLocallyFor(JID jid) {
		return true;
	}

}
