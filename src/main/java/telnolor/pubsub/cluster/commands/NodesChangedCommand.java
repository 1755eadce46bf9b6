/*
 * Receives a batch of change elements from another cluster node and replays them, one by one and
 * in queue order, against this node's local state. apply chooses the target by the element's name:
 * the pubsub repository's root set and node cache, the presence caps repository, the notification
 * broadcaster, or, for channel elements, the MIX room presence repository and cache. Every case
 * reads the shared service-jid attribute, and most also read node or jid. Affiliation and
 * subscription changes touch a node only while it is cached here.
 */
package telnolor.pubsub.cluster.commands;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.mix.MixCache;
import telnolor.mix.cluster.RoomPresenceRepositoryClustered;
import telnolor.pubsub.Affiliation;
import telnolor.pubsub.Subscription;
import telnolor.pubsub.cluster.IPubSubRepositoryClustered;
import telnolor.pubsub.cluster.NotificationBroadcasterClustered;
import telnolor.pubsub.cluster.PresenceCollectorRepositoryClustered;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Applies on this node the changes that another cluster node queued while it handled a packet and
 * sent as one "nodes-changed-cmd". Nothing here goes through a call that queues a change, so no
 * change is echoed back. Channel elements come only from MIX nodes, which have the room presence
 * repository and the MIX cache.
 */
@Bean(name = NodesChangedCommand.NODES_CHANGED_CMD, parent = PubSubComponentClustered.class, active = true)
public class NodesChangedCommand
		extends CommandListenerAbstract {

	/**
	 * Serves as both the bean name and the command ID, and ResponseCapsSyncCommand sends its
	 * answers under this same name.
	 */
	public static final String NODES_CHANGED_CMD = "nodes-changed-cmd";
	private static final Logger log = Logger.getLogger(NodesChangedCommand.class.getCanonicalName());
	/**
	 * Stays null on a plain pubsub component, and only the two channel cases below dereference it.
	 */
	@Inject(nullAllowed = true)
	private MixCache mixCache;
	@Inject
	private NotificationBroadcasterClustered notificationBroadcaster;
	@Inject
	private PresenceCollectorRepositoryClustered presenceRepository;
	@Inject
	private IPubSubRepositoryClustered repository;
	/**
	 * Null outside MIX, like mixCache, and used only by the two temp participant cases.
	 */
	@Inject(nullAllowed = true)
	private RoomPresenceRepositoryClustered roomPresenceRepository;

	public NodesChangedCommand() {
		super(NODES_CHANGED_CMD, Priority.HIGH);
	}

	/**
	 * A change that fails is logged and the rest are still applied.
	 */
	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> changes)
			throws ClusterCommandException {
		// Elements are taken in the order the sender queued them, so each change sees the effects
		// of the ones before it.
		for (Element change : changes) {
			try {
				apply(change);
			} catch (RepositoryException | RuntimeException ex) {
				log.log(Level.WARNING, "Could not apply change from " + fromNode + ": " + change, ex);
			}
		}
	}

	private void apply(Element change) throws RepositoryException {
		// These three attributes are read up front for every case, and a case with no use for node
		// or jid ignores them.
		BareJID serviceJid = BareJID.bareJIDInstanceNS(change.getAttributeStaticStr("service-jid"));
		String node = change.getAttributeStaticStr("node");
		String jid = change.getAttributeStaticStr("jid");
		switch (change.getName()) {
			// The name is added to the root collection set before nodeAdded is called, so the
			// repository already lists it as a root when it hears of the node.
			case "root-node-added":
				repository.getRootCollectionSet(serviceJid).add(node);
				repository.nodeAdded(serviceJid, node);
				break;
			case "root-node-removed":
				repository.getRootCollectionSet(serviceJid).remove(node);
				repository.nodeRemoved(serviceJid, node);
				break;
			case "child-node-added":
			case "child-node-removed": {
				// node names the collection; only a cached collection needs its children changed.
				Node<?> collection = repository.getNodeFromCache(serviceJid, node);
				if (collection != null) {
					if (change.getName() == "child-node-added") {
						// The "child" attribute names the child node, and node names its
						// collection.
						collection.getChildNodes().add(change.getAttributeStaticStr("child"));
					} else {
						collection.getChildNodes().remove(change.getAttributeStaticStr("child"));
					}
				}
				break;
			}
			case "node-config-changed": {
				// Without a form the node was deleted, and the cached copy is dropped.
				Element form = change.getChild("x", "jabber:x:data");
				repository.updateNodeConfiguration(serviceJid, node, form == null ? null : new Form(form));
				break;
			}
			case "node-affiliation-changed": {
				Node<?> cached = repository.getNodeFromCache(serviceJid, node);
				// An uncached node is not loaded here, so only a copy already in memory is brought
				// up to date.
				if (cached != null) {
					cached.getNodeAffiliations().addAffiliation(BareJID.bareJIDInstanceNS(jid),
							Affiliation.valueOf(change.getAttributeStaticStr("aff")));
					// The flag is reset straight after the add, so the copied affiliation does not
					// leave the cached node marked as changed on this node.
					cached.getNodeAffiliations().resetChangedFlag();
				}
				break;
			}
			case "node-subscription-changed": {
				Node<?> cached = repository.getNodeFromCache(serviceJid, node);
				if (cached != null) {
					// The subscription is rebuilt from its bare JID, subscription ID and state,
					// and "sub" must be an exact Subscription constant name.
					cached.getNodeSubscriptions().addSubscription(
							new UsersSubscription(BareJID.bareJIDInstanceNS(jid), change.getAttributeStaticStr("id"),
												  Subscription.valueOf(change.getAttributeStaticStr("sub"))));
					cached.getNodeSubscriptions().resetChangedFlag();
				}
				break;
			}
			case "user-removed":
				// Only service-jid matters here; it names the user whose whole service is dropped.
				repository.serviceRemoved(serviceJid);
				break;
			case "caps-changed-cmd": {
				// ResponseCapsSyncCommand puts the caps string in the node attribute of this
				// optional item; without the item, null caps are stored.
				Element item = change.getChild("item");
				presenceRepository.addNoEvent(serviceJid, JID.jidInstanceNS(jid),
											  item == null ? null : item.getAttributeStaticStr("node"));
				break;
			}
			case "caps-removed-cmd":
				presenceRepository.removeNoEvent(serviceJid, JID.jidInstanceNS(jid));
				break;
			case "broadcast-notification":
				// "priority" must name an Executor.Priority constant, and the first child element
				// is the notification sent to local sessions.
				notificationBroadcaster.broadcastNotificationLocally(
						Executor.Priority.valueOf(change.getAttributeStaticStr("priority")), serviceJid, node,
						change.getChildren().get(0));
				break;
			case "channel-temp-participant-joined":
				// The NoEvent form is used so that storing the participant does not queue a change
				// back to the other nodes.
				roomPresenceRepository.addTempParticipantNoEvent(serviceJid, JID.jidInstanceNS(jid),
																 change.getAttributeStaticStr("nick"));
				break;
			case "channel-temp-participant-left":
				roomPresenceRepository.removeTempParticipantNoEvent(serviceJid, JID.jidInstanceNS(jid),
																	change.getAttributeStaticStr("nick"));
				break;
			case "channel-config-changed":
				// The first child element is the new channel configuration item.
				mixCache.channelConfigChanged(serviceJid, change.getChildren().get(0));
				break;
			case "channel-participant-invalidated":
				mixCache.participantInvalidated(serviceJid, change.getAttributeStaticStr("participant-id"));
				break;
			default:
				// An unknown name is only logged, so the loop goes on with the next element.
				log.log(Level.WARNING, "Unknown cluster change: {0}", change);
		}
	}
}
