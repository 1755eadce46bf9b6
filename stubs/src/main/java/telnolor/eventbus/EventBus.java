// Stand-in for the host server's event bus.
package telnolor.eventbus;

/**
 * Takes registrations for events; the stand-in delivers no events, so it keeps none.
 */
public class EventBus {

	public void registerAll(Object consumer) {
	}

	public void unregisterAll(Object consumer) {
	}
}
