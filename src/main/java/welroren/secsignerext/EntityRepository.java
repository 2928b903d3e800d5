package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Persistence contract shared by every repository here. Each implementation handles exactly one
 * entity type.
 */
@RepositoryMarker
public interface EntityRepository<T extends Entity> {

	/**
	 * Persistently stores the entity
	 * @param entity entity to be stored
	 */
	void insert(T entity) throws SecSignException;

	default void insertWithFlag(T entity, boolean flag) throws SecSignException {
	}

	/**
	 * Persists a list of entities
	 * @param entities entities to be stored
	 */
	void insertAll(List<T> entities) throws SecSignException;

	/**
	 * Inserts one entity at a time in list order. The first exception stops the loop, and later
	 * entities are not attempted.
	 */
	default void insertAllWithFlag(List<T> entities, boolean flag) throws SecSignException {
		for (T entity : entities) {
			insertWithFlag(entity, flag);
		}
	}

	List<T> findAll() throws SecSignException;

	/**
	 * Must not return null. When nothing matches, an empty list is expected.
	 */
	@NotNull List<T> findMatching(T matchTemplate) throws SecSignException;

	List<T> findByIds(Set<Long> pendingByIds) throws SecSignException;

	T findOne(T entity) throws SecSignException;

	/**
	 * Finds the entity by Id
	 * @param id id of the entity
	 * @return entity
	 */
	T getById(Long id) throws SecSignException;

	/**
	 * Persistently updates the entity
	 * @param entity entity to be updated
	 * @return updated entity
	 */
	T update(T entity) throws SecSignException;

	T findById(Long id) throws SecSignException;

	/**
	 * Finds the single entity matching the filter
	 * @param filter example entity
	 * @return the only match; none or several raise an error
	 */
	T findById(T filter) throws SecSignException;

	long update(T filter, T values) throws SecSignException;

	void updateAll(List<T> persistedEntities, List<T> entityList) throws SecSignException;

	void delete(T entity) throws SecSignException;

	/**
	 * Deletes the rows matching the entity in the table backing this entity.
	 * @return number of deleted rows
	 */
	long deleteByExample(T entity) throws SecSignException;

	/**
	 * Query matching rows in the table backing this entity.
	 * @return number of matching rows in the table backing this entity
	 */
	long countMatches(T entity) throws SecSignException;

	/**
	 * Check whether entity exists or not.
	 * @param entity entity for which to check the existence
	 * @return {@code true}, if at least one match was found, else {@code false}
	 */
	default boolean exists(T entity) throws SecSignException {
		// Any count above zero means the entity exists, so duplicate rows still give true.
		return countMatches(entity) > 0;
	}
}
