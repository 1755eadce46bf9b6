// Stand-in for the host server's cluster mode bean selector.
package telnolor.kernel.beans.selector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits a bean to kernels whose cluster mode equals {@link #active()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClusterModeRequired {

	boolean active();
}
