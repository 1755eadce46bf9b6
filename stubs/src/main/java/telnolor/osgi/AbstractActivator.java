// Stand-in for the host server's OSGi bundle activator base.
package telnolor.osgi;

public abstract class AbstractActivator {
}
