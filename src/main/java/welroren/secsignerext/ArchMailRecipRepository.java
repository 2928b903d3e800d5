package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailRecip;
import welroren.secpki.bo.ArchivedMail;

public interface ArchMailRecipRepository extends EntityRepository<ArchMailRecip>
{
    /**
     * Delete all ArchMailRecip entries for a given orgId (subquery)
     * @return  the total of deleted rows
     */
    default long deleteAllForOrg(@NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchMailRecipRepository.deleteAllForOrg: orgId must not be null");

        // Recipients are selected through archivedMailId linking to ArchivedMail rows of the given
        // org.
        final ArchivedMail subpattern = new ArchivedMail();
        subpattern.setOrgId(orgId);

        final ArchMailRecip pattern = new ArchMailRecip();
        try {
            pattern.addJoin(subpattern, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ConditionException e) {
            throw new SecSignException("Error while trying to delete all ArchMailRecip for orgId " + orgId, e);
        }

        // The result is the row count for the built pattern.
        return deleteByExample(pattern);
    }

    /**
     * Set userIdId attribute to null where userIdId corresponds to the given id
     * @return the number of updated entries
     */
    default long nullifyUserIdId(@NotNull final Long userIdId) throws SecSignException {
        Objects.requireNonNull(userIdId, "ArchMailRecipRepository.setUserIdIdToNull: userIdId must not be null");

        final ArchMailRecip pattern = new ArchMailRecip();
        pattern.setUserIdId(userIdId);

        // Both the null setter and setNullColumns are used so that matched rows get userIdId written
        // as null.
        final ArchMailRecip replacement = new ArchMailRecip();
        replacement.setUserIdId((Long) null);
        replacement.setNullColumns("userIdId");

        // Returns the number of rows matching the pattern.
        return update(pattern, replacement);
    }
}
