/*
 * Runs the clustered PubSub component on nodes started through LocalCluster and checks node
 * wiring, change replication, forwarding, notification routing, caps collection and sync,
 * partitioned routing, statistics and startup without cluster mode. Each test starts fresh nodes
 * and drives them with host lines through send, or runs work on a node's queue with on. The caps
 * helper lists a node's presence repository as "jid caps" lines so that nodes can be compared.
 */
package telnolor.pubsub.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import telnolor.kernel.core.Kernel;
import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.cached.Node;
import telnolor.stats.StatisticsList;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;

/**
 * What the clustered PubSub component does, on nodes started as LocalCluster starts them.
 */
class PubSubClusterTest extends ClusterTestSupport {

	private static final String DISCO = "<query xmlns=\"http://jabber.org/protocol/disco#info\"";

	@Test
	void nodesStartConnectedAndWired() {
		// The handler gathers the LicenceChecker records logged during start only, and the start
		// of two nodes must log two warnings.
		List<LogRecord> licence = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				licence.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("telnolor.licence.LicenceChecker").addHandler(handler);
		start("pubsub", null, "a", "b");
		Logger.getLogger("telnolor.licence.LicenceChecker").removeHandler(handler);

		PubSubComponentClustered component = cluster.node("a").component;
		// The local node is listed first, followed by its peer.
		assertEquals(List.of(jid("pubsub@a"), jid("pubsub@b")), component.getNodesConnectedWithLocal());
		assertEquals(jid("pubsub@a"), bean("a", StrategyIfc.class).getLocalNodeJid());
		assertTrue(bean("a", StrategyIfc.class) instanceof ClusteredNodeStrategy);
		assertTrue(bean("a", IPubSubRepositoryClustered.class) instanceof CachedPubSubRepositoryClustered);
		assertTrue(bean("a", NotificationBroadcasterClustered.class) != null);
		// Each node asks the other for its caps entries once it is up.
		assertTrue(out.containsAll(List.of("a => b request-caps-sync", "b => a request-caps-sync")));
		assertEquals(2, licence.stream().filter(r -> r.getLevel() == Level.WARNING).count());
	}

	@Test
	void optionsSetGoesToAllNodesAndIsAnsweredOnce() {
		start("pubsub", null, "a", "b");
		send(create("a", "news"));
		List<String> lines = send(pubsub("a", "o1", "bob@example.com/x", "",
				"<options node=\"news\" jid=\"bob@example.com\"><x xmlns=\"jabber:x:data\" type=\"submit\"/></options>"));

		// The options set goes to b once, and only one result answers the user.
		assertEquals(1, count(lines, "a => b packet-forward-pubsub-cmd", "options"));
		assertEquals(1, count(lines, "", "type=\"result\" id=\"o1\""));
		// A subscribe produces no packet forward.
		assertEquals(0, count(send(subscribe("a", "news", "bob@example.com")), "a => b packet-forward", ""));
		String capsResult = "a <iq type=\"result\" id=\"q\" to=\"pubsub.example.com\" from=\"bob@example.com/x\">" +
				DISCO + " node=\"http://app#1\"/></iq>";
		// A disco#info result to the service is forwarded to b.
		assertEquals(1, count(send(capsResult), "a => b packet-forward-pubsub-cmd", "disco#info"));
	}

	@Test
	void changesReachTheOtherNode() throws Exception {
		start("pubsub", null, "a", "b");
		CachedPubSubRepositoryClustered<?> repoB = bean("b", CachedPubSubRepositoryClustered.class);
		// The root set is read once before the creates, so b holds a set that the root-node-added
		// changes can update.
		repoB.getRootCollectionSet(SERVICE);
		send(create("a", "coll"), create("a", "news"), subscribe("b", "coll", "bob@example.com"),
			 subscribe("b", "news", "bob@example.com"));
		assertEquals(Set.of("coll", "news"), repoB.getRootCollectionSet(SERVICE).values());
		assertEquals(2, repoB.getNodesCount(null));

		// Configuring news into coll takes news out of the root set and adds it to coll's children
		// on b.
		send(pubsub("a", "k", "alice@example.com/pc", "#owner", "<configure node=\"news\"><x xmlns=\"jabber:x:data\">" +
				"<field var=\"pubsub#collection\"><value>coll</value></field></x></configure>"));
		Node<?> news = repoB.getNodeFromCache(SERVICE, "news");
		assertEquals("coll", news.getNodeConfig().getCollection());
		assertEquals(Set.of("news"), repoB.getNodeFromCache(SERVICE, "coll").getChildNodes());
		assertEquals(Set.of("coll"), repoB.getRootCollectionSet(SERVICE).values());

		send(subscribe("a", "news", "carol@example.com"));
		assertEquals(2, news.getNodeSubscriptions().getSubscriptions().length);
		// The affiliation is changed straight through the repository, and packetProcessed sends
		// the queued change to b.
		on("a", () -> {
			IAffiliations affiliations = bean("a", IPubSubRepositoryClustered.class).getNodeAffiliations(SERVICE, "news");
			affiliations.addAffiliation(jid("carol@example.com").getBareJID(), Affiliation.publisher);
			bean("a", IPubSubRepositoryClustered.class).update(SERVICE, "news", affiliations);
			bean("a", StrategyIfc.class).packetProcessed();
		});
		assertEquals(Affiliation.publisher, news.getNodeAffiliations().getAffiliations()[1].getAffiliation());

		// Deleting news drops it from b's cache and from coll's children.
		send(pubsub("a", "d", "alice@example.com/pc", "#owner", "<delete node=\"news\"/>"));
		assertNull(repoB.getNodeFromCache(SERVICE, "news"));
		assertEquals(Set.of(), repoB.getNodeFromCache(SERVICE, "coll").getChildNodes());

		// The create goes to alice's own bare JID, which makes her a service of her own with a pep
		// node.
		send("a <iq type=\"set\" id=\"u\" to=\"alice@example.com\" from=\"alice@example.com/pc\"><pubsub " +
					 "xmlns=\"http://jabber.org/protocol/pubsub\"><create node=\"pep\"/></pubsub></iq>");
		assertTrue(repoB.getNodeConfig(jid("alice@example.com").getBareJID(), "pep") != null);
		// deleteService reaches b as a user-removed change and empties b's cache for that service.
		on("a", () -> {
			bean("a", IPubSubRepositoryClustered.class).deleteService(jid("alice@example.com").getBareJID());
			bean("a", StrategyIfc.class).packetProcessed();
		});
		assertNull(repoB.getNodeFromCache(jid("alice@example.com").getBareJID(), "pep"));
	}

	@Test
	void publishNotifiesEachSubscriberOnceFromItsSessionNode() {
		start("pubsub", null, "a", "b");
		// Each subscriber's session is on one node, while the subscribe for that subscriber is
		// sent through the other node.
		send("b login bob@example.com/phone", "a login carol@example.com/pc", create("a", "news"),
			 subscribe("a", "news", "bob@example.com"), subscribe("b", "news", "carol@example.com"));
		List<String> lines = send(pubsub("a", "p", "alice@example.com/pc", "",
				"<publish node=\"news\"><item id=\"1\"><entry>hi</entry></item></publish>"));

		// Two messages in all: each subscriber is notified once, by the node holding its session.
		assertEquals(2, count(lines, "", "<message"));
		assertEquals(1, count(lines, "b -> <message", "to=\"bob@example.com\""));
		assertEquals(1, count(lines, "a -> <message", "to=\"carol@example.com\""));
	}

	@Test
	void presenceCapsAreCollectedSpreadSyncedAndDropped() {
		start("pubsub", null, "a", "b");
		String presence = " <presence to=\"pubsub.example.com\" from=\"bob@example.com/phone\"><c xmlns=" +
				"\"http://jabber.org/protocol/caps\" node=\"http://app\" ver=\"1\"/></presence>";
		send("b login bob@example.com/phone", "a login carol@example.com/pc");

		// bob's session is on b, so a stores the caps but does not query them.
		assertEquals(0, count(send("a" + presence), "a -> <iq", "disco#info"));
		// The unavailable presence also clears the entry on b.
		send("a <presence type=\"unavailable\" to=\"pubsub.example.com\" from=\"bob@example.com/phone\"/>");
		assertEquals(List.of(), caps("b"));
		assertEquals(1, count(send("b" + presence), "b -> <iq type=\"get\"", "node=\"http://app#1\""));
		// carol's presence has ver 2 and is sent on a, where her session is.
		send("a" + presence.replace("bob@example.com/phone", "carol@example.com/pc").replace("\"1\"", "\"2\""));
		assertEquals(List.of("bob@example.com/phone http://app#1", "carol@example.com/pc http://app#2"), caps("a"));

		// The new node c fills its repository from the caps sync answers.
		send("c start");
		assertEquals(caps("a"), caps("c"));
		// Stopping b drops bob's entry on a and c, because his session was on b.
		send("b stop");
		assertEquals(List.of("carol@example.com/pc http://app#2"), caps("a"));
		assertEquals(caps("a"), caps("c"));
	}

	@Test
	void partitionedStrategyRoutesToOwners() throws Exception {
		// Under PartitionedStrategy, each node has one owner that handles its requests.
		start("pubsub", PartitionedStrategy.class, "a", "b");
		PartitionedStrategy strategy = bean("a", PartitionedStrategy.class);
		// Creates coll and then leaf inside coll, which makes two nodes before the loop.
		send(create("a", "coll"), pubsub("a", "c2", "alice@example.com/pc", "", "<create node=\"leaf\"/><configure>" +
				"<x xmlns=\"jabber:x:data\"><field var=\"pubsub#collection\"><value>coll</value></field></x></configure>"));
		for (String node : List.of("n1", "n2", "n3", "n4")) {
			String owner = strategy.getNodeForServiceNode(jid(SERVICE.toString()), node).getDomain();
			List<String> lines = send(create("a", node), subscribe("a", node, "bob@example.com"));
			// The request is forwarded only when the owner is b, and the owner itself sends the
			// result.
			assertEquals(owner.equals("a") ? 0 : 1, count(lines, "a => b packet-forward-pubsub-cmd", ""));
			assertEquals(1, count(lines, owner + " -> <iq type=\"result\" id=\"s-" + node, ""));
			// No subscription change is broadcast under partitioning.
			assertEquals(0, count(lines, "", "node-subscription-changed"));
		}
		// b counts all six nodes: coll, leaf, and n1 to n4.
		assertEquals(6, bean("b", IPubSubRepositoryClustered.class).getNodesCount(null));
		StatisticsList fine = new StatisticsList(Level.FINE);
		StatisticsList finest = new StatisticsList(Level.FINEST);
		bean("b", IPubSubRepositoryClustered.class).getStatistics("pubsub", fine);
		bean("b", IPubSubRepositoryClustered.class).getStatistics("pubsub", finest);
		// The reported count depends on the statistics level: 5 at FINE and 6 at FINEST.
		assertEquals(5, fine.getValue("pubsub", "Nodes count"));
		assertEquals(6, finest.getValue("pubsub", "Nodes count"));
	}

	@Test
	void unknownNodeIsAnErrorButAForwardedPublishErrorIsNotSent() {
		start("pubsub", null, "a", "b");
		String publish = "<publish node=\"nope\"/>";
		// On the receiving node, an unknown node gives an item-not-found error.
		assertEquals(1, count(send(pubsub("a", "p", "alice@example.com/pc", "", publish)), "a -> <iq type=\"error\"",
							  "item-not-found"));

		Element forwarded = new Element("iq", new String[] { "type", "id", "to", "from" },
										new String[] { "set", "p", "pubsub.example.com", "alice@example.com/pc" });
		Element pubsub = new Element("pubsub").withAttribute("xmlns", "http://jabber.org/protocol/pubsub");
		pubsub.addChild(new Element("publish").withAttribute("node", "nope"));
		forwarded.addChild(pubsub);
		// The publish goes from a to b as a forwarded packet, and the only output is that forward
		// line, so b sends no error back.
		List<String> lines = on("a", () -> cluster.node("a").controller.sendToNodes("packet-forward-pubsub-cmd",
				Map.of(), forwarded, jid("pubsub@a"), null, jid("pubsub@b")));
		assertEquals(1, lines.size());
	}

	@Test
	void statisticsComponentInfoAndDisco() {
		start("pubsub", null, "a", "b");
		PubSubComponentClustered component = cluster.node("a").component;
		send(create("a", "news"), pubsub("a", "o", "bob@example.com/x", "", "<default node=\"news\"/>"));
		// The two packets before everySecond count in the last second; everyMinute closes the
		// minute with those same 2.
		component.everySecond();
		component.everyMinute();
		send(create("a", "more"));
		// The third packet falls after everyMinute, so only the last hour counts it: 2 + 1 = 3.
		component.everyHour();
		StatisticsList stats = new StatisticsList(Level.FINE);
		component.getStatistics(stats);

		assertEquals(2, stats.getValue("pubsub", "Locally processed packets last second"));
		assertEquals(2, stats.getValue("pubsub", "Locally processed packets last minute"));
		assertEquals(3, stats.getValue("pubsub", "Locally processed packets last hour"));
		assertEquals(1, stats.getValue("pubsub", "Forwarded packets last hour"));
		assertEquals(ClusteredNodeStrategy.class, component.getComponentInfo().getComponentData()
				.get("PubSubClusteringStrategy"));
		assertEquals(1, count(send("a <iq type=\"get\" id=\"i\" to=\"pubsub.example.com\" from=\"bob@example.com/x\">" +
				DISCO + "/></iq>"), "a -> ", "category=\"pubsub\" type=\"service\" name=\"PubSub acs-clustered\""));
	}

	@Test
	void withoutClusterModeTheServerShutsDown() throws Exception {
		// The check runs in a separate JVM on the same classpath, because the server exits the
		// process.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator +
				"java", "-cp", System.getProperty("java.class.path"), NoClusterMode.class.getName()).start();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		process.getInputStream().transferTo(stdout);
		String stderr = new String(process.getErrorStream().readAllBytes());

		// Exit status 1, the message on stderr, and no "registered" line show that registering the
		// component stopped the run.
		assertEquals(1, process.waitFor());
		assertTrue(stderr.contains("cluster-mode is disabled"), stderr);
		assertFalse(stdout.toString().contains("registered"));
	}

	/**
	 * A host whose cluster mode is off registering the clustered component.
	 */
	public static class NoClusterMode {

		public static void main(String[] args) {
			new TelnolorRuntime("a", null, System.out::println);
			Kernel kernel = new Kernel("a");
			// cluster-mode is set to false before the clustered component is registered.
			kernel.registerBean("cluster-mode").asInstance(Boolean.FALSE).exec();
			kernel.registerBean(PubSubComponentClustered.class).exec();
			System.out.println("registered");
		}
	}
}
