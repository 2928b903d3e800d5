/*
 * Recursive-descent JSON reader. parse builds a parser over the text, and value dispatches on the
 * next non-space character to objects, arrays, strings, literals or numbers. Each method advances
 * the shared cursor pos as it consumes input. parse then requires nothing but whitespace to remain
 * and the top value to be a JsonObject, and each error reports the cursor position.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Reads JSON text (RFC 8259). Integral numbers become Long, other numbers Double.
 */
public final class JsonParser {

	@NotNull
	private final String text;
	/**
	 * Index of the next unread character.
	 */
	private int pos;

	private JsonParser(@NotNull String text) {
		this.text = text;
	}

	/**
	 * @return the JSON object the text holds
	 * @throws JsonParseException if the text is no JSON object
	 */
	@NotNull
	public static JsonObject parse(String text) throws JsonParseException {
		if (text == null) {
			throw new JsonParseException("No JSON text.");
		}
		JsonParser p = new JsonParser(text);
		JsonValue v = p.value();
		p.skipSpace();
		if (p.pos < text.length()) {
			throw p.error("Unexpected text after the JSON value");
		}
		if (!(v instanceof JsonObject)) {
			throw new JsonParseException("The JSON text is no object.");
		}
		return (JsonObject) v;
	}

	private JsonParseException error(String what) {
		return new JsonParseException(what + " at position " + pos + ".");
	}

	private void skipSpace() {
		while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
	}

	/**
	 * Skips whitespace and peeks at the next character without consuming it.
	 */
	private char next() throws JsonParseException {
		skipSpace();
		if (pos >= text.length()) {
			throw error("Unexpected end of JSON text");
		}
		return text.charAt(pos);
	}

	private void expect(char c) throws JsonParseException {
		if (next() != c) {
			throw error("Expected '" + c + "'");
		}
		pos++;
	}

	@NotNull
	private JsonValue value() throws JsonParseException {
		char c = next();
		if (c == '{') {
			JsonObject o = new JsonObject();
			pos++;
			if (next() == '}') {
				pos++;
				return o;
			}
			do {
				if (next() != '"') {
					throw error("Expected a member name");
				}
				// A repeated member name replaces the earlier value in the object.
				String name = string();
				expect(':');
				o.put(name, value());
			} while (comma('}'));
			return o;
		}
		if (c == '[') {
			CasJsonArray a = new CasJsonArray();
			pos++;
			if (next() == ']') {
				pos++;
				return a;
			}
			do {
				a.add(value());
			} while (comma(']'));
			return a;
		}
		if (c == '"') {
			return new JsonValue(string());
		}
		// Literals match by prefix only, so in "trueX" the word true is read and the X then fails
		// as a separator or trailing text.
		for (String word : new String[] {"true", "false", "null"}) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return new JsonValue(word.equals("null") ? null : Boolean.valueOf(word));
			}
		}
		return number();
	}

	/** Reads "," (another element follows) or the closing character. */
	private boolean comma(char close) throws JsonParseException {
		char c = next();
		// Consumes the character before testing it; on error pos steps back so the message points
		// at it.
		pos++;
		if (c == ',') {
			return true;
		}
		if (c != close) {
			pos--;
			throw error("Expected ',' or '" + close + "'");
		}
		return false;
	}

	@NotNull
	private String string() throws JsonParseException {
		// Skips the opening quote; pos ends just after the closing one.
		pos++;
		StringBuilder sb = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) {
				break;
			}
			char e = text.charAt(pos++);
			switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					try {
						// Exactly four hex digits follow; a substring past the end or a non-hex
						// digit throws, and that becomes a parse error.
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (RuntimeException ex) {
						throw error("Invalid \\u escape");
					}
					pos += 4;
					break;
				// Any other escaped character stands for itself, so an escaped quote gives a
				// quote.
				default: sb.append(e);
			}
		}
		throw error("Unterminated string");
	}

	@NotNull
	private JsonValue number() throws JsonParseException {
		int start = pos;
		// Collects the characters a number may contain and leaves the syntax check to Long.valueOf
		// or Double.valueOf: "-12" becomes Long -12, "1.5e3" Double 1500.0, and an empty or
		// overlong integer word fails as an invalid value.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String n = text.substring(start, pos);
		try {
			return new JsonValue(n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n));
		} catch (NumberFormatException e) {
			pos = start;
			throw error("Invalid JSON value");
		}
	}
}
