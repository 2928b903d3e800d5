package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data access for one entity type. The SQL is built from the entity: table = class name (or the
 * entity's table name), columns = its attribute names plus the id column; filters are entities
 * used as examples (see {@link Entity}). Subclasses only supply {@link #newEntity()}. The caller
 * passes the connection and controls the transaction.
 */
public abstract class AbstractDao<T extends Entity> {

	/** Words that cannot stand unquoted as column or table names. */
	private static final Set<String> RESERVED = Set.of(("ADD ALL ALLOCATE ALTER AND ANY ARE AS ASC ASSERTION AT AUTHORIZATION AVG "
			+ "BEGIN BETWEEN BIGINT BIT BOOLEAN BOTH BY CALL CASCADE CASCADED CASE CAST CHAR "
			+ "CHARACTER CHECK CLOSE COALESCE COLLATE COLLATION COLUMN COMMIT CONNECT CONNECTION CONSTRAINT CONSTRAINTS CONTINUE "
			+ "CONVERT CORRESPONDING CREATE CROSS CURRENT CURRENT_DATE CURRENT_ROLE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER CURSOR DEALLOCATE DEC "
			+ "DECIMAL DECLARE DEFAULT DEFERRABLE DEFERRED DELETE DESC DESCRIBE DIAGNOSTICS DISCONNECT DISTINCT DOUBLE DROP "
			+ "ELSE END ESCAPE EXCEPT EXCEPTION EXEC EXECUTE EXISTS EXPLAIN EXTERNAL FALSE FETCH FIRST "
			+ "FLOAT FOR FOREIGN FOUND FROM FULL FUNCTION GET GLOBAL GO GOTO GRANT GROUP "
			+ "HAVING HOUR IDENTITY IMMEDIATE IN INDICATOR INITIALLY INNER INOUT INPUT INSENSITIVE INSERT INT "
			+ "INTEGER INTERSECT INTO IS ISOLATION JOIN KEY LAST LEFT LIKE LOWER LTRIM MATCH "
			+ "MAX MIN MINUTE NATIONAL NATURAL NCHAR NVARCHAR NEXT NO NONE NOT NULL NULLIF "
			+ "NUMERIC OF ON ONLY OPEN OPTION OR ORDER OUTER OUTPUT OVERLAPS PAD PARTIAL "
			+ "PREPARE PRESERVE PRIMARY PRIOR PRIVILEGES PROCEDURE PUBLIC READ REAL REFERENCES RELATIVE RESTRICT REVOKE "
			+ "RIGHT ROLLBACK ROWS ROW_NUMBER RTRIM SCHEMA SCROLL SECOND SELECT SESSION_USER SET SMALLINT SOME "
			+ "SPACE SQL SQLCODE SQLERROR SQLSTATE SUBSTR SUBSTRING SUM SYSTEM_USER TABLE TEMPORARY TIMEZONE_HOUR TIMEZONE_MINUTE "
			+ "TO TRANSACTION TRANSLATE TRANSLATION TRIM TRUE UNION UNIQUE UNKNOWN UPDATE UPPER USER USING "
			+ "VALUES VARCHAR VARYING VIEW WHENEVER WHERE WITH WORK WRITE XML YEAR DATE TIME "
			+ "TIMESTAMP COUNT LEVEL SIZE COMMENT NUMBER FILE ACCESS MODE ROLE SESSION").split(" "));

	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	protected final RequestContext requestContext;
	protected final DbSessionConfig dbSessionConfig;

	protected AbstractDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		this.requestContext = requestContext;
		this.dbSessionConfig = dbSessionConfig;
	}

	/** A DAO without request context and session configuration. */
	protected AbstractDao() {
		this(null, null);
	}

	/** @return the organization of the DAO's session, or null without one */
	protected Long getOrgId() {
		return dbSessionConfig != null ? dbSessionConfig.getOrgId() : null;
	}

	/** @return a new, empty entity of the type this DAO reads and writes */
	protected abstract T newEntity();

	// ----- operations -----

	/**
	 * @return the rows matching the example, in its order and within its limit, as entities of the
	 *         example's class
	 */
	@NotNull
	public <E extends Entity> List<E> findByExample(@NotNull E filter, @NotNull Connection con) throws SQLException {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder(filter.isDistinct() ? "SELECT DISTINCT t0.* FROM " : "SELECT t0.* FROM ").append(quote(filter.getTableName())).append(" t0 WHERE ")
				.append(where(filter, "t0", params, new int[] { 1 }));
		if (filter.getOrderBy() != null && !filter.getOrderBy().isBlank()) {
			sql.append(" ORDER BY ").append(filter.getOrderBy());
		}
		long offset = filter.getOffset() != null ? filter.getOffset() : 0;
		long limit = filter.getLimit() != null ? filter.getLimit() : 0;
		if (offset > 0) {
			sql.append(" OFFSET ").append(offset).append(" ROWS");
		}
		if (limit > 0) {
			sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
		}
		try (PreparedStatement st = prepare(con, sql.toString(), params); ResultSet rs = st.executeQuery()) {
			List<E> result = new ArrayList<>();
			Set<String> labels = new HashSet<>();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				labels.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
			}
			while (rs.next()) {
				result.add(read(rs, labels, filter));
			}
			return result;
		}
	}

	/** @return the id of the first row matching the example, 0 if none does */
	public long findMatchingId(@NotNull T filter, @NotNull Connection con) throws SQLException {
		List<T> rows = findByExample(filter, con);
		return rows.isEmpty() ? 0L : rows.get(0).getId();
	}

	/** @return the entity with this id, or null if there is none */
	@Nullable
	public T findById(@NotNull Long id, @NotNull Connection con) throws SQLException, ServiceException {
		T filter = newEntity();
		filter.setId(id);
		List<T> found = findByExample(filter, con);
		if (found.size() > 1) {
			throw new ServiceException("More than one " + filter.getTableName() + " with id " + id);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Inserts the entity after validating it. A missing generated id is assigned by the database
	 * and set on the entity.
	 */
	public void insert(@NotNull T entity, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		insert(entity, con, true);
	}

	/**
	 * Inserts the entity after validating it; with {@code readGeneratedId} false, an id the
	 * database generates is not read back onto the entity.
	 */
	public void insert(@NotNull T entity, @NotNull Connection con, boolean readGeneratedId) throws ValidationException, SQLException, ServiceException {
		List<String> attrs = java.util.Arrays.asList(entity.getAttributeNames());
		Date now = new Date();
		if (entity.getDateCreated() == null && attrs.contains("dateCreated")) {
			entity.setDateCreated(now);
		}
		if (entity.getDateChanged() == null && attrs.contains("dateChanged")) {
			entity.setDateChanged(now);
		}
		entity.validate();
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		String idCol = idColumn(entity);
		boolean generate = readGeneratedId && idCol != null && entity.getId() == null && entity.isIdGenerated();
		if (idCol != null && entity.getId() != null) {
			cols.add(quote(idCol));
			params.add(entity.getId());
		}
		for (String attr : entity.getAttributeNames()) {
			Object v = readAttribute(entity, attr);
			if (v != null && !(v instanceof Entity)) {
				cols.add(quote(attr));
				params.add(v);
			}
		}
		String sql = "INSERT INTO " + quote(entity.getTableName()) + " (" + String.join(", ", cols) + ") VALUES ("
				+ String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
		if (cols.isEmpty()) {
			sql = "INSERT INTO " + quote(entity.getTableName()) + " (" + quote(idCol) + ") VALUES (DEFAULT)";
		}
		try (PreparedStatement st = generate ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
			bind(st, params);
			st.executeUpdate();
			if (generate) {
				try (ResultSet keys = st.getGeneratedKeys()) {
					if (keys.next()) {
						entity.setId(keys.getLong(1));
					}
				}
			}
		}
	}

	public void insertAll(@NotNull List<T> entities, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		for (T e : entities) {
			insert(e, con);
		}
	}

	/**
	 * Sets the non-null attributes (and a set id) and the null columns of {@code values} on all rows
	 * matching {@code filter}. With the entity itself as filter, its row is found by its key.
	 *
	 * @return the number of changed rows
	 */
	public long update(@NotNull T values, @NotNull T filter, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		CacheManager.getInstance().clearEntityCaches(values.getClass());
		List<Object> params = new ArrayList<>();
		List<String> sets = new ArrayList<>();
		Set<String> keys = keyColumns(values);
		String idCol = idColumn(values);
		if (idCol != null && values.getId() != null && values != filter) {
			sets.add(quote(idCol) + " = ?");
			params.add(values.getId());
		}
		for (String attr : values.getAttributeNames()) {
			Object v = readAttribute(values, attr);
			if (values.getNullColumns().contains(attr.toLowerCase())) {
				sets.add(quote(attr) + " = NULL");
			} else if (v != null && !(v instanceof Entity) && !(values == filter && keys.contains(attr.toLowerCase()))) {
				sets.add(quote(attr) + " = ?");
				params.add(v);
			}
		}
		if (sets.isEmpty()) {
			return 0;
		}
		String sql = "UPDATE " + quote(values.getTableName()) + " t0 SET " + String.join(", ", sets)
				+ " WHERE " + (values == filter ? keyWhere(values, params) : where(filter, "t0", params, new int[] { 1 }));
		try (PreparedStatement st = prepare(con, sql, params)) {
			return st.executeUpdate();
		}
	}

	/**
	 * Saves the entity, its active flag included, over the rows matching {@code refEntity}; inserts
	 * it when none matches.
	 *
	 * @return the number of changed or inserted rows
	 */
	public long saveWithActiveFlag(@NotNull T entity, @NotNull T refEntity, @NotNull Connection con) throws ServiceException, SQLException, ValidationException {
		long n = update(entity, refEntity, con);
		if (n == 0) {
			insert(entity, con);
			n = 1;
		}
		return n;
	}

	/** Updates the rows matching each filter with the values at the same position. */
	public void updateAll(@NotNull java.util.Iterator<T> values, @NotNull java.util.Iterator<T> filters, @NotNull Connection con)
			throws ValidationException, ServiceException, SQLException {
		while (values.hasNext()) {
			update(values.next(), filters.next(), con);
		}
	}

	/** Saves each entity over the rows matching the reference entity at the same position. */
	public void saveAllWithActiveFlag(@NotNull java.util.Iterator<T> entities, @NotNull java.util.Iterator<T> refEntities, @NotNull Connection con)
			throws ValidationException, ServiceException, SQLException {
		while (entities.hasNext()) {
			saveWithActiveFlag(entities.next(), refEntities.next(), con);
		}
	}

	/** Inserts the entity if it has no id yet, else updates the row with its id. */
	public void save(@NotNull T entity, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		if (entity.getId() == null) {
			insert(entity, con);
			return;
		}
		T filter = newEntity();
		filter.setId(entity.getId());
		update(entity, filter, con);
	}

	/** Deletes all rows matching the example. @return the number of deleted rows */
	public long delete(@NotNull T filter, @NotNull Connection con) throws SQLException, ServiceException {
		CacheManager.getInstance().clearEntityCaches(filter.getClass());
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + quote(filter.getTableName()) + " t0 WHERE " + where(filter, "t0", params, new int[] { 1 });
		try (PreparedStatement st = prepare(con, sql, params)) {
			return st.executeUpdate();
		}
	}

	/**
	 * Deletes the rows whose column refers to the id, logging their number if asked to.
	 *
	 * @return the number of deleted rows
	 */
	public long deleteReferences(@NotNull Long referencedId, @NotNull String column, boolean log, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		T filter = newEntity();
		filter.addCondition(column, Entity.EQUAL, referencedId);
		long deleted = delete(filter, con);
		if (log) {
			Logger.info("Deleted " + deleted + " rows of " + filter.getTableName() + " with " + column + " " + referencedId + ".");
		}
		return deleted;
	}

	/** @return the number of rows matching the example */
	public long count(@NotNull T filter, @NotNull Connection con) throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM " + quote(filter.getTableName()) + " t0 WHERE " + where(filter, "t0", params, new int[] { 1 });
		try (PreparedStatement st = prepare(con, sql, params); ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	/** @return the largest value of the column among the matching rows, or null if none */
	@Nullable
	public Long selectMax(@NotNull T filter, @NotNull String column, @NotNull Connection con) throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT MAX(t0." + quote(column) + ") FROM " + quote(filter.getTableName()) + " t0 WHERE "
				+ where(filter, "t0", params, new int[] { 1 });
		try (PreparedStatement st = prepare(con, sql, params); ResultSet rs = st.executeQuery()) {
			if (rs.next()) {
				long v = rs.getLong(1);
				return rs.wasNull() ? null : v;
			}
			return null;
		}
	}

	/**
	 * Adds the values to the numeric columns of all rows matching the filter.
	 *
	 * @return the number of changed rows
	 */
	public int addToColumns(@NotNull T filter, @NotNull List<String> columns, @NotNull List<? extends Number> values,
			@NotNull Connection con) throws SQLException {
		CacheManager.getInstance().clearEntityCaches(filter.getClass());
		List<Object> params = new ArrayList<>();
		List<String> sets = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			String c = quote(columns.get(i));
			sets.add(c + " = COALESCE(" + c + ", 0) + ?");
			params.add(values.get(i));
		}
		String sql = "UPDATE " + quote(filter.getTableName()) + " t0 SET " + String.join(", ", sets) + " WHERE "
				+ where(filter, "t0", params, new int[] { 1 });
		try (PreparedStatement st = prepare(con, sql, params)) {
			return st.executeUpdate();
		}
	}

	/** Statements run when they are issued, so no batch is pending here. */
	protected void flush() {
	}

	// ----- SQL building -----

	/** @return the name of the separate id column, or null if the entity keeps its key in attributes */
	@Nullable
	static String idColumn(Entity e) {
		if (!e.hasIdColumn() || !e.hasSingleId()) {
			return null;
		}
		for (String attr : e.getAttributeNames()) {
			if (attr.equalsIgnoreCase(e.getKeyColumn())) {
				return null;
			}
		}
		return e.getKeyColumn();
	}

	/** @return the lower-cased key columns of the entity */
	static Set<String> keyColumns(Entity e) {
		Set<String> keys = new HashSet<>();
		for (String k : e.getKeyColumn().split(",")) {
			keys.add(k.trim().toLowerCase());
		}
		return keys;
	}

	private static String keyWhere(Entity e, List<Object> params) throws SQLException {
		String idCol = idColumn(e);
		if (idCol != null) {
			if (e.getId() == null) {
				throw new SQLException("Cannot update " + e.getTableName() + " without id");
			}
			params.add(e.getId());
			return quote(idCol) + " = ?";
		}
		List<String> parts = new ArrayList<>();
		for (String k : e.getKeyColumn().split(",")) {
			Object v = readAttribute(e, k.trim());
			if (v == null) {
				throw new SQLException("Cannot update " + e.getTableName() + " without key " + k);
			}
			parts.add(quote(k.trim()) + " = ?");
			params.add(v);
		}
		return String.join(" AND ", parts);
	}

	/** Builds the condition of a filter entity on the table alias; never empty. */
	static String where(Entity f, String alias, List<Object> params, int[] aliasCounter) throws SQLException {
		List<String> parts = new ArrayList<>();
		SqlOperators ops = f.getOperators();
		Set<String> done = new HashSet<>();
		String idCol = idColumn(f);
		if (idCol != null) {
			condition(f, alias, idCol, "id", f.getId(), parts, params, aliasCounter);
			done.add("id");
			done.add(idCol.toLowerCase());
		}
		for (String attr : f.getAttributeNames()) {
			String key = f.conditionKey(attr);
			if (done.add(key)) {
				condition(f, alias, attr, key, readAttribute(f, attr), parts, params, aliasCounter);
			}
		}
		for (String key : new ArrayList<>(ops.getOperatorCodes().keySet())) {
			if (done.add(key)) {
				condition(f, alias, key, key, null, parts, params, aliasCounter);
			}
		}
		for (String nullCol : f.getNullColumns()) {
			if (done.add(nullCol)) {
				parts.add(alias + "." + quote(nullCol) + " IS NULL");
			}
		}
		for (String notNullCol : f.getNotNullColumns()) {
			if (done.add(notNullCol)) {
				parts.add(alias + "." + quote(notNullCol) + " IS NOT NULL");
			}
		}
		for (Entity sub : f.getSubPatterns()) {
			parts.add("(" + where(sub, alias, params, aliasCounter) + ")");
		}
		for (Entity.Join j : f.getJoins()) {
			String a = "t" + aliasCounter[0]++;
			StringBuilder sb = new StringBuilder("EXISTS (SELECT 1 FROM ").append(quote(j.other.getTableName())).append(' ').append(a).append(" WHERE ");
			for (int i = 0; i < j.columns.length; i++) {
				sb.append(a).append('.').append(quote(j.otherColumns[i])).append(" = ").append(alias).append('.').append(quote(j.columns[i])).append(" AND ");
			}
			parts.add(sb.append(where(j.other, a, params, aliasCounter)).append(')').toString());
		}
		if (ops.getValues() != null && !ops.getValues().isEmpty()) {
			List<String> alternatives = new ArrayList<>();
			if (!parts.isEmpty()) {
				alternatives.add("(" + String.join(" AND ", parts) + ")");
			}
			for (Entity alt : ops.getValues()) {
				alternatives.add("(" + where(alt, alias, params, aliasCounter) + ")");
			}
			return "(" + String.join(" OR ", alternatives) + ")";
		}
		return parts.isEmpty() ? "1=1" : String.join(" AND ", parts);
	}

	private static void condition(Entity f, String alias, String column, String key, Object own, List<String> parts,
			List<Object> params, int[] aliasCounter) throws SQLException {
		Integer op = f.getOperators().getOperatorCodes().get(key);
		Map<String, Object> values = f.getOperators().getValueMap();
		Object value = values.containsKey(key) ? values.get(key) : own;
		String col = alias + "." + quote(column);
		boolean lower = f.isLowerColumn(key) || (op != null && op == Entity.LOWER);
		if (f.getNullColumns().contains(key)) {
			parts.add(col + " IS NULL");
			return;
		}
		if (f.getNotNullColumns().contains(key)) {
			parts.add(col + " IS NOT NULL");
		}
		if (lower) {
			col = "LOWER(" + col + ")";
			if (value instanceof String) {
				value = ((String) value).toLowerCase();
			}
		}
		if (op == null || op == Entity.LOWER || op == Entity.EQUAL) {
			if (value != null && !(value instanceof Entity)) {
				parts.add(col + " = ?");
				params.add(value);
			}
			return;
		}
		switch (op) {
			case Entity.IS_NULL:
				parts.add(col + " IS NULL");
				return;
			case Entity.IS_NOT_NULL:
				parts.add(col + " IS NOT NULL");
				return;
			case Entity.IN:
			case Entity.NOT_IN:
				String not = op == Entity.NOT_IN ? " NOT IN " : " IN ";
				if (value instanceof Entity) {
					Entity sub = (Entity) value;
					String a = "t" + aliasCounter[0]++;
					String[] sel = sub.getSelectColumns();
					String selCol = sel != null && sel.length > 0 ? sel[0] : column;
					parts.add(col + not + "(SELECT " + a + "." + quote(selCol) + " FROM " + quote(sub.getTableName()) + " " + a
							+ " WHERE " + where(sub, a, params, aliasCounter) + ")");
					return;
				}
				Collection<?> list = value instanceof Collection ? (Collection<?>) value
						: value instanceof Object[] ? List.of((Object[]) value) : value == null ? List.of() : List.of(value);
				if (list.isEmpty()) {
					parts.add(op == Entity.IN ? "1=0" : "1=1");
					return;
				}
				parts.add(col + not + "(" + String.join(", ", java.util.Collections.nCopies(list.size(), "?")) + ")");
				params.addAll(list);
				return;
			case Entity.BETWEEN:
				Object[] range = value instanceof Object[] ? (Object[]) value : new Object[] { value, value };
				parts.add(col + " BETWEEN ? AND ?");
				params.add(range[0]);
				params.add(range[1]);
				return;
			default:
				String sqlOp = switch (op) {
					case Entity.LIKE -> " LIKE ";
					case Entity.GREATER -> " > ";
					case Entity.GREATER_EQUAL -> " >= ";
					case Entity.LESS -> " < ";
					case Entity.LESS_EQUAL -> " <= ";
					case Entity.NOT_EQUAL -> " <> ";
					default -> throw new SQLException("Unknown operator code " + op + " for column " + column);
				};
				if (value == null) {
					throw new SQLException("No value for operator code " + op + " on column " + column);
				}
				parts.add(col + sqlOp + "?");
				params.add(value);
		}
	}

	static String quote(String name) {
		String upper = name.toUpperCase(Locale.ROOT);
		return RESERVED.contains(upper) ? '"' + upper + '"' : name;
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		try {
			bind(st, params);
		} catch (SQLException e) {
			st.close();
			throw e;
		}
		return st;
	}

	private static void bind(PreparedStatement st, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof Date) {
				st.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
			} else if (v instanceof Enum) {
				st.setString(i + 1, ((Enum<?>) v).name());
			} else if (v instanceof Character) {
				st.setString(i + 1, v.toString());
			} else {
				st.setObject(i + 1, v);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <E extends Entity> E read(ResultSet rs, Set<String> labels, E filter) throws SQLException {
		E e;
		try {
			java.lang.reflect.Constructor<?> c = filter.getClass().getDeclaredConstructor();
			c.setAccessible(true);
			e = (E) c.newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new SQLException("Cannot create a " + filter.getClass().getName(), ex);
		}
		String idCol = idColumn(e);
		if (idCol != null && labels.contains(idCol.toLowerCase(Locale.ROOT))) {
			long id = rs.getLong(idCol);
			e.setId(rs.wasNull() ? null : id);
		}
		for (String attr : e.getAttributeNames()) {
			if (labels.contains(attr.toLowerCase(Locale.ROOT))) {
				Field f = field(e.getClass(), attr);
				Object v = rs.getObject(attr);
				if (f != null) {
					try {
						f.set(e, convert(v, f.getType()));
					} catch (IllegalAccessException ex) {
						throw new SQLException("Cannot set " + attr + " of " + e.getTableName(), ex);
					}
				}
			}
		}
		return e;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Class<?> type) throws SQLException {
		if (v == null) {
			return null;
		}
		if (v instanceof Blob) {
			v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
		} else if (v instanceof Clob) {
			v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		}
		if (type.isInstance(v) && !(v instanceof Timestamp && type == Date.class)) {
			return v;
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == Long.class || type == long.class) return n.longValue();
			if (type == Integer.class || type == int.class) return n.intValue();
			if (type == Short.class || type == short.class) return n.shortValue();
			if (type == Double.class || type == double.class) return n.doubleValue();
			if (type == Float.class || type == float.class) return n.floatValue();
			if (type == BigDecimal.class) return new BigDecimal(n.toString());
			if (type == Boolean.class || type == boolean.class) return n.intValue() != 0;
			if (type == String.class) return n.toString();
		}
		if (v instanceof Date && type == Date.class) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof byte[] && type == SortableBytes.class) {
			return new SortableBytes((byte[]) v);
		}
		if (type == String.class) {
			return v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : v.toString();
		}
		if (v instanceof String) {
			String s = (String) v;
			if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, s);
			if (type == Character.class || type == char.class) return s.isEmpty() ? null : s.charAt(0);
			if (type == byte[].class) return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		if (v instanceof Boolean && (type == Integer.class || type == int.class)) {
			return ((Boolean) v) ? 1 : 0;
		}
		return v;
	}

	// ----- reflective attribute access -----

	/** @return the field holding the attribute (found case-insensitively, subclass first), or null */
	@Nullable
	static Field field(Class<?> type, String name) {
		Map<String, Field> fields = FIELDS.computeIfAbsent(type, t -> {
			Map<String, Field> m = new HashMap<>();
			for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
						f.setAccessible(true);
						m.putIfAbsent(f.getName().toLowerCase(Locale.ROOT), f);
					}
				}
			}
			return m;
		});
		return fields.get(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the value of the entity's attribute: its field, or its getter if it has no field
	 */
	public static Object getFieldValue(@NotNull Object entity, @NotNull String name) throws IllegalAccessException, InvocationTargetException {
		Field f = field(entity.getClass(), name);
		if (f != null) {
			return f.get(entity);
		}
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = entity.getClass().getMethod(prefix + cap);
				return m.invoke(entity);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}

	/** @return the id of the entity's row, or null without an entity */
	@Nullable
	public static Long getEntityId(@Nullable Entity entity) {
		return entity == null ? null : entity.getEntityId();
	}

	static Object readAttribute(Object entity, String name) {
		try {
			return getFieldValue(entity, name);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot read " + name + " of " + entity.getClass().getName(), e);
		}
	}

	static void writeAttribute(Object entity, String name, Object value) {
		try {
			field(entity.getClass(), name).set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot write " + name + " of " + entity.getClass().getName(), e);
		}
	}

	/** Sets the entity's Boolean attributes that are null to false, so that none reads as null. */
	public static void normalize(@NotNull Entity entity) {
		for (String name : entity.getAttributeNames()) {
			Field f = field(entity.getClass(), name);
			if (f != null && f.getType() == Boolean.class && readAttribute(entity, name) == null) {
				writeAttribute(entity, name, Boolean.FALSE);
			}
		}
	}

	/**
	 * Keeps the named attributes out of the next update of the entity by clearing them on it (an
	 * update sets only non-null attributes). Names are matched case-insensitively; unknown ones are
	 * skipped.
	 */
	public static void setFieldsNotToSet(@NotNull Entity entity, @NotNull List<String> fields) {
		for (String name : fields) {
			if (field(entity.getClass(), name) != null) {
				writeAttribute(entity, name, null);
			}
		}
	}

	/**
	 * Copies the fields of one entity to another of the same type.
	 *
	 * @param ignoreNulls if true, null values of the source do not overwrite the target
	 * @return the target
	 */
	public static <B> B copyFields(@NotNull Object from, @NotNull B to, boolean ignoreNulls) {
		for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !f.getDeclaringClass().isInstance(to)) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object v = f.get(from);
					if (v != null || !ignoreNulls) {
						f.set(to, v);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot copy " + f.getName(), e);
				}
			}
		}
		return to;
	}

	/**
	 * Copies bean properties to an entity of another type: each getter of the source whose property
	 * is an attribute of the target passes its value to the target's setter of that name, if it
	 * takes the value. Getters named in {@code skipGetters} are left out.
	 *
	 * @return the target
	 */
	public static <B extends Entity> B copyFields(@NotNull Object from, @NotNull B to, @NotNull String[] skipGetters) {
		Set<String> skip = Set.of(skipGetters);
		Set<String> attributes = new HashSet<>();
		for (String attr : to.getAttributeNames()) {
			attributes.add(attr.toLowerCase());
		}
		for (Method getter : from.getClass().getMethods()) {
			String name = getter.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (prefix == 0 || getter.getParameterCount() != 0 || skip.contains(name)
					|| !attributes.contains(name.substring(prefix).toLowerCase())) {
				continue;
			}
			try {
				Object v = getter.invoke(from);
				for (Method setter : to.getClass().getMethods()) {
					Class<?> type = setter.getParameterCount() == 1 ? setter.getParameterTypes()[0] : null;
					if (type != null && setter.getName().equals("set" + name.substring(prefix))
							&& (v == null ? !type.isPrimitive() : java.lang.invoke.MethodType.methodType(type).wrap().returnType().isInstance(v))) {
						setter.invoke(to, v);
						break;
					}
				}
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot copy " + name, e);
			}
		}
		return to;
	}

	public static <B> B copyFields(@NotNull Object from, @NotNull B to) {
		return copyFields(from, to, false);
	}

	/** @return the id (under "id") and the attributes of the entity under their names in lower case, in attribute order */
	@NotNull
	public static Map<String, Object> toMap(@NotNull Entity entity) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", entity.getId());
		for (String attr : entity.getAttributeNames()) {
			map.put(attr.toLowerCase(Locale.ROOT), readAttribute(entity, attr));
		}
		return map;
	}

	/**
	 * @return the id (under "id") and the named attributes of the entity, in list order, keys in
	 *         lower case if asked, attributes without value left out if asked
	 */
	@NotNull
	public static Map<String, Object> toMap(@NotNull Entity entity, @NotNull String[] attributes, boolean ignoreNulls, boolean lowerCaseKeys) {
		return toAttributeMap(entity, attributes, ignoreNulls, lowerCaseKeys, true);
	}

	/** @return the named attributes of the entity (the list is an include list), in list order, the id under "id" if asked */
	@NotNull
	public static Map<String, Object> toAttributeMap(@NotNull Entity entity, @NotNull String[] attributes, boolean ignoreNulls, boolean lowerCaseKeys, boolean withId) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (withId) {
			map.put("id", entity.getId());
		}
		for (String attr : attributes) {
			Object value = readAttribute(entity, attr);
			if (value != null || !ignoreNulls) {
				map.put(lowerCaseKeys ? attr.toLowerCase(Locale.ROOT) : attr, value);
			}
		}
		return map;
	}

	/** @return the entities, each turned into a value by {@code toValue}, keyed by their id as a string, in list order */
	@NotNull
	public static <E extends Entity> Map<String, Object> mapById(@NotNull List<E> entities, @NotNull java.util.function.Function<? super E, ?> toValue) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (E entity : entities) {
			map.put(String.valueOf(entity.getId()), toValue.apply(entity));
		}
		return map;
	}

	/** @return the ids of the entities, in list order */
	@NotNull
	public static List<Long> collectIds(@NotNull List<? extends Entity> entities) {
		List<Long> ids = new ArrayList<>();
		for (Entity entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/**
	 * @return the list's only entity, or the supplied default when the list is empty
	 * @throws ServiceException if the list holds more than one entity of the named config for the org
	 */
	public static <E extends Entity> E singleOrDefault(@NotNull List<E> entities, @NotNull String name, Long orgId,
			@NotNull java.util.function.Supplier<E> defaultValue) throws ServiceException {
		if (entities.size() > 1) {
			throw new ServiceException("Found " + entities.size() + " entries of '" + name + "' for org '" + orgId + "', expected one.");
		}
		return entities.isEmpty() ? defaultValue.get() : entities.get(0);
	}

	/**
	 * Sets each of the entity's attributes (and "id", if the map has it) from the map's entry under
	 * the attribute's name in lower case; the map may hold further entries (a transfer object's
	 * lists, for example). The values are converted.
	 * @throws ColumnNotFoundException for an attribute of the entity the map lacks
	 */
	@NotNull
	public static <B extends Entity> B mapToBO(@NotNull Map<String, ?> values, @NotNull B entity) throws ColumnNotFoundException {
		Map<String, Object> columns = new HashMap<>();
		for (String attribute : entity.getAttributeNames()) {
			if (!values.containsKey(attribute.toLowerCase(Locale.ROOT))) {
				throw new ColumnNotFoundException("No value for the column " + attribute + " of " + entity.getTableName());
			}
			columns.put(attribute, values.get(attribute.toLowerCase(Locale.ROOT)));
		}
		if (values.containsKey("id")) {
			columns.put("id", values.get("id"));
		}
		return populate(columns, entity);
	}

	/**
	 * Sets the entity's attributes (and "id") from the map's entries, converting the values.
	 * @throws ColumnNotFoundException for a key that is no field of the entity, after the other entries are set
	 */
	@NotNull
	public static <B extends Entity> B populate(@NotNull Map<String, ?> values, @NotNull B entity) throws ColumnNotFoundException {
		String missing = null;
		for (Map.Entry<String, ?> en : values.entrySet()) {
			try {
				if ("id".equalsIgnoreCase(en.getKey())) {
					entity.setId((Long) convert(en.getValue(), Long.class));
					continue;
				}
				Field f = field(entity.getClass(), en.getKey());
				if (f == null) {
					missing = missing == null ? en.getKey() : missing;
					continue;
				}
				f.set(entity, convert(en.getValue(), f.getType()));
			} catch (IllegalAccessException | SQLException | ClassCastException e) {
				throw new IllegalArgumentException("Cannot set " + en.getKey() + " of " + entity.getTableName(), e);
			}
		}
		if (missing != null) {
			throw new ColumnNotFoundException("No column " + missing + " in " + entity.getTableName());
		}
		return entity;
	}
}
