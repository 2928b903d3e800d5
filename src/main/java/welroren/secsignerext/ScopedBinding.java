package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares how the service locator binds a class: the module it belongs to, its scope and whether
 * one instance is shared.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScopedBinding {

	ModuleType module();

	ScopeType scope() default ScopeType.REQUEST;

	boolean singleton() default false;
}
