// Stand-in for the host server's connection record.
package telnolor.cluster.strategy;

import telnolor.xmpp.jid.JID;

/** A user session held by the node whose session manager JID is node. */
public record ConnectionRecord(JID node, JID userJid)
		implements ConnectionRecordIfc {

	@Override
	public JID getNode() {
		return node;
	}

	@Override
	public JID getUserJid() {
		return userJid;
	}
}
