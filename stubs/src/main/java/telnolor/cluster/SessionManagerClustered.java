// Stand-in for the host server's clustered session manager of one node.
package telnolor.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.cluster.strategy.ConnectionRecordIfc.ConnectionRecord;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/** The sessions map (full JID to record) is shared by all nodes. */
public class SessionManagerClustered {

	private final JID componentId;
	private final Map<JID, ConnectionRecordIfc> sessions;
	private final Set<String> vhosts;

	public SessionManagerClustered(String host, Set<String> vhosts, Map<JID, ConnectionRecordIfc> sessions) {
		this.componentId = JID.jidInstanceNS("sess-man", host, null);
		this.vhosts = vhosts;
		this.sessions = sessions;
	}

	public boolean isLocalDomain(String domain) {
		return vhosts.contains(domain);
	}

	/** Returns this node's sessions, full JIDs under their bare JID. */
	public Map<BareJID, Set<JID>> getXMPPSessions() {
		Map<BareJID, Set<JID>> result = new HashMap<>();
		sessions.forEach((jid, record) -> {
			if (record.getNode().equals(componentId)) {
				result.computeIfAbsent(jid.getBareJID(), k -> new TreeSet<>()).add(jid);
			}
		});
		return result;
	}

	/** Returns the clustering strategy, which this session manager plays itself. */
	public SessionManagerClustered getStrategy() {
		return this;
	}

	/** Returns the records of the user's sessions held by other nodes. */
	public Set<ConnectionRecordIfc> getConnectionRecords(BareJID userJid) {
		return sessions.entrySet().stream().filter(session -> session.getKey().getBareJID().equals(userJid))
				.map(Map.Entry::getValue).filter(record -> !record.getNode().equals(componentId)).collect(Collectors.toSet());
	}

	public ConnectionRecordIfc getConnectionRecord(JID jid) {
		return sessions.get(jid);
	}

	public JID getComponentId() {
		return componentId;
	}

	public void login(JID jid) {
		sessions.put(jid, new ConnectionRecord(componentId, jid));
	}

	/** Ends the session of the full JID when this node holds it. */
	public void logout(JID jid) {
		sessions.remove(jid, new ConnectionRecord(componentId, jid));
	}
}
