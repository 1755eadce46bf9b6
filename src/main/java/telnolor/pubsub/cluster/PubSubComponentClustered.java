/*
 * Clustered pubsub component. For each incoming packet it asks the strategy which cluster nodes
 * should handle it, forwards the stanza to the remote ones with packet-forward-pubsub-cmd, and
 * processes it locally when the local node is listed. Receiving nodes rebuild the forwarded
 * element in PacketForwardCommand and queue it on their own component. It also keeps per-second,
 * per-minute and per-hour counts of local and forwarded packets. It wires the cluster controller
 * into the command listeners and the strategy, and passes node connect and disconnect events to
 * the strategy and ClusterNodesAware beans.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.ClusteredComponentIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component.modules.StanzaProcessor;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.beans.selector.ServerBeanSelector;
import telnolor.kernel.core.Kernel;
import telnolor.licence.LicenceChecker;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.cluster.modules.PresenceCollectorModuleClustered;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.server.Priority;
import telnolor.stats.StatisticsList;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

@Bean(name = "pubsub", parent = Kernel.class, active = true)
@ConfigType(ConfigTypeEnum.DefaultMode)
@ClusterModeRequired(active = true)
public class PubSubComponentClustered
		extends PubSubComponent
		implements ClusteredComponentIfc, Initializable, PubSubComponentClusteredIfc {

	private static final Logger log = Logger.getLogger(PubSubComponentClustered.class.getCanonicalName());
	private static final String FORWARD_CMD_NAME = "packet-forward-pubsub-cmd";

	private static final String PERM_KEY = "perm";

	private static final String STRATEGY_CLASS_NAME = PartitionedStrategy.class.getCanonicalName();
	private static final String STRATEGY_CLASS_PROPERTY = "pubsub-strategy-class";

	private ClusterControllerIfc clusterController;

	@Inject(nullAllowed = true)
	private List<ClusterNodesAware> clusterNodesAware = Collections.emptyList();

	private ComponentInfo componentInfo = null;

	@Inject
	private List<CommandListener> commandListeners;

	/**
	 * The counters only grow; each Mark field stores the counter at the last tick, and the
	 * interval count is the difference between them.
	 */
	private long hourForwardedMark = 0;
	private long minuteForwardedMark = 0;
	private long secondForwardedMark = 0;
	private long forwardedLastHour = 0;
	private long forwardedLastMinute = 0;
	private long forwardedLastSecond = 0;
	private long forwardedPackets = 0;
	private LicenceChecker licenceChecker;

	private long hourLocalMark = 0;
	private long minuteLocalMark = 0;
	private long secondLocalMark = 0;
	private long locallyProcessedLastHour = 0;
	private long locallyProcessedLastMinute = 0;
	private long locallyProcessedLastSecond = 0;
	private long locallyProcessed = 0;

	@Inject
	private PacketForwardCommand packetForwardCmd;

	@Inject
	private IPubSubRepositoryClustered pubSubRepository;

	@Inject
	private StrategyIfc strategy;

	@Override
	public synchronized void everyHour() {
		super.everyHour();
		// With 1500 processed now and 1200 at the previous hourly tick, the last hour reports 300
		// and the mark moves to 1500.
		locallyProcessedLastHour = locallyProcessed - hourLocalMark;
		hourLocalMark = locallyProcessed;
		forwardedLastHour = forwardedPackets - hourForwardedMark;
		hourForwardedMark = forwardedPackets;
	}

	@Override
	public synchronized void everyMinute() {
		super.everyMinute();
		locallyProcessedLastMinute = locallyProcessed - minuteLocalMark;
		minuteLocalMark = locallyProcessed;
		forwardedLastMinute = forwardedPackets - minuteForwardedMark;
		minuteForwardedMark = forwardedPackets;
	}

	@Override
	public synchronized void everySecond() {
		super.everySecond();
		locallyProcessedLastSecond = locallyProcessed - secondLocalMark;
		secondLocalMark = locallyProcessed;
		forwardedLastSecond = forwardedPackets - secondForwardedMark;
		secondForwardedMark = forwardedPackets;
	}

	@Override
	public void getStatistics(final StatisticsList list) {
		super.getStatistics(list);
		list.add(getName(), "Locally processed packets last hour", locallyProcessedLastHour, Level.FINE);
		list.add(getName(), "Locally processed packets last minute", locallyProcessedLastMinute, Level.FINE);
		list.add(getName(), "Locally processed packets last second", locallyProcessedLastSecond, Level.FINE);
		list.add(getName(), "Forwarded packets last hour", forwardedLastHour, Level.FINE);
		list.add(getName(), "Forwarded packets last minute", forwardedLastMinute, Level.FINE);
		list.add(getName(), "Forwarded packets last second", forwardedLastSecond, Level.FINE);
	}

	@Override
	public void processPacket(final Packet packet) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Received packet: {0}", packet);
		}
		try {
			final List<JID> nodes = strategy.getNodesForPacket(packet);
			// The packet is processed here only when the strategy lists this node.
			boolean processLocally = nodes.contains(strategy.getLocalNodeJid());

			if (log.isLoggable(Level.FINEST)) {
				StringBuilder sb = new StringBuilder();
				for (JID jid : nodes) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(jid.toString());
				}
				log.log(Level.FINEST, "packet, processLocally: {0}, will be processed by nodes: [{1}]",
						new Object[]{processLocally, sb.toString()});
			}

			// With the local node alone, nothing is forwarded. With the local node plus others, a
			// copy of the list without the local node is used, so [L, A] becomes [A]. Without the
			// local node, the whole list is used.
			List<JID> toRemoteNodes = processLocally ? nodes.size() ==1 ? null :
					// removes local node if processed locally and there are more nodes to send this packet
					new ArrayList<>(nodes) {{
						remove(strategy.getLocalNodeJid());
					}} : nodes;

			if (toRemoteNodes != null) {
				final Map<String, String> data = new HashMap<>();
				// Permissions travel as their enum name under perm and are restored with valueOf
				// by PacketForwardCommand.
				if (packet.getPermissions() != null) {
					data.put(PERM_KEY, packet.getPermissions().name());
				}

				// The origin is this node when it also processes the packet, otherwise the
				// packet's original sender.
				this.clusterController.sendToNodes(FORWARD_CMD_NAME, data, packet.getElement(),
												   processLocally ? strategy.getLocalNodeJid()
																  : packet.getPacketFrom(), null,
												   toRemoteNodes.toArray(new JID[toRemoteNodes.size()]));
				// A forward counts once however many nodes receive it.
				++forwardedPackets;

			}
			// first we process packet and then we check notifications about collection changes
			if (processLocally) {
				super.processPacket(packet);

				// The repository's clearRemoteNodes runs before the strategy flushes its queued
				// changes.
				pubSubRepository.clearRemoteNodes();

				strategy.packetProcessed();

				++locallyProcessed;
			}
		} catch (PubSubException e) {
			// The strategy decides whether the PubSubException becomes an error reply; if it does,
			// StanzaProcessor sends it.
			if (strategy.sendException(packet, e)) {
				kernel.getInstance(StanzaProcessor.class).sendException(packet, e);
			}
		} finally {
			// Gives the strategy its packetProcessed call on every path, exceptions included.
			strategy.packetProcessed();
		}

	}

	@Override
	public void register(final Kernel kernel) {
		// Without cluster mode the runtime is asked to shut down; registration still continues
		// through super.register.
		if (!ServerBeanSelector.getClusterMode(kernel)) {
			TelnolorRuntime.getTelnolorRuntime()
					.shutdownTelnolor(new String[]{"You've tried using Clustered version of the component but cluster-mode is disabled",
												 "Shutting down system!"});
		}
		super.register(kernel);
	}

	@Override
	public ComponentInfo getComponentInfo() {
		// Adds the strategy class, or null, to the component data under the key from
		// getComponentInfoClusteringStrategyKey, which subclasses can override.
		componentInfo = super.getComponentInfo();
		componentInfo.getComponentData()
				.put(getComponentInfoClusteringStrategyKey(), strategy != null ? strategy.getClass() : null);
		return componentInfo;
	}

	protected String getComponentInfoClusteringStrategyKey() {
		return "PubSubClusteringStrategy";
	}

	@Override
	public String getDiscoDescription() {
		return super.getDiscoDescription() + " acs-clustered";
	}

	@Override
	public void setClusterController(final ClusterControllerIfc cl_controller) {
		super.setClusterController(cl_controller);
		// Listeners are removed from the old controller before the new one is stored and they are
		// registered on it, so they never stay on both.
		if (clusterController != null && commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				clusterController.removeCommandListener(commandListener);
			}
		}
		this.clusterController = cl_controller;
		if (clusterController != null && commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				clusterController.setCommandListener(commandListener);
			}
		}

		if (strategy != null) {
			strategy.setClusterController(cl_controller);
		}

		// The controller is also registered in the kernel as the clusterController bean.
		kernel.registerBean("clusterController").asInstance(cl_controller).exec();
	}

	public void setCommandListeners(final List<CommandListener> commandListeners) {
		// Same swap as setClusterController: the old listeners come off the current controller and
		// the new ones go on it.
		if (clusterController != null && this.commandListeners != null) {
			for (CommandListener commandListener : this.commandListeners) {
				clusterController.removeCommandListener(commandListener);
			}
		}
		this.commandListeners = commandListeners;
		if (clusterController != null && commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				clusterController.setCommandListener(commandListener);
			}
		}
	}

	public void setStrategy(final StrategyIfc strategy) {
		// The outgoing strategy is detached from the controller and the incoming one is attached.
		if (this.strategy != null) {
			this.strategy.setClusterController(null);
		}
		this.strategy = strategy;
		if (this.strategy != null) {
			this.strategy.setClusterController(clusterController);
		}
	}

	public void setClusterNodesAware(List<ClusterNodesAware> clusterNodesAware) {
		// A null list becomes empty, so the node event handlers can call forEach without a check.
		if (clusterNodesAware == null) {
			clusterNodesAware = Collections.emptyList();
		}
		this.clusterNodesAware = clusterNodesAware;
	}

	@Override
	public void initialize() {
		super.initialize();
		licenceChecker = LicenceChecker.getLicenceChecker("acs");
	}

	@Override
	protected boolean addOutPacket(final Packet packet) {
		// Outgoing packets that the strategy filters are dropped and reported as not added.
		if (!strategy.filterOutPacket(packet)) {
			return super.addOutPacket(packet);
		} else {
			return false;
		}
	}

	@Override
	protected void onNodeConnected(final JID jid) {
		// The parent runs first, then the strategy, then each ClusterNodesAware bean; the
		// disconnect handler uses the same order.
		super.onNodeConnected(jid);
		strategy.nodeConnected(jid);
		clusterNodesAware.forEach(it -> it.nodeConnected(jid));
	}

	@Override
	protected void onNodeDisconnected(final JID jid) {
		super.onNodeDisconnected(jid);
		strategy.nodeDisconnected(jid);
		clusterNodesAware.forEach(it -> it.nodeDisconnected(jid));
	}

	@Override
	protected void registerModules(final Kernel kernel) {
		super.registerModules(kernel);
		// The clustered presence collector module is registered after the base modules.
		kernel.registerBean(PresenceCollectorModuleClustered.class).exec();
	}

	/**
	 * Handles packet-forward-pubsub-cmd on the receiving node and queues each forwarded element on
	 * the local component.
	 */
	@Bean(name = "packetForwardCmd", parent = PubSubComponentClustered.class, active = true)
	public static class PacketForwardCommand
			extends CommandListenerAbstract {

		@Inject(bean = "service")
		private PubSubComponentClustered pubSubComponent;

		public PacketForwardCommand() {
			super(FORWARD_CMD_NAME, Priority.HIGH);
		}

		@Override
		public void executeCommand(final JID fromNode, final Set<JID> visitedNodes, final Map<String, String> data,
								   final Queue<Element> packets) throws ClusterCommandException {
			for (Element elem : packets) {
				try {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "processing forwarded packet = {0}", elem.toString());
					}
					// Each element is rebuilt as a packet whose from is the sending cluster node,
					// and its permissions are restored from perm when present.
					final Packet pktCopy = Packet.packetInstance(elem);
					pktCopy.setPacketFrom(fromNode);
					if (data != null && data.get(PERM_KEY) != null) {
						pktCopy.setPermissions(Permissions.valueOf(data.get(PERM_KEY)));
					}
					// A false result is logged as a drop caused by queue overflow, not thrown.
					boolean added = pubSubComponent.addPacketNB(pktCopy);
					if (added) {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "forwarded packet added to processing queue of component = {0}",
									elem.toString());
						}
					} else {
						log.log(Level.FINE, "forwarded packet dropped due to component queue overflow = {0}",
								elem.toString());
					}
				} catch (TelnolorStringprepException e) {
					// Stringprep failures are logged at FINEST and any other throwable as severe;
					// either way the loop moves on, so one bad element does not stop the batch.
					log.log(Level.FINEST, "Addressing problem, stringprep failed for packet: {0}", elem);
				} catch (Throwable ex) {
					log.log(Level.SEVERE, "Exception processing forwarded packet = " + elem.toString(), ex);
				}
			}
		}

	}
}
