/*
 * Turns CSV bytes or a stream into a CsvFile of header names and per-row maps. parse decodes the
 * whole input, drops a byte order mark, picks the separator from the first line, then split
 * tokenizes the text into arrays of trimmed fields with a small state machine that tracks quoting.
 * parse takes the first array as the headers and maps each later array onto them by column
 * position.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads CSV text (RFC 4180: quoted fields with doubled quotes, line breaks inside quotes) whose
 * first line holds the header names. The separator is ';' when the header line has more of them
 * than ',', else ','. Empty lines are skipped.
 */
public final class CsvParser {

	private CsvParser() {
	}

	/** Parses UTF-8 text; a leading byte order mark is dropped. */
	@NotNull
	public static CsvFile parse(@NotNull byte[] data) throws IOException, ParseException {
		return parse(new ByteArrayInputStream(data), StandardCharsets.UTF_8);
	}

	@NotNull
	public static CsvFile parse(@NotNull InputStream in, @NotNull Charset charset) throws IOException, ParseException {
		String text = new String(in.readAllBytes(), charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		int firstLineEnd = text.indexOf('\n');
		String firstLine = firstLineEnd < 0 ? text : text.substring(0, firstLineEnd);
		// Counts on the raw first line, so separators inside quoted header names count too; a tie
		// picks ',', e.g. "a;b,c" has one of each and gives ','.
		char separator = firstLine.chars().filter(c -> c == ';').count() > firstLine.chars().filter(c -> c == ',').count() ? ';' : ',';
		List<String[]> lines = split(text, separator);
		if (lines.isEmpty()) {
			throw new ParseException("The CSV data has no header line", 0);
		}
		String[] headers = lines.get(0);
		List<Map<String, String[]>> rows = new ArrayList<>();
		for (int i = 1; i < lines.size(); i++) {
			String[] fields = lines.get(i);
			if (fields.length > headers.length) {
				throw new ParseException("Line " + (i + 1) + " of the CSV data has " + fields.length + " fields, the header only " + headers.length, i);
			}
			Map<String, String[]> row = new LinkedHashMap<>();
			for (int f = 0; f < fields.length; f++) {
				String[] old = row.get(headers[f]);
				// A header name heading several columns collects one value per column in column
				// order, e.g. headers "mail;mail" and row "a;b" give mail -> ["a", "b"].
				String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
				values[values.length - 1] = fields[f];
				row.put(headers[f], values);
			}
			rows.add(row);
		}
		return new CsvFile(headers, rows);
	}

	/**
	 * Splits text into lines of trimmed fields. '\r' and '\n' each end a line, so "\r\n" also ends
	 * an empty line, which is skipped because nothing was seen on it.
	 */
	static List<String[]> split(String text, char separator) throws ParseException {
		List<String[]> lines = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean lineHasContent = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
				// Set here so that a line holding only "" (an empty quoted field) still counts as
				// a line even though its field stays empty.
				lineHasContent = true;
			} else if (c == separator) {
				fields.add(field.toString().trim());
				field.setLength(0);
				lineHasContent = true;
			} else if (c == '\n' || c == '\r') {
				// A line of only spaces has field content and is kept as one empty field after
				// trimming.
				if (lineHasContent || field.length() > 0) {
					fields.add(field.toString().trim());
					lines.add(fields.toArray(new String[0]));
				}
				fields.clear();
				field.setLength(0);
				lineHasContent = false;
			} else {
				field.append(c);
			}
		}
		// An unclosed quote would otherwise swallow the rest of the text into one field.
		if (quoted) {
			throw new ParseException("The CSV data ends inside a quoted field", text.length());
		}
		// Flushes the last line when the text does not end with a line break.
		if (lineHasContent || field.length() > 0) {
			fields.add(field.toString().trim());
			lines.add(fields.toArray(new String[0]));
		}
		return lines;
	}
}
