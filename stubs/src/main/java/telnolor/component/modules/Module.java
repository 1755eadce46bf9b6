// Stand-in for the host server's component module, a handler of some of the stanzas a component receives.
package telnolor.component.modules;

import telnolor.pubsub.exceptions.PubSubException;
import telnolor.server.Packet;

public interface Module {

	boolean canHandle(Packet packet);

	void process(Packet packet) throws PubSubException;
}
