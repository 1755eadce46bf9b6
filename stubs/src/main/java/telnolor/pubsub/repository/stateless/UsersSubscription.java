// Stand-in for the host server's record of a user's subscription to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Subscription;
import telnolor.xmpp.jid.BareJID;

/** An immutable record of a user's subscription to a node, with its subscription id. */
public class UsersSubscription {

	private final BareJID jid;
	private final String subid;
	private final Subscription subscription;

	public UsersSubscription(BareJID jid, String subid, Subscription subscription) {
		this.jid = jid;
		this.subid = subid;
		this.subscription = subscription;
	}

	public BareJID getJid() {
		return jid;
	}

	public String getSubid() {
		return subid;
	}

	public Subscription getSubscription() {
		return subscription;
	}
}
