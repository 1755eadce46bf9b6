// Stand-in for the host server's repository of the presence capabilities sent to pubsub services.
package telnolor.pubsub.repository;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Collects, per service and user resource, the entity capabilities announced in presence. The maps are
 * concurrent and sorted, so entries may be removed while they are walked.
 */
public class PresenceCollectorRepository {

	private final Map<BareJID, ServiceEntry> services = new ConcurrentSkipListMap<>();

	/**
	 * Stores the resource's caps. Returns the caps when no entry held them before (so they must be queried),
	 * else null.
	 */
	public String add(BareJID serviceJid, JID jid, String caps) {
		boolean known = services.values()
				.stream()
				.flatMap(service -> service.users.values().stream())
				.flatMap(UserEntry::userResourceEntriesStream)
				.anyMatch(entry -> Objects.equals(entry.caps, caps));
		services.computeIfAbsent(serviceJid, k -> new ServiceEntry()).users
				.computeIfAbsent(jid.getBareJID(), bareJid -> new UserEntry(serviceJid, bareJid)).resources
				.put(jid, new UserResourceEntry(jid, caps));
		return known ? null : caps;
	}

	/**
	 * Drops the resource's entry, and the user's and service's when they become empty. Returns true when there
	 * was an entry.
	 */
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

	/** The users who sent presence to one service. */
	public static class ServiceEntry {

		private final Map<BareJID, UserEntry> users = new ConcurrentSkipListMap<>();

		public Collection<UserEntry> getUserEntries() {
			return users.values();
		}
	}

	/** The resources of one user that sent presence to one service. */
	public static class UserEntry {

		private final BareJID serviceJid;
		private final BareJID jid;
		private final Map<JID, UserResourceEntry> resources = new ConcurrentSkipListMap<>();

		private UserEntry(BareJID serviceJid, BareJID jid) {
			this.serviceJid = serviceJid;
			this.jid = jid;
		}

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

	/** One resource's full JID and caps. */
	public static class UserResourceEntry {

		private final JID jid;
		private final String caps;

		private UserResourceEntry(JID jid, String caps) {
			this.jid = jid;
			this.caps = caps;
		}

		public JID getJid() {
			return jid;
		}

		public String getCaps() {
			return caps;
		}
	}
}
