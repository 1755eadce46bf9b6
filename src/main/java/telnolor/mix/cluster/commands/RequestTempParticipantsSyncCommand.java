/*
 * One command name carries both the request and the reply. An incoming command with an empty
 * results queue is a request, answered in batches; one with results is a reply, stored without
 * events. Each reply element is a channel element with a jid attribute, holding item children that
 * carry nick and jid.
 */
package telnolor.mix.cluster.commands;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.mix.cluster.MixComponentClustered;
import telnolor.mix.cluster.RoomPresenceRepositoryClustered;
import telnolor.pubsub.cluster.ClusteredNodeStrategy;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Answers a peer's sync request by sending every temporary channel participant known here back to
 * the requesting node, fromJID. The answer comes under the same command name with the participants
 * as its elements; the requesting node stores them and sends nothing back.
 */
@Bean(name = "request-temp-participants-sync", parent = MixComponentClustered.class, active = true)
public class RequestTempParticipantsSyncCommand
		extends CommandListenerAbstract {

	public static final String REQUEST_TEMP_PARTICIPANTS_SYNC_CMD = "request-temp-participants-sync";
	/**
	 * The count runs across channels, so one packet can hold parts of several channels.
	 */
	private static final int BATCH_SIZE = 500;
	@Inject(nullAllowed = true)
	private RoomPresenceRepositoryClustered roomPresenceRepository;
	// Absent under PartitionedChannelsStrategy, which never asks for this sync.
	@Inject(nullAllowed = true)
	private ClusteredNodeStrategy strategy;

	public RequestTempParticipantsSyncCommand() {
		super(REQUEST_TEMP_PARTICIPANTS_SYNC_CMD, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromJID, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> results)
			throws ClusterCommandException {
		// Without a presence repository there is nothing to store or send, in either direction.
		if (roomPresenceRepository == null) {
			return;
		}
		// A non-empty queue is a reply. Each item is stored without events and no answer is sent,
		// so the exchange ends here.
		if (!results.isEmpty()) {
			for (Element channelElem : results) {
				BareJID channelJid = BareJID.bareJIDInstanceNS(channelElem.getAttributeStaticStr("jid"));
				for (Element item : channelElem.getChildren()) {
					roomPresenceRepository.addTempParticipantNoEvent(channelJid,
							JID.jidInstanceNS(item.getAttributeStaticStr("jid")), item.getAttributeStaticStr("nick"));
				}
			}
			return;
		}

		Queue<Element> channels = new LinkedList<>();
		Element channel = null;

		int counter = 0;
		for (Map.Entry<BareJID, Map<String, JID>> channelsWithTempPresences : roomPresenceRepository.getTempParticipantsPresence()) {
			BareJID channelJid = channelsWithTempPresences.getKey();

			for (Map.Entry<String, JID> participant : channelsWithTempPresences.getValue().entrySet()) {
				// A new channel element starts whenever the channel changes or a batch was just
				// sent. A channel split across batches therefore gets its own channel element in
				// each packet.
				if (channel == null || !channel.getAttributeStaticStr("jid").equals(channelJid.toString())) {
					channel = new Element("channel").withAttribute("jid", channelJid.toString());
					channels.add(channel);
				}
				channel.addChild(new Element("item").withAttribute("nick", participant.getKey())
						.withAttribute("jid", participant.getValue().toString()));

				// With 1200 participants this sends 500, then 500, and the final send below sends
				// the remaining 200.
				if (++counter >= BATCH_SIZE) {
					// sending at most 500 participants per packet
					strategy.sendToNodes(REQUEST_TEMP_PARTICIPANTS_SYNC_CMD, channels, fromJID);
					channels = new LinkedList<>();
					channel = null;
					counter = 0;
				}
			}
		}

		// If the repository holds no temporary participants, nothing is sent at all.
		if (!channels.isEmpty()) {
			strategy.sendToNodes(REQUEST_TEMP_PARTICIPANTS_SYNC_CMD, channels, fromJID);
		}
	}
}
