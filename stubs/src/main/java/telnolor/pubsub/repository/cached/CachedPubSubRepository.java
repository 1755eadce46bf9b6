// Stand-in for the host server's caching pubsub repository: one per cluster node, over the shared store.
package telnolor.pubsub.repository.cached;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Form;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

/**
 * Caches nodes loaded from the store and writes every change through to it. Public methods reach nodes only
 * through {@link #getNode}, so a subclass may serve some nodes from elsewhere.
 */
public class CachedPubSubRepository<T>
		implements IPubSubRepository, Initializable {

	private static final Logger log = Logger.getLogger(CachedPubSubRepository.class.getCanonicalName());

	protected final AtomicLong nodesCount = new AtomicLong();
	private final Map<NodeKey, Node<T>> nodes = new ConcurrentHashMap<>();
	private final Map<BareJID, RootCollectionSet> rootCollections = new ConcurrentHashMap<>();
	@Inject
	private PubSubDAO dao;

	/** Reads the number of nodes from the store. */
	@Override
	public void initialize() {
		try {
			nodesCount.set(dao.getNodesCount(null));
		} catch (RepositoryException e) {
			log.log(Level.WARNING, "Cannot read the number of nodes", e);
		}
	}

	@Override
	public void createNode(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig)
			throws RepositoryException {
		dao.createNode(serviceJid, nodeName, nodeConfig);
		nodesCount.incrementAndGet();
		if (!nodeConfig.getCollection().isEmpty()) {
			nodeCollectionChanged(serviceJid, nodeName, "", nodeConfig.getCollection());
		}
	}

	/** Removes the node from the store and the cache; nothing happens when there is no such node. */
	@Override
	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		if (node == null || !dao.deleteNode(serviceJid, nodeName)) {
			return;
		}
		nodes.remove(createKey(serviceJid, nodeName));
		nodesCount.decrementAndGet();
		if (!node.getNodeConfig().getCollection().isEmpty()) {
			nodeCollectionChanged(serviceJid, nodeName, node.getNodeConfig().getCollection(), "");
		}
	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeConfig().clone();
	}

	/** Stores a copy of the configuration and tells the collections when the node moved. */
	@Override
	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig)
			throws RepositoryException, PubSubException {
		Node<T> node = getNode(serviceJid, nodeName);
		if (node == null) {
			throw new PubSubException("item-not-found", "No node " + nodeName);
		}
		String oldCollection = node.getNodeConfig().getCollection();
		dao.updateNodeConfig(serviceJid, nodeName, nodeConfig);
		node.setNodeConfig(nodeConfig.clone());
		if (!oldCollection.equals(nodeConfig.getCollection())) {
			nodeCollectionChanged(serviceJid, nodeName, oldCollection, nodeConfig.getCollection());
		}
	}

	/** Stores a copy of the affiliations, then clears their changes. */
	@Override
	public void update(BareJID serviceJid, String nodeName, IAffiliations nodeAffiliations)
			throws RepositoryException {
		dao.updateNodeAffiliations(serviceJid, nodeName, nodeAffiliations.getAffiliations());
		if (nodeAffiliations instanceof IAffiliationsCached cached) {
			cached.resetChangedFlag();
		}
	}

	/** Stores a copy of the subscriptions, then clears their changes. */
	@Override
	public void update(BareJID serviceJid, String nodeName, ISubscriptions nodeSubscriptions)
			throws RepositoryException {
		dao.updateNodeSubscriptions(serviceJid, nodeName, nodeSubscriptions.getSubscriptions());
		if (nodeSubscriptions instanceof ISubscriptionsCached cached) {
			cached.resetChangedFlag();
		}
	}

	@Override
	public IAffiliations getNodeAffiliations(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeAffiliations();
	}

	@Override
	public ISubscriptions getNodeSubscriptions(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeSubscriptions();
	}

	@Override
	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).add(nodeName);
	}

	@Override
	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).remove(nodeName);
	}

	/** Returns the cached root collection of the service, read from the store on first use. */
	@Override
	public RootCollectionSetIfc getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		return rootCollections.computeIfAbsent(serviceJid, jid -> new RootCollectionSet(dao.getChildNodes(jid, "")));
	}

	/** Returns this repository's counter for all services, or the store's count for one service. */
	@Override
	public long getNodesCount(BareJID serviceJid) throws RepositoryException {
		return serviceJid == null ? nodesCount.get() : dao.getNodesCount(serviceJid);
	}

	@Override
	public void deleteService(BareJID serviceJid) throws RepositoryException {
		nodesCount.addAndGet(-dao.deleteService(serviceJid));
		serviceRemoved(serviceJid);
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		list.add(compName, "Cached nodes", nodes.size(), Level.FINE);
		list.add(compName, "Nodes count", nodesCount.get(), Level.FINE);
	}

	/** Applies the form to the node's configuration if the node is cached; a null form drops the node. */
	public void updateNodeConfiguration(BareJID serviceJid, String nodeName, Form form) {
		if (form == null) {
			nodes.remove(createKey(serviceJid, nodeName));
			return;
		}
		Node<T> node = getNodeFromCache(serviceJid, nodeName);
		if (node != null) {
			node.getNodeConfig().copyFromForm(form);
		}
	}

	/** Drops the service's cached nodes and root collection. */
	public void serviceRemoved(BareJID serviceJid) {
		nodes.keySet().removeIf(key -> key.serviceJid().equals(serviceJid));
		rootCollections.remove(serviceJid);
	}

	/** Returns the node if it is in the cache, without loading it. */
	public Node<T> getNodeFromCache(BareJID serviceJid, String nodeName) {
		return nodes.get(createKey(serviceJid, nodeName));
	}

	protected NodeKey createKey(BareJID serviceJid, String nodeName) {
		return new NodeKey(serviceJid, nodeName);
	}

	/** Returns the cached node, loading it on a miss; null when there is no such node. */
	protected Node<T> getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		NodeKey key = createKey(serviceJid, nodeName);
		Node<T> node = nodes.get(key);
		if (node == null) {
			node = loadNode(serviceJid, nodeName);
			if (node != null) {
				Node<T> present = nodes.putIfAbsent(key, node);
				node = present == null ? node : present;
			}
		}
		return node;
	}

	/** Builds the node from a copy of what the store holds; null when there is no such node. */
	@SuppressWarnings("unchecked")
	protected Node<T> loadNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		PubSubDAO.StoredNode stored = dao.getNode(serviceJid, nodeName);
		if (stored == null) {
			return null;
		}
		T nodeId = (T) Long.valueOf(stored.id());
		ISubscriptionsCached subscriptions = newNodeSubscriptions(serviceJid, nodeName, nodeId, stored::subscriptions);
		return new Node<>(serviceJid, nodeName, nodeId, stored.config(), new NodeAffiliations(stored.affiliations()),
				subscriptions, new ConcurrentSkipListSet<>(dao.getChildNodes(serviceJid, nodeName)));
	}

	protected ISubscriptionsCached newNodeSubscriptions(BareJID serviceJid, String nodeName, T nodeId,
			IPubSubRepository.RepositorySupplier<Map<BareJID, UsersSubscription>> subscriptions)
			throws RepositoryException {
		return new NodeSubscriptions(subscriptions.get());
	}

	protected PubSubDAO getPubSubDAO() {
		return dao;
	}

	/** Moves the node between the child sets of its old and new collections ("" or null: none). */
	protected void nodeCollectionChanged(BareJID serviceJid, String nodeName, String oldCol, String newCol) {
		try {
			Node<T> oldCollection = oldCol == null || oldCol.isEmpty() ? null : getNode(serviceJid, oldCol);
			if (oldCollection != null) {
				oldCollection.getChildNodes().remove(nodeName);
			}
			Node<T> newCollection = newCol == null || newCol.isEmpty() ? null : getNode(serviceJid, newCol);
			if (newCollection != null) {
				newCollection.getChildNodes().add(nodeName);
			}
		} catch (RepositoryException e) {
			log.log(Level.WARNING, "Cannot update the collections of node " + nodeName, e);
		}
	}

	/** Identifies a node by its service and name. */
	public record NodeKey(BareJID serviceJid, String nodeName) {
	}

	/** The sorted names of the nodes in one service's root collection. */
	private static class RootCollectionSet
			implements RootCollectionSetIfc {

		private final Set<String> nodes;

		private RootCollectionSet(Set<String> nodes) {
			this.nodes = new ConcurrentSkipListSet<>(nodes);
		}

		@Override
		public void add(String node) {
			nodes.add(node);
		}

		@Override
		public void remove(String node) {
			nodes.remove(node);
		}

		@Override
		public Set<String> values() {
			return Collections.unmodifiableSet(nodes);
		}
	}
}
