// Stand-in for the host server's event bus.
package telnolor.eventbus;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the set of objects registered for events. The stand-in delivers no events.
 */
public class EventBus {

	private final Set<Object> registered = ConcurrentHashMap.newKeySet();

	/** Registers the object for every event it handles. */
	public void registerAll(Object consumer) {
		registered.add(consumer);
	}

	/** Removes the object from the registered ones. */
	public void unregisterAll(Object consumer) {
		registered.remove(consumer);
	}
}
