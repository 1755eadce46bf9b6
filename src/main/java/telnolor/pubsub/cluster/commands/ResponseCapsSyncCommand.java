package telnolor.pubsub.cluster.commands;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.cluster.ClusteredNodeStrategy;
import telnolor.pubsub.cluster.PresenceCollectorRepositoryClustered;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.repository.PresenceCollectorRepository;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Answers a joining node's "request-caps-sync" with every presence caps entry held here, as
 * "caps-changed-cmd" elements of one "nodes-changed-cmd". Only ClusteredNodeStrategy asks, so the
 * strategy is absent under the others.
 */
@Bean(name = ResponseCapsSyncCommand.REQUEST_CAPS_SYNC_CMD, parent = PubSubComponentClustered.class, active = true)
public class ResponseCapsSyncCommand
		extends CommandListenerAbstract {

	/**
	 * The bean is registered under the request's name because this class is what answers that
	 * request.
	 */
	public static final String REQUEST_CAPS_SYNC_CMD = "request-caps-sync";
	@Inject
	private PresenceCollectorRepositoryClustered presenceRepository;
	@Inject(nullAllowed = true)
	private ClusteredNodeStrategy strategy;

	public ResponseCapsSyncCommand() {
		super(REQUEST_CAPS_SYNC_CMD, Priority.HIGH);
	}

	/**
	 * Nothing is sent when this node holds no entries.
	 */
	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		Queue<Element> changes = new ArrayDeque<>();
		for (PresenceCollectorRepository.ServiceEntry serviceEntry : presenceRepository.getServiceEntries()) {
			for (PresenceCollectorRepository.UserEntry userEntry : serviceEntry.getUserEntries()) {
				userEntry.userResourceEntriesStream().forEach(entry -> {
					// One change per resource entry, in the shape NodesChangedCommand reads for
					// "caps-changed-cmd": service-jid, jid, and the caps in the node attribute of
					// an item child.
					Element change = new Element("caps-changed-cmd", new String[] { "service-jid", "jid" },
							new String[] { userEntry.getServiceJid().toString(), entry.getJid().toString() });
					change.addChild(new Element("item").withAttribute("node", entry.getCaps()));
					changes.offer(change);
				});
			}
		}
		if (!changes.isEmpty()) {
			// Sent to the requesting node only, as one command holding every entry.
			strategy.sendToNodes(NodesChangedCommand.NODES_CHANGED_CMD, changes, fromNode);
		}
	}

	/**
	 * Drops the entries of users whose sessions were on the node that left.
	 */
	public void nodeDisconnected(JID node) {
		// Entries for sessions on the departed node would otherwise stay on this node.
		presenceRepository.nodeDisconnected(node);
	}
}
