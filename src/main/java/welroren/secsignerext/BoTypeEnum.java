package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An enum whose constants are stored as rows of a type table, identified by their id.
 *
 * @param <T> the entity of the type table
 */
public interface BoTypeEnum<T extends Entity> {

    /** @return the id under which the constant is stored */
    @NotNull
    Integer getId();

    /** @return the constant of the enum type stored under the id, null if it has none */
    @Nullable
    static BoTypeEnum<?> fromValue(@Nullable Integer id, @NotNull Class<?> type) {
        for (Object constant : type.getEnumConstants()) {
            if (((BoTypeEnum<?>) constant).getId().equals(id)) {
                return (BoTypeEnum<?>) constant;
            }
        }
        return null;
    }
}
