package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Repository on the database: joins one {@link AbstractDao} to the injected connection of the
 * request. Database errors become {@link SecSignException}s.
 */
@RepositoryMarker
public abstract class BaseDao<T extends Entity> extends BaseRepository<T> {

	/** @return the DAO that reads and writes the entities */
	protected abstract AbstractDao<T> getDao();

	/** @return the connection the repository works on */
	protected abstract Connection getConnection();

	@Override
	public void insert(T entity) throws SecSignException {
		try {
			getDao().insert(entity, getConnection());
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while inserting " + entity.getTableName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void insertAll(List<T> entities) throws SecSignException {
		for (T entity : entities) {
			insert(entity);
		}
	}

	@NotNull
	@Override
	public List<T> findMatching(T filter) throws SecSignException {
		try {
			return getDao().findByExample(filter, getConnection());
		} catch (SQLException e) {
			throw new SecSignException("Error while reading " + filter.getTableName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public List<T> findByIds(Set<Long> ids) throws SecSignException {
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		T filter = newEntity();
		try {
			filter.addCondition(filter.getKeyColumn(), Entity.IN, ids);
		} catch (ValidationException e) {
			throw new SecSignException("Error while reading " + filter.getTableName() + " by ids", e);
		}
		return findMatching(filter);
	}

	@Override
	public T update(T entity) throws SecSignException {
		try {
			getDao().update(entity, entity, getConnection());
			return entity;
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while updating " + entity.getTableName() + ": " + e.getMessage(), e);
		}
	}

	/** Sets the values on all rows matching the filter. @return the number of changed rows */
	@Override
	public long update(T filter, T values) throws SecSignException {
		try {
			return getDao().update(values, filter, getConnection());
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while updating " + filter.getTableName() + ": " + e.getMessage(), e);
		}
	}

	/** Sets each values entity on the rows matching the filter at the same index. */
	@Override
	public void updateAll(List<T> values, List<T> filters) throws SecSignException {
		for (int i = 0; i < values.size(); i++) {
			update(filters.get(i), values.get(i));
		}
	}

	@Override
	public void delete(T filter) throws SecSignException {
		deleteByExample(filter);
	}

	/** Deletes all rows matching the filter. @return the number of deleted rows */
	@Override
	public long deleteByExample(T filter) throws SecSignException {
		try {
			return getDao().delete(filter, getConnection());
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting " + filter.getTableName() + ": " + e.getMessage(), e);
		}
	}

	/** Issues what the DAO still holds back; its statements run when issued, so nothing waits. */
	public void flush() {
		getDao().flush();
	}

	@Override
	public long countMatches(T filter) throws SecSignException {
		try {
			return getDao().count(filter, getConnection());
		} catch (SQLException e) {
			throw new SecSignException("Error while counting " + filter.getTableName() + ": " + e.getMessage(), e);
		}
	}
}
