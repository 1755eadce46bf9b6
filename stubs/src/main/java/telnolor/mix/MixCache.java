// Stand-in for the host server's MIX cache of channel configurations and participants.
package telnolor.mix;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.kernel.beans.Bean;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "mixCache", parent = IMixComponent.class, active = true)
public class MixCache {

	private final Map<BareJID, Element> configs = new ConcurrentHashMap<>();
	private final Map<BareJID, Set<String>> participants = new ConcurrentHashMap<>();

	public void channelConfigChanged(BareJID channel, Element item) {
		configs.put(channel, item);
	}

	public Element getChannelConfig(BareJID channel) {
		return configs.get(channel);
	}

	public void participantInvalidated(BareJID channel, String participantId) {
		getParticipants(channel).remove(participantId);
	}

	public Set<String> getParticipants(BareJID channel) {
		return participants.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet());
	}
}
