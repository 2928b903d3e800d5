/*
 * Type annotation kept at runtime, so its ConfigType entries can be read through reflection.
 */
package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * Ordnet der annotierten Klasse Konfigurationstypen zu.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceEndpoints {
  /**
   * Has no default, so every use must supply entries, even if only an empty array.
   */
  @NotNull ConfigType[] entries();
}
