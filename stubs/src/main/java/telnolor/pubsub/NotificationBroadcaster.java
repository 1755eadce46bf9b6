// Stand-in for the host server's PubSub notification broadcaster.
package telnolor.pubsub;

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

public class NotificationBroadcaster {

	@Inject
	private IPubSubRepository repository;
	@Inject
	private PacketWriter writer;

	/** Each subscribed subscriber for which shouldBroadcast holds gets a copy of the notification. */
	public void broadcastNotification(Executor.Priority priority, BareJID serviceJID, String nodeName,
			Element notification) throws RepositoryException {
		ISubscriptions subscriptions = repository.getNodeSubscriptions(serviceJID, nodeName);
		if (subscriptions == null) {
			return;
		}
		for (UsersSubscription subscription : subscriptions.getSubscriptions()) {
			JID jid = JID.jidInstance(subscription.getJid());
			if (subscription.getSubscription() == Subscription.subscribed && shouldBroadcast(jid)) {
				Element message = new Element("message", new String[]{"from", "to"},
						new String[]{serviceJID.toString(), jid.toString()});
				message.addChild(notification.clone());
				try {
					writer.write(Packet.packetInstance(message));
				} catch (TelnolorStringprepException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	protected boolean shouldBroadcast(JID jid) {
		return true;
	}
}
