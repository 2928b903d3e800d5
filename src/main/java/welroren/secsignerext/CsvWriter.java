package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes CSV text in UTF-8, cells separated by ';': header lines, then one line per entity with
 * the values of the attributes the first header names.
 */
public class CsvWriter implements AutoCloseable {

	private static final char SEPARATOR = ';';

	private final Writer out;
	private String[] columns;

	public CsvWriter(@NotNull OutputStream out) {
		this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	/**
	 * Writes one header line. The first header written names the attributes of the rows.
	 */
	public void writeHeader(String... names) throws IOException {
		if (columns == null) {
			columns = names;
		}
		writeLine(names);
	}

	/**
	 * Writes one line per entity; an attribute without value gives an empty cell.
	 */
	public void writeRows(@NotNull List<? extends Entity> rows) throws IOException {
		if (columns == null) {
			throw new IllegalStateException("No header written before the rows.");
		}
		for (Entity row : rows) {
			String[] cells = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				try {
					Object value = AbstractDao.getFieldValue(row, columns[i]);
					cells[i] = value == null ? "" : value.toString();
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IOException("Cannot read " + columns[i] + " of " + row.getTableName(), e);
				}
			}
			writeLine(cells);
		}
	}

	private void writeLine(String[] cells) throws IOException {
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) {
				out.write(SEPARATOR);
			}
			String cell = cells[i] == null ? "" : cells[i];
			// Cells holding the separator, a quote or a line break are quoted, inner quotes doubled.
			if (cell.indexOf(SEPARATOR) >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
				cell = '"' + cell.replace("\"", "\"\"") + '"';
			}
			out.write(cell);
		}
		out.write("\r\n");
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
