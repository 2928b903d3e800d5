package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * An enum whose constants are stored as rows of a type table, identified by their id.
 *
 * @param <T> the entity of the type table
 */
public interface BoTypeEnum<T extends Entity> {

    /** @return the id under which the constant is stored */
    @NotNull
    Integer getId();
}
