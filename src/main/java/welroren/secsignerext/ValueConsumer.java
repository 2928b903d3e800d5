package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Like Consumer, except that the value is declared never null.
 */
@FunctionalInterface
public interface ValueConsumer<T> {

  /**
   * Führt die Operation mit dem Wert aus.
   */
  void accept(@NotNull T value);
}
