// Stand-in for the host server's packet writer, through which a component's beans send stanzas out.
package telnolor.component;

import telnolor.server.Packet;

public interface PacketWriter {

	void write(Packet packet);
}
