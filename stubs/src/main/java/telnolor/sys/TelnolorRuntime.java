// Stand-in for the host server's runtime of one cluster node: its work queue and its output.
package telnolor.sys;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import telnolor.cluster.SessionManagerClustered;
import telnolor.cluster.strategy.ConnectionRecordIfc;
import telnolor.server.Packet;
import telnolor.xmpp.jid.JID;

/** One node's queue of work and its output. The node whose work is running is the current one. */
public class TelnolorRuntime {

	private static TelnolorRuntime current;

	private final String host;
	private final Consumer<String> out;
	private final Queue<Runnable> queue = new ArrayDeque<>();
	private final SessionManagerClustered sessionManager;

	/** Creates the runtime of the node host and makes it current, so the node is current while it is built. */
	public TelnolorRuntime(String host, SessionManagerClustered sessionManager, Consumer<String> out) {
		this.host = host;
		this.sessionManager = sessionManager;
		this.out = out;
		current = this;
	}

	/** Returns the runtime of the node whose work is running. */
	public static TelnolorRuntime getTelnolorRuntime() {
		return current;
	}

	/** Returns the node's host name. */
	public String getHost() {
		return host;
	}

	/** Returns the node's session manager. */
	public SessionManagerClustered getSessionManager() {
		return sessionManager;
	}

	/** Tells whether the JID has a session on any node; a bare JID is online where any of its resources is. */
	public boolean isJidOnline(JID jid) {
		if (jid.getResource() == null) {
			return isJidOnlineLocally(jid) || !sessionManager.getStrategy().getConnectionRecords(jid.getBareJID()).isEmpty();
		}
		return sessionManager.getStrategy().getConnectionRecord(jid) != null;
	}

	/** Tells whether the JID has a session on this node; a bare JID is online where any of its resources is. */
	public boolean isJidOnlineLocally(JID jid) {
		if (jid.getResource() == null) {
			return sessionManager.getXMPPSessions().containsKey(jid.getBareJID());
		}
		ConnectionRecordIfc record = sessionManager.getStrategy().getConnectionRecord(jid);
		return record != null && record.getNode().equals(sessionManager.getComponentId());
	}

	/** Prints the lines to the standard error and ends the process. */
	public void shutdownTelnolor(String[] msg) {
		for (String line : msg) {
			System.err.println(line);
		}
		System.exit(1);
	}

	/** Adds a task to the node's queue. */
	public void post(Runnable task) {
		queue.add(task);
	}

	/** Runs the next task with this runtime current; returns false when the queue is empty. */
	public boolean runNext() {
		Runnable task = queue.poll();
		if (task == null) {
			return false;
		}
		current = this;
		task.run();
		return true;
	}

	/** Sends a stanza out of the node, printing it as "HOST -> stanza". */
	public void send(Packet packet) {
		print(host + " -> " + packet.getElement());
	}

	/** Prints a line to the node's output. */
	public void print(String line) {
		out.accept(line);
	}
}
