/*
 * Deletes every ArchMailAttment row of one org in a single deleteByExample call. An ArchivedMail
 * pattern holding the orgId is joined to a fresh ArchMailAttment pattern on archivedMailId. A
 * ConditionException from the join is rethrown as SecSignException naming the orgId.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailAttment;
import welroren.secpki.bo.ArchivedMail;

public interface ArchMailAttmentRepository extends EntityRepository<ArchMailAttment>
{
    /**
     * Delete all ArchMailAttment entries for a given orgId (subquery)
     * @return  the total of deleted rows
     */
    default long deleteAllForOrg(@NotNull Long orgId) throws SecSignException {
        // A null orgId fails here with NullPointerException, before any pattern is built.
        Objects.requireNonNull(orgId, "ArchMailAttmentRepository.deleteAllForOrg: orgId must not be null");

        final ArchivedMail subpattern = new ArchivedMail();
        subpattern.setOrgId(orgId);

        final ArchMailAttment pattern = new ArchMailAttment();
        try {
            pattern.addJoin(subpattern, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ConditionException e) {
            throw new SecSignException("Error while trying to delete all ArchMailAttment for orgId " + orgId, e);
        }

        return deleteByExample(pattern);
    }
}
