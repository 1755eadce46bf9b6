// Stand-in for the host server's bare JID.
package telnolor.xmpp.jid;

/**
 * A JID without a resource. Equality and hash come from the string form, so every node hashes a JID
 * alike.
 */
public class BareJID implements Comparable<BareJID> {

	private final String localpart;
	private final String domain;
	private final String string;

	BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
		this.string = localpart == null ? domain : localpart + "@" + domain;
	}

	/**
	 * Parses "local@domain" or "domain"; a resource, if any, is dropped.
	 */
	public static BareJID bareJIDInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public int compareTo(BareJID o) {
		return string.compareTo(o.string);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && string.equals(((BareJID) o).string);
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
