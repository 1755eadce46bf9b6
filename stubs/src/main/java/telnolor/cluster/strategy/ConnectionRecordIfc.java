// Stand-in for the host server's record of a user session in the cluster.
package telnolor.cluster.strategy;

import telnolor.xmpp.jid.JID;

/** Says which cluster node holds a user's session. */
public interface ConnectionRecordIfc {

	/** Returns the session manager JID of the node holding the session, as sess-man@host. */
	JID getNode();

	/** Returns the user's full JID. */
	JID getUserJid();
}
