/*
 * Functional interface taking a value and a parameter and returning a long; it may throw
 * SQLException or ServiceException.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface CountingOperation<T, P> {
  long execute(@NotNull T value, @NotNull P parameter) throws SQLException, ServiceException;
}
