// Stand-in for the host server's cached pubsub node.
package telnolor.pubsub.repository.cached;

import java.util.Set;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.jid.BareJID;

/**
 * A node as one repository caches it: its id, its live configuration, affiliations and subscriptions, and the
 * live set of its child nodes.
 */
public class Node<T> {

	private final BareJID serviceJid;
	private final String name;
	private final T nodeId;
	private final IAffiliationsCached nodeAffiliations;
	private final ISubscriptionsCached nodeSubscriptions;
	private final Set<String> childNodes;
	private AbstractNodeConfig nodeConfig;

	public Node(BareJID serviceJid, String name, T nodeId, AbstractNodeConfig nodeConfig,
			IAffiliationsCached nodeAffiliations, ISubscriptionsCached nodeSubscriptions, Set<String> childNodes) {
		this.serviceJid = serviceJid;
		this.name = name;
		this.nodeId = nodeId;
		this.nodeConfig = nodeConfig;
		this.nodeAffiliations = nodeAffiliations;
		this.nodeSubscriptions = nodeSubscriptions;
		this.childNodes = childNodes;
	}

	public String getName() {
		return name;
	}

	public BareJID getServiceJid() {
		return serviceJid;
	}

	public T getNodeId() {
		return nodeId;
	}

	public AbstractNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	void setNodeConfig(AbstractNodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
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
