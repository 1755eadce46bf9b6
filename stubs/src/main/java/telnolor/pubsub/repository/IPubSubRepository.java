// Stand-in for the host server's pubsub repository interface.
package telnolor.pubsub.repository;

import java.util.Set;

import telnolor.component.exceptions.RepositoryException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

public interface IPubSubRepository {

	void createNode(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException;

	void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException;

	/** Returns a copy, or null when there is no such node. */
	AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException;

	void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig)
			throws RepositoryException, PubSubException;

	void update(BareJID serviceJid, String nodeName, IAffiliations nodeAffiliations) throws RepositoryException;

	void update(BareJID serviceJid, String nodeName, ISubscriptions nodeSubscriptions) throws RepositoryException;

	/** Returns the live affiliations, or null when there is no such node. */
	IAffiliations getNodeAffiliations(BareJID serviceJid, String nodeName) throws RepositoryException;

	/** Returns the live subscriptions, or null when there is no such node. */
	ISubscriptions getNodeSubscriptions(BareJID serviceJid, String nodeName) throws RepositoryException;

	void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException;

	void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException;

	RootCollectionSetIfc getRootCollectionSet(BareJID serviceJid) throws RepositoryException;

	/** A null serviceJid counts the nodes of all services. */
	long getNodesCount(BareJID serviceJid) throws RepositoryException;

	void deleteService(BareJID serviceJid) throws RepositoryException;

	void getStatistics(String compName, StatisticsList list);

	interface RootCollectionSetIfc {

		void add(String node);

		void remove(String node);

		Set<String> values();
	}

	@FunctionalInterface
	interface RepositorySupplier<T> {

		T get() throws RepositoryException;
	}
}
