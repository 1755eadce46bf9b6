/*
 * Broadcasts pub/sub notifications in a cluster by handing each one to the strategy before
 * delivering it on this node. Local delivery is filtered per subscriber through the strategy's
 * decision.
 */
package telnolor.pubsub.cluster;

import java.util.logging.Logger;

import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.NotificationBroadcaster;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "notificationBroadcaster", parent = PubSubComponentClustered.class, active = true)
public class NotificationBroadcasterClustered
		extends NotificationBroadcaster {

	private static final Logger LOG = Logger.getLogger(NotificationBroadcasterClustered.class.getCanonicalName());
	@Inject(nullAllowed = true)
	private StrategyIfc strategyIfc;

	/**
	 * The strategy gets the notification first so it is passed on for other nodes, then it is
	 * delivered here.
	 */
	@Override
	public void broadcastNotification(Executor.Priority priority, BareJID serviceJID, String nodeName,
			Element notification) throws RepositoryException {
		strategyIfc.broadcastNotification(priority, serviceJID, nodeName, notification);
		super.broadcastNotification(priority, serviceJID, nodeName, notification);
	}

	/**
	 * Delivers on this node only, without handing the notification to the strategy.
	 */
	public void broadcastNotificationLocally(Executor.Priority priority, BareJID serviceJID,
																					 String nodeName, Element notification)
			throws RepositoryException {
		super.broadcastNotification(priority, serviceJID, nodeName, notification);
	}

	/**
	 * A subscriber gets the notification here only if both the base check and the strategy allow
	 * it.
	 */
	@Override
	protected boolean shouldBroadcast(JID subscriberJid) {
		return super.shouldBroadcast(subscriberJid) && strategyIfc.shouldBroadcastNotificationLocallyFor(subscriberJid);
	}
}
