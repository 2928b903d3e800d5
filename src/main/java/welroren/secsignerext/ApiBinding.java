package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an API-package-key mapping used for runtime API binding registration.
 * <p>
 * Each binding implementation can provide optional user groups explicitly.
 * If user groups are omitted, a fallback group is looked up by the API package key.
 * </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiBinding {
	/**
	 * Optional API package key. If empty, the binding's {@code APIPackageKey}
	 * property is used.
	 */
	String packageKey() default "";

	/**
	 * Optional user groups associated with this API package key.
	 *
	 * <p>Multiple user groups can be provided when one API package serves multiple groups.</p>
	 */
	String[] userGroups() default {};
}
