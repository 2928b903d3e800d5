package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTransItem;

public interface WFormTransItemRepository extends EntityRepository<WFormTransItem> {

    /**
     * Finds a list of {@link WFormTransItem} entities by the given internal translation ID.
     *
     * @param internalTranslationId the internal translation ID of the translation items to be found
     * @return a list of matching {@link WFormTransItem} objects
     * @throws SecSignException if an error occurs during the retrieval process
     */
    default List<WFormTransItem> findByInternalTranslationId(@NotNull Long internalTranslationId) throws SecSignException {
        Objects.requireNonNull(internalTranslationId, "internalTranslationId must not be null");

        WFormTransItem matchAbleTranslationItem = new WFormTransItem();
        // Only the translation ID is set, with no organization, so all items of that translation
        // match.
        matchAbleTranslationItem.setWFormTranslationID(internalTranslationId);

        return findMatching(matchAbleTranslationItem);
    }

    /**
     * Deletes webform translation items by the given internal translation ID.
     *
     * @param internalTranslationId the internal translation ID of the translation items to delete
     * @throws SecSignException if an error occurs during the deletion process
     */
    default void deleteByInternalTranslationId(@NotNull Long internalTranslationId) throws SecSignException {
        Objects.requireNonNull(internalTranslationId, "internalTranslationId must not be null");

        WFormTransItem itemToDelete = new WFormTransItem();
        // Only the translation ID is set, so every item of that translation is targeted by this
        // one delete call.
        itemToDelete.setWFormTranslationID(internalTranslationId);

        delete(itemToDelete);
    }
}
