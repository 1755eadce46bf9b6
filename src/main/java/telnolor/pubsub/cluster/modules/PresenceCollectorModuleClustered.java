package telnolor.pubsub.cluster.modules;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.PacketWriter;
import telnolor.component.modules.Module;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.cluster.PresenceCollectorRepositoryClustered;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.cluster.StrategyIfc;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Collects the entity capabilities of presence sent to the service. Available presence with caps is
 * added to the presence repository and unavailable presence removed from it. Caps not seen before
 * are queried with disco#info, by the node that holds the sender's session only.
 */
@Bean(name = "presenceCollectorModule", parent = PubSubComponentClustered.class, active = true)
public class PresenceCollectorModuleClustered
		implements Module {

	/**
	 * The namespace of the "c" child that carries caps in presence.
	 */
	private static final String CAPS_XMLNS = "http://jabber.org/protocol/caps";
	private static final Logger log = Logger.getLogger(PresenceCollectorModuleClustered.class.getCanonicalName());
	/**
	 * Ids count per instance, so they are unique on this node only.
	 */
	private final AtomicInteger queryCounter = new AtomicInteger();
	@Inject
	private PacketWriter packetWriter;
	@Inject
	private PresenceCollectorRepositoryClustered presenceRepository;
	@Inject
	private StrategyIfc strategy;

	@Override
	public boolean canHandle(Packet packet) {
		return packet.getElemName() == "presence";
	}

	/**
	 * Presence of another type, or available presence without caps, changes nothing.
	 */
	@Override
	public void process(Packet packet) {
		BareJID serviceJid = packet.getStanzaTo().getBareJID();
		JID from = packet.getStanzaFrom();
		Element caps = packet.getElemChild("c", CAPS_XMLNS);
		// Unavailable presence removes the entry whether or not it carries caps.
		if (packet.getType() == StanzaType.unavailable) {
			presenceRepository.remove(serviceJid, from);
		} else if ((packet.getType() == null || packet.getType() == StanzaType.available) && caps != null) {
			String capsNode = caps.getAttributeStaticStr("node") + "#" + caps.getAttributeStaticStr("ver");
			// Only the node holding the sender's session sends the query. In the test, bob's
			// presence arriving at a causes no query, while the same presence at b causes one.
			if (presenceRepository.add(serviceJid, from, capsNode) != null && strategy.isOnlineLocally(from)) {
				Element iq = new Element("iq", new String[] { "type", "id", "to", "from" },
										 new String[] { "get", "caps-" + queryCounter.incrementAndGet(), from.toString(),
														serviceJid.toString() });
				iq.addChild(new Element("query", new String[] { "xmlns", "node" },
										new String[] { "http://jabber.org/protocol/disco#info", capsNode }));
				try {
					packetWriter.write(Packet.packetInstance(iq));
				} catch (TelnolorStringprepException ex) {
					log.log(Level.WARNING, "Cannot query caps of " + from, ex);
				}
			}
		}
	}
}
