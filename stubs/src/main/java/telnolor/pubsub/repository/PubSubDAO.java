// Stand-in for the host server's pubsub database: one in-memory store shared by every node of a cluster.
package telnolor.pubsub.repository;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import telnolor.component.exceptions.RepositoryException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

/** Only copies go in and out. Collections' children, and the root collection, come from the configurations. */
public class PubSubDAO {

	private final Map<BareJID, Map<String, StoredNode>> services = new ConcurrentHashMap<>();
	private long lastId;

	public void createNode(BareJID serviceJid, String nodeName, AbstractNodeConfig config) {
		nodes(serviceJid).put(nodeName, new StoredNode(++lastId, config.clone(), Map.of(), Map.of()));
	}

	/** Returns false when there was no such node. */
	public boolean deleteNode(BareJID serviceJid, String nodeName) {
		return nodes(serviceJid).remove(nodeName) != null;
	}

	public int deleteService(BareJID serviceJid) {
		Map<String, StoredNode> nodes = services.remove(serviceJid);
		return nodes == null ? 0 : nodes.size();
	}

	/** Returns a copy, or null when there is no such node. */
	public StoredNode getNode(BareJID serviceJid, String nodeName) {
		StoredNode node = nodes(serviceJid).get(nodeName);
		return node == null ? null : new StoredNode(node.id, node.config.clone(), node.affiliations, node.subscriptions);
	}

	public void updateNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config) {
		nodes(serviceJid).computeIfPresent(nodeName,
				(k, old) -> new StoredNode(old.id, config.clone(), old.affiliations, old.subscriptions));
	}

	public void updateNodeAffiliations(BareJID serviceJid, String nodeName, UsersAffiliation[] affiliations) {
		Map<BareJID, UsersAffiliation> copy = Arrays.stream(affiliations)
				.collect(Collectors.toMap(UsersAffiliation::getJid, affiliation -> affiliation));
		nodes(serviceJid).computeIfPresent(nodeName, (k, old) -> new StoredNode(old.id, old.config, copy, old.subscriptions));
	}

	public void updateNodeSubscriptions(BareJID serviceJid, String nodeName, UsersSubscription[] subscriptions) {
		Map<BareJID, UsersSubscription> copy = Arrays.stream(subscriptions)
				.collect(Collectors.toMap(UsersSubscription::getJid, subscription -> subscription));
		nodes(serviceJid).computeIfPresent(nodeName, (k, old) -> new StoredNode(old.id, old.config, old.affiliations, copy));
	}

	/** Returns a new sorted set of the nodes in the collection; "" gives the root collection. */
	public Set<String> getChildNodes(BareJID serviceJid, String collection) {
		Set<String> children = new ConcurrentSkipListSet<>();
		nodes(serviceJid).forEach((name, node) -> {
			if (node.config.getCollection().equals(collection)) {
				children.add(name);
			}
		});
		return children;
	}

	/** A null serviceJid counts the nodes of all services. */
	public long getNodesCount(BareJID serviceJid) throws RepositoryException {
		return serviceJid == null ? services.values().stream().mapToLong(Map::size).sum() : nodes(serviceJid).size();
	}

	private Map<String, StoredNode> nodes(BareJID serviceJid) {
		return services.computeIfAbsent(serviceJid, k -> new ConcurrentHashMap<>());
	}

	public record StoredNode(long id, AbstractNodeConfig config, Map<BareJID, UsersAffiliation> affiliations,
			Map<BareJID, UsersSubscription> subscriptions) {
	}
}
