/*
 * Converts between Java values and JSON text. The toJson overloads lead into write, which recurses
 * through maps, collections and arrays with a depth used for indentation, while quote escapes
 * strings. parse uses read, a recursive reader whose cursor is a one-element int array shared by
 * the calls, and then requires the rest of the text to be whitespace. Most malformed input
 * surfaces as IllegalArgumentException, including text that ends early.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes maps, lists, arrays, strings, numbers, booleans and entities (as their attribute maps) as JSON text (byte arrays as Base64
 * strings), and reads JSON text back into such values (objects become maps, arrays lists, numbers Long or Double).
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	@NotNull
	public static String toJson(@Nullable Object value) {
		return toJson(value, false, false);
	}

	@NotNull
	public static String toJson(@Nullable Object value, boolean pretty) {
		return toJson(value, pretty, false);
	}

	/**
	 * @param pretty whether to indent nested values
	 * @param skipNulls whether map entries with null values are left out
	 */
	@NotNull
	public static String toJson(@Nullable Object value, boolean pretty, boolean skipNulls) {
		StringBuilder out = new StringBuilder();
		write(out, value, pretty, skipNulls, 0);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value, boolean pretty, boolean skipNulls, int depth) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			// Numbers and booleans use their toString text unquoted, such as 1.5 or true.
			out.append(value);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// skipNulls only affects map entries; null list items are still written.
				if (skipNulls && e.getValue() == null) continue;
				out.append(first ? "" : ",");
				newLine(out, pretty, depth + 1);
				// The key goes through String.valueOf, so a null key is written as "null".
				quote(out, String.valueOf(e.getKey()));
				out.append(pretty ? ": " : ":");
				write(out, e.getValue(), pretty, skipNulls, depth + 1);
				first = false;
			}
			// An empty map prints as {} even when pretty, because the closing newline follows only
			// an entry.
			if (!first) newLine(out, pretty, depth);
			out.append('}');
		} else if (value instanceof Entity) {
			// An entity is written as its attribute map, at the same depth.
			write(out, AbstractDao.toMap((Entity) value), pretty, skipNulls, depth);
		} else if (value instanceof byte[]) {
			quote(out, java.util.Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value instanceof Collection || value instanceof Object[]) {
			// Object arrays are walked through a list view, with the same layout as collections.
			Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
			out.append('[');
			boolean first = true;
			for (Object item : items) {
				out.append(first ? "" : ",");
				newLine(out, pretty, depth + 1);
				write(out, item, pretty, skipNulls, depth + 1);
				first = false;
			}
			if (!first) newLine(out, pretty, depth);
			out.append(']');
		} else {
			// Anything else, such as an enum, is written as its quoted toString text.
			quote(out, value.toString());
		}
	}

	private static void newLine(StringBuilder out, boolean pretty, int depth) {
		// Pretty output indents two spaces per depth level.
		if (pretty) out.append('\n').append("  ".repeat(depth));
	}

	private static void quote(StringBuilder out, String s) {
		out.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>') out.append(String.format("\\u%04x", (int) c));
					else out.append(c);
			}
		}
		out.append('"');
	}

	/** Reads one JSON value. */
	@Nullable
	public static Object parse(@NotNull String json) {
		// The cursor lives in a one-element array so that recursive read calls advance the same
		// position.
		int[] pos = {0};
		Object value;
		try {
			value = read(json, pos);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("JSON text ends early", e);
		}
		skip(json, pos);
		if (pos[0] != json.length()) throw new IllegalArgumentException("Unexpected text after JSON value at " + pos[0]);
		return value;
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	private static Object read(String s, int[] pos) {
		skip(s, pos);
		if (pos[0] >= s.length()) throw new IllegalArgumentException("JSON text ends early");
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == '}') { pos[0]++; return map; }
			do {
				skip(s, pos);
				// The key is read as any value and then cast to String.
				String key = (String) read(s, pos);
				skip(s, pos);
				expect(s, pos, ':');
				map.put(key, read(s, pos));
				skip(s, pos);
			} while (s.charAt(pos[0]++) == ',');
			if (s.charAt(pos[0] - 1) != '}') throw new IllegalArgumentException("Expected } at " + (pos[0] - 1));
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == ']') { pos[0]++; return list; }
			do {
				list.add(read(s, pos));
				skip(s, pos);
			} while (s.charAt(pos[0]++) == ',');
			if (s.charAt(pos[0] - 1) != ']') throw new IllegalArgumentException("Expected ] at " + (pos[0] - 1));
			return list;
		}
		if (c == '"') {
			StringBuilder out = new StringBuilder();
			pos[0]++;
			// No end check here: an unterminated string runs charAt past the end, which parse
			// reports as text ending early.
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					switch (c) {
						case 'n': out.append('\n'); break;
						case 'r': out.append('\r'); break;
						case 't': out.append('\t'); break;
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'u': out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
						default: out.append(c);
					}
				} else {
					out.append(c);
				}
			}
			return out.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
		String word = s.substring(start, pos[0]);
		switch (word) {
			case "null": return null;
			case "true": return Boolean.TRUE;
			case "false": return Boolean.FALSE;
			default:
				try {
					// "-7" becomes Long -7, "3.0" Double 3.0, and a word like "abc" is rejected
					// with its start position.
					return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid JSON value '" + word + "' at " + start);
				}
		}
	}

	private static void expect(String s, int[] pos, char c) {
		if (s.charAt(pos[0]++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (pos[0] - 1));
	}
}
