/*
 * OSGi bundle activator relying wholly on AbstractActivator.
 */
package telnolor.pubsub.cluster;

import telnolor.osgi.AbstractActivator;

public class Activator
		extends AbstractActivator {
}
