// Stand-in for the host server's PubSub component, the base of the clustered component.
package telnolor.pubsub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListSet;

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

/** The "service" bean of the component's own kernel on one node. */
public class PubSubComponent implements RegistrarBean, Initializable, PacketWriter {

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
	/** The other nodes' component JIDs, sorted, so every node hashes over them alike. */
	private final Set<JID> nodes = new ConcurrentSkipListSet<>();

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
	public void initialize() {}

	/** Hands the stanza to the first module that can handle it; its PubSubException reaches the caller. */
	public void processPacket(Packet packet) throws PubSubException {
		for (Module module : modules) {
			if (module.canHandle(packet)) {
				module.process(packet);
				return;
			}
		}
	}

	protected boolean addOutPacket(Packet packet) {
		runtime.send(packet);
		return true;
	}

	@Override
	public void write(Packet packet) {
		addOutPacket(packet);
	}

	/** Queues the stanza on the node; a PubSubException becomes an error reply. */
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

	public void getStatistics(StatisticsList list) {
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

	public List<JID> getNodesConnected() {
		return new ArrayList<>(nodes);
	}

	public List<JID> getNodesConnectedWithLocal() {
		List<JID> all = getNodesConnected();
		all.add(JID.jidInstanceNS(getName(), defHostName.getDomain(), null));
		all.sort(null);
		return all;
	}

	public void addTimerTask(TimerTask task, long delay) {
		new Timer(true).schedule(task, delay);
	}
}
