/*
 * Keeps the pubsub presence and caps collector in cluster mode. Each add and remove is first
 * reported to the clustering strategy, then applied to the inherited store; the NoEvent variants
 * update the store without the report. nodeDisconnected purges, for users of local domains,
 * resource JIDs that have no connection record or whose record sits on the disconnected node's
 * domain.
 */
package telnolor.pubsub.cluster;

import telnolor.cluster.SessionManagerClustered;
import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.PresenceCollectorRepository;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@ClusterModeRequired(active = true)
@Bean(name = "presenceRepository", parent = PubSubComponent.class, active = true)
public class PresenceCollectorRepositoryClustered
		extends PresenceCollectorRepository {

	@Inject(nullAllowed = true)
	private StrategyIfc strategy;

	@Inject
	private SessionManagerClustered sessionManager;

	@Override
	public String add(final BareJID scope, final JID jid, final String node) {
		// The strategy is told first, then the inherited store is updated, and the parent's return
		// value is passed back.
		strategy.presenceCapsChanged(scope, jid, node);
		return super.add(scope, jid, node);
	}

	/**
	 * Updates the store without calling the strategy.
	 */
	public String addNoEvent(final BareJID scope, final JID jid, final String node) {
		return super.add(scope, jid, node);
	}

	@Override
	public boolean remove(final BareJID scope, final JID jid) {
		strategy.presenceCapsRemoved(scope, jid);
		return super.remove(scope, jid);
	}

	public boolean removeNoEvent(final BareJID scope, final JID jid) {
		return super.remove(scope, jid);
	}

	public void nodeDisconnected(final JID nodeJID) {
		for (ServiceEntry serviceEntry : super.getServiceEntries()) {
			for (UserEntry userEntry : serviceEntry.getUserEntries()) {
				// Only users of local domains are checked against the session manager.
				if (sessionManager.isLocalDomain(userEntry.getJid().getDomain())) {
					userEntry.userResourceEntriesStream()
							.map(UserResourceEntry::getJid)
							.filter(jid -> {
								ConnectionRecordIfc connectionRecord = sessionManager.getStrategy()
										.getConnectionRecord(jid);
								// A resource is dropped when it has no connection record or its
								// record's node shares the disconnected node's domain; removal
								// goes through remove, so the strategy hears of each one.
								return connectionRecord == null ||
										connectionRecord.getNode().getDomain().equals(nodeJID.getDomain());
							})
							.forEach(jid -> remove(userEntry.getServiceJid(), jid));
				}
			}
		}
	}

}
