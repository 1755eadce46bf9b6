// Stand-in for the host server's config type bean selector.
package telnolor.kernel.beans.selector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the server config types a bean is meant for. The stand-in kernel does not check it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigType {

	ConfigTypeEnum[] value();
}
