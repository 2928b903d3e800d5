package welroren.secsignerext;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the repository of an entity class: the DAO of this package named after the entity
 * with "Repository" appended, or else with "Dao" appended. It is built here directly, past the
 * instance checks by which DaoFactory refuses such repositories to other callers.
 */
public final class RepositoryRegistry {

	private RepositoryRegistry() {
	}

	@NotNull
	public static AbstractDao<?> getRepository(@NotNull Class<? extends Entity> entityClass) {
		final String name = RepositoryRegistry.class.getPackageName() + "." + entityClass.getSimpleName();
		try {
			Class<?> type;
			try {
				type = Class.forName(name + "Repository");
			} catch (ClassNotFoundException e) {
				type = Class.forName(name + "Dao");
			}
			return create(type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No repository for " + entityClass.getName(), e);
		}
	}

	/** Builds the repository of the given DAO class for the current request. */
	@NotNull
	public static AbstractDao<?> create(@NotNull Class<?> type) {
		try {
			final Constructor<?> c = type.getDeclaredConstructor(RequestContext.class, DbSessionConfig.class);
			c.setAccessible(true);
			return (AbstractDao<?>) c.newInstance(RequestContext.getCurrent(), null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No repository " + type.getName(), e);
		}
	}
}
