// Stand-in for the host server's config types.
package telnolor.kernel.beans.selector;

/**
 * The server config types.
 */
public enum ConfigTypeEnum {
	DefaultMode
}
