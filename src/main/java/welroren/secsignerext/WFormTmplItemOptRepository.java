package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTmplItemOpt;

public interface WFormTmplItemOptRepository extends EntityRepository<WFormTmplItemOpt> {

    /**
     * Finds {@link WFormTmplItemOpt} entities by the given internal item ID.
     *
     * @param internalItemId the internal item ID of the template item options to be found
     * @return a list of matching {@link WFormTmplItemOpt} objects
     * @throws SecSignException if an error occurs during the retrieval process
     */
    default List<WFormTmplItemOpt> findByInternalItemId(@NotNull Long internalItemId) throws SecSignException {
        java.util.Objects.requireNonNull(internalItemId, "internalItemId must not be null");

        WFormTmplItemOpt matchAbleItemOpt = new WFormTmplItemOpt();
        // No organization is part of this match; the internal item ID alone selects.
        matchAbleItemOpt.setWFormTempItemId(internalItemId);

        return findMatching(matchAbleItemOpt);
    }

    default boolean exists(WFormTmplItemOpt itemOption) throws SecSignException {
        java.util.Objects.requireNonNull(itemOption, "itemOption must not be null");

        // Without an external ID or an item ID there is nothing to match on, so false comes back
        // with no database call.
        if (StringUtils.isEmpty(itemOption.getExternalId()) || itemOption.getWFormTempItemId() == null) {
            return false;
        }

        WFormTmplItemOpt pattern = new WFormTmplItemOpt();
        pattern.setExternalId(itemOption.getExternalId());
        pattern.setWFormTempItemId(itemOption.getWFormTempItemId());

        try {
            // Any count above zero means it exists, including duplicates.
            long count = countMatches(pattern);
            return count > 0;
        } catch (SecSignException e) {
            // Rethrown with the external ID in the message; the original exception stays as cause.
            throw new SecSignException("Failed to check existence of WebformTemplateItemOption with externalId: " + itemOption.getExternalId(), e);
        }
    }
}
