// Stand-in for the host server's PubSub notification broadcaster.
package telnolor.pubsub;

import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.RepositoryException;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Sends a node's notification to its subscribers, one message each.
 */
public class NotificationBroadcaster {

	private static final Logger log = Logger.getLogger(NotificationBroadcaster.class.getCanonicalName());

	@Inject
	private IPubSubRepository repository;
	@Inject
	private PacketWriter writer;

	/**
	 * Every subscribed subscriber of the node for which shouldBroadcast holds gets a message from the
	 * service carrying a copy of the notification.
	 */
	public void broadcastNotification(Executor.Priority priority, BareJID serviceJID, String nodeName,
			Element notification) throws RepositoryException {
		ISubscriptions subscriptions = repository.getNodeSubscriptions(serviceJID, nodeName);
		if (subscriptions == null) {
			log.log(Level.FINE, "No node {0} on {1} to notify about", new Object[]{nodeName, serviceJID});
			return;
		}
		for (UsersSubscription subscription : subscriptions.getSubscriptions()) {
			JID jid = JID.jidInstance(subscription.getJid());
			if (subscription.getSubscription() != Subscription.subscribed || !shouldBroadcast(jid)) {
				continue;
			}
			Element message = new Element("message", new String[]{"from", "to"},
					new String[]{serviceJID.toString(), jid.toString()});
			message.addChild(notification.clone());
			try {
				writer.write(Packet.packetInstance(message));
			} catch (TelnolorStringprepException e) {
				log.log(Level.WARNING, "Cannot notify " + jid, e);
			}
		}
	}

	/**
	 * Whether this broadcaster delivers to the given subscriber; here always.
	 */
	protected boolean shouldBroadcast(JID jid) {
		return true;
	}
}
