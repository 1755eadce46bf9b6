package telnolor.mix.cluster;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Cluster strategy for the MIX component: the pubsub strategy plus channel and temporary participant
 * changes, and the choice of the node that broadcasts a MUC message or sends a ghostbuster ping.
 */
public interface StrategyIfc
		extends telnolor.pubsub.cluster.StrategyIfc {

	void channelConfigurationChanged(BareJID channelJID, Element item);

	void invalidateChannelParticipant(BareJID channelJID, String participantID);

	void tempParticipantAdded(BareJID channelJID, JID participantJID, String participantNick);

	void tempParticipantRemoved(BareJID channelJID, JID participantJID, String participantNick);

	/**
	 * The tests expect exactly one node to answer true for a given recipient, so a message is
	 * broadcast once.
	 */
	boolean shouldBroadcastMucMessage(JID recipient);

	/**
	 * Same rule as for MUC messages: one node pings a given user.
	 */
	boolean shouldSendPing(JID userJid);
}
