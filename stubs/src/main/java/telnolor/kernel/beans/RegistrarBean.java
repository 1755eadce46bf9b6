// Stand-in for the host server's bean that registers beans in its own kernel.
package telnolor.kernel.beans;

import telnolor.kernel.core.Kernel;

/**
 * A component that registers beans in its own kernel before that kernel starts.
 */
public interface RegistrarBean {

	void register(Kernel kernel);
}
