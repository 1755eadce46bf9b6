/*
 * Cluster-aware cached pubsub repository that reports changes to the injected strategy. Root
 * collection and collection membership changes, configuration updates and deletions, and
 * affiliation and subscription changes are reported after the cached repository applies them;
 * service removal is reported before. Nodes the strategy does not call local bypass the shared
 * cache: they are loaded from storage into a per-thread map that lasts until clearRemoteNodes
 * empties it. Under a partitioned strategy, the node count for a null service and the FINEST
 * statistics come from storage; otherwise the cached counter adjusted by nodeAdded and nodeRemoved
 * is used.
 */
package telnolor.pubsub.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.cached.IAffiliationsCached;
import telnolor.pubsub.repository.cached.ISubscriptionsCached;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "repository", parent = PubSubComponentClustered.class, active = true)
public class CachedPubSubRepositoryClustered<T>
		extends CachedPubSubRepository<T>
		implements IPubSubRepositoryClustered<T> {

	private static final Logger log = Logger.getLogger(CachedPubSubRepositoryClustered.class.getCanonicalName());
	/**
	 * Per-thread map of nodes owned elsewhere, keyed like the shared cache. It is created lazily
	 * in getNode.
	 */
	private ThreadLocal<Map<CachedPubSubRepository.NodeKey, Node>> remoteNodes = new ThreadLocal<Map<CachedPubSubRepository.NodeKey, Node>>();
	@Inject(nullAllowed = true)
	private StrategyIfc strategy;

	@Override
	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.addToRootCollection(serviceJid, nodeName);
		// The strategy hears of the change only after the base repository succeeds. An exception
		// from super skips the notice.
		strategy.nodeAddedToRootCollection(serviceJid, nodeName);
	}

	@Override
	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.removeFromRootCollection(serviceJid, nodeName);
		strategy.nodeRemovedFromRootCollection(serviceJid, nodeName);
	}

	@Override
	public IPubSubRepository.RootCollectionSetIfc getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		return super.getRootCollectionSet(serviceJid);
	}

	@Override
	public void updateNodeConfiguration(BareJID serviceJID, String nodeName, Form config) {
		super.updateNodeConfiguration(serviceJID, nodeName, config);
	}

	@Override
	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.deleteNode(serviceJid, nodeName);
		// Deletion is reported as a configuration change with a null config.
		strategy.nodeConfigurationChanged(serviceJid, nodeName, null);
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, final AbstractNodeConfig nodeConfig)
			throws RepositoryException, PubSubException {
		super.update(serviceJid, nodeName, nodeConfig);
		strategy.nodeConfigurationChanged(serviceJid, nodeName, nodeConfig);
	}

	@Override
	public Node getNodeFromCache(BareJID serviceJid, String nodeName) {
		return super.getNodeFromCache(serviceJid, nodeName);
	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Getting node config wrapNodeConfig, serviceJid: {0}, nodeName: {1}", new Object[] { serviceJid, nodeName });
		}
		AbstractNodeConfig nc = super.getNodeConfig(serviceJid, nodeName);
		// Only a config that was found is handed to the strategy, which may return a wrapper.
		// AbstractStrategy returns it unchanged.
		if (nc != null) {
			return strategy.wrapNodeConfig(serviceJid, nodeName, nc);
		} else {
			return nc;
		}
	}

	@Override
	public void clearRemoteNodes() {
		// Clears only the calling thread's map; other threads keep theirs.
		Map<CachedPubSubRepository.NodeKey, Node> nodes = remoteNodes.get();
		if (nodes != null) {
			nodes.clear();
		}
	}

	@Override
	public long getNodesCount(BareJID serviceJID) throws RepositoryException {
		// For a null service JID under a partitioned strategy, the count is read from the DAO
		// rather than the cached counter.
		if (serviceJID == null && strategy instanceof PartitionedStrategy) {
			return getPubSubDAO().getNodesCount(serviceJID);
		} else {
			return super.getNodesCount(serviceJID);
		}
	}

	@Override
	public void nodeAdded(BareJID serviceJid, String nodeName) {
		// Only the counter changes; no node is loaded or cached here.
		this.nodesCount.incrementAndGet();
	}

	@Override
	public void nodeRemoved(BareJID serviceJid, String nodeName) {
		this.nodesCount.decrementAndGet();
	}

	@Override
	public void getStatistics(String comp_name, StatisticsList list) {
		// At FINEST detail under a partitioned strategy, the counter is first reset from storage
		// so the statistics show the stored total. A failed read leaves the old value.
		if (list.checkLevel(Level.FINEST) && strategy instanceof PartitionedStrategy) {
			try {
				nodesCount.set(getPubSubDAO().getNodesCount(null));
			} catch (RepositoryException ex) {

			}
		}
		super.getStatistics(comp_name, list);
	}

	@Override
	public void deleteService(BareJID serviceJid) throws RepositoryException {
		// This notice comes before the deletion, unlike the others, which follow the change.
		strategy.userRemoved(serviceJid);
		super.deleteService(serviceJid);
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, IAffiliations nodeAffiliations) throws RepositoryException {
		Map<BareJID, UsersAffiliation> changed = null;
		// The changes are copied before super.update runs, so the strategy sees them as they were
		// when the update began. Affiliation sets that do not track changes report none.
		if (nodeAffiliations instanceof IAffiliationsCached) {
			changed = new HashMap<BareJID, UsersAffiliation>(((IAffiliationsCached) nodeAffiliations).getChanged());
		} else {
			changed = Collections.emptyMap();
		}
		super.update(serviceJid, nodeName, nodeAffiliations);
		// An update with no changes produces no notice.
		if (!changed.isEmpty()) {
			strategy.nodeAffiliationsChanged(serviceJid, nodeName, changed);
		}
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, ISubscriptions nodeSubscriptions)
			throws RepositoryException {
		Map<BareJID, UsersSubscription> changed = null;
		// Same pattern as affiliations: copy the changes first, and notify only if there were
		// some.
		if (nodeSubscriptions instanceof ISubscriptionsCached) {
			changed = new HashMap<BareJID, UsersSubscription>(((ISubscriptionsCached) nodeSubscriptions).getChanged());
		} else {
			changed = Collections.emptyMap();
		}
		super.update(serviceJid, nodeName, nodeSubscriptions);
		if (!changed.isEmpty()) {
			strategy.nodeSubscriptionsChanged(serviceJid, nodeName, changed);
		}
	}

	@Override
	public void serviceRemoved(BareJID userJid) {
		super.serviceRemoved(userJid);
	}

	@Override
	protected Node getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		CachedPubSubRepository.NodeKey key = createKey(serviceJid, nodeName);
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Getting node, serviceJid: {0}, nodeName: {1}, key: {2}, isLocalNode(): {3}", new Object[] { serviceJid, nodeName, key, isLocalNode(serviceJid, nodeName) });
		}
		Node node;
		// Local nodes use the shared cache. Remote nodes go through the per-thread map and are
		// loaded from storage on a miss. A node that is not found is not stored, so the next call
		// loads it again.
		if (isLocalNode(serviceJid, nodeName)) {
			node = super.getNode(serviceJid, nodeName);
		} else {
			Map<CachedPubSubRepository.NodeKey, Node> nodes = remoteNodes.get();
			if (nodes == null) {
				nodes = new HashMap<CachedPubSubRepository.NodeKey, Node>();
				remoteNodes.set(nodes);
			}
			node = nodes.get(key);
			if (node == null) {
				node = loadNode(serviceJid, nodeName);
				if (node != null) {
					nodes.put(key, node);
				}
			}
		}
		return node;
	}

	protected boolean isLocalNode(BareJID serviceJid, String nodeName) {
		return strategy.isLocalNode(serviceJid, nodeName);
	}

	@Override
	protected void nodeCollectionChanged(BareJID serviceJid, String nodeName, String oldCol, String newCol) {
		super.nodeCollectionChanged(serviceJid, nodeName, oldCol, newCol);
		// A null or empty collection name means no collection. Moving a node from none into c
		// gives only an added notice; moving it from a to b gives removed, then added.
		if (!(oldCol == null || "".equals(oldCol))) {
			strategy.nodeRemovedFromCollection(serviceJid, nodeName, oldCol);
		}
		if (!(newCol == null || "".equals(newCol))) {
			strategy.nodeAddedToCollection(serviceJid, nodeName, newCol);
		}
	}

	protected ISubscriptionsCached newNodeSubscriptions(BareJID serviceJid, String nodeName, T nodeId,
														IPubSubRepository.RepositorySupplier<Map<BareJID, UsersSubscription>> subscriptions)
			throws RepositoryException {
		// The supplier is called here, so the subscriptions are loaded before the strategy wraps
		// them.
		return strategy.newNodeSubscriptions(serviceJid, nodeName, nodeId, subscriptions.get());
	}

}
