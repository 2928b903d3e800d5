/*
 * Immutable pair of two non-null Long ids used as a value key: equality and hash depend only on
 * both ids, so two keys built from equal ids are interchangeable in maps and sets.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class EntityKey {

    @NotNull
    private final Long firstId;
    @NotNull
    private final Long secondId;

    /**
     * Lazily computed hash; 0 means not yet computed, so a pair whose hash really is 0 is
     * recomputed on each call, with the same result.
     */
    private int cachedHash;

    @NotNull
    public static EntityKey of(@NotNull Long firstId, @NotNull Long secondId) {
        return new EntityKey(firstId, secondId);
    }

    public EntityKey(@NotNull Long firstId, @NotNull Long secondId) {
        // Fails with NullPointerException at construction, which lets equals and hashCode
        // dereference both ids without checks.
        this.firstId = Objects.requireNonNull(firstId);
        this.secondId = Objects.requireNonNull(secondId);
    }

    public Long getFirstId() {
        return firstId;
    }

    public Long getSecondId() {
        return secondId;
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == 0) {
            this.cachedHash = Objects.hash(firstId, secondId);
        }
        return this.cachedHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Exact class match, so an instance of a subclass never equals an EntityKey.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final EntityKey other = (EntityKey) obj;
        return this.firstId.equals(other.firstId) &&
                this.secondId.equals(other.secondId);
    }
}
