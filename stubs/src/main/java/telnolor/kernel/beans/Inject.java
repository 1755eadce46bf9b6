// Stand-in for the host server's injection annotation.
package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the kernel fills: by bean name when one is given, otherwise by type. A
 * {@code List} field gets every bean of its element type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

	String bean() default "";

	/** Whether the field may stay unset when no bean is found. */
	boolean nullAllowed() default false;
}
