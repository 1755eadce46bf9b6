// Stand-in for the host server's clustered session manager of one node.
package telnolor.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import telnolor.cluster.strategy.ConnectionRecord;
import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.cluster.strategy.SessionStrategy;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/** Keeps one node's user sessions in the sessions map that all nodes of the cluster share. */
public class SessionManagerClustered {

	private final JID componentId;
	private final Map<JID, ConnectionRecordIfc> sessions;
	private final SessionStrategy strategy;
	private final Set<String> vhosts;

	/** Creates the session manager of the node host, serving the virtual hosts vhosts. */
	public SessionManagerClustered(String host, Set<String> vhosts, Map<JID, ConnectionRecordIfc> sessions) {
		this.componentId = JID.jidInstanceNS("sess-man", host, null);
		this.vhosts = Set.copyOf(vhosts);
		this.sessions = sessions;
		this.strategy = new SessionStrategy(componentId, sessions);
	}

	/** Tells whether the domain is one of the virtual hosts served here. */
	public boolean isLocalDomain(String domain) {
		return domain != null && vhosts.contains(domain);
	}

	/** Returns this node's sessions, each user's full JIDs sorted under its bare JID. */
	public Map<BareJID, Set<JID>> getXMPPSessions() {
		Map<BareJID, Set<JID>> result = new HashMap<>();
		for (ConnectionRecordIfc record : sessions.values()) {
			if (record.getNode().equals(componentId)) {
				result.computeIfAbsent(record.getUserJid().getBareJID(), k -> new TreeSet<>()).add(record.getUserJid());
			}
		}
		return result;
	}

	/** Returns the strategy that finds sessions on any node of the cluster. */
	public SessionStrategy getStrategy() {
		return strategy;
	}

	/** Returns this session manager's JID, sess-man@host. */
	public JID getComponentId() {
		return componentId;
	}

	/** Records a session of the full JID on this node. */
	public void login(JID jid) {
		sessions.put(jid, new ConnectionRecord(componentId, jid));
	}

	/** Removes the session of the full JID when this node holds it. */
	public void logout(JID jid) {
		ConnectionRecordIfc record = sessions.get(jid);
		if (record != null && record.getNode().equals(componentId)) {
			sessions.remove(jid);
		}
	}
}
