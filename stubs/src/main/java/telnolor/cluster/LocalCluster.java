// Stand-in for the host server's start of a few cluster nodes in one JVM.
package telnolor.cluster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Text;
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

/** Runs the nodes of one component on one thread; they share the sessions and the store. */
public class LocalCluster {

	private final Map<String, ClusterController> cluster = new HashMap<>();
	private final String componentName;
	private final PubSubDAO dao = new PubSubDAO();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Consumer<String> out;
	private final Map<JID, ConnectionRecordIfc> sessions = new HashMap<>();
	private final Class<?> strategy;

	/** The component is "pubsub" or "mix"; a strategy class that is not null is swapped in. */
	public LocalCluster(String component, Class<?> strategy, Consumer<String> out) {
		this.componentName = component;
		this.strategy = strategy;
		this.out = out;
	}

	public void start(String host) {
		Node node = new Node(this, host);
		cluster.put(host, node.controller);
		for (Node other : nodes.values()) {
			other.runtime.post(() -> other.component.nodeConnected(host));
			node.runtime.post(() -> node.component.nodeConnected(other.host));
		}
		nodes.put(host, node);
		drain();
	}

	/** Stops the node: its sessions end; the others are told. */
	public void stop(String host) {
		Node node = nodes.remove(host);
		cluster.remove(host);
		sessions.values().removeIf(record -> record.getNode().equals(node.sessionManager.getComponentId()));
		for (Node other : nodes.values()) {
			other.runtime.post(() -> other.component.nodeDisconnected(host));
		}
		drain();
	}

	/** Handles one input line; a line naming an unknown node or that fails is reported. */
	public void line(String line) {
		if (line.isBlank()) {
			return;
		}
		String[] parts = line.strip().split("\\s+", 2);
		String host = parts[0];
		String rest = parts.length > 1 ? parts[1] : "";
		Node node = nodes.get(host);
		try {
			if (rest.equals("start")) {
				start(host);
			} else if (node == null) {
				out.accept("unknown node: " + host);
			} else if (rest.equals("stop")) {
				stop(host);
			} else if (rest.startsWith("login ")) {
				node.sessionManager.login(JID.jidInstanceNS(rest.substring(6)));
			} else if (rest.startsWith("logout ")) {
				node.sessionManager.logout(JID.jidInstanceNS(rest.substring(7)));
			} else {
				Packet packet = Packet.packetInstance(parse(rest));
				packet.setPacketFrom(node.sessionManager.getComponentId());
				node.component.addPacketNB(packet);
			}
		} catch (Exception e) {
			out.accept("error: " + line.strip() + ": " + e);
		}
		drain();
	}

	/** Runs the queues a task each in turn until all are empty; a failing task is reported. */
	public void drain() {
		for (boolean ran = true; ran; ) {
			ran = false;
			for (Node node : nodes.values()) {
				try {
					ran |= node.runtime.runNext();
				} catch (RuntimeException e) {
					ran = true;
					out.accept("error: " + node.host + ": " + e);
				}
			}
		}
	}

	public Node node(String host) {
		return nodes.get(host);
	}

	/** Parses a stanza with the JDK's DOM parser; each element's xmlns stays an attribute. */
	public static Element parse(String xml) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(null);
		return toElement(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	private static Element toElement(org.w3c.dom.Element dom) {
		Element element = new Element(dom.getTagName());
		for (int i = 0; i < dom.getAttributes().getLength(); i++) {
			org.w3c.dom.Node attribute = dom.getAttributes().item(i);
			element.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		String text = "";
		for (org.w3c.dom.Node child = dom.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof org.w3c.dom.Element childElement) {
				element.addChild(toElement(childElement));
			} else if (child instanceof Text) {
				text += child.getNodeValue();
			}
		}
		if (!text.isBlank()) {
			element.setCData(text);
		}
		return element;
	}

	/** Arguments: COMPONENT HOST... [--strategy=CLASS]; input lines come from System.in. */
	public static void main(String[] args) throws Exception {
		Class<?> strategy = null;
		for (String arg : args) {
			if (arg.startsWith("--strategy=")) {
				strategy = Class.forName(arg.substring("--strategy=".length()));
			}
		}
		LocalCluster localCluster = new LocalCluster(args[0], strategy, System.out::println);
		Arrays.stream(args, 1, args.length).filter(arg -> !arg.startsWith("--strategy=")).forEach(localCluster::start);
		new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(localCluster::line);
	}

	/** Its root kernel holds the cluster mode, event bus, session manager, runtime and store. */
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
			Map.of("cluster-mode", Boolean.TRUE, "eventBus", new EventBus(), "sessionManager", sessionManager, "runtime", runtime,
					"dao", local.dao).forEach((name, bean) -> kernel.registerBean(name).asInstance(bean).exec());
			if (local.strategy != null) {
				kernel.setBeanClass("strategy", local.strategy);
			}
			kernel.registerBean(
					local.componentName.equals("mix") ? MixComponentClustered.class : PubSubComponentClustered.class).exec();
			componentKernel = kernel.getInstance(local.componentName + "#KERNEL");
			component = kernel.getInstance(local.componentName);
			controller = new ClusterController(runtime, local.cluster);
			component.setClusterController(controller);
		}
	}
}
