// Stand-in for the host server's component module, a handler of some of the stanzas a component receives.
package telnolor.component.modules;

import telnolor.pubsub.exceptions.PubSubException;
import telnolor.server.Packet;

/**
 * A part of a component that handles the stanzas it says it can handle.
 */
public interface Module {

	boolean canHandle(Packet packet);

	/**
	 * Handles the stanza; an error condition for the sender is thrown as a PubSubException.
	 */
	void process(Packet packet) throws PubSubException;
}
