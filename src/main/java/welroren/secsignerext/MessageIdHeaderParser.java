package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Parses Message-ID, In-Reply-To and References headers into the ids they hold, in header order
 * and without the angle brackets.
 */
public class MessageIdHeaderParser implements HeaderParser<List<String>> {

	private static final Pattern idPattern = Pattern.compile("<\\s*([^<>\\s]+)\\s*>");

	@Override
	@NotNull
	public List<String> parse(@NotNull String headerValue) throws HeaderParseException {
		Objects.requireNonNull(headerValue, "MessageIdHeaderParser.parse: headerValue must not be null");
		List<String> ids = new ArrayList<>();
		Matcher matcher = idPattern.matcher(headerValue);
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		if (ids.isEmpty() && !headerValue.isBlank()) {
			throw new HeaderParseException("No message id in angle brackets found in: " + headerValue);
		}
		return ids;
	}
}
