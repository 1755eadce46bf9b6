// Stand-in for the host server's stanza processor, which sends error replies for a component.
package telnolor.component.modules;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.PubSubComponent;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;

@Bean(name = "stanzaProcessor", parent = PubSubComponent.class, active = true)
public class StanzaProcessor {

	@Inject
	private PacketWriter writer;

	/** Replies with the exception's condition; a stanza of type error or result gets no reply. */
	public void sendException(Packet packet, ComponentException exception) {
		if (packet.getType() == StanzaType.error || packet.getType() == StanzaType.result) {
			return;
		}
		Packet reply = packet.swapStanzaFromTo(StanzaType.error);
		Element error = new Element("error").withAttribute("type", "cancel");
		error.addChild(new Element(exception.getErrorCondition()).withAttribute("xmlns",
				"urn:ietf:params:xml:ns:xmpp-stanzas"));
		reply.getElement().addChild(error);
		writer.write(reply);
	}
}
