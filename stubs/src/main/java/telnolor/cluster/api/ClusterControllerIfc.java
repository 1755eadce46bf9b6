// Stand-in for the host server's cluster controller interface.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/** Sends cluster commands to other nodes and keeps the listeners that run commands on this node. */
public interface ClusterControllerIfc {

	/** Registers a listener for commands of its name, replacing any listener of that name. */
	void setCommandListener(CommandListener listener);

	/** Removes the listener when it is the one registered under its name. */
	void removeCommandListener(CommandListener listener);

	/** Sends a command with data and one element to the given nodes. */
	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode, Set<JID> visitedNodes,
			JID... nodes);

	/** Sends a command with data and elements to the given nodes. */
	void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
			Set<JID> visitedNodes, JID... nodes);

	/** Sends a command with elements and no data to the given nodes. */
	void sendToNodes(String command, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes, JID... nodes);

	/** Sends a command without data or elements to the given nodes. */
	void sendToNodes(String command, JID fromNode, JID... nodes);
}
