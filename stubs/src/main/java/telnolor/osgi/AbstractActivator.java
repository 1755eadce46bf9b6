// Stand-in for the host server's OSGi bundle activator base.
package telnolor.osgi;

/** An empty base for bundle activators; there is no OSGi container here. */
public abstract class AbstractActivator {
}
