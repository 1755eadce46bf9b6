// Stand-in for the host server's pubsub database: one in-memory store shared by every node of a cluster.
package telnolor.pubsub.repository;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import telnolor.component.exceptions.RepositoryException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps, per service and node, an id, the configuration, the affiliations and the subscriptions; only copies go
 * in and out. The children of a collection, and the root collection, are derived from the configurations.
 */
public class PubSubDAO {

	private final Map<BareJID, Map<String, StoredNode>> services = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();

	/** Stores a new node under a new id; there must be no node of that name. */
	public void createNode(BareJID serviceJid, String nodeName, AbstractNodeConfig config) throws RepositoryException {
		StoredNode node = new StoredNode(lastId.incrementAndGet(), config.clone(), Map.of(), Map.of());
		if (services.computeIfAbsent(serviceJid, k -> new ConcurrentHashMap<>()).putIfAbsent(nodeName, node) != null) {
			throw new RepositoryException("Node " + nodeName + " already exists at " + serviceJid);
		}
	}

	/** Removes the node; returns false when there was none. */
	public boolean deleteNode(BareJID serviceJid, String nodeName) {
		return nodes(serviceJid).remove(nodeName) != null;
	}

	/** Removes every node of the service and returns how many there were. */
	public int deleteService(BareJID serviceJid) {
		Map<String, StoredNode> nodes = services.remove(serviceJid);
		return nodes == null ? 0 : nodes.size();
	}

	/** Returns a copy of the node, or null when there is no such node. */
	public StoredNode getNode(BareJID serviceJid, String nodeName) {
		StoredNode node = nodes(serviceJid).get(nodeName);
		return node == null ? null : new StoredNode(node.id, node.config.clone(), node.affiliations, node.subscriptions);
	}

	public void updateNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config)
			throws RepositoryException {
		replace(serviceJid, nodeName, old -> new StoredNode(old.id, config.clone(), old.affiliations, old.subscriptions));
	}

	/** Replaces the node's affiliations with the given ones. */
	public void updateNodeAffiliations(BareJID serviceJid, String nodeName, UsersAffiliation[] affiliations)
			throws RepositoryException {
		Map<BareJID, UsersAffiliation> copy = Arrays.stream(affiliations)
				.collect(Collectors.toUnmodifiableMap(UsersAffiliation::getJid, Function.identity()));
		replace(serviceJid, nodeName, old -> new StoredNode(old.id, old.config, copy, old.subscriptions));
	}

	/** Replaces the node's subscriptions with the given ones. */
	public void updateNodeSubscriptions(BareJID serviceJid, String nodeName, UsersSubscription[] subscriptions)
			throws RepositoryException {
		Map<BareJID, UsersSubscription> copy = Arrays.stream(subscriptions)
				.collect(Collectors.toUnmodifiableMap(UsersSubscription::getJid, Function.identity()));
		replace(serviceJid, nodeName, old -> new StoredNode(old.id, old.config, old.affiliations, copy));
	}

	/** Returns the sorted names of the nodes in the given collection; "" gives the root collection. */
	public Set<String> getChildNodes(BareJID serviceJid, String collection) {
		Set<String> children = new TreeSet<>();
		nodes(serviceJid).forEach((name, node) -> {
			if (node.config.getCollection().equals(collection)) {
				children.add(name);
			}
		});
		return children;
	}

	/** Returns the number of nodes of the service, or of all services when serviceJid is null. */
	public long getNodesCount(BareJID serviceJid) throws RepositoryException {
		if (serviceJid != null) {
			return nodes(serviceJid).size();
		}
		return services.values().stream().mapToLong(Map::size).sum();
	}

	/** Returns the service's nodes, or a new empty map when it has none. */
	private Map<String, StoredNode> nodes(BareJID serviceJid) {
		return services.getOrDefault(serviceJid, new ConcurrentHashMap<>());
	}

	private void replace(BareJID serviceJid, String nodeName, UnaryOperator<StoredNode> change)
			throws RepositoryException {
		if (nodes(serviceJid).computeIfPresent(nodeName, (k, old) -> change.apply(old)) == null) {
			throw new RepositoryException("No node " + nodeName + " at " + serviceJid);
		}
	}

	/** What the store holds for one node; the maps are unmodifiable and their records immutable. */
	public record StoredNode(long id, AbstractNodeConfig config, Map<BareJID, UsersAffiliation> affiliations,
			Map<BareJID, UsersSubscription> subscriptions) {
	}
}
