package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdRepository extends EntityRepository<SecSignID> {
    /**
     * Returns the first SecSignID matching the user id, as picked by CollectionUtil.getFirst. A
     * null userId throws NullPointerException.
     */
    default SecSignID findByUserId(@NotNull Long userId) throws SecSignException {
        Objects.requireNonNull(userId, "Cannot retrieve SecSignID for userIDID. Given userIDID must not be null.");

        SecSignID matchTemplate = new SecSignID();
        matchTemplate.setUserId(userId);
        return CollectionUtil.getFirst(this.findMatching(matchTemplate));
    }
}
