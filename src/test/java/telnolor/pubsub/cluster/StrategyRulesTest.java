/*
 * Checks how the clustered pubsub strategies route packets, filter replies, pick the node that
 * delivers a notification, pick owners and cache remote nodes, using clusters of a few nodes
 * started inside one JVM. Each test starts named hosts and then calls beans taken from one host's
 * kernel. Packets are built with a chosen packetFrom, so one stanza can be made to look like it
 * came from a local session manager or from another pubsub node. Tests that check cluster traffic
 * capture the printed "FROM => TO command" lines with on() and count the lines that match.
 */
package telnolor.pubsub.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import telnolor.cluster.LocalCluster;
import telnolor.pubsub.Affiliation;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.Subscription;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * The strategies' rules: routing, the response filter, local delivery, owners and the remote-node cache.
 */
class StrategyRulesTest extends ClusterTestSupport {

	/**
	 * The tests set the sender to sess-man@host to stand for a local session manager, or to
	 * pubsub@host to stand for a peer pubsub node.
	 */
	private static Packet packet(String xml, String packetFrom) throws Exception {
		Packet packet = Packet.packetInstance(LocalCluster.parse(xml));
		packet.setPacketFrom(jid(packetFrom));
		return packet;
	}

	/**
	 * The iq type and id are parameters so that a later result or error can be matched by id
	 * against an earlier get or set, as in "f" versus "other".
	 */
	private static String options(String type, String id) {
		return "<iq type=\"" + type + "\" id=\"" + id + "\" to=\"pubsub.example.com\" from=\"bob@example.com/x\">" +
				"<pubsub xmlns=\"http://jabber.org/protocol/pubsub\"><options node=\"n\"/></pubsub></iq>";
	}

	@Test
	void clusteredRoutingAndResponseFilter() throws Exception {
		// A null strategy keeps the component's default, which this test reads as
		// ClusteredNodeStrategy.
		start("pubsub", null, "a", "b");
		ClusteredNodeStrategy strategy = bean("a", ClusteredNodeStrategy.class);
		List<JID> local = List.of(jid("pubsub@a"));
		String capsResult = "<iq type=\"result\" id=\"r\" to=\"pubsub.example.com\"><query " +
				"xmlns=\"http://jabber.org/protocol/disco#info\" node=\"x#1\"/></iq>";
		// Presence, message, a ping and a create sent from the local session manager are each
		// routed only to pubsub@a.
		for (String xml : List.of("<presence to=\"pubsub.example.com\"/>", "<message to=\"pubsub.example.com\"/>",
								  "<iq type=\"get\" id=\"1\" to=\"pubsub.example.com\"><ping/></iq>",
								  "<iq type=\"set\" id=\"1\" to=\"pubsub.example.com\"><pubsub><create/></pubsub></iq>")) {
			assertEquals(local, strategy.getNodesForPacket(packet(xml, "sess-man@a")), xml);
		}
		// A disco#info result from peer pubsub@b is still handled locally.
		assertEquals(local, strategy.getNodesForPacket(packet(capsResult, "pubsub@b")));
		// A stanza the strategy does not recognise gets null, not an empty list.
		assertNull(strategy.getNodesForPacket(packet("<foo/>", "sess-man@a")));

		// A get with id "g" leaves its matching result unfiltered.
		assertEquals(local, strategy.getNodesForPacket(packet(options("get", "g"), "pubsub@b")));
		assertFalse(strategy.filterOutPacket(packet(options("result", "g"), "pubsub@a")));
		// After a set with id "f", a result or error with that id from pubsub@a is filtered out,
		// but a result with any other id passes.
		assertEquals(local, strategy.getNodesForPacket(packet(options("set", "f"), "pubsub@b")));
		assertTrue(strategy.filterOutPacket(packet(options("result", "f"), "pubsub@a")));
		assertTrue(strategy.filterOutPacket(packet(options("error", "f"), "pubsub@a")));
		assertFalse(strategy.filterOutPacket(packet(options("result", "other"), "pubsub@a")));
		// While that set is being handled, a wrapped node config carries persist_items false.
		String persist = "<field var=\"pubsub#persist_items\"><value>false</value></field>";
		assertTrue(strategy.wrapNodeConfig(SERVICE, "n", new LeafNodeConfig("n")).getFormElement().toString()
				.contains(persist));
		// packetProcessed ends the set's state, so the same result is no longer filtered and the
		// persist field is gone.
		strategy.packetProcessed();
		assertFalse(strategy.filterOutPacket(packet(options("result", "f"), "pubsub@a")));
		assertFalse(strategy.wrapNodeConfig(SERVICE, "n", new LeafNodeConfig("n")).getFormElement().toString()
				.contains(persist));
	}

	@Test
	void notificationIsDeliveredLocallyOnce() {
		start("pubsub", null, "a", "b");
		send("b login dave@example.com/phone", "a login bob@example.com/pc", "b login bob@example.com/phone",
			 "a login carol@example.com/pc");
		ClusteredNodeStrategy a = bean("a", ClusteredNodeStrategy.class);
		ClusteredNodeStrategy b = bean("b", ClusteredNodeStrategy.class);
		// frank's and bob's bare JIDs hash to a
		for (String jid : List.of("frank@remote.org", "bob@example.com")) {
			assertTrue(a.shouldBroadcastNotificationLocallyFor(jid(jid)), jid);
			assertFalse(b.shouldBroadcastNotificationLocallyFor(jid(jid)), jid);
		}
		// Carol's session is on a, yet b reports true for her full JID, and b also reports true
		// for a user with no session.
		assertTrue(b.shouldBroadcastNotificationLocallyFor(jid("carol@example.com/pc")));
		assertTrue(b.shouldBroadcastNotificationLocallyFor(jid("nobody@example.com")));
		// Dave's only session is on b, so b delivers and a does not.
		assertFalse(a.shouldBroadcastNotificationLocallyFor(jid("dave@example.com")));
		assertTrue(b.shouldBroadcastNotificationLocallyFor(jid("dave@example.com")));
	}

	@Test
	void partitionedOwnersAndModificationTargets() throws Exception {
		// Three hosts with PartitionedStrategy swapped in as the strategy.
		start("pubsub", PartitionedStrategy.class, "a", "b", "c");
		PartitionedStrategy strategy = bean("a", PartitionedStrategy.class);
		JID service = jid(SERVICE.toString());
		// Scans n0 to n99 for the first node name that the strategy assigns to pubsub@b; get()
		// fails the test if none is found.
		String ownedByB = IntStream.range(0, 100).mapToObj(i -> "n" + i)
				.filter(n -> strategy.getNodeForServiceNode(service, n).equals(jid("pubsub@b"))).findFirst().get();
		// Host c must compute the same owner as host a.
		assertEquals(strategy.getNodeForServiceNode(service, ownedByB),
					 bean("c", PartitionedStrategy.class).getNodeForServiceNode(service, ownedByB));
		String set = "<iq type=\"set\" id=\"1\" to=\"pubsub.example.com\"><pubsub><";
		// A create goes to the owner of the service JID, while a publish goes to the owner of the
		// node, here b.
		assertEquals(List.of(strategy.getNodeForServiceJid(service)),
					 strategy.getNodesForPacket(packet(set + "create node=\"" + ownedByB + "\"/></pubsub></iq>", "sess-man@a")));
		assertEquals(List.of(jid("pubsub@b")),
					 strategy.getNodesForPacket(packet(set + "publish node=\"" + ownedByB + "\"/></pubsub></iq>", "sess-man@a")));

		// on() runs the action on host a and returns the lines printed meanwhile.
		List<String> lines = on("a", () -> {
			strategy.nodeSubscriptionsChanged(SERVICE, ownedByB, Map.of(jid("bob@example.com").getBareJID(),
					new UsersSubscription(jid("bob@example.com").getBareJID(), "1", Subscription.subscribed)));
			strategy.packetProcessed();
		});
		// A subscription change to a node owned by b is sent once to b and never to c.
		assertEquals(1, count(lines, "a => b nodes-changed-cmd", "node-subscription-changed"));
		assertEquals(0, count(lines, "a => c", ""));
		lines = on("a", () -> {
			strategy.userRemoved(jid("alice@example.com").getBareJID());
			strategy.packetProcessed();
		});
		// A user removal is printed on two lines, with no node involved.
		assertEquals(2, count(lines, "", "<user-removed"));
		// a service-level change has no node and goes to the service's owner
		BareJID user = IntStream.range(0, 100).mapToObj(i -> BareJID.bareJIDInstanceNS("u" + i + "@example.com"))
				.filter(u -> strategy.getNodeForServiceJid(JID.jidInstance(u)).equals(jid("pubsub@c"))).findFirst().get();
		lines = on("a", () -> {
			strategy.nodeAffiliationsChanged(user, null, Map.of(user, new UsersAffiliation(user, Affiliation.owner)));
			strategy.packetProcessed();
		});
		assertEquals(List.of(1L, 0L), List.of(count(lines, "a => c nodes-changed-cmd", "node-affiliation-changed"),
											  count(lines, "a => b", "")));
	}

	@Test
	void remoteNodesAreCachedPerThreadUntilCleared() throws Exception {
		start("pubsub", PartitionedStrategy.class, "a", "b");
		PartitionedStrategy strategy = bean("a", PartitionedStrategy.class);
		List<String> names = IntStream.range(0, 20).mapToObj(i -> "n" + i).toList();
		names.forEach(n -> send(create("a", n)));
		// The 20 created names are split by whether host a owns them.
		String remote = names.stream().filter(n -> !strategy.isLocalNode(SERVICE, n)).findFirst().get();
		String local = names.stream().filter(n -> strategy.isLocalNode(SERVICE, n)).findFirst().get();
		CachedPubSubRepositoryClustered<?> repository = bean("a", CachedPubSubRepositoryClustered.class);

		// Two fetches of a remote node return the same instance, but the main cache does not hold
		// it.
		Node<?> node = repository.getNode(SERVICE, remote);
		assertSame(node, repository.getNode(SERVICE, remote));
		assertNull(repository.getNodeFromCache(SERVICE, remote));
		// After clearRemoteNodes, the next fetch builds a new instance.
		repository.clearRemoteNodes();
		assertNotSame(node, repository.getNode(SERVICE, remote));
		// A local node comes straight from the main cache.
		assertSame(repository.getNode(SERVICE, local), repository.getNodeFromCache(SERVICE, local));
	}

	@Test
	void forwardedPacketKeepsItsPermissions() throws Exception {
		start("pubsub", null, "a", "b");
		// The probe's list is static, so it is cleared before this test runs.
		PermissionsProbe.handled.clear();
		// Runs the forward command on b as if pubsub@a had sent it, with ADMIN permission in the
		// command data.
		on("b", () -> bean("b", PubSubComponentClustered.PacketForwardCommand.class).executeCommand(jid("pubsub@a"),
				Set.of(), Map.of("perm", "ADMIN"), new java.util.ArrayDeque<>(List.of(
						LocalCluster.parse("<message to=\"pubsub.example.com\" from=\"bob@example.com/x\"/>")))));

		// Exactly one packet is handled; it keeps ADMIN, and its packetFrom is the sending node.
		assertEquals(1, PermissionsProbe.handled.size());
		assertEquals(Permissions.ADMIN, PermissionsProbe.handled.get(0).getPermissions());
		assertEquals(jid("pubsub@a"), PermissionsProbe.handled.get(0).getPacketFrom());
	}
}
