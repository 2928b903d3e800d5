package welroren.secsignerext;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the repository of an entity class: the DAO of this package named after the entity
 * with "Repository", "Dao" or "Factory" appended, tried in this order. It is built here directly, past the
 * instance checks by which DaoFactory refuses such repositories to other callers.
 */
public final class RepositoryRegistry {

	private RepositoryRegistry() {
	}

	@NotNull
	public static AbstractDao<?> getRepository(@NotNull Class<? extends Entity> entityClass) {
		final String name = RepositoryRegistry.class.getPackageName() + "." + entityClass.getSimpleName();
		for (String suffix : new String[] {"Repository", "Dao", "Factory"}) {
			try {
				return create(Class.forName(name + suffix));
			} catch (ClassNotFoundException e) {
				// the next name
			}
		}
		throw new IllegalStateException("No repository for " + entityClass.getName());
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
