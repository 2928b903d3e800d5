/*
 * Single-method functional interface; handle takes a value marked @NotNull and returns void.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Verarbeitet den Wert.
 */
@FunctionalInterface
public interface Handler<T> {

  void handle(@NotNull T val);
}
