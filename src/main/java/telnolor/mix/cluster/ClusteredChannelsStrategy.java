/*
 * Extends the clustered pubsub node strategy with MIX channel behaviour. Channel configuration
 * changes, participant invalidations and temporary participant joins and leaves become elements
 * offered to the inherited nodesModifications queue. The class also picks the one cluster node
 * that pings a user and receives the reply, and decides whether this node broadcasts a MUC message
 * to a recipient. When a peer connects, the inherited sync request is followed by a
 * request-temp-participants-sync command to that peer.
 */
package telnolor.mix.cluster;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.kernel.beans.Bean;
import telnolor.pubsub.cluster.ClusteredNodeStrategy;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Active as the strategy bean under MixComponentClustered.
 */
@Bean(name = "strategy", parent = MixComponentClustered.class, active = true)
public class ClusteredChannelsStrategy extends ClusteredNodeStrategy implements StrategyIfc {

	private static final Logger log = Logger.getLogger(ClusteredChannelsStrategy.class.getCanonicalName());

	/**
	 * A result iq sent to a bare JID with no child elements goes to exactly one node, picked from
	 * its sender. Every other packet goes through the parent's routing.
	 */
	@Override
	public List<JID> getNodesForPacket(Packet packet) throws PubSubException {
		// The reply, an empty result, is routed with the same rule as shouldSendPing, so it reaches
		// the node that chose to send the ping.
		if (packet.getElemName() == "iq" && packet.getType() == StanzaType.result && packet.getStanzaTo() != null &&
			packet.getStanzaTo().getResource() == null &&
			packet.getElement().getChildren().isEmpty()) {
			// we target ghostbuster's pings to node responsible for user's session
			return Collections.singletonList(getClusterNodeForGhostbusterPing(packet.getStanzaFrom()));
		}

		return super.getNodesForPacket(packet);
	}

	@Override
	public void channelConfigurationChanged(BareJID channelJID, Element item) {
		// The channel JID goes in service-jid and the changed item becomes the child element.
		// Nothing is sent here; the element only joins the queue.
		Element elem = new Element("channel-config-changed");
		elem.setAttribute("service-jid", channelJID.toString());
		elem.addChild(item);
		nodesModifications.get().offer(elem);
	}

	@Override
	public void invalidateChannelParticipant(BareJID channelJID, String participantID) {
		// The participant is named by its ID alone, with no JID or nick.
		Element elem = new Element("channel-participant-invalidated");
		elem.setAttribute("service-jid", channelJID.toString());
		elem.setAttribute("participant-id", participantID);
		nodesModifications.get().offer(elem);
	}

	@Override
	public void tempParticipantAdded(BareJID channelJID, JID participantJID, String participantNick) {
		// Join and leave carry the same attributes, jid and nick, and differ only in element name.
		nodesModifications.get().offer(new Element("channel-temp-participant-joined").withAttribute("service-jid", channelJID.toString())
				.withAttribute("jid", participantJID.toString())
				.withAttribute("nick", participantNick));
	}

	@Override
	public void tempParticipantRemoved(BareJID channelJID, JID participantJID, String participantNick) {
		nodesModifications.get().offer(new Element("channel-temp-participant-left").withAttribute("service-jid", channelJID.toString())
				.withAttribute("jid", participantJID.toString())
				.withAttribute("nick", participantNick));
	}

	public boolean shouldBroadcastMucMessage(JID recipient) {
		// For a local-domain recipient, this node broadcasts only if the recipient's session is on
		// this node. For any other domain, the answer is whether this node handles the recipient's
		// bare JID.
		if (pubSubComponent.isLocalDomain(recipient.getDomain())) {
			boolean result = TelnolorRuntime.getTelnolorRuntime().isJidOnlineLocally(recipient);
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, () -> "should broadcast MUC message to local " + recipient + ": " + result);
			return result;
		} else {
			boolean result = handleLocally(recipient.getBareJID());
			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST, () -> "should broadcast MUC message to remote " + recipient + ": " + result);
			return result;
		}
	}

	public boolean shouldSendPing(JID userJid) {
		// The reply routing in getNodesForPacket makes the same choice, so the ping result comes
		// back to the node that sent the ping.
		return getLocalNodeJid().equals(getClusterNodeForGhostbusterPing(userJid));
	}

	@Override
	protected void requestSync(JID clusterNode) {
		super.requestSync(clusterNode);
		// The parent sync goes first, then the temporary participant request to the same node.
		// That node answers under the same command name, with results attached.
		cl_controller.sendToNodes("request-temp-participants-sync", localNodeJid, clusterNode);
	}

	/**
	 * The checks run in order. A local-domain user who is online with a session on this node maps
	 * here. So does a user whose bare JID handleLocally accepts. Otherwise the full JID's hash
	 * picks the node: a hash of 7 with three connected nodes gives index 1.
	 */
	protected JID getClusterNodeForGhostbusterPing(JID userJid) {
		TelnolorRuntime telnolorRuntime = TelnolorRuntime.getTelnolorRuntime();

		if (pubSubComponent.isLocalDomain(userJid.getDomain()) && telnolorRuntime.isJidOnline(userJid) &&
				telnolorRuntime.isJidOnlineLocally(userJid)) {
			return getLocalNodeJid();
		}
		if (handleLocally(userJid.getBareJID())) {
			return getLocalNodeJid();
		}

		return getNodeForHashCode(userJid.hashCode());
	}
}
