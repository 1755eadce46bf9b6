// Stand-in for the host server's runtime of one cluster node: its work queue and its output.
package telnolor.sys;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import telnolor.cluster.SessionManagerClustered;
import telnolor.server.Packet;
import telnolor.xmpp.jid.JID;

/** The node whose work is running is the current one. */
public class TelnolorRuntime {

	private static TelnolorRuntime current;

	private final String host;
	private final Consumer<String> out;
	private final Queue<Runnable> queue = new ArrayDeque<>();
	private final SessionManagerClustered sessionManager;

	/** Makes the new runtime current while its node is built. */
	public TelnolorRuntime(String host, SessionManagerClustered sessionManager, Consumer<String> out) {
		this.host = host;
		this.sessionManager = sessionManager;
		this.out = out;
		current = this;
	}

	public static TelnolorRuntime getTelnolorRuntime() {
		return current;
	}

	public String getHost() {
		return host;
	}

	public SessionManagerClustered getSessionManager() {
		return sessionManager;
	}

	/** Online on any node; a bare JID is online where any of its resources is. */
	public boolean isJidOnline(JID jid) {
		return jid.getResource() == null
				? isJidOnlineLocally(jid) || !sessionManager.getConnectionRecords(jid.getBareJID()).isEmpty()
				: sessionManager.getConnectionRecord(jid) != null;
	}

	public boolean isJidOnlineLocally(JID jid) {
		Set<JID> local = sessionManager.getXMPPSessions().get(jid.getBareJID());
		return local != null && (jid.getResource() == null || local.contains(jid));
	}

	/** Prints the lines to the standard error and ends the process. */
	public void shutdownTelnolor(String[] msg) {
		Arrays.stream(msg).forEach(System.err::println);
		System.exit(1);
	}

	public void post(Runnable task) {
		queue.add(task);
	}

	/** Runs the next task with this runtime current; returns false when the queue is empty. */
	public boolean runNext() {
		Runnable task = queue.poll();
		if (task != null) {
			current = this;
			task.run();
		}
		return task != null;
	}

	/** Prints "HOST -> stanza". */
	public void send(Packet packet) {
		print(host + " -> " + packet.getElement());
	}

	public void print(String line) {
		out.accept(line);
	}
}
