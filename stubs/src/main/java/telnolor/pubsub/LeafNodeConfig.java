// Stand-in for the host server's leaf node configuration.
package telnolor.pubsub;

public class LeafNodeConfig
		extends AbstractNodeConfig {

	public LeafNodeConfig(String nodeName) {
		super(nodeName);
	}
}
