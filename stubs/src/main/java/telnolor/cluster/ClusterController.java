// Stand-in for the host server's cluster controller, joining the nodes of one JVM.
package telnolor.cluster;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/** Delivers cluster commands between the nodes of one JVM; a target JID's domain names the node. */
public class ClusterController
		implements ClusterControllerIfc {

	private static final Logger log = Logger.getLogger(ClusterController.class.getCanonicalName());

	private final Map<String, ClusterController> cluster;
	private final Map<String, CommandListener> listeners = new HashMap<>();
	private final TelnolorRuntime runtime;

	/** The cluster map holds each running host's controller. */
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

	/** Prints "FROMHOST => TOHOST command elements"; the target runs copies of elements and data. */
	@Override
	public void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
			Set<JID> visitedNodes, JID... nodes) {
		StringBuilder line = new StringBuilder(command).append(packets.isEmpty() ? "" : " ");
		packets.forEach(line::append);
		for (JID node : nodes) {
			ClusterController target = cluster.get(node.getDomain());
			if (target == null) {
				log.warning("unknown node " + node + ": " + command + " not sent");
				continue;
			}
			runtime.print(runtime.getHost() + " => " + node.getDomain() + " " + line);
			Queue<Element> copies = new ArrayDeque<>(packets.stream().map(Element::clone).toList());
			Map<String, String> dataCopy = data == null ? null : new HashMap<>(data);
			target.runtime.post(() -> {
				CommandListener listener = target.listeners.get(command);
				if (listener == null) {
					log.warning("no listener for command " + command);
					return;
				}
				try {
					listener.executeCommand(fromNode, visitedNodes, dataCopy, copies);
				} catch (ClusterCommandException e) {
					log.log(Level.WARNING, "command " + command + " failed", e);
				}
			});
		}
	}
}
