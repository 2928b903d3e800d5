package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Builds one query pattern for an identity a user takes part through: the user itself, a user
 * group or a contact directory group, exactly one of the three ids being set.
 *
 * @param <T> the pattern's entity type
 */
@FunctionalInterface
public interface PatternFactory<T extends Entity> {

    /** @return the pattern for the identity, or null when no id is set */
    @Nullable
    T create(@Nullable Long userIdId, @Nullable Long userGroupId, @Nullable Long contactDirGroupId);
}
