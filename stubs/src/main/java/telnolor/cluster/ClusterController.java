// Stand-in for the host server's cluster controller, joining the nodes of one JVM.
package telnolor.cluster;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Delivers cluster commands between the nodes of one JVM. A target JID's domain names the node, where the
 * listener registered under the command's name runs from the node's queue.
 */
public class ClusterController
		implements ClusterControllerIfc {

	private static final Logger log = Logger.getLogger(ClusterController.class.getCanonicalName());

	private final Map<String, ClusterController> cluster;
	private final Map<String, CommandListener> listeners = new ConcurrentHashMap<>();
	private final TelnolorRuntime runtime;

	/** Creates the controller of the runtime's node; cluster maps each running host to its controller. */
	public ClusterController(TelnolorRuntime runtime, Map<String, ClusterController> cluster) {
		this.runtime = runtime;
		this.cluster = cluster;
	}

	@Override
	public void setCommandListener(CommandListener listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void removeCommandListener(CommandListener listener) {
		listeners.remove(listener.getName(), listener);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... nodes) {
		sendToNodes(command, data, new ArrayDeque<>(List.of(packet)), fromNode, visitedNodes, nodes);
	}

	/**
	 * Prints "FROMHOST => TOHOST command elements" for each target, then queues on the target the listener
	 * run with deep copies of the elements and a copy of the data. An unknown target is logged and skipped.
	 */
	@Override
	public void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
			Set<JID> visitedNodes, JID... nodes) {
		StringBuilder line = new StringBuilder(command);
		if (!packets.isEmpty()) {
			line.append(' ');
		}
		packets.forEach(line::append);
		for (JID node : nodes) {
			ClusterController target = cluster.get(node.getDomain());
			if (target == null) {
				log.log(Level.WARNING, "unknown node {0}, command {1} not sent", new Object[]{node, command});
				continue;
			}
			runtime.print(runtime.getHost() + " => " + node.getDomain() + " " + line);
			Queue<Element> copies = new ArrayDeque<>();
			packets.forEach(packet -> copies.add(packet.clone()));
			Map<String, String> dataCopy = data == null ? new HashMap<>() : new HashMap<>(data);
			Set<JID> visited = visitedNodes == null ? new HashSet<>() : new HashSet<>(visitedNodes);
			target.runtime.post(() -> target.execute(command, fromNode, visited, dataCopy, copies));
		}
	}

	@Override
	public void sendToNodes(String command, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... nodes) {
		sendToNodes(command, null, packets, fromNode, visitedNodes, nodes);
	}

	@Override
	public void sendToNodes(String command, JID fromNode, JID... nodes) {
		sendToNodes(command, null, new ArrayDeque<>(), fromNode, null, nodes);
	}

	private void execute(String command, JID fromNode, Set<JID> visited, Map<String, String> data,
			Queue<Element> packets) {
		CommandListener listener = listeners.get(command);
		if (listener == null) {
			log.log(Level.WARNING, "{0}: no listener for command {1}", new Object[]{runtime.getHost(), command});
			return;
		}
		try {
			listener.executeCommand(fromNode, visited, data, packets);
		} catch (ClusterCommandException e) {
			log.log(Level.WARNING, runtime.getHost() + ": command " + command + " failed", e);
		}
	}
}
