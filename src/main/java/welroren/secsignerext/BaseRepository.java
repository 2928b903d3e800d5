/*
 * Base class for repositories. It builds lookups by example, by id and over all rows on two
 * things: findMatching, which a subclass must supply through the interface, and newEntity, which
 * supplies an empty entity to use as a filter. Insert-time validation turns a ValidationException
 * into a SecSignException that names the entity's table.
 */
package welroren.secsignerext;

import java.util.List;

@RepositoryMarker
public abstract class BaseRepository<T extends Entity> implements EntityRepository<T> {

	/**
	 * Must return a fresh entity each time, because getById and findById set its id, and findAll
	 * passes it unchanged as the filter.
	 */
	protected abstract T newEntity();

	/**
	 * Validates an entity that is to be inserted. Values for an update are partial and are not
	 * validated.
	 */
	protected void validate(T entity, boolean isInsert) throws SecSignException {
		if (!isInsert) {
			return;
		}
		try {
			entity.validate();
		} catch (ValidationException e) {
			throw new SecSignException("Invalid " + entity.getTableName() + ": " + e.getMessage(), e);
		}
	}

	protected void validateAll(List<T> entities, boolean isInsert) throws SecSignException {
		for (T entity : entities) {
			validate(entity, isInsert);
		}
	}

	@Override
	public T findOne(T filter) throws SecSignException {
		List<T> result = findMatching(filter);
		// Unlike findById, no match gives null rather than an error. Several matches give the
		// first one, in the order findMatching returns them.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public T getById(Long id) throws SecSignException {
		T filter = newEntity();
		filter.setId(id);
		return findOne(filter);
	}

	@Override
	public T findById(T filter) throws SecSignException {
		List<T> result = findMatching(filter);
		if (result.isEmpty()) {
			// Zero matches and more than one match are both errors, and each is thrown with its
			// own code.
			throw new SecSignException("Error while reading single object from repository: no results found for " + filter, 2);
		}

		if (result.size() > 1) {
			throw new SecSignException("Error while reading single object from repository: more than one result found for " + filter, 115);
		}

		return result.get(0);
	}

	@Override
	public T findById(Long id) throws SecSignException {
		T filter = newEntity();
		filter.setId(id);
		return findById(filter);
	}

	@Override
	public List<T> findAll() throws SecSignException {
		return findMatching(newEntity());
	}
}
