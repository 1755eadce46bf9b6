/*
 * Lists what a clustered pubsub component exposes: its name, a local-domain test, the default
 * host, two lists of connected cluster nodes and timer scheduling.
 */
package telnolor.pubsub.cluster;

import java.util.List;

import telnolor.util.common.TimerTask;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface PubSubComponentClusteredIfc {

	String getName();

	boolean isLocalDomain(String domain);

	BareJID getDefHostName();

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	void addTimerTask(TimerTask task, long delay);
}
