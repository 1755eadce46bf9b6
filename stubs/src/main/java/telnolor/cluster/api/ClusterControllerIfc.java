// Stand-in for the host server's cluster controller interface.
package telnolor.cluster.api;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public interface ClusterControllerIfc {

	void setCommandListener(CommandListener listener);

	/** Removes the listener when it is the one registered under its name. */
	void removeCommandListener(CommandListener listener);

	/** The other forms come down to this one; data may be null. */
	void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
			Set<JID> visitedNodes, JID... nodes);

	default void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... nodes) {
		sendToNodes(command, data, new ArrayDeque<>(List.of(packet)), fromNode, visitedNodes, nodes);
	}

	default void sendToNodes(String command, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... nodes) {
		sendToNodes(command, null, packets, fromNode, visitedNodes, nodes);
	}

	default void sendToNodes(String command, JID fromNode, JID... nodes) {
		sendToNodes(command, null, new ArrayDeque<>(), fromNode, null, nodes);
	}
}
