// Stand-in for the host server's bean annotation.
package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the kernel makes as a bean. A parent of {@code Kernel.class} marks a component,
 * which gets a kernel of its own; any other parent names the components the bean belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {

	String name();

	Class<?> parent();

	/** Whether the class path scan picks the bean up. */
	boolean active();
}
