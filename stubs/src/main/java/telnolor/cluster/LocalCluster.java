// Stand-in for the host server's start of a few cluster nodes in one JVM.
package telnolor.cluster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.eventbus.EventBus;
import telnolor.kernel.core.Kernel;
import telnolor.mix.cluster.MixComponentClustered;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Runs a few cluster nodes of one component in one JVM, on one thread. Every node has its own kernel,
 * session manager, runtime and controller; they share the sessions and the store. After each input line
 * every node's queue is drained.
 */
public class LocalCluster {

	private static final Logger log = Logger.getLogger(LocalCluster.class.getCanonicalName());

	private final Map<String, ClusterController> cluster = new ConcurrentHashMap<>();
	private final Class<?> componentClass;
	private final String componentName;
	private final PubSubDAO dao = new PubSubDAO();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Consumer<String> out;
	private final Map<JID, ConnectionRecordIfc> sessions = new ConcurrentHashMap<>();
	private final Class<?> strategy;

	/**
	 * Prepares a cluster of the component "pubsub" or "mix"; a strategy class that is not null is swapped
	 * in as the "strategy" bean. Every line of output goes to out.
	 */
	public LocalCluster(String component, Class<?> strategy, Consumer<String> out) {
		this.componentClass = switch (component) {
			case "pubsub" -> PubSubComponentClustered.class;
			case "mix" -> MixComponentClustered.class;
			default -> throw new IllegalArgumentException("unknown component: " + component);
		};
		this.componentName = component;
		this.strategy = strategy;
		this.out = out;
	}

	/** Starts the node of this host name, connects it with the running nodes and drains the queues. */
	public void start(String host) {
		if (nodes.containsKey(host)) {
			out.accept("node already running: " + host);
			return;
		}
		Node node = new Node(this, host);
		cluster.put(host, node.controller);
		node.component.setClusterController(node.controller);
		for (Node other : nodes.values()) {
			other.runtime.post(() -> other.component.nodeConnected(host));
			node.runtime.post(() -> node.component.nodeConnected(other.host));
		}
		nodes.put(host, node);
		drain();
	}

	/** Stops the node of this host name: it leaves the cluster, its sessions end, and the others are told. */
	public void stop(String host) {
		Node node = nodes.remove(host);
		if (node == null) {
			out.accept("unknown node: " + host);
			return;
		}
		cluster.remove(host);
		sessions.values().removeIf(record -> record.getNode().equals(node.sessionManager.getComponentId()));
		for (Node other : nodes.values()) {
			other.runtime.post(() -> other.component.nodeDisconnected(host));
		}
		drain();
	}

	/**
	 * Handles one line ("HOST <stanza/>", "HOST login JID", "HOST logout JID", "HOST start", "HOST stop")
	 * and drains the queues. Blank lines and lines starting with # are skipped. A failing line is reported
	 * and the run goes on.
	 */
	public void line(String line) {
		String text = line.strip();
		if (text.isEmpty() || text.startsWith("#")) {
			return;
		}
		String[] parts = text.split("\\s+", 2);
		String host = parts[0];
		String rest = parts.length > 1 ? parts[1] : "";
		try {
			Node node = nodes.get(host);
			if (rest.equals("start")) {
				start(host);
			} else if (node == null) {
				out.accept("unknown node: " + host);
			} else if (rest.startsWith("<")) {
				Packet packet = Packet.packetInstance(parse(rest));
				packet.setPacketFrom(node.sessionManager.getComponentId());
				node.component.addPacketNB(packet);
			} else if (rest.equals("stop")) {
				stop(host);
			} else if (rest.startsWith("login ")) {
				node.sessionManager.login(JID.jidInstanceNS(rest.substring(6).strip()));
			} else if (rest.startsWith("logout ")) {
				node.sessionManager.logout(JID.jidInstanceNS(rest.substring(7).strip()));
			} else {
				out.accept("unknown command: " + text);
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "failed line: " + text, e);
			out.accept("error: " + text + ": " + e);
		}
		drain();
	}

	/** Runs the nodes' queues a task each in turn until all are empty; a failing task is reported. */
	public void drain() {
		boolean ran = true;
		while (ran) {
			ran = false;
			for (Node node : new ArrayList<>(nodes.values())) {
				try {
					ran |= node.runtime.runNext();
				} catch (RuntimeException e) {
					ran = true;
					log.log(Level.WARNING, "failed task on " + node.host, e);
					out.accept("error: " + node.host + ": " + e);
				}
			}
		}
	}

	/** Returns the running node of this host name, or null. */
	public Node node(String host) {
		return nodes.get(host);
	}

	/** Parses a stanza with the JDK's DOM parser; each element's xmlns stays an attribute. */
	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null);
		return toElement(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	private static Element toElement(org.w3c.dom.Element dom) {
		Element element = new Element(dom.getTagName());
		NamedNodeMap attributes = dom.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = dom.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			org.w3c.dom.Node child = children.item(i);
			if (child instanceof org.w3c.dom.Element childElement) {
				element.addChild(toElement(childElement));
			} else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE ||
					child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		if (!text.toString().isBlank()) {
			element.setCData(text.toString());
		}
		return element;
	}

	/**
	 * Starts the nodes named by "COMPONENT HOST... [--strategy=CLASS]" and hands them the standard input a
	 * line at a time, printing to the standard output.
	 */
	public static void main(String[] args) throws Exception {
		Class<?> strategy = null;
		List<String> hosts = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("--strategy=")) {
				strategy = Class.forName(args[i].substring("--strategy=".length()));
			} else {
				hosts.add(args[i]);
			}
		}
		if (hosts.isEmpty()) {
			System.err.println("usage: LocalCluster COMPONENT HOST... [--strategy=CLASS]");
			System.exit(2);
		}
		LocalCluster localCluster = new LocalCluster(args[0], strategy, System.out::println);
		hosts.forEach(localCluster::start);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			localCluster.line(line);
		}
	}

	/** One running node: its root kernel holds the cluster mode, event bus, session manager, runtime and store. */
	public static class Node {

		public final PubSubComponentClustered component;
		public final Kernel componentKernel;
		public final ClusterController controller;
		public final String host;
		public final Kernel kernel;
		public final TelnolorRuntime runtime;
		public final SessionManagerClustered sessionManager;

		private Node(LocalCluster local, String host) {
			this.host = host;
			sessionManager = new SessionManagerClustered(host, Set.of("example.com"), local.sessions);
			runtime = new TelnolorRuntime(host, sessionManager, local.out);
			kernel = new Kernel(host);
			kernel.registerBean("cluster-mode").asInstance(Boolean.TRUE).exec();
			kernel.registerBean("eventBus").asInstance(new EventBus()).exec();
			kernel.registerBean("sessionManager").asInstance(sessionManager).exec();
			kernel.registerBean("runtime").asInstance(runtime).exec();
			kernel.registerBean("dao").asInstance(local.dao).exec();
			if (local.strategy != null) {
				kernel.setBeanClass("strategy", local.strategy);
			}
			kernel.registerBean(local.componentClass).exec();
			componentKernel = kernel.getInstance(local.componentName + "#KERNEL");
			component = kernel.getInstance(local.componentName);
			controller = new ClusterController(runtime, local.cluster);
		}
	}
}
