// Stand-in for the host server's caching pubsub repository: one per cluster node, over the shared store.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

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

/** Caches the store's nodes and writes changes through. Public methods reach nodes only through {@link #getNode}. */
public class CachedPubSubRepository<T>
		implements IPubSubRepository, Initializable {

	protected final AtomicLong nodesCount = new AtomicLong();
	private final Map<NodeKey, Node<T>> nodes = new ConcurrentHashMap<>();
	private final Map<BareJID, RootCollectionSet> rootCollections = new ConcurrentHashMap<>();
	@Inject
	private PubSubDAO dao;

	@Override
	public void initialize() {
		try {
			nodesCount.set(dao.getNodesCount(null));
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void createNode(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig)
			throws RepositoryException {
		dao.createNode(serviceJid, nodeName, nodeConfig);
		nodesCount.incrementAndGet();
		nodeCollectionChanged(serviceJid, nodeName, "", nodeConfig.getCollection());
	}

	@Override
	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		if (node == null || !dao.deleteNode(serviceJid, nodeName)) {
			return;
		}
		nodes.remove(createKey(serviceJid, nodeName));
		nodesCount.decrementAndGet();
		nodeCollectionChanged(serviceJid, nodeName, node.getNodeConfig().getCollection(), "");
	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeConfig().clone();
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig)
			throws RepositoryException, PubSubException {
		Node<T> node = getNode(serviceJid, nodeName);
		String oldCollection = node.getNodeConfig().getCollection();
		dao.updateNodeConfig(serviceJid, nodeName, nodeConfig);
		node.nodeConfig = nodeConfig.clone();
		if (!oldCollection.equals(nodeConfig.getCollection())) {
			nodeCollectionChanged(serviceJid, nodeName, oldCollection, nodeConfig.getCollection());
		}
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, IAffiliations nodeAffiliations)
			throws RepositoryException {
		dao.updateNodeAffiliations(serviceJid, nodeName, nodeAffiliations.getAffiliations());
		((IAffiliationsCached) nodeAffiliations).resetChangedFlag();
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, ISubscriptions nodeSubscriptions)
			throws RepositoryException {
		dao.updateNodeSubscriptions(serviceJid, nodeName, nodeSubscriptions.getSubscriptions());
		((ISubscriptionsCached) nodeSubscriptions).resetChangedFlag();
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
		Node<T> node = getNodeFromCache(serviceJid, nodeName);
		if (form == null) {
			nodes.remove(createKey(serviceJid, nodeName));
		} else if (node != null) {
			node.getNodeConfig().copyFromForm(form);
		}
	}

	/** Drops the service's cached nodes and root collection. */
	public void serviceRemoved(BareJID serviceJid) {
		nodes.keySet().removeIf(key -> key.serviceJid().equals(serviceJid));
		rootCollections.remove(serviceJid);
	}

	public Node<T> getNodeFromCache(BareJID serviceJid, String nodeName) {
		return nodes.get(createKey(serviceJid, nodeName));
	}

	protected NodeKey createKey(BareJID serviceJid, String nodeName) {
		return new NodeKey(serviceJid, nodeName);
	}

	/** Loads the node on a cache miss; null when there is none. */
	protected Node<T> getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = nodes.get(createKey(serviceJid, nodeName));
		if (node == null && (node = loadNode(serviceJid, nodeName)) != null) {
			nodes.put(createKey(serviceJid, nodeName), node);
		}
		return node;
	}

	/** Null when the store has no such node. */
	@SuppressWarnings("unchecked")
	protected Node<T> loadNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		PubSubDAO.StoredNode stored = dao.getNode(serviceJid, nodeName);
		if (stored == null) {
			return null;
		}
		return new Node<>(stored.config(), new NodeAffiliations(stored.affiliations()),
				newNodeSubscriptions(serviceJid, nodeName, (T) Long.valueOf(stored.id()), stored::subscriptions),
				dao.getChildNodes(serviceJid, nodeName));
	}

	protected ISubscriptionsCached newNodeSubscriptions(BareJID serviceJid, String nodeName, T nodeId,
			RepositorySupplier<Map<BareJID, UsersSubscription>> subscriptions)
			throws RepositoryException {
		return new NodeSubscriptions(subscriptions.get());
	}

	protected PubSubDAO getPubSubDAO() {
		return dao;
	}

	/** Moves the node between the child sets of its old and new collections ("": none). */
	protected void nodeCollectionChanged(BareJID serviceJid, String nodeName, String oldCol, String newCol) {
		try {
			Node<T> oldCollection = oldCol.isEmpty() ? null : getNode(serviceJid, oldCol);
			if (oldCollection != null) {
				oldCollection.getChildNodes().remove(nodeName);
			}
			Node<T> newCollection = newCol.isEmpty() ? null : getNode(serviceJid, newCol);
			if (newCollection != null) {
				newCollection.getChildNodes().add(nodeName);
			}
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public record NodeKey(BareJID serviceJid, String nodeName) {
	}

	private record RootCollectionSet(Set<String> values)
			implements RootCollectionSetIfc {

		@Override
		public void add(String node) {
			values.add(node);
		}

		@Override
		public void remove(String node) {
			values.remove(node);
		}
	}
}
