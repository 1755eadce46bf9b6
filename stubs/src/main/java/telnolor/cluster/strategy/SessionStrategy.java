// Stand-in for the host server's session clustering strategy, which knows the sessions of every node.
package telnolor.cluster.strategy;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/** Looks up the connection records of the whole cluster as seen from one node. */
public class SessionStrategy {

	private final JID localNode;
	private final Map<JID, ConnectionRecordIfc> sessions;

	/** Creates the strategy of the node whose session manager is localNode over the shared sessions. */
	public SessionStrategy(JID localNode, Map<JID, ConnectionRecordIfc> sessions) {
		this.localNode = localNode;
		this.sessions = sessions;
	}

	/** Returns the records of the user's sessions held by other nodes; empty when there are none. */
	public Set<ConnectionRecordIfc> getConnectionRecords(BareJID userJid) {
		Set<ConnectionRecordIfc> records = new LinkedHashSet<>();
		for (ConnectionRecordIfc record : sessions.values()) {
			if (record.getUserJid().getBareJID().equals(userJid) && !record.getNode().equals(localNode)) {
				records.add(record);
			}
		}
		return records;
	}

	/** Returns the record of this session on any node, or null when it is not online. */
	public ConnectionRecordIfc getConnectionRecord(JID jid) {
		return sessions.get(jid);
	}
}
