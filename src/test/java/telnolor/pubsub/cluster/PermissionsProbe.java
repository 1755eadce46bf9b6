package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.List;

import telnolor.component.modules.Module;
import telnolor.kernel.beans.Bean;
import telnolor.server.Packet;

/**
 * A test module on every clustered component: keeps the messages it is handed.
 */
@Bean(name = "permissionsProbe", parent = PubSubComponentClustered.class, active = true)
public class PermissionsProbe
		implements Module {

	/**
	 * Static, so it is shared by all nodes and kept across tests. Nothing here clears it.
	 */
	static final List<Packet> handled = new ArrayList<>();

	@Override
	public boolean canHandle(Packet packet) {
		// Only message packets are kept.
		return packet.getElemName() == "message";
	}

	@Override
	public void process(Packet packet) {
		handled.add(packet);
	}
}
