package welroren.secsignerext;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** The data access for the rows of one entity type that has no DAO of its own. */
public final class EntityTypeDao<T extends Entity> extends AbstractDao<T> {
	private final Supplier<T> factory;

	public EntityTypeDao(@NotNull Supplier<T> factory) {
		this.factory = factory;
	}

	@Override
	protected T newEntity() {
		return factory.get();
	}
}
