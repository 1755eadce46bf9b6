// Stand-in for the host server's stanza packet.
package telnolor.server;

import java.util.List;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

/**
 * A stanza with its addressing and the permissions of the connection it came from.
 */
public class Packet {

	private final Element elem;
	private final JID stanzaTo;
	private final JID stanzaFrom;
	private JID packetFrom;
	private Permissions permissions = Permissions.NONE;

	private Packet(Element elem, JID stanzaTo, JID stanzaFrom) {
		this.elem = elem;
		this.stanzaTo = stanzaTo;
		this.stanzaFrom = stanzaFrom;
	}

	/**
	 * Fails when the to or from address is empty or holds white space.
	 */
	public static Packet packetInstance(Element elem) throws TelnolorStringprepException {
		return new Packet(elem, parse(elem.getAttributeStaticStr("to")), parse(elem.getAttributeStaticStr("from")));
	}

	private static JID parse(String jid) throws TelnolorStringprepException {
		if (jid == null) {
			return null;
		}
		if (jid.isBlank() || jid.chars().anyMatch(Character::isWhitespace) || jid.startsWith("@")) {
			throw new TelnolorStringprepException("Invalid JID: '" + jid + "'");
		}
		return JID.jidInstanceNS(jid);
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	/**
	 * Null when the stanza has no type attribute.
	 */
	public StanzaType getType() {
		String type = elem.getAttributeStaticStr("type");
		return type == null ? null : StanzaType.valueOf(type);
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public void setPacketFrom(JID packetFrom) {
		this.packetFrom = packetFrom;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	public String getAttributeStaticStr(String key) {
		return elem.getAttributeStaticStr(key);
	}

	/**
	 * The children of the element at the path, or null when there is no such element.
	 */
	public List<Element> getElemChildrenStaticStr(String[] path) {
		Element found = elem.findChildStaticStr(path);
		return found == null ? null : found.getChildren();
	}

	public Element getElemChild(String name, String xmlns) {
		return elem.getChild(name, xmlns);
	}

	/**
	 * A reply: the same element name and id, to and from swapped, the given type and no children.
	 */
	public Packet swapStanzaFromTo(StanzaType type) {
		Element reply = new Element(elem.getName()).withAttribute("type", type.name())
				.withAttribute("id", getAttributeStaticStr("id"))
				.withAttribute("to", getAttributeStaticStr("from"))
				.withAttribute("from", getAttributeStaticStr("to"));
		return new Packet(reply, stanzaFrom, stanzaTo);
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
