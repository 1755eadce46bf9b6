// Stand-in for the host server's base class of cluster command listeners.
package telnolor.cluster.api;

import telnolor.server.Priority;

/** Holds a command listener's name; the priority is not used here. */
public abstract class CommandListenerAbstract
		implements CommandListener {

	private final String name;

	public CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
