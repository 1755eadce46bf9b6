// Stand-in for the host server's record of a user's subscription to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.pubsub.Subscription;
import telnolor.xmpp.jid.BareJID;

public record UsersSubscription(BareJID jid, String subid, Subscription subscription) {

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
