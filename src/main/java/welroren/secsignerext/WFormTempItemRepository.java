/*
 * Reads and changes the items of a webform template by example. Items are found by template id or
 * by external id within a template. Update and delete select by internal id alone.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTempItem;

public interface WFormTempItemRepository extends EntityRepository<WFormTempItem> {

    default List<WFormTempItem> findByTemplateId(@NotNull Long internalTemplateId) throws SecSignException  {
        Objects.requireNonNull(internalTemplateId, "internalTemplateId must not be null");
        WFormTempItem example = new WFormTempItem();
        example.setWFormTemplateId(internalTemplateId);
        return findMatching(example);
    }

    default void updateItem(@NotNull Long id, @NotNull WFormTempItem item) throws SecSignException {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(item, "item must not be null");

        // Only the id is set, so update selects exactly the row with that internal id and applies
        // the values from item.
        WFormTempItem example = new WFormTempItem();
        example.setId(id);

        update(example, item);
    }

    default void deleteItem(@NotNull Long id) throws SecSignException {
        Objects.requireNonNull(id, "itemId must not be null");
        WFormTempItem example = new WFormTempItem();
        example.setId(id);
        delete(example);
    }

    default Long findIdByExternalId(@NotNull String externalId, @NotNull Long internalTemplateId) throws SecSignException {
        Objects.requireNonNull(externalId, "externalId must not be null");
        Objects.requireNonNull(internalTemplateId, "internalTemplateId must not be null");

        WFormTempItem example = new WFormTempItem();
        example.setExternalId(externalId);
        // An external id is looked up only within the given template, and the method returns null
        // when no item matches.
        example.setWFormTemplateId(internalTemplateId);

        WFormTempItem result = findOne(example);
        return result != null ? result.getId() : null;
    }
}
