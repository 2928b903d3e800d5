package welroren.secsignerext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Key of a cached prepared statement: the SQL text and the options it was prepared with.
 */
public final class PreparedStatementKey {

	@NotNull
	private final String sql;
	@NotNull
	private final Object[] options;

	public PreparedStatementKey(@NotNull String sql, Object... options) {
		this.sql = sql;
		this.options = options;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PreparedStatementKey && sql.equals(((PreparedStatementKey) o).sql)
				&& Arrays.deepEquals(options, ((PreparedStatementKey) o).options);
	}

	@Override
	public int hashCode() {
		return 31 * sql.hashCode() + Arrays.deepHashCode(options);
	}

	@Override
	public String toString() {
		return options.length == 0 ? sql : sql + " " + Arrays.deepToString(options);
	}
}
