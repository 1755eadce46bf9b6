/*
 * Routes pub/sub packets across cluster nodes and copies local state changes to the other nodes.
 * getNodesForPacket picks either the local node or every connected node for each packet. For
 * non-get requests sent under this component's own name that contain options or default elements,
 * it records the request id in a per-thread slot; filterOutPacket then drops the matching reply
 * and wrapNodeConfig turns off item persistence. Change callbacks append command elements to a
 * per-thread queue, and packetProcessed clears the id slot and sends everything queued in one
 * nodes-changed-cmd. Broadcast and online checks fall back to a hash of the bare JID to pick one
 * responsible node.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.SessionManagerClustered;
import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.cluster.commands.ResponseCapsSyncCommand;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "strategy", parent = PubSubComponentClustered.class, active = true)
public class ClusteredNodeStrategy
		extends AbstractStrategy
		implements StrategyIfc {

	/**
	 * Names of PUBSUB_PATH elements that send a request with a node attribute to all connected
	 * nodes, unless it came under this component's name; copied into forwardElements for lookup.
	 */
	public static final String[] FORWARD_ELEMENTS = { "options", "default" };
	private static final Logger LOG = Logger.getLogger(ClusteredNodeStrategy.class.getCanonicalName());

	private static final String[] IQ_PUBSUB_PUBLISH_PATH = {"iq", "pubsub", "publish"};

	/**
	 * Per-thread queue of cluster command elements built while one packet is handled. withInitial
	 * means get never returns null, and notifyNodeConfigurationChanges drops the deque so the next
	 * packet starts with a fresh one.
	 */
	protected final ThreadLocal<ArrayDeque<Element>> nodesModifications =
			ThreadLocal.withInitial(() -> new ArrayDeque<>());
	/**
	 * Id of a forwarded non-get request being handled on this thread. It is set in
	 * getNodesForPacket, read by filterOutPacket and wrapNodeConfig, and cleared in
	 * packetProcessed.
	 */
	private final ThreadLocal<String> filterResponseId = new ThreadLocal<String>();
	private final Set<String> forwardElements = new HashSet<>(Arrays.asList(FORWARD_ELEMENTS));
	@Inject
	private NodesChangedCommand nodesChangedCommand;
	@Inject
	private ResponseCapsSyncCommand responseCapsSyncCommand;

	@Inject
	private SessionManagerClustered sessionManager;

	@Override
	public boolean filterOutPacket(Packet packet) {
		// Only iq results and errors are filtered, and only while an id is recorded for this
		// thread; a packet without an id attribute is kept.
		if (packet.getElemName() == "iq"
				&& (packet.getType() == StanzaType.result || packet.getType() == StanzaType.error)) {
			String idToFilter = filterResponseId.get();
			if (idToFilter != null) {
				String id = packet.getAttributeStaticStr("id");
				boolean filter = (id != null && id.equals(idToFilter));
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "filtering result: {0}, idToFilter: {1}, for packet: {2}",
							new Object[]{filter, idToFilter, packet});
				}
				return filter;
			}
		}
		return false;
	}

	@Override
	public void nodeDisconnected(JID node) {
		super.nodeDisconnected(node);
		responseCapsSyncCommand.nodeDisconnected(node);
	}

	/**
	 * Presence and message stanzas always stay on the local node, and iq stanzas are routed by
	 * their pubsub content. Any other element name is logged and yields null.
	 */
	@Override
	public List<JID> getNodesForPacket(Packet packet) throws PubSubException {
		if (packet.getElemName() == "presence") {
			return Collections.singletonList(getLocalNodeJid());
		} else if (packet.getElemName() == "message") {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "Message packet, returning current node, packet: {0}",
						new Object[]{packet});
			}
			return Collections.singletonList(getLocalNodeJid());
		} else if (packet.getElemName() == "iq") {
			JID to = packet.getStanzaTo();

			List<Element> pubsub = packet.getElemChildrenStaticStr(PUBSUB_PATH);

			Element pubsubEl = (pubsub != null && !pubsub.isEmpty()) ? pubsub.get(0) : null;

			Element command = packet.getElement().findChildStaticStr(new String[] { "iq", "command" });

			// An iq without pubsub content stays local, except a disco#info result whose query has
			// a node attribute. That reply goes to every connected node including this one, unless
			// it came under this component's name; it was then already forwarded, so it stays
			// local.
			if (pubsubEl == null) {
				if (packet.getType() == StanzaType.result) {
					Element query = packet.getElement().getChild("query", "http://jabber.org/protocol/disco#info");

					if (query != null && query.getAttributeStaticStr("node") != null) {
						if (pubSubComponent != null && packet.getPacketFrom() != null &&
								pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {

							if (LOG.isLoggable(Level.FINEST)) {
								LOG.log(Level.FINEST, "IQ packet, forwarded disco#info for CAPS, returning local node, packet: {0}",
										new Object[]{packet});
							}

							return Collections.singletonList(getLocalNodeJid());
						}

						if (LOG.isLoggable(Level.FINEST)) {
							LOG.log(Level.FINEST, "IQ packet, disco#info for CAPS, returning all nodes, packet: {0}",
									new Object[]{packet});
						}

						return getNodesConnectedWithLocal();
					}
				}

				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "IQ packet, other, returning current node, packet: {0}",
							new Object[]{packet});
				}

				return Collections.singletonList(getLocalNodeJid());
			}

			// Requests whose first PUBSUB_PATH element has no node attribute are handled on the
			// local node.
			if (pubsubEl.getAttributeStaticStr("node") == null) {
				JID node = getLocalNodeJid();

				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "IQ packet, configuration or related to nodes, returning " +
									"dedicated node, nodeJid: {0}, packet: {1}",
							new Object[]{node, packet});
				}

				return Collections.singletonList(node);
			}

			// True when any element returned for PUBSUB_PATH is named options or default.
			boolean forwardElementsMatch = false;

			if (pubsub != null) {
				for (Element elem : pubsub) {
					forwardElementsMatch |= forwardElements.contains(elem.getName());
				}
			}

			// Example: a set with an options element sent by a user matches and is not from this
			// component, so it goes to all nodes. The same packet arriving under this component's
			// name is handled locally, and because it is not a get its id is recorded so its reply
			// is filtered out. A publish with no forward element stays local.
			if ((pubSubComponent != null && pubSubComponent.getName().equals(
					packet.getPacketFrom().getLocalpart())) || !forwardElementsMatch) {
				if (forwardElementsMatch && packet.getType() != StanzaType.get) {
					if (LOG.isLoggable(Level.FINEST)) {
						LOG.log(Level.FINEST,
								"adding packet to filterResponse," + " id: {0}, filterResponse: {1}",
								new Object[]{packet.getAttributeStaticStr("id"), filterResponseId});
					}
					filterResponseId.set(packet.getAttributeStaticStr("id"));
				}

				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "IQ other packet, local node, packet: {0}", packet);
				}

				return Collections.singletonList(getLocalNodeJid());
			} else {
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST,
							"IQ packet, forwarding to all nodes," +
									" forwardElementsMatch: {0}, packet: {1}",
							new Object[]{forwardElementsMatch, packet});
				}

				return getNodesConnectedWithLocal();
			}
		} else {
			LOG.log(Level.SEVERE, "received unknown packet = {0}", packet);
			return null;
		}
	}

	/**
	 * Every node is treated as local for any service and node name.
	 */
	@Override
	public boolean isLocalNode(BareJID serviceJid, String nodeName) {
		return true;
	}

	/**
	 * Queues a caps-changed-cmd. The item child carries the caps string and is left out when caps
	 * is null.
	 */
	@Override
	public void presenceCapsChanged(BareJID serviceJid, JID jid, String caps) {
		Element capsChangedCmd = new Element("caps-changed-cmd", new String[] { "service-jid", "jid" },
																	new String[] { serviceJid.toString(), jid.toString() });

		if (caps != null) {
			capsChangedCmd.addChild(new Element("item").withAttribute("node", caps));
		}

		nodesModifications.get().offer(capsChangedCmd);
	}

	@Override
	public void presenceCapsRemoved(BareJID serviceJid, JID jid) {
		nodesModifications.get().offer(
				new Element("caps-removed-cmd", new String[] { "service-jid", "jid" },
									  new String[] { serviceJid.toString(), jid.toString() }));
	}

	@Override
	public void nodeAddedToCollection(BareJID serviceJid, String nodeName, String collection) {
		nodesModifications.get().offer(
				new Element("child-node-added", new String[] { "service-jid", "node", "child" },
											   new String[] { serviceJid.toString(), collection, nodeName }));
	}

	@Override
	public void nodeAddedToRootCollection(BareJID serviceJid, String node) {
		nodesModifications.get().offer(
				new Element("root-node-added", new String[] { "service-jid", "node" },
											   new String[] { serviceJid.toString(), node }));
	}

	@Override
	public void nodeRemovedFromCollection(BareJID serviceJid, String nodeName, String collection) {
		nodesModifications.get().offer(
				new Element("child-node-removed", new String[] { "service-jid", "node", "child" },
											   new String[] { serviceJid.toString(), collection, nodeName }));
	}

	@Override
	public void nodeRemovedFromRootCollection(BareJID serviceJid, String node) {
		nodesModifications.get().offer(
				new Element("root-node-removed", new String[] { "service-jid", "node" },
												new String[] { serviceJid.toString(), node }));
	}

	@Override
	public void nodeConfigurationChanged(BareJID serviceJid, String nodeName,
																			 AbstractNodeConfig conf) {
		Element nodeChanged = new Element("node-config-changed", new String[] { "service-jid", "node" },
																										new String[] { serviceJid.toString(), nodeName });
		if (conf != null) {
			nodeChanged.addChild(conf.getFormElement());
		}
		nodesModifications.get().offer(nodeChanged);
	}

	/**
	 * One node-affiliation-changed command is queued per map entry, carrying the affiliation enum
	 * name; an empty map queues nothing.
	 */
	@Override
	public void nodeAffiliationsChanged(BareJID serviceJid, String nodeName,
			Map<BareJID, UsersAffiliation> changedAffiliations) {
		Queue<Element> queue = nodesModifications.get();
		for (Map.Entry<BareJID, UsersAffiliation> usersAffiliation : changedAffiliations.entrySet()) {

			queue.offer(
					new Element("node-affiliation-changed",
												 new String[] { "service-jid", "node", "jid", "aff" },
												 new String[] { serviceJid.toString(), nodeName,
																				usersAffiliation.getKey().toString(),
																				usersAffiliation.getValue().getAffiliation().name() }));
		}
	}

	/**
	 * One node-subscription-changed command is queued per map entry, with the subscription enum
	 * name and the subscription id; an empty map queues nothing.
	 */
	@Override
	public void nodeSubscriptionsChanged(BareJID serviceJid, String nodeName,
																			 Map<BareJID, UsersSubscription> changedSubscriptions) {
		Queue<Element> queue = nodesModifications.get();
		for (Map.Entry<BareJID, UsersSubscription> usersSubscription : changedSubscriptions.entrySet()) {
			UsersSubscription sub = usersSubscription.getValue();

			queue.offer(
					new Element("node-subscription-changed",
							new String[] { "service-jid", "node", "jid", "sub", "id" },
							new String[] { serviceJid.toString(), nodeName, usersSubscription.getKey().toString(), sub.getSubscription().name(),
															sub.getSubid() }));
		}
	}

	/**
	 * Takes this thread's queue and removes the thread-local before sending. Commands queued later
	 * on this thread then go to a new deque, not the one handed to the controller. All queued
	 * commands travel together in one nodes-changed-cmd to the nodes from getNodesConnected.
	 */
	public void notifyNodeConfigurationChanges() {
		List<JID> nodesConnected = getNodesConnected();
		Queue<Element> commands = nodesModifications.get();
		nodesModifications.remove();

		Map<String, String> data = prepareCommandData(null, null);

		cl_controller.sendToNodes("nodes-changed-cmd", data, commands, getLocalNodeJid(), null,
								  nodesConnected.toArray(new JID[nodesConnected.size()]));
	}

	/**
	 * Only queues the notification, wrapped with service, node and priority. It goes to the other
	 * nodes with the rest of the queue once the packet is processed.
	 */
	@Override
	public void broadcastNotification(Executor.Priority priority, BareJID serviceJID,
			String nodeName, Element message) {
		Element cmd = new Element( "broadcast-notification", new String[] { "service-jid", "node", "priority" },
								   new String[] { serviceJID.toString(), nodeName, priority.name()});
		cmd.addChild(message);

		nodesModifications.get().offer(cmd);
	}

	/**
	 * Besides the base sync, asks the given node for a caps sync; this is skipped when no cluster
	 * controller is set.
	 */
	@Override
	protected void requestSync(JID node) {
		super.requestSync(node);
		if (cl_controller != null) {
			cl_controller.sendToNodes("request-caps-sync", localNodeJid, node);
		}
	}

	public void sendToNodes(String command, Queue<Element> elements, JID... nodes) {
		cl_controller.sendToNodes(command, elements, getLocalNodeJid(), null, nodes);
	}

	/**
	 * A publish that arrived under this component's name, meaning a forwarded request, produces no
	 * error reply here and returns false. Other failures use the base handling.
	 */
	@Override
	public boolean sendException(Packet packet, ComponentException ex) {
		boolean forwardedPublish = (pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())
				&& packet.getElement().findChildStaticStr(IQ_PUBSUB_PUBLISH_PATH) != null);
		if (forwardedPublish) {
			return false;
		} else {
			return super.sendException(packet, ex);
		}
	}

	/**
	 * For JIDs of foreign domains, or JIDs not online anywhere, the node chosen by the bare JID
	 * hash decides. For online local-domain JIDs, the runtime says whether the session is on this
	 * node.
	 */
	@Override
	public boolean isOnlineLocally(JID jid) {
		TelnolorRuntime runtime = TelnolorRuntime.getTelnolorRuntime();
		if (!pubSubComponent.isLocalDomain(jid.getDomain()) || !runtime.isJidOnline(jid)) {
			return handleLocally(jid.getBareJID());
		} else {
			return runtime.isJidOnlineLocally(jid);
		}
	}

	/**
	 * While a forwarded request id is recorded on this thread, leaf node configs get
	 * pubsub#persist_items set to false. The config object passed in is changed in place and
	 * returned.
	 */
	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) {
		if (nodeConfig instanceof LeafNodeConfig && filterResponseId.get() != null) {
			// item will be persisted by the cluster node which forwarded the request
			nodeConfig.setValue("pubsub#persist_items", false);
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "forcing item to ignore persistence setting for node {0} on request {1} as item it will be saved by other cluster node",
						new Object[]{nodeName, filterResponseId.get()});
			}
		} else {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "Not wrapping nodeConfig, filterResponse: {0}",
						filterResponseId.get());
			}
		}

		return nodeConfig;
	}

	/**
	 * Order matters. The filter id is cleared first so it does not carry over to the next packet
	 * on this thread. Queued commands are then flushed, only if any exist, and the base cleanup
	 * runs last.
	 */
	@Override
	public void packetProcessed() {
		filterResponseId.remove();

		if (!nodesModifications.get().isEmpty()) {
			notifyNodeConfigurationChanges();
		}

		super.packetProcessed();
	}

	/**
	 * Delegates to the second delivery policy below.
	 */
	@Override
	public boolean shouldBroadcastNotificationLocallyFor(JID jid) {
		return shouldBroadcastNotificationLocallyForOption2(jid);
	}

	/**
	 * Decides whether this node delivers a notification to jid. Foreign domains go by the
	 * hash-chosen node, and full JIDs with a resource are always delivered. For a bare JID: no
	 * local session and no connection records means deliver; records but no local session means do
	 * not deliver here. With a session and records, the distinct record node domains plus this
	 * component's domain are sorted and one is picked by the JID hash. Example: own domain a and
	 * records on b and c give [a, b, c]; a hash of 7 gives index 1, so b is picked and this
	 * returns false.
	 */
	protected boolean shouldBroadcastNotificationLocallyForOption1(JID jid) {
		if (!sessionManager.isLocalDomain(jid.getDomain())) {
			return handleLocally(jid.getBareJID());
		} else {
			if (jid.getResource() != null) {
				return true;
			}
			boolean hasSession = sessionManager.getXMPPSessions().containsKey(jid.getBareJID());
			Set<ConnectionRecordIfc> records = sessionManager.getStrategy().getConnectionRecords(
					jid.getBareJID());
			if (!hasSession) {
				if (records == null || records.isEmpty()) {
					return true;
				}
				return false;
			} else {
				if (records == null || records.isEmpty()) {
					return true;
				} else {
					String node = sessionManager.getComponentId().getDomain();
					String[] domains = records.stream().map(r -> r.getNode().getDomain()).distinct().toArray(String[]::new);
					domains = Arrays.copyOf(domains, domains.length + 1);
					domains[domains.length - 1] = node;
					Arrays.sort(domains);
					// floorMod keeps the index in range even for a negative hash code.
					int pos = Math.floorMod(jid.hashCode(), domains.length);
					return node.equals(domains[pos]);
				}
			}
		}
	}

	/**
	 * Same as the first policy with two exceptions. With no local session, exactly one connection
	 * record means do not deliver here, while several mean the hash-chosen node decides. With a
	 * local session and records, the hash-chosen node decides.
	 */
	protected boolean shouldBroadcastNotificationLocallyForOption2(JID jid) {
		if (!sessionManager.isLocalDomain(jid.getDomain())) {
			return handleLocally(jid.getBareJID());
		} else {
			if (jid.getResource() != null) {
				return true;
			}
			boolean hasSession = sessionManager.getXMPPSessions().containsKey(jid.getBareJID());
			Set<ConnectionRecordIfc> records = sessionManager.getStrategy().getConnectionRecords(
					jid.getBareJID());
			if (!hasSession) {
				if (records == null || records.isEmpty()) {
					return true;
				}
				if (records.size() == 1) {
					return false;
				} else {
					return handleLocally(jid.getBareJID());
				}
			} else {
				if (records == null || records.isEmpty()) {
					return true;
				} else {
					return handleLocally(jid.getBareJID());
				}
			}
		}
	}

	/**
	 * Queued as a user-removed command whose service-jid attribute holds the removed user's JID.
	 */
	@Override
	public void userRemoved(BareJID userJid) {
		nodesModifications.get().offer(new Element("user-removed", new String[] { "service-jid" },
									  new String[] { userJid.toString() }));
	}

	/**
	 * True when the node that getNodeForHashCode picks for the bare JID's hash code is this node.
	 */
	protected boolean handleLocally(BareJID bareJID) {
		JID nodeForJID = getNodeForHashCode(bareJID.hashCode());
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "NodeJIDhandleLocally, jid: {0}, nodeJid: {1}",
					new Object[]{bareJID, nodeForJID});
		}
		return localNodeJid.equals(nodeForJID);
	}
}
