// Stand-in for the host server's leaf node configuration.
package telnolor.pubsub;

/** The configuration of a leaf node, the kind that holds items. */
public class LeafNodeConfig
		extends AbstractNodeConfig {

	public LeafNodeConfig(String nodeName) {
		super(nodeName);
	}
}
