package welroren.secsignerext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.BoErrorType;

/**
 * Base of all persistent business objects. The table is named after the class, the columns after
 * {@link #defAttributes()}, the key is {@code <ClassName>Id} unless {@link #getKeyColumn()} says
 * otherwise. An instance also serves as a query-by-example filter: its non-null attributes must
 * match, refined by operator conditions, joins, alternatives, order, limit and null columns.
 */
public abstract class Entity implements Serializable, Cloneable {

	private static final long serialVersionUID = 20260101001L;

	/** Operator codes of {@link #addCondition(String, int, Object)}. */
	public static final int EQUAL = 0, IS_NULL = 1, IS_NOT_NULL = 2, LIKE = 5, GREATER = 6, GREATER_EQUAL = 7,
			LESS = 8, LESS_EQUAL = 9, BETWEEN = 10, NOT_EQUAL = 11, IN = 12, NOT_IN = 13, LOWER = 23;

	protected Long id;
	/** The organisation the entity belongs to, kept apart from any orgId attribute. */
	private transient Long entityOrgId;
	private transient boolean inherited;
	private String name;
	private String shortName;
	private String description;
	private Date dateCreated;
	private Date dateChanged;
	private Long createdBy;
	private Long modifiedBy;

	private transient SqlOperators operators;
	private transient Set<String> lowerColumns;
	private transient Set<String> nullColumns;
	private transient Set<String> notNullColumns;
	private transient List<Join> joins;
	private transient List<Entity> subPatterns;
	private transient String tableName;
	private transient String orderBy;
	private transient Long limit;
	private transient Long offset;
	private transient String[] selectColumns;
	private transient boolean distinct;

	/** A join of this filter with another table: rows match when a row of the other exists. */
	public static final class Join implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Entity other;
		public final String[] columns;
		public final String[] otherColumns;

		Join(Entity other, String[] columns, String[] otherColumns) {
			this.other = other;
			this.columns = columns;
			this.otherColumns = otherColumns;
		}
	}

	/** @return the attribute (column) names of this entity, without the generated id column */
	public abstract String[] defAttributes();

	public String[] getAttributeNames() {
		return defAttributes();
	}

	/** @return the key column, or the comma separated key columns of a composite key */
	public String getIdName() {
		return getClass().getSimpleName() + "Id";
	}

	/**
	 * @return the key column(s) the data layer reads and writes: {@link #getIdName()}, unless an
	 *         entity whose getIdName names something else says otherwise
	 */
	public String getKeyColumn() {
		return getIdName();
	}

	/** @return whether the table has the single {@link #getKeyColumn()} column holding {@link #id} */
	public boolean hasIdColumn() {
		return true;
	}

	/** @return whether the database generates the id on insert */
	public boolean isIdGenerated() {
		return hasIdColumn();
	}

	public boolean hasSingleId() {
		return getKeyColumn().indexOf(',') < 0;
	}

	public boolean isVersioned() {
		return false;
	}

	public boolean isCopyable() {
		return true;
	}

	public boolean isArchivable() {
		return false;
	}

	public boolean isAudited() {
		return false;
	}

	public boolean hasActiveFlag() {
		return false;
	}

	public boolean isSoftDeleted() {
		return false;
	}

	public boolean isCascadeDelete() {
		return false;
	}

	/**
	 * Checks the values before they are stored. Subclasses call super.validate() and add their
	 * checks; this base runs {@link #checkSpecificData()}.
	 */
	public void validate() throws ValidationException {
		checkSpecificData();
	}

	/** Entity specific checks run by {@link #validate()}. */
	public void checkSpecificData() throws ValidationException {
	}

	protected void checkRequired(String field, Object value) throws ValidationException {
		if (value == null || (value instanceof String && ((String) value).isEmpty())) {
			throw new ValidationException(this, field, BoErrorType.REQUIRED);
		}
	}

	protected void checkMaxLength(String field, String value, int maxLength) throws ValidationException {
		if (value != null && value.length() > maxLength) {
			throw new ValidationException(this, field, BoErrorType.TOO_LONG, maxLength);
		}
	}

	protected void checkRequiredMaxLength(String field, String value, int maxLength) throws ValidationException {
		checkRequired(field, value);
		checkMaxLength(field, value, maxLength);
	}

	public Long getId() {
		return id;
	}

	/** @return the id of the row, held by the entity whatever its key column is named */
	public Long getEntityId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setEntityOrgId(Long entityOrgId) {
		this.entityOrgId = entityOrgId;
	}

	/** @return whether the entity was read from another org (a parent) than the one it was asked for */
	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/*
	 * The common attributes below are read and written through the field of the most derived
	 * class that declares one, so a subclass may keep them in its own fields.
	 */

	public String getName() {
		return (String) AbstractDao.readAttribute(this, "name");
	}

	public void setName(String name) {
		AbstractDao.writeAttribute(this, "name", name);
	}

	public String getShortName() {
		return (String) AbstractDao.readAttribute(this, "shortName");
	}

	public void setShortName(String shortName) {
		AbstractDao.writeAttribute(this, "shortName", shortName);
	}

	public String getDescription() {
		return (String) AbstractDao.readAttribute(this, "description");
	}

	public void setDescription(String description) {
		AbstractDao.writeAttribute(this, "description", description);
	}

	/** @return the creation time; entities that hold it in another type return that type */
	public Object getDateCreated() {
		return AbstractDao.readAttribute(this, "dateCreated");
	}

	public void setDateCreated(Date dateCreated) {
		AbstractDao.writeAttribute(this, "dateCreated", dateCreated);
	}

	public Date getDateChanged() {
		return (Date) AbstractDao.readAttribute(this, "dateChanged");
	}

	public void setDateChanged(Date dateChanged) {
		AbstractDao.writeAttribute(this, "dateChanged", dateChanged);
	}

	public Long getCreatedBy() {
		return (Long) AbstractDao.readAttribute(this, "createdBy");
	}

	public void setCreatedBy(Long createdBy) {
		AbstractDao.writeAttribute(this, "createdBy", createdBy);
	}

	/** @return who changed the entity last; entities that hold it in another type return that type */
	public Object getModifiedBy() {
		return AbstractDao.readAttribute(this, "modifiedBy");
	}

	public void setModifiedBy(Long modifiedBy) {
		AbstractDao.writeAttribute(this, "modifiedBy", modifiedBy);
	}

	/** @return whether the entity is a default configuration; entities with that flag override this */
	public Boolean isDefault() {
		return Boolean.FALSE;
	}

	/** @return a shallow copy of the entity */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// ----- query by example -----

	/** @return the table this entity is read from: the class name unless set otherwise */
	public String getTableName() {
		return tableName != null ? tableName : getClass().getSimpleName();
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/** The key under which conditions on a column are kept: the id column is kept as "id". */
	String conditionKey(String column) {
		return hasSingleId() && column.equalsIgnoreCase(getKeyColumn()) ? "id" : column.toLowerCase();
	}

	@NotNull
	public SqlOperators getOperators() {
		if (operators == null) {
			operators = new SqlOperators();
		}
		return operators;
	}

	/**
	 * Sets the operator for a column whose value is the entity's own attribute value. Code 23 compares
	 * the lower-cased column and may be combined with a later condition on the same column.
	 */
	public void setOperator(String column, int operator) {
		if (operator == LOWER) {
			if (lowerColumns == null) {
				lowerColumns = new LinkedHashSet<>();
			}
			lowerColumns.add(conditionKey(column));
		}
		getOperators().getOperatorCodes().put(conditionKey(column), operator);
	}

	boolean isLowerColumn(String key) {
		return lowerColumns != null && lowerColumns.contains(key);
	}

	/**
	 * Adds a condition on a column. The value is compared with the operator code; for IN and NOT IN
	 * it is a collection of values or an entity whose select columns form a sub-select.
	 *
	 * @throws ColumnNotFoundException if the column is neither an attribute nor the id column
	 * @throws ConditionException if the operator code is unknown
	 */
	public void addCondition(String column, int operator, @Nullable Object value) throws ColumnNotFoundException, ConditionException {
		if (!(hasSingleId() && column.equalsIgnoreCase(getKeyColumn())) && !"id".equalsIgnoreCase(column)
				&& java.util.Arrays.stream(getAttributeNames()).noneMatch(column::equalsIgnoreCase)) {
			throw new ColumnNotFoundException(getTableName() + " has no column " + column);
		}
		if (!java.util.Set.of(EQUAL, IS_NULL, IS_NOT_NULL, LIKE, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, BETWEEN, NOT_EQUAL, IN, NOT_IN, LOWER).contains(operator)) {
			throw new ConditionException("Unknown operator code " + operator + " for " + column);
		}
		String key = conditionKey(column);
		getOperators().getOperatorCodes().put(key, operator);
		getOperators().getValueMap().put(key, value);
	}

	/** Adds a BETWEEN (code 10) or other two-valued condition on a column. */
	public void addCondition(String column, int operator, Object from, Object to) throws ColumnNotFoundException, ConditionException {
		addCondition(column, operator, (Object) new Object[] { from, to });
	}

	/** Rows must also match the other entity, compared on the given column pairs. */
	public void addJoin(@NotNull Entity other, @NotNull String[] columns, @NotNull String[] otherColumns) throws ConditionException {
		if (columns.length == 0 || columns.length != otherColumns.length) {
			throw new ConditionException("Join of " + getTableName() + " with " + other.getTableName() + " needs column pairs");
		}
		if (joins == null) {
			joins = new ArrayList<>();
		}
		joins.add(new Join(other, columns, otherColumns));
	}

	@NotNull
	public List<Join> getJoins() {
		return joins != null ? joins : List.of();
	}

	/** Adds an alternative: rows match when they match this pattern's own conditions or one of the alternatives. */
	public void addOrCondition(@NotNull Entity alternative) {
		if (getOperators().getValues() == null) {
			getOperators().setValues(new ArrayList<>());
		}
		getOperators().getValues().add(alternative);
	}

	/** Adds further conditions on the same table, which must hold as well. */
	public void addAndPattern(@NotNull Entity pattern) {
		if (subPatterns == null) {
			subPatterns = new ArrayList<>();
		}
		subPatterns.add(pattern);
	}

	@NotNull
	public List<Entity> getSubPatterns() {
		return subPatterns != null ? subPatterns : List.of();
	}

	/**
	 * Sets the columns a sub-select over this entity returns: the attributes that are non-null in
	 * the given pattern (its id for the id column). Without any, the condition's column is used.
	 */
	public void setSelectListPattern(@Nullable Entity pattern) {
		if (pattern == null) {
			selectColumns = null;
			return;
		}
		List<String> cols = new ArrayList<>();
		if (pattern.hasSingleId() && pattern.hasIdColumn() && pattern.getId() != null) {
			cols.add(pattern.getKeyColumn());
		}
		for (String attr : pattern.getAttributeNames()) {
			if (AbstractDao.readAttribute(pattern, attr) != null) {
				cols.add(attr);
			}
		}
		selectColumns = cols.isEmpty() ? null : cols.toArray(new String[0]);
	}

	public void setResultColumns(@Nullable String[] columns) {
		this.selectColumns = columns;
	}

	@Nullable
	public String[] getSelectColumns() {
		return selectColumns;
	}

	/** Columns set to NULL by an update, and required to be NULL when this entity is a filter. */
	public void setNullColumns(String... columns) {
		if (nullColumns == null) {
			nullColumns = new LinkedHashSet<>();
		}
		for (String c : columns) {
			nullColumns.add(c.toLowerCase());
		}
	}

	/** Columns an update writes even when they are null: the null ones are set to NULL. */
	public void includeColumns(String... columns) {
		for (String c : columns) {
			if (AbstractDao.readAttribute(this, c) == null) {
				setNullColumns(c);
			}
		}
	}

	@NotNull
	public Set<String> getNullColumns() {
		return nullColumns != null ? nullColumns : Set.of();
	}

	/** Columns required to be NOT NULL when this entity is a filter. */
	public void setNotNullColumns(String... columns) {
		notNullColumns = new LinkedHashSet<>();
		for (String c : columns) {
			notNullColumns.add(c.toLowerCase());
		}
	}

	@NotNull
	public Set<String> getNotNullColumns() {
		return notNullColumns != null ? notNullColumns : Set.of();
	}

	public String getOrderBy() {
		return orderBy;
	}

	/** @param orderBy SQL order clause without "ORDER BY", for example "dateCreated DESC" */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public Long getLimit() {
		return limit;
	}

	/** @param limit the maximum number of rows; null or 0 for all */
	public void setLimit(Number limit) {
		this.limit = limit == null ? null : limit.longValue();
	}

	public Long getOffset() {
		return offset;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public boolean isDistinct() {
		return distinct;
	}

	/** Makes a find with this filter return each row only once (SELECT DISTINCT). */
	public void setDistinct() {
		this.distinct = true;
	}
}
