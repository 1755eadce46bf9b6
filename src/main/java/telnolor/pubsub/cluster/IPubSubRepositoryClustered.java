/*
 * Extends the pub/sub repository with operations a clustered node needs: updating a node's
 * configuration from a form, reading a cached node, and recording nodes added or removed. It also
 * gives access to a service's root collection set, removes a service and clears remote nodes.
 */
package telnolor.pubsub.cluster;

import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Form;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.cached.Node;
import telnolor.xmpp.jid.BareJID;

public interface IPubSubRepositoryClustered<T>
		extends IPubSubRepository {

	void updateNodeConfiguration(BareJID serviceJid, String nodeName, Form form);

	void clearRemoteNodes();

	Node<T> getNodeFromCache(BareJID serviceJid, String nodeName);

	void nodeAdded(BareJID serviceJid, String node) throws RepositoryException;

	void nodeRemoved(BareJID serviceJid, String node) throws RepositoryException;

	RootCollectionSetIfc getRootCollectionSet(BareJID serviceJid) throws RepositoryException;

	void serviceRemoved(BareJID serviceJid) throws RepositoryException;
}
