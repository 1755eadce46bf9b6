// Stand-in for the host server's stanza type enum.
package telnolor.xmpp;

public enum StanzaType {
	get, set, result, error, available, unavailable
}
