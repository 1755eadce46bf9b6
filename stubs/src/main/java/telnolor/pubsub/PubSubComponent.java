// Stand-in for the host server's PubSub component, the base of the clustered component.
package telnolor.pubsub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.PacketWriter;
import telnolor.component.modules.Module;
import telnolor.component.modules.StanzaProcessor;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.core.Kernel;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.common.TimerTask;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * The PubSub component of one node: the "service" bean of its own kernel. It hands each stanza to its
 * modules and sends their replies out through the node's runtime.
 */
public class PubSubComponent implements RegistrarBean, Initializable, PacketWriter {

	private static final Logger log = Logger.getLogger(PubSubComponent.class.getCanonicalName());

	protected Kernel kernel;

	@Inject
	private TelnolorRuntime runtime;
	@Inject
	private List<Module> modules;
	@Inject
	private IPubSubRepository repository;
	@Inject
	private StanzaProcessor stanzaProcessor;

	private String name;
	private BareJID defHostName;
	/**
	 * The other nodes' component JIDs, sorted, so every node lists (and hashes over) them alike.
	 */
	private final Set<JID> nodes = new ConcurrentSkipListSet<>();
	private long processedPackets = 0;
	private Timer timer;

	/**
	 * Takes the name from the component's kernel and the host name from the node's root kernel, then
	 * registers the modules.
	 */
	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
		this.name = kernel.getName();
		this.defHostName = BareJID.bareJIDInstanceNS(kernel.getParent().getName());
		registerModules(kernel);
	}

	protected void registerModules(Kernel kernel) {
		kernel.registerBean(PubSubModule.class).exec();
	}

	@Override
	public void initialize() {
		log.log(Level.FINE, "Component {0} on {1} initialized", new Object[]{name, defHostName});
	}

	/**
	 * Hands the stanza to the first module that can handle it; the module's PubSubException reaches
	 * the caller.
	 */
	public void processPacket(Packet packet) throws PubSubException {
		++processedPackets;
		for (Module module : modules) {
			if (module.canHandle(packet)) {
				module.process(packet);
				return;
			}
		}
		log.log(Level.FINE, "No module handles {0}", packet);
	}

	protected boolean addOutPacket(Packet packet) {
		runtime.send(packet);
		return true;
	}

	@Override
	public void write(Packet packet) {
		addOutPacket(packet);
	}

	/**
	 * Queues the stanza on the node; an error while it is processed is sent back as an error reply.
	 */
	public boolean addPacketNB(Packet packet) {
		runtime.post(() -> {
			try {
				processPacket(packet);
			} catch (PubSubException e) {
				stanzaProcessor.sendException(packet, e);
			}
		});
		return true;
	}

	/**
	 * Adds the count of packets processed here, then the repository's statistics.
	 */
	public void getStatistics(StatisticsList list) {
		list.add(getName(), "Processed packets", processedPackets, Level.FINE);
		repository.getStatistics(getName(), list);
	}

	public ComponentInfo getComponentInfo() {
		return new ComponentInfo(getName());
	}

	public String getDiscoDescription() {
		return "PubSub";
	}

	public String getDiscoCategory() {
		return "pubsub";
	}

	public String getDiscoCategoryType() {
		return "service";
	}

	public void everySecond() {}

	public void everyMinute() {}

	public void everyHour() {}

	public void setClusterController(ClusterControllerIfc controller) {}

	/**
	 * Notes the node (a host name) that joined or left as the JID of this component there.
	 */
	public void nodeConnected(String node) {
		JID jid = JID.jidInstanceNS(getName(), node, null);
		nodes.add(jid);
		onNodeConnected(jid);
	}

	public void nodeDisconnected(String node) {
		JID jid = JID.jidInstanceNS(getName(), node, null);
		nodes.remove(jid);
		onNodeDisconnected(jid);
	}

	protected void onNodeConnected(JID jid) {}

	protected void onNodeDisconnected(JID jid) {}

	public String getName() {
		return name;
	}

	public boolean isLocalDomain(String domain) {
		return runtime.getSessionManager().isLocalDomain(domain);
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	/**
	 * The component JIDs of the other connected nodes, sorted; getNodesConnectedWithLocal adds this one.
	 */
	public List<JID> getNodesConnected() {
		List<JID> result = new ArrayList<>(nodes);
		result.remove(localJid());
		return result;
	}

	public List<JID> getNodesConnectedWithLocal() {
		Set<JID> all = new TreeSet<>(nodes);
		all.add(localJid());
		return new ArrayList<>(all);
	}

	/**
	 * Runs the task once after the delay (milliseconds) on a daemon timer.
	 */
	public synchronized void addTimerTask(TimerTask task, long delay) {
		if (timer == null) {
			timer = new Timer(getName() + "-timer", true);
		}
		timer.schedule(task, delay);
	}

	private JID localJid() {
		return JID.jidInstanceNS(getName(), defHostName.getDomain(), null);
	}
}
