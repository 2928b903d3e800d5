/*
 * Adds template-scoped lookup, delete and bulk insert to the generic repository for permalink
 * config items, matching rows by example on the workflow template id. It also overrides
 * insertWithFlag so that the item's column name is checked. On success that method returns,
 * otherwise it throws SecSignException.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import welroren.workflow.bo.PermalinkConfItem;

public interface PermalinkConfItemRepository extends EntityRepository<PermalinkConfItem> {

    default List<PermalinkConfItem> findByTemplateId(Long internalTemplateId) throws SecSignException {
        PermalinkConfItem example = new PermalinkConfItem();
        example.setWorkflowTemplateId(internalTemplateId);
        return findMatching(example);
    }

    default void deleteByTemplateId(Long internalTemplateId) throws SecSignException {
        PermalinkConfItem example = new PermalinkConfItem();
        example.setWorkflowTemplateId(internalTemplateId);
        deleteByExample(example);
    }

    default void saveAll(List<PermalinkConfItem> items) throws SecSignException {
        insertAll(items);
    }

    @Override
    default void insertWithFlag(PermalinkConfItem serializable, boolean allowEmpty) throws SecSignException {

        // Set when the caller explicitly listed columnName among the null columns, compared
        // case-insensitively.
        boolean colNameWasUnset = false;
        Set<String> setFields = serializable.getNullColumns();
        // A null set of null columns counts as no explicit marks.
        if (setFields != null) {
            for (String field : setFields) {
                if ("columnName".equalsIgnoreCase(field)) {
                    colNameWasUnset = true;
                    break;
                }
            }
        }
        // Accept an untouched empty column name or a known column name
        if ((serializable.getColumnName() == null && allowEmpty && !colNameWasUnset) ||
                PermalinkConfItem.Column.fromName(serializable.getColumnName()) != null) {
            return;
        } else {
            throw new SecSignException("Permalink config item column name is invalid: " + serializable.getColumnName());
        }
    }
}
