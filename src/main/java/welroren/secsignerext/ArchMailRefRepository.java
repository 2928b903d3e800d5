package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailRef;
import welroren.secpki.bo.ArchivedMail;

public interface ArchMailRefRepository
    extends EntityRepository<ArchMailRef>
{
    /**
     * Deletes all associated {@link ArchMailRef} records of the organization's {@link ArchivedMail} instances.
     *
     * @param orgId The organization ID for the associated {@link ArchivedMail} instances.
     * @return The number of deleted {@link ArchMailRef}s
     *
     * @throws SecSignException If deletion failed.
     */
    default long deleteAllForOrg (@NotNull final Long orgId)
        throws SecSignException
    {
        // A null orgId fails with a NullPointerException before any condition is built.
        Objects.requireNonNull(orgId, "ArchMailRefRepository.deleteAllForOrg: orgId must not be null");

        // Only orgId is set, so the joined mails are selected by organization alone.
        final ArchivedMail archivedMail = new ArchivedMail();
        archivedMail.setOrgId(orgId);

        final ArchMailRef archMailRef = new ArchMailRef();

        try
        {
            // Joins each reference to its mail on archivedMailId, which has the same name on both
            // sides.
            archMailRef.addJoin(archivedMail, new String[] { "archivedMailId" },
                    new String[] { "archivedMailId" });
        }
        catch (final ConditionException e)
        {
            // A rejected join condition is rethrown as SecSignException carrying the orgId.
            throw new SecSignException("Error while trying to delete all ArchMailRef for orgId " + orgId, e);
        }

        return deleteByExample(archMailRef);
    }

    /**
     * Finds all {@link ArchMailRef references} associated with an {@link ArchivedMail} specified by the given ID.
     *
     * @param archivedMailId The ID of the {@link ArchivedMail}.
     * @return A {@link List} with all found {@link ArchMailRef} instances
     * @throws SecSignException If the lookup failed.
     */
    @NotNull
    default List<ArchMailRef> findByArchivedMailId (@NotNull final Long archivedMailId)
            throws SecSignException
    {
        Objects.requireNonNull(archivedMailId, "ArchMailRefRepository.findByArchivedMailId: archivedMailId must not be null");

        // Only archivedMailId is set on the template, so it is the sole match criterion.
        final ArchMailRef archMailRefTemplate = new ArchMailRef();
        archMailRefTemplate.setArchivedMailId(archivedMailId);

        return findMatching(archMailRefTemplate);
    }
}
