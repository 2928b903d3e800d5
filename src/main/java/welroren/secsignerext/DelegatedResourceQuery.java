package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the claims of a compact JWT, such as a delegated access token, without checking its
 * signature.
 */
public class DelegatedResourceQuery {

	@NotNull
	private final JsonObject result;

	/**
	 * @throws ParseException if the token is no compact JWT with a JSON payload
	 */
	public DelegatedResourceQuery(@NotNull String token) throws ParseException {
		String[] parts = token.trim().split("\\.");
		if (parts.length < 2) {
			throw new ParseException("The token is no JWT.", 0);
		}
		try {
			result = JsonParser.parse(new String(Base64Codec.decodeBase64Url(parts[1]), StandardCharsets.UTF_8));
		} catch (JsonParseException | IllegalArgumentException e) {
			throw new ParseException("The payload of the JWT is no JSON: " + e.getMessage(), 0);
		}
	}

	/** Returns the claims of the token. */
	@NotNull
	public JsonObject getResult() {
		return result;
	}

	/**
	 * Returns the values of a claim, each once: all elements of an array claim, the one value of
	 * any other claim, none of a missing claim.
	 */
	@NotNull
	public Set<String> query(@NotNull String claim) throws ParseException {
		try {
			JsonValue value = result.get(claim);
			if (value instanceof CasJsonArray) {
				return new LinkedHashSet<>(((CasJsonArray) value).getStringValues());
			}
			Set<String> values = new LinkedHashSet<>();
			String single = result.getString(claim);
			if (single != null) {
				values.add(single);
			}
			return values;
		} catch (JsonParseException e) {
			throw new ParseException("The claim '" + claim + "' of the JWT holds no text values: " + e.getMessage(), 0);
		}
	}
}
