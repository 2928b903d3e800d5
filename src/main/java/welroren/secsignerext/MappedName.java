/*
 * Runtime-retained annotation for types, carrying one required name that reflection can read at
 * run time.
 */
package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MappedName
{
	String name();
}
