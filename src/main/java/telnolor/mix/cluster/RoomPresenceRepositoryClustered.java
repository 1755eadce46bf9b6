package telnolor.mix.cluster;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Temporary channel participants, by channel and nick. Adding or removing one tells the strategy,
 * so the other cluster nodes learn of it; the NoEvent forms store what other nodes sent without
 * telling it.
 */
@Bean(name = "roomPresenceRepository", parent = MixComponentClustered.class, active = true)
public class RoomPresenceRepositoryClustered {

	/**
	 * Channel to nick to participant JID. A nick holds one JID, so adding a nick again replaces
	 * its JID.
	 */
	private final Map<BareJID, Map<String, JID>> tempParticipants = new ConcurrentHashMap<>();
	@Inject
	private StrategyIfc strategy;

	public void addTempParticipant(BareJID channelJID, JID participantJID, String nick) {
		strategy.tempParticipantAdded(channelJID, participantJID, nick);
		addTempParticipantNoEvent(channelJID, participantJID, nick);
	}

	public void addTempParticipantNoEvent(BareJID channelJID, JID participantJID, String nick) {
		tempParticipants.computeIfAbsent(channelJID, k -> new ConcurrentHashMap<>()).put(nick, participantJID);
	}

	public void removeTempParticipant(BareJID channelJID, JID participantJID, String nick) {
		strategy.tempParticipantRemoved(channelJID, participantJID, nick);
		removeTempParticipantNoEvent(channelJID, participantJID, nick);
	}

	/**
	 * A channel left without temporary participants is dropped.
	 */
	public void removeTempParticipantNoEvent(BareJID channelJID, JID participantJID, String nick) {
		tempParticipants.computeIfPresent(channelJID, (k, nicks) -> {
			// The two-argument remove drops the nick only while it still maps to this JID. A leave
			// for a JID that a later join replaced keeps the newer entry.
			nicks.remove(nick, participantJID);
			// Returning null from computeIfPresent removes the channel key.
			return nicks.isEmpty() ? null : nicks;
		});
	}

	public Set<Map.Entry<BareJID, Map<String, JID>>> getTempParticipantsPresence() {
		// A live view of the map, not a copy. Channels and participants changed later show through
		// it.
		return tempParticipants.entrySet();
	}
}
