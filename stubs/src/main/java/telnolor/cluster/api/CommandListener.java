// Stand-in for the host server's cluster command listener.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/** Runs a cluster command that another node sent to this one under the listener's name. */
public interface CommandListener {

	/** Returns the name of the command this listener handles. */
	String getName();

	/** Runs the command with the sender node, the nodes it passed, its data and its elements. */
	void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException;
}
