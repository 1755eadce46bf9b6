// Stand-in for the host server's full JID.
package telnolor.xmpp.jid;

/**
 * A bare JID with an optional resource. Equality and hash come from the string form.
 */
public class JID implements Comparable<JID> {

	private final BareJID bareJID;
	private final String resource;
	private final String string;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
		this.string = resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return new JID(BareJID.bareJIDInstanceNS(jid), slash < 0 ? null : jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(new BareJID(localpart, domain), resource);
	}

	public static JID jidInstance(BareJID bareJID) {
		return new JID(bareJID, null);
	}

	public String getLocalpart() {
		return bareJID.getLocalpart();
	}

	public String getDomain() {
		return bareJID.getDomain();
	}

	public String getResource() {
		return resource;
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	@Override
	public int compareTo(JID o) {
		return string.compareTo(o.string);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && string.equals(((JID) o).string);
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public String toString() {
		return string;
	}
}
