/*
 * Routes pubsub traffic across a full-mesh cluster by hashing each service JID and node name to an
 * owning cluster node. It also batches node, collection, affiliation, subscription and user
 * changes for each thread. getNodesForPacket picks the cluster nodes that handle an incoming
 * stanza. The change callbacks queue descriptive elements in a thread-local deque. packetProcessed
 * then sends that deque through the cluster controller as one nodes-changed-cmd to the nodes that
 * need it. Changes queued by a callback are sent only when the same thread next calls
 * packetProcessed.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.annotations.TelnolorDeprecated;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Implementation when all nodes are connected in overlay (full mesh) network. Updates that comes from node in this
 * network that does not own a given node (node/jid/user) is just forwarded to node that is an owner
 *
 */
@Deprecated
@TelnolorDeprecated(since = "8.2.0", removeIn = "9.0.0")
public class PartitionedStrategy
		extends AbstractStrategy
		implements StrategyIfc {

	private final static Logger log = Logger.getLogger(PartitionedStrategy.class.getCanonicalName());

	/**
	 * Holds the change elements gathered while one packet is processed, one deque per thread; a
	 * thread gets a new empty deque on first use and again after notifyNodeConfigurationChanges
	 * removes it.
	 */
	protected final ThreadLocal<ArrayDeque<Element>> nodesModifications = ThreadLocal.withInitial(ArrayDeque::new);

	@Inject
	private NodesChangedCommand nodesChangedCommand;

	public PartitionedStrategy() {
	}

	@Override
	public boolean filterOutPacket(final Packet packet) {
		// Every outgoing packet is let through by this strategy.
		return false;
	}

	/**
	 * Combines the two hash codes as abs((391 + serviceHash) * 23 + nodeHash) and passes the
	 * result to getNodeForHashCode, so every cluster node computes the same owner for the same
	 * pair; for hashes 10 and 5 this gives abs(401 * 23 + 5) = 9228. node must be non-null because
	 * its hashCode is taken, which is why callers route a null node through getNodeForServiceJid
	 * instead.
	 */
	public JID getNodeForServiceNode(final JID serviceJid, final String node) {
		return getNodeForHashCode(
				Math.abs(((391 + serviceJid.hashCode()) * 23) + node.hashCode()));
	}

	@Override
	public List<JID> getNodesForPacket(final Packet packet) {
		// Presence sent from the pubsub component's own local part stays on this node; any other
		// presence is processed on every connected node, the local one included.
		if (packet.getElemName() == "presence") {
			if (pubSubComponent != null &&
					pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
				return Collections.singletonList(getLocalNodeJid());
			}
			return getNodesConnectedWithLocal();
		} else if (packet.getElemName() == "message") {
			return Collections.singletonList(getLocalNodeJid());
		} else if (packet.getElemName() == "iq") {
			final JID stanzaTo = packet.getStanzaTo();
			final List<Element> elemChildren = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			// The first child at PUBSUB_PATH is taken as the pubsub command; with none, the IQ is
			// not a pubsub request.
			final Element command = (elemChildren != null && !elemChildren.isEmpty()) ? elemChildren.get(0) : null;

			if (command == null) {
				// A result IQ with no pubsub child but with a disco#info query carrying a node
				// attribute is a capabilities reply. The component's own forwarded copy is handled
				// locally, and one from anywhere else goes to every node including this one.
				if (packet.getType() == StanzaType.result) {
					// disco#info forwarded for CAPS processing
					final Element query =
							packet.getElement().getChild("query", "http://jabber.org/protocol/disco#info");
					if (query != null && query.getAttributeStaticStr("node") != null) {
						if (pubSubComponent != null && packet.getPacketFrom() != null &&
								pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
							if (log.isLoggable(Level.FINEST)) {
								log.log(Level.FINEST,
										"IQ packet, forwarded disco#info for CAPS, returning local node, packet: {0}",
										packet);
							}
							return Collections.singletonList(getLocalNodeJid());
						} else {
							if (log.isLoggable(Level.FINEST)) {
								log.log(Level.FINEST,
										"IQ packet, disco#info for CAPS, returning all nodes, packet: {0}",
										packet);
							}
							return getNodesConnectedWithLocal();
						}
					}
				}
				// Any other IQ without a pubsub child is handled locally.
				return Collections.singletonList(getLocalNodeJid());
			}
			final String node = command.getAttributeStaticStr("node");
			// Requests without a node, and those isNodeConfigure accepts, are routed by service
			// JID alone; the rest use the service and node pair, the same mapping isLocalNode
			// checks.
			if ((node == null) || isNodeConfigure(command)) {
				return Collections.singletonList(getNodeForServiceJid(stanzaTo));
			} else {
				return Collections.singletonList(getNodeForServiceNode(stanzaTo, node));
			}
		} else {
			// Any other stanza name is logged as severe and yields null rather than a list.
			log.log(Level.SEVERE, "received unknown packet = {0}", packet);
			return null;
		}
	}

	@Override
	public boolean isLocalNode(final BareJID serviceJid, final String node) {
		// True when the hash-chosen owner of this service and node pair is this cluster node.
		return getLocalNodeJid().equals(getNodeForServiceNode(JID.jidInstance(serviceJid), node));
	}

	@Override
	public boolean isOnlineLocally(final JID jid) {
		// Every JID is reported online, with no check.
		return true;
	}

	@Override
	public void nodeAddedToCollection(final BareJID serviceJid, final String nodeName, final String collection) {
		final JID nodeForServiceNode = getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);

		// A change to a node this cluster node owns is not queued.
		if (getLocalNodeJid().equals(nodeForServiceNode)) {
			return;
		}

		// The collection goes in the node attribute and the added node in child, so
		// collectNodesForModifications sends the element to the collection's owner.
		nodesModifications.get()
				.offer(new Element("child-node-added", new String[]{"service-jid", "node", "child"},
								   new String[]{serviceJid.toString(), collection, nodeName}));
	}

	@Override
	public void nodeAddedToRootCollection(final BareJID serviceJid, final String nodeName) {
		// Root-level additions are queued even for locally owned nodes, and when flushed they make
		// the batch go to all connected nodes.
		nodesModifications.get().offer(
				new Element("root-node-added", new String[]{"service-jid", "node"},
							new String[]{serviceJid.toString(), nodeName}));
	}

	@Override
	public void nodeRemovedFromCollection(final BareJID serviceJid, final String nodeName, final String collection) {
		final JID nodeForServiceNode = getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);

		if (getLocalNodeJid().equals(nodeForServiceNode)) {
			return;
		}

		nodesModifications.get().offer(
				new Element("child-node-removed", new String[]{"service-jid", "node", "child"},
							new String[]{serviceJid.toString(), collection, nodeName}));
	}

	@Override
	public void nodeRemovedFromRootCollection(final BareJID serviceJid, final String nodeName) {
		// Queued unconditionally, like root additions, and likewise forces a send to all connected
		// nodes.
		nodesModifications.get().offer(
				new Element("root-node-removed", new String[]{"service-jid", "node"},
							new String[]{serviceJid.toString(), nodeName}));
	}

	@Override
	public void nodeConfigurationChanged(final BareJID serviceJid, final String nodeName,
										 final AbstractNodeConfig config) {
		// A null node name marks a service-level change, whose owner is chosen from the service
		// JID alone.
		final JID jid = (nodeName == null)
						? getNodeForServiceJid(JID.jidInstance(serviceJid))
						: getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);
		if (getLocalNodeJid().equals(jid)) {
			return;
		}
		final Element nodeChanged = new Element("node-config-changed", new String[]{"service-jid", "node"},
												new String[]{serviceJid.toString(), nodeName});
		// config is optional; when given, its form element is attached as a child.
		if (config != null) {
			nodeChanged.addChild(config.getFormElement());
		}
		nodesModifications.get().offer(nodeChanged);
	}

	@Override
	public void nodeAffiliationsChanged(final BareJID serviceJid, final String nodeName,
										final Map<BareJID, UsersAffiliation> changedAffiliations) {
		final JID jid = (nodeName == null)
						? getNodeForServiceJid(JID.jidInstance(serviceJid))
						: getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);
		if (getLocalNodeJid().equals(jid)) {
			return;
		}
		final Queue<Element> queue = nodesModifications.get();
		// Queues one element per changed user, with the user JID and the affiliation's enum name;
		// an empty map queues nothing.
		for (Map.Entry<BareJID, UsersAffiliation> ua : changedAffiliations.entrySet()) {
			queue.offer(new Element("node-affiliation-changed", new String[]{"service-jid", "node", "jid", "aff"},
									new String[]{serviceJid.toString(), nodeName, ua.getKey().toString(),
												 ua.getValue().getAffiliation().name()}));
		}
	}

	@Override
	public void nodeSubscriptionsChanged(final BareJID serviceJid, final String nodeName,
										 final Map<BareJID, UsersSubscription> changedSubscriptions) {
		final JID jid = (nodeName == null)
						? getNodeForServiceJid(JID.jidInstance(serviceJid))
						: getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);
		if (getLocalNodeJid().equals(jid)) {
			return;
		}
		final Queue<Element> queue = nodesModifications.get();
		for (Map.Entry<BareJID, UsersSubscription> us : changedSubscriptions.entrySet()) {
			UsersSubscription value = us.getValue();
			// Same as affiliations, but each element also carries the subscription's enum name and
			// its subid.
			queue.offer(new Element("node-subscription-changed", new String[]{"service-jid", "node", "jid", "sub", "id"},
									new String[]{serviceJid.toString(), nodeName, us.getKey().toString(),
												 value.getSubscription().name(), value.getSubid()}));
		}
	}

	/**
	 * Caps changes and removals are not propagated by this strategy.
	 */
	@Override
	public void presenceCapsChanged(final BareJID serviceJid, final JID jid, final String caps) {
	}

	@Override
	public void presenceCapsRemoved(final BareJID serviceJid, final JID jid) {
	}

	/**
	 * Takes this thread's queue and works out its target nodes before removing the thread-local.
	 * Later changes then start in a fresh deque while the captured queue is still sent. The batch
	 * goes as the payload of one nodes-changed-cmd with this node as the sender.
	 */
	public void notifyNodeConfigurationChanges() {
		final Queue<Element> queue = nodesModifications.get();
		final List<JID> nodes = collectNodesForModifications(queue);

		nodesModifications.remove();

		final Map<String, String> data = prepareCommandData(null, null);
		cl_controller.sendToNodes("nodes-changed-cmd", data, queue, getLocalNodeJid(), null,
								  nodes.toArray(new JID[nodes.size()]));
	}

	@Override
	public void packetProcessed() {
		// Flushes only when something was queued, so a packet that changes nothing sends no
		// cluster command.
		if (!nodesModifications.get().isEmpty()) {
			notifyNodeConfigurationChanges();
		}
		super.packetProcessed();
	}

	@Override
	public void userRemoved(final BareJID serviceJid) {
		// Queued unconditionally; a user-removed element makes the whole batch go to all connected
		// nodes.
		nodesModifications.get().offer(
				new Element("user-removed", new String[]{"service-jid"}, new String[]{serviceJid.toString()}));
	}

	/**
	 * As soon as one root, config or user-removed change is found, every connected node is returned. Otherwise
	 * the result is the distinct owners of the queued elements, leaving out this node. Owners A,
	 * A, local and B give [A, B].
	 */
	private List<JID> collectNodesForModifications(final Queue<Element> queue) {
		final List<JID> jids = new ArrayList<>();
		for (Element elem : queue) {
			switch (elem.getName()) {
				case "root-node-added":
				case "root-node-removed":
				case "node-config-changed":
				case "user-removed":
					return getNodesConnected();
				default:
					// A service-level change has no node and goes to the service's owner.
					final JID serviceJid = JID.jidInstanceNS(elem.getAttributeStaticStr("service-jid"));
					final String node = elem.getAttributeStaticStr("node");
					final JID nodeJid = (node == null)
										? getNodeForServiceJid(serviceJid)
										: getNodeForServiceNode(serviceJid, node);
					// Owners that are null, this node, or already listed are skipped, so each
					// remote owner is addressed once.
					if (nodeJid == null || getLocalNodeJid().equals(nodeJid) || jids.contains(nodeJid)) {
						continue;
					}
					jids.add(nodeJid);
			}
		}
		return jids;
	}
}
