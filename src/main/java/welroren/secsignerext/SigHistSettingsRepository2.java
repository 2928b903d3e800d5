/*
 * Per-organisation access to signature history settings, built only from EntityRepository's
 * generic calls. findByOrgId is the base for getKeyValueMap. insertEntry and updateEntry wrap
 * SecSignException in ServiceException, and saveEntry chooses between them by counting rows that
 * match orgId and name. Each method rejects null arguments with NullPointerException before
 * touching storage.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigHistSettings;

public interface SigHistSettingsRepository2 extends EntityRepository<SigHistSettings> {
    /**
     * Builds a template holding only orgId, so findMatching returns every settings row of that
     * organisation, and an empty list if it has none.
     */
    @NotNull default List<SigHistSettings> findByOrgId(@NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        SigHistSettings matchTemplate = new SigHistSettings();
        matchTemplate.setOrgId(orgId);

        return this.findMatching(matchTemplate);
    }

    /**
     * Flattens the organisation's rows into key to value. Rows are visited in findMatching's
     * order, so for a duplicate key the later row's value wins.
     */
    @NotNull default Map<String, Object> getKeyValueMap(@NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        List<SigHistSettings> sigHist = this.findByOrgId(orgId);
        Logger.debug("Found " + sigHist.size() + " entries for orgID " + orgId);

        Map<String, Object> keyValueMap = new HashMap<>();
        for (SigHistSettings sigHistSetting : sigHist) {
            String value;
            String key;

            value = sigHistSetting.getValue();
            key = sigHistSetting.getKey();
            // HashMap accepts a null key or value, so rows lacking either are kept too.
            keyValueMap.put(key, value);
        }
        return keyValueMap;
    }

    /**
     * Stores entry as given; a SecSignException from insert comes back as a ServiceException with
     * the cause kept.
     */
    default void insertEntry(@NotNull SigHistSettings entry) throws ServiceException {
        Objects.requireNonNull(entry, "Given signature history settings entry must not be null.");

        try {
            this.insert(entry);
        } catch (SecSignException e) {
            throw new ServiceException("Cannot insert signature history entry.", e);
        }
    }

    /**
     * Rows are matched on orgId plus entryTemplate's name, and entryTemplate then supplies the new
     * values.
     */
    default void updateEntry(@NotNull SigHistSettings entryTemplate, @NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(entryTemplate, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgId, "Given organization ID must not be null.");
        try {
            SigHistSettings matchTemplate = new SigHistSettings();
            matchTemplate.setOrgId(orgId);
            matchTemplate.setName(entryTemplate.getName());
            // EntityRepository's update takes the filter first and the values second, so the
            // argument order matters here.
            this.update(matchTemplate, entryTemplate);
        } catch (SecSignException e) {
            throw new ServiceException("Cannot update signature history entry with orgID " + orgId +
                    " and Key-Value-Pair {" + entryTemplate.getName() + " - " + entryTemplate.getValue() + "}.", e);
        }
    }

    /**
     * Upsert keyed on orgId and the entry's name. No match inserts the entry, one match updates
     * it, and more than one throws. The insert path stores entry as is, so entry must already hold
     * the orgId for later lookups by orgId to find it.
     */
    default void saveEntry(@NotNull SigHistSettings entry, @NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(entry, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgId, "Given organization ID must not be null.");
        SigHistSettings matchTemplate = new SigHistSettings();
        matchTemplate.setOrgId(orgId);
        matchTemplate.setName(entry.getName());
        try {
            // Example: if two rows share orgId 5 and name N, count is 2 and neither insert nor
            // update runs.
            long count = this.countMatches(matchTemplate);
            if (count == 0L) {
                // Row not found for SigHistSetting key. Insert it
                this.insertEntry(entry);
            } else if (count == 1L) {
                // Exactly one row found for SigHistSetting key. Update it.
                this.updateEntry(entry, orgId);
            } else {
                // More than one rows found. This should not happen.
                throw new ServiceException("Neither update nor insert was performed: found multiple entries for orgID "
                        + orgId + " and Key-Value-Pair {" + entry.getName() + " - " + entry.getValue() + "}. Only one combination expected.");
            }
        } catch (ServiceException | SecSignException e) {
            // This catch also catches the ServiceException thrown for multiple matches and those
            // from insertEntry and updateEntry, so every failure arrives wrapped once more under
            // this message.
            throw new ServiceException("Cannot insert or update signature history entry with orgID " + orgId +
                    " and Key-Value-Pair {" + entry.getName() + " - " + entry.getValue() + "}.", e);
        }
    }
}
