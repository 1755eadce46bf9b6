/*
 * Base for the pubsub clustering strategies. It holds the cluster controller, config, event bus,
 * component and local node JID, and maps hashes to cluster nodes by position in the component's
 * connected-node list, local node included. setPubSubComponent derives the local node JID, so it
 * must run before nodeConnected or getLocalNodeJid is used. When another node connects,
 * requestSync is called; it does nothing here and subclasses extend it. initialize registers the
 * strategy with the event bus, and beforeUnregister removes it.
 */
package telnolor.pubsub.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.eventbus.EventBus;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.IPubSubConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.cached.ISubscriptionsCached;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public abstract class AbstractStrategy
		implements Initializable, UnregisterAware, StrategyIfc {

	protected static final String NODE_ATTR = "node";
	protected static final String[] PUBSUB_PATH = { "iq", "pubsub" };
	private static final Logger log = Logger.getLogger(AbstractStrategy.class.getCanonicalName());
	/**
	 * Names of pubsub child elements that isNodeConfigure treats as node configuration.
	 */
	protected final Set<String> nodeConfigureElemNames = new HashSet<>();
	/**
	 * Gives each command prepared without a node a distinct userId.
	 */
	private final AtomicInteger counter = new AtomicInteger();
	protected ClusterControllerIfc cl_controller;
	@Inject
	protected IPubSubConfig config;
	@Inject
	protected EventBus eventBus;
	protected JID localNodeJid;
	@Inject(bean = "service")
	protected PubSubComponentClusteredIfc pubSubComponent;

	protected AbstractStrategy() {
		nodeConfigureElemNames.add("create");
		nodeConfigureElemNames.add("configure");
		nodeConfigureElemNames.add("default");
		nodeConfigureElemNames.add("delete");
	}

	@Override
	public List<JID> getNodesConnected() {
		return pubSubComponent.getNodesConnected();
	}

	@Override
	public List<JID> getNodesConnectedWithLocal() {
		return pubSubComponent.getNodesConnectedWithLocal();
	}

	@Override
	public JID getLocalNodeJid() {
		return localNodeJid;
	}

	protected void setLocalNodeJid(JID localNodeJid) {
		this.localNodeJid = localNodeJid;
	}

	public JID getNodeForServiceJid(JID serviceJid) {
		return getNodeForHashCode(serviceJid.hashCode());
	}

	@Override
	public void nodeConnected(JID node) {
		// The local node's own connection triggers no sync.
		if (!localNodeJid.equals(node)) {
			requestSync(node);
		}
	}

	@Override
	public void nodeDisconnected(JID node) {
	}

	protected void requestSync(JID clusterNode) {
	}

	@Override
	public void setClusterController(ClusterControllerIfc clusterController) {
		this.cl_controller = clusterController;
	}

	@Override
	public void setConfig(PubSubConfig config) {
		this.config = config;
	}

	@Override
	public void setPubSubComponent(PubSubComponentClusteredIfc pubSubComponent) {
		this.pubSubComponent = pubSubComponent;
		JID localJid = JID.jidInstanceNS(pubSubComponent.getName(), pubSubComponent.getDefHostName().getDomain(), null);
		setLocalNodeJid(localJid);
	}

	@Override
	public void packetProcessed() {
	}

	@Override
	public boolean sendException(Packet packet, ComponentException exception) {
		return true;
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Not wrapping nodeConfig");
		}
		return nodeConfig;
	}

	@Override
	public ISubscriptionsCached newNodeSubscriptions(BareJID serviceJid, String node, Object nodeId,
													 Map<BareJID, UsersSubscription> subscriptions) {
		// Wraps the loaded subscriptions in a plain NodeSubscriptions; the service, node and id
		// are ignored.
		return new NodeSubscriptions(subscriptions);
	}

	@Override
	public void initialize() {
		eventBus.registerAll(this);
	}

	@Override
	public void beforeUnregister() {
		// The null check lets unregistering pass when no event bus was set.
		if (eventBus != null) {
			eventBus.unregisterAll(this);
		}
	}

	/**
	 * The hash picks an index in the connected-with-local list. With nodes [a, b, c] and hash -7,
	 * -7 % 3 is -1, and abs gives 1, so b. The result depends on the list's order and size, so a
	 * change in connected nodes can move a hash to another node. An empty list throws
	 * ArithmeticException.
	 */
	protected JID getNodeForHashCode(int hash) {
		List<JID> nodes = getNodesConnectedWithLocal();
		return nodes.get(Math.abs(hash % nodes.size()));
	}

	/**
	 * With a node, both node and userId hold the node name. Without one, userId is the next
	 * counter value (1, 2, 3 across calls). service-jid is left out when null.
	 */
	protected Map<String, String> prepareCommandData(BareJID serviceJid, String node) {
		Map<String, String> data = new HashMap<>();
		if (serviceJid != null) {
			data.put("service-jid", serviceJid.toString());
		}
		if (node != null) {
			data.put("node", node);
			data.put("userId", node);
		} else {
			data.put("userId", String.valueOf(counter.incrementAndGet()));
		}
		return data;
	}

	protected boolean isNodeConfigure(Element pubsubElem) {
		return nodeConfigureElemNames.contains(pubsubElem.getName());
	}

	private void sortJids(List<JID> jids) {
		JID[] sorted = jids.toArray(new JID[jids.size()]);
		Arrays.sort(sorted);
		jids.clear();
		jids.addAll(Arrays.asList(sorted));
	}
}
