/*
 * Adds query helpers to the translation option repository. Each helper builds a pattern entity
 * with only the translation item id set and hands it to findMatching or delete.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTransOption;

public interface WFormTransOptionQueries extends EntityRepository<WFormTransOption> {
    default List<WFormTransOption> findByTranslationItemId(@NotNull Long internalTranslationItemId) throws SecSignException {
        // A null id fails with NullPointerException before any pattern is built or any repository
        // call is made.
        Objects.requireNonNull(internalTranslationItemId, "internalTranslationItemId must not be null");

        // Only the item id is set on the pattern; all other fields keep their defaults from the
        // no-argument constructor.
        WFormTransOption entity = new WFormTransOption();
        entity.setWFormTransItemID(internalTranslationItemId);

        return findMatching(entity);
    }

    default void deleteByTranslationItemId(@NotNull Long internalTranslationItemId) throws SecSignException {
        Objects.requireNonNull(internalTranslationItemId, "internalTranslationItemId must not be null");

        WFormTransOption pattern = new WFormTransOption();
        pattern.setWFormTransItemID(internalTranslationItemId);

        delete(pattern);
    }
}
