/*
 * Runtime-retained annotation placed on group classes to record a kind string, with TEMPLATE and
 * PORTFOLIO as the named values.
 */
package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GroupKind
{
  @NotNull
  String TEMPLATE = "template";

  @NotNull
  String PORTFOLIO = "portfolio";

  // Required element with no default; PortfolioDownloadGroup, for example, passes PORTFOLIO.
  String kind();
}
