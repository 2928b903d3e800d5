/*
 * Repository that keeps entities in a list and answers each query by comparing a filter entity's
 * fields against every item in Java. It mimics the LOWER, IS_NOT_NULL, IN and LIKE operators and
 * OR groups. Insert gives an entity without an id the next id above the current maximum. Updates
 * copy the given values onto every item the filter matches, and deletes remove every match.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@RepositoryMarker
public abstract class InMemoryRepository<T extends Entity> extends BaseRepository<T> {

	/**
	 * Items are kept in insertion order, and every query scans this whole list. The results hold
	 * the stored objects themselves, so changing a returned item changes the store.
	 */
	protected List<T> items = new ArrayList<>();

	@Override
	public void insert(final T toInsert) throws SecSignException {
		validate(toInsert, true);

		if (toInsert.getId() == null) {
			// Example: with stored ids 3 and 7 the new item gets 8, and in an empty store it gets
			// 1. An id that is already set is kept as given.
			toInsert.setId(findMaxId() + 1);
		}

		this.items.add(toInsert);
	}

	@Override
	public void insertAll(final List<T> toInsert) throws SecSignException {
		// The whole list is validated before anything is added, so one invalid entity stops the
		// batch with nothing inserted. Each insert then validates its entity again.
		validateAll(toInsert, true);

		for (final T entity : toInsert)
		{
			insert(entity);
		}
	}

	@NotNull
	@Override
	public List<T> findMatching(final T filter) {
		return this.items.stream().filter(item -> matchesFilter(item, filter)).collect(Collectors.toList());
	}

	@Override
	public List<T> findByIds(final Set<Long> toFind) throws SecSignException {
		return this.items.stream().filter(item -> toFind.contains(item.getId())).collect(Collectors.toList());
	}

	@Override
	public long update(T filter, T values) throws SecSignException {
		// When isInsert is false, validate returns at once, so update values are never checked.
		validate(values, false);

		long updated = 0;
		for (T item : this.items)
		{
			if (matchesFilter(item, filter))
			{
				AbstractDao.copyFields(values, item, true);
				updated++;
			}
		}

		// Counts the items the filter matched, for example 2 when two stored items fit the filter.
		return updated;
	}

	/** Sets the entity's values on the item with its id. */
	@Override
	public T update(T entity) throws SecSignException {
		T filter = newEntity();
		filter.setId(entity.getId());
		update(filter, entity);
		return entity;
	}

	@Override
	public void updateAll(List<T> values, List<T> filters) throws SecSignException {
		validateAll(values, false);

		// Values and filters are paired by index, so filters must have at least as many entries as
		// values. Any extra filters are ignored.
		for (int i = 0; i < values.size(); i++) {
			update(filters.get(i), values.get(i));
		}
	}

	@Override
	public void delete(T toDelete) throws SecSignException {
		// Matches are collected into a separate list before removal, so the items list is not
		// changed while it is being streamed.
		List<T> existing = this.items.stream().filter(item -> matchesFilter(item, toDelete)).collect(Collectors.toList());
		this.items.removeAll(existing);
	}

	@Override
	public long deleteByExample(T filter) throws SecSignException {
		int oldSize = this.items.size();
		delete(filter);
		// The count is the drop in size, for example 10 items before and 7 after gives 3.
		return oldSize - this.items.size();
	}

	@Override
	public long countMatches(T filter) throws SecSignException {
		return findMatching(filter).size();
	}

	// Helper

	private boolean matchesFilter(T item, Entity filter) {
		// An item matches when every attribute of the filter passes its check. A check is an OR
		// group, an operator check, or plain equality when the filter value is not null. A null
		// filter value, or one that is an Entity or TransferObject, places no constraint on that
		// field. A filter with no attributes matches every item.
		try {
			boolean matches = true;
			for (String fieldname : filter.getAttributeNames()) {
				Object filterValue = AbstractDao.getFieldValue(filter, fieldname);
				Object itemValue = AbstractDao.getFieldValue(item, fieldname);

				SqlOperators sqlOperators = filter.getOperators();
				Integer sqlOperatorCode = null;
				if (sqlOperators != null) {

					// OR
					List<Entity> combinedQueries = sqlOperators.getValues();
					if (combinedQueries != null) {
						// When OR sub-filters are present, the item must match at least one of
						// them. This check replaces the field comparison for every attribute, so
						// the filter's own field values are never compared. The same check simply
						// runs once per attribute.
						matches = combinedQueries.stream().anyMatch(or -> matchesFilter(item, or));

						if (!matches)
						{
							return false;
						}

						continue;
					}

					Map<String, Integer> columnAndOperator = sqlOperators.getOperatorCodes();
					if (filter.getIdName().equals(fieldname))
					{
						// Operator codes are looked up under "id" for the id column and under the
						// lower-cased name for other fields.
						sqlOperatorCode = columnAndOperator.get("id");
					}
					else
					{
						sqlOperatorCode = columnAndOperator.get(fieldname.toLowerCase());
					}

					if (sqlOperatorCode != null) {
						// Compare against the lower-cased item value
						if (sqlOperatorCode == Entity.LOWER) {
							// Only the item value is lower-cased, and a null item becomes the
							// string "null". The filter value is then compared as it stands by the
							// equality check below.
							itemValue = String.valueOf(itemValue).toLowerCase();
						}

						// This operator never matches a null item value
						if (sqlOperatorCode == Entity.IS_NOT_NULL && itemValue == null) {
							// For a non-null item, an IS_NOT_NULL filter still goes on to plain
							// equality if its filter value is not null.
							return false;
						}

						// Restrict result to a list of values from the value map
						if (sqlOperatorCode == Entity.IN) {
							// The allowed values are read from the value map under the lower-cased
							// field name. If that entry is not a Collection, matching falls
							// through to the plain equality check.
							Object restrictToThose = sqlOperators.getValueMap().get(fieldname.toLowerCase());

							if (restrictToThose instanceof Collection) {
								if (!((Collection) restrictToThose).contains(itemValue)) {
									return false;
								}

								continue;
							}
						}

						// Supports % wildcard
						if (sqlOperatorCode == Entity.LIKE) {
							// matches() checks the whole item value. Apart from %, the filter
							// value is taken literally.
							String filterValueReplacedWildcard = Arrays.stream(String.valueOf(filterValue).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
							matches = Pattern.compile(filterValueReplacedWildcard, Pattern.DOTALL).matcher(String.valueOf(itemValue)).matches();

							if (!matches) {
								return false;
							}

							continue;
						}
					}
				}

				// All other
				if (filterValue != null && !(filterValue instanceof Entity) && !(filterValue instanceof TransferObject)) {
					matches = BooleanUtil.isEqual(itemValue, filterValue);

					if (!matches) {
						return false;
					}
				}
			}

			// Every failed check has already returned false, so reaching this line means the item
			// matched.
			return matches;
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked, which keeps findMatching free of checked
			// exceptions.
			throw new RuntimeException("Error while matching " + filter.getClass().getName(), e);
		}
	}

	private Long findMaxId() {
		// Gives 0 for an empty list, so the first generated id is 1. Every stored id must be
		// non-null, since the natural-order comparison cannot handle null.
		return this.items.stream().map(T::getId).max(Comparator.naturalOrder()).orElse(0L);
	}
}
