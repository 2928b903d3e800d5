package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * A callback that receives an element and its parent entity, both non-null.
 */
@FunctionalInterface
public interface ContextAction<T, P extends Entity> {

  /**
   * Führt die Operation auf den Elementen aus.
   */
  @NotNull void perform(@NotNull T listing, @NotNull P parent);
}
