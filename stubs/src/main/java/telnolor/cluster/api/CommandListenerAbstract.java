// Stand-in for the host server's base class of cluster command listeners.
package telnolor.cluster.api;

import telnolor.server.Priority;

/** Holds a command listener's name and priority; subclasses run the command. */
public abstract class CommandListenerAbstract
		implements CommandListener {

	private final String name;
	private final Priority priority;

	/** Creates a listener for the command of this name. */
	public CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
		this.priority = priority;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Returns the priority given at construction. */
	public Priority getPriority() {
		return priority;
	}
}
