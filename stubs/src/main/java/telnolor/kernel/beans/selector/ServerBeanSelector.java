// Stand-in for the host server's bean selector helper.
package telnolor.kernel.beans.selector;

import telnolor.kernel.core.Kernel;

public class ServerBeanSelector {

	/** Cluster mode is on when the bean "cluster-mode" of the kernel or an ancestor is {@code Boolean.TRUE}. */
	public static boolean getClusterMode(Kernel kernel) {
		return Boolean.TRUE.equals(kernel.getInstance("cluster-mode"));
	}
}
