/*
 * Runs the clustered MIX component on nodes started through LocalCluster. The tests check the
 * default strategy, how temporary participants spread and sync, channel config and participant
 * invalidation, and which node sends MUC messages and pings. Each test starts fresh nodes with
 * start, runs work on a node's queue with on, and feeds host lines with send.
 */
package telnolor.mix.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telnolor.cluster.LocalCluster;
import telnolor.mix.MixCache;
import telnolor.mix.cluster.commands.RequestTempParticipantsSyncCommand;
import telnolor.pubsub.cluster.ClusterTestSupport;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * What the clustered MIX component does, on nodes started as LocalCluster starts them.
 */
class MixClusterTest extends ClusterTestSupport {

	private static final BareJID CHANNEL = BareJID.bareJIDInstanceNS("chan@mix.example.com");

	/**
	 * Adds up the nick map sizes of every channel on the host, and gives 0 when no channel is
	 * present.
	 */
	private int participants(String host) {
		return bean(host, RoomPresenceRepositoryClustered.class).getTempParticipantsPresence().stream()
				.mapToInt(channel -> channel.getValue().size()).sum();
	}

	@Test
	void mixNodesStartWithTheChannelsStrategy() {
		// A null strategy makes LocalCluster use the component's default, which for mix is
		// ClusteredChannelsStrategy.
		start("mix", null, "a", "b");
		assertTrue(bean("a", StrategyIfc.class) instanceof ClusteredChannelsStrategy);
		// At start, a node asks its peer for that peer's temporary participants.
		assertTrue(out.contains("a => b request-temp-participants-sync"));
		assertEquals(ClusteredChannelsStrategy.class,
					 cluster.node("a").component.getComponentInfo().getComponentData().get("MixClusteringStrategy"));
		assertEquals(1, count(send("a <iq type=\"get\" id=\"i\" to=\"mix.example.com\" from=\"bob@example.com/x\">" +
				"<query xmlns=\"http://jabber.org/protocol/disco#info\"/></iq>"), "a -> ",
				"category=\"conference\" type=\"mix\" name=\"Mediated Information eXchange\""));

		// Restarts with the partitioned strategy and checks that a channel and its messages node
		// map to the same owner node.
		start("mix", PartitionedChannelsStrategy.class, "a", "b");
		PartitionedChannelsStrategy partitioned = bean("a", PartitionedChannelsStrategy.class);
		assertEquals(partitioned.getNodeForServiceJid(jid(CHANNEL.toString())),
					 partitioned.getNodeForServiceNode(jid(CHANNEL.toString()), "urn:xmpp:mix:nodes:messages"));
	}

	@Test
	void tempParticipantsSpreadAndSyncInBatches() throws Exception {
		start("mix", null, "a", "b");
		RoomPresenceRepositoryClustered repository = bean("a", RoomPresenceRepositoryClustered.class);
		on("a", () -> {
			repository.addTempParticipant(CHANNEL, jid("bob@example.com/phone"), "bob");
			// packetProcessed is called as the host would call it after a packet, and it sends the
			// change that addTempParticipant queued.
			bean("a", StrategyIfc.class).packetProcessed();
		});
		assertEquals(1, participants("b"));
		on("a", () -> {
			repository.removeTempParticipant(CHANNEL, jid("bob@example.com/phone"), "bob");
			bean("a", StrategyIfc.class).packetProcessed();
		});
		assertEquals(0, participants("b"));

		for (int i = 0; i < 1200; i++) {
			// The NoEvent form fills only a, so the 1200 entries reach c through the sync alone.
			repository.addTempParticipantNoEvent(CHANNEL, jid("u" + i + "@example.com/r"), "u" + i);
		}
		List<String> lines = send("c start");
		List<Integer> batches = lines.stream().filter(l -> l.startsWith("a => c request-temp-participants-sync <"))
				.map(l -> l.split("<item").length - 1).toList();
		// The 1200 participants arrive in items of at most 500 per command: 500 + 500 + 200.
		assertEquals(List.of(500, 500, 200), batches);
		assertEquals(1200, participants("c"));

		// A hand-built answer holding one participant of another channel; a applies it without
		// output, so a ends with 1200 + 1 = 1201.
		Element answer = LocalCluster.parse("<channel jid=\"other@mix.example.com\"><item nick=\"x\" jid=\"x@example.com/r\"/></channel>");
		lines = on("a", () -> bean("a", RequestTempParticipantsSyncCommand.class)
				.executeCommand(jid("mix@b"), Set.of(), Map.of(), new ArrayDeque<>(List.of(answer))));
		assertEquals(List.of(), lines);
		assertEquals(1201, participants("a"));
	}

	@Test
	void channelConfigAndParticipantInvalidationReachOtherNodes() throws Exception {
		start("mix", null, "a", "b");
		MixCache cache = bean("b", MixCache.class);
		// p1 is placed in b's cache first, so its invalidation from a is visible as an empty set.
		cache.getParticipants(CHANNEL).add("p1");
		StrategyIfc strategy = bean("a", StrategyIfc.class);
		on("a", () -> {
			strategy.channelConfigurationChanged(CHANNEL, new Element("item").withAttribute("id", "2"));
			strategy.invalidateChannelParticipant(CHANNEL, "p1");
			strategy.packetProcessed();
		});
		assertEquals("2", cache.getChannelConfig(CHANNEL).getAttributeStaticStr("id"));
		assertEquals(Set.of(), cache.getParticipants(CHANNEL));
	}

	@Test
	void mucMessagesAndPingsGoFromOneNode() {
		start("mix", null, "a", "b");
		// dave's session lives on b.
		send("b login dave@example.com/pc");
		boolean[] onA = new boolean[3];
		boolean[] onB = new boolean[3];
		for (String host : List.of("a", "b")) {
			StrategyIfc strategy = bean(host, StrategyIfc.class);
			boolean[] result = host.equals("a") ? onA : onB;
			on(host, () -> {
				result[0] = strategy.shouldBroadcastMucMessage(jid("dave@example.com/pc"));
				result[1] = strategy.shouldSendPing(jid("dave@example.com/pc"));
				// frank's bare JID hashes to a
				result[2] = strategy.shouldBroadcastMucMessage(jid("frank@remote.org/x"));
			});
		}
		// b holds dave's session, so only b broadcasts to him and pings him, while frank's MUC
		// messages fall to a.
		assertTrue(onB[0] && onB[1] && !onB[2]);
		assertFalse(onA[0] || onA[1] || !onA[2]);
		// A result iq from dave that reaches a is forwarded once to b.
		assertEquals(1, count(send("a <iq type=\"result\" id=\"g\" to=\"chan@mix.example.com\" from=\"dave@example.com/pc\"/>"),
				"a => b packet-forward-pubsub-cmd", "id=\"g\""));
	}
}
