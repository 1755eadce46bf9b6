package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.List;

import telnolor.cluster.LocalCluster;
import telnolor.pubsub.repository.PresenceCollectorRepository;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Starts nodes the way LocalCluster does and feeds them lines, keeping all output.
 */
public abstract class ClusterTestSupport {

	protected static final BareJID SERVICE = BareJID.bareJIDInstanceNS("pubsub.example.com");
	/**
	 * Every node writes into this one list, so a line's prefix names the host.
	 */
	protected final List<String> out = new ArrayList<>();
	protected LocalCluster cluster;

	/**
	 * Unlike Runnable, the work may throw checked exceptions.
	 */
	protected interface Work {

		void run() throws Exception;
	}

	protected static JID jid(String jid) {
		return JID.jidInstanceNS(jid);
	}

	/**
	 * A set iq from the user to the pubsub service with the given pubsub children.
	 */
	protected static String pubsub(String host, String id, String from, String xmlns, String children) {
		// xmlns is appended to the pubsub namespace, so "" gives plain pubsub and "#owner" gives
		// the owner namespace.
		return host + " <iq type=\"set\" id=\"" + id + "\" to=\"pubsub.example.com\" from=\"" + from +
				"\"><pubsub xmlns=\"http://jabber.org/protocol/pubsub" + xmlns + "\">" + children + "</pubsub></iq>";
	}

	protected static String create(String host, String node) {
		// The id is "c-" plus the node name, and subscribe uses "s-". Tests find results by these
		// ids.
		return pubsub(host, "c-" + node, "alice@example.com/pc", "", "<create node=\"" + node + "\"/>");
	}

	protected static String subscribe(String host, String node, String jid) {
		// The sender is the subscribed bare JID with resource "x".
		return pubsub(host, "s-" + node, jid + "/x", "", "<subscribe node=\"" + node + "\" jid=\"" + jid + "\"/>");
	}

	protected static long count(List<String> lines, String start, String part) {
		// An empty start or part matches every line.
		return lines.stream().filter(l -> l.startsWith(start) && l.contains(part)).count();
	}

	protected void start(String component, Class<?> strategy, String... hosts) {
		cluster = new LocalCluster(component, strategy, out::add);
		for (String host : hosts) {
			cluster.start(host);
		}
	}

	/**
	 * Feeds the lines and returns the output they caused.
	 */
	protected List<String> send(String... lines) {
		// The size is taken before feeding so only this call's output is returned. The copy keeps
		// later output out of it.
		int from = out.size();
		for (String line : lines) {
			cluster.line(line);
		}
		return new ArrayList<>(out.subList(from, out.size()));
	}

	/**
	 * Runs the work on the node's queue, as the host runs a node's work, and drains all nodes.
	 */
	protected List<String> on(String host, Work work) {
		int from = out.size();
		// An array lets the lambda hand the failure out.
		Exception[] failure = new Exception[1];
		cluster.node(host).runtime.post(() -> {
			try {
				work.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		// Draining runs the work and everything it causes on every node before the check below.
		cluster.drain();
		if (failure[0] != null) {
			// Rethrown on the test thread so the test fails.
			throw new AssertionError(failure[0]);
		}
		return new ArrayList<>(out.subList(from, out.size()));
	}

	protected <T> T bean(String host, Class<T> cls) {
		return cluster.node(host).componentKernel.getInstance(cls);
	}

	/**
	 * The presence repository's entries on the node, as "jid caps".
	 */
	protected List<String> caps(String host) {
		List<String> entries = new ArrayList<>();
		for (PresenceCollectorRepository.ServiceEntry service : bean(host, PresenceCollectorRepositoryClustered.class)
				.getServiceEntries()) {
			service.getUserEntries()
					.forEach(user -> user.userResourceEntriesStream()
							.forEach(entry -> entries.add(entry.getJid() + " " + entry.getCaps())));
		}
		return entries;
	}
}
