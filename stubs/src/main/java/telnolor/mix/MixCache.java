// Stand-in for the host server's MIX cache of channel configurations and participants.
package telnolor.mix;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.kernel.beans.Bean;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps, per channel, the newest configuration item and the participant ids.
 */
@Bean(name = "mixCache", parent = IMixComponent.class, active = true)
public class MixCache {

	private final Map<BareJID, Element> configs = new ConcurrentHashMap<>();
	private final Map<BareJID, Set<String>> participants = new ConcurrentHashMap<>();

	/**
	 * The item given replaces the one kept for the channel, as it is the newest.
	 */
	public void channelConfigChanged(BareJID channel, Element item) {
		configs.put(channel, item);
	}

	/**
	 * The newest configuration item of the channel, or null when none was given.
	 */
	public Element getChannelConfig(BareJID channel) {
		return configs.get(channel);
	}

	public void addParticipant(BareJID channel, String participantId) {
		participants.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(participantId);
	}

	/**
	 * Drops the participant from the channel's cached participants.
	 */
	public void participantInvalidated(BareJID channel, String participantId) {
		Set<String> ids = participants.get(channel);
		if (ids != null) {
			ids.remove(participantId);
		}
	}

	/**
	 * The channel's participant ids (a read-only view, empty when none).
	 */
	public Set<String> getParticipants(BareJID channel) {
		return Collections.unmodifiableSet(participants.getOrDefault(channel, Collections.emptySet()));
	}
}
