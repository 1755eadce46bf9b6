// Stand-in for the host server's repository of the presence capabilities sent to pubsub services.
package telnolor.pubsub.repository;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/** Concurrent sorted maps: entries may be removed while they are walked. */
public class PresenceCollectorRepository {

	private final Map<BareJID, ServiceEntry> services = new ConcurrentSkipListMap<>();

	/** Returns the caps when no entry held them before (so they must be queried), else null. */
	public String add(BareJID serviceJid, JID jid, String caps) {
		boolean known = services.values().stream()
				.flatMap(service -> service.users.values().stream())
				.flatMap(UserEntry::userResourceEntriesStream)
				.anyMatch(entry -> Objects.equals(entry.caps, caps));
		services.computeIfAbsent(serviceJid, k -> new ServiceEntry(new ConcurrentSkipListMap<>())).users
				.computeIfAbsent(jid.getBareJID(), k -> new UserEntry(serviceJid, k, new ConcurrentSkipListMap<>()))
				.resources.put(jid, new UserResourceEntry(jid, caps));
		return known ? null : caps;
	}

	public boolean remove(BareJID serviceJid, JID jid) {
		ServiceEntry service = services.get(serviceJid);
		UserEntry user = service == null ? null : service.users.get(jid.getBareJID());
		if (user == null || user.resources.remove(jid) == null) {
			return false;
		}
		if (user.resources.isEmpty()) {
			service.users.remove(jid.getBareJID());
		}
		if (service.users.isEmpty()) {
			services.remove(serviceJid);
		}
		return true;
	}

	public Collection<ServiceEntry> getServiceEntries() {
		return services.values();
	}

	public record ServiceEntry(Map<BareJID, UserEntry> users) {

		public Collection<UserEntry> getUserEntries() {
			return users.values();
		}
	}

	public record UserEntry(BareJID serviceJid, BareJID jid, Map<JID, UserResourceEntry> resources) {

		public BareJID getJid() {
			return jid;
		}

		public BareJID getServiceJid() {
			return serviceJid;
		}

		public Stream<UserResourceEntry> userResourceEntriesStream() {
			return resources.values().stream();
		}
	}

	public record UserResourceEntry(JID jid, String caps) {

		public JID getJid() {
			return jid;
		}

		public String getCaps() {
			return caps;
		}
	}
}
