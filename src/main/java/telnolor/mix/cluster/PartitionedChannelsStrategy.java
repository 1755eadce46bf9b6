/*
 * MIX strategy for partitioned clustering. Every pubsub node is owned by the cluster node that
 * owns its service JID. The channel event hooks do nothing, and the MUC broadcast and ping checks
 * always answer false.
 */
package telnolor.mix.cluster;

import telnolor.pubsub.cluster.PartitionedStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class PartitionedChannelsStrategy extends PartitionedStrategy implements StrategyIfc {

	@Override
	public JID getNodeForServiceNode(JID serviceJid, String serviceNode) {
		return super.getNodeForServiceJid(serviceJid);
	}

	@Override
	public void channelConfigurationChanged(BareJID channelJID, Element item) {
	}

	@Override
	public void invalidateChannelParticipant(BareJID channelJID, String participantID) {
	}

	@Override
	public void tempParticipantAdded(BareJID channelJID, JID participantJID, String participantNick) {
	}

	@Override
	public void tempParticipantRemoved(BareJID channelJID, JID participantJID, String participantNick) {
	}

	public boolean shouldBroadcastMucMessage(JID recipient) {
		// Under this strategy no node broadcasts MUC messages.
		return false;
	}

	public boolean shouldSendPing(JID userJid) {
		return false;
	}
}
