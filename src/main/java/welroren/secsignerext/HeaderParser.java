package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the value of one mail header into a typed result.
 */
public interface HeaderParser<T> {

	@NotNull
	T parse(@NotNull String headerValue) throws HeaderParseException;
}
