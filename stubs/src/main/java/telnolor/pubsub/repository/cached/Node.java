// Stand-in for the host server's cached pubsub node.
package telnolor.pubsub.repository.cached;

import java.util.Set;

import telnolor.pubsub.AbstractNodeConfig;

/** The live state of one cached node. */
public class Node<T> {

	private final IAffiliationsCached nodeAffiliations;
	private final ISubscriptionsCached nodeSubscriptions;
	private final Set<String> childNodes;
	AbstractNodeConfig nodeConfig;

	Node(AbstractNodeConfig nodeConfig, IAffiliationsCached nodeAffiliations, ISubscriptionsCached nodeSubscriptions,
			Set<String> childNodes) {
		this.nodeConfig = nodeConfig;
		this.nodeAffiliations = nodeAffiliations;
		this.nodeSubscriptions = nodeSubscriptions;
		this.childNodes = childNodes;
	}

	public AbstractNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public IAffiliationsCached getNodeAffiliations() {
		return nodeAffiliations;
	}

	public ISubscriptionsCached getNodeSubscriptions() {
		return nodeSubscriptions;
	}

	public Set<String> getChildNodes() {
		return childNodes;
	}
}
