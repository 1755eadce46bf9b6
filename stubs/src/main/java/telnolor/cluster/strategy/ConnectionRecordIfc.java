// Stand-in for the host server's record of a user session in the cluster.
package telnolor.cluster.strategy;

import telnolor.xmpp.jid.JID;

public interface ConnectionRecordIfc {

	/** Returns the holding node's session manager, sess-man@host. */
	JID getNode();

	record ConnectionRecord(JID node, JID userJid)
			implements ConnectionRecordIfc {

		@Override
		public JID getNode() {
			return node;
		}
	}
}
