package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed CSV file: its header names and its rows. Each row maps a header name to the row's
 * values under that name; a name that heads several columns has several values.
 */
public class CsvFile {

	private final String[] headers;
	private final List<Map<String, String[]>> rows;

	public CsvFile(@NotNull String[] headers, @NotNull List<Map<String, String[]>> rows) {
		this.headers = headers;
		this.rows = rows;
	}

	@NotNull
	public String[] getHeaders() {
		return headers;
	}

	@NotNull
	public List<Map<String, String[]>> getRows() {
		return rows;
	}

	public int getNumberOfFields() {
		return headers.length;
	}

	/** @return the number of rows, one user each in a user list */
	public int getNumberOfUsers() {
		return rows.size();
	}

	/** @return for each header name, the values of all rows under it, in row order */
	@NotNull
	public Map<String, List<String>> getFieldToValues() {
		Map<String, List<String>> result = new LinkedHashMap<>();
		for (String header : headers) {
			List<String> values = new ArrayList<>();
			for (Map<String, String[]> row : rows) {
				for (String value : row.getOrDefault(header, new String[0])) {
					values.add(value);
				}
			}
			result.put(header, values);
		}
		return result;
	}
}
