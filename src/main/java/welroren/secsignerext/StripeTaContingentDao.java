/*
 * Contract for the contingents of a StripeTA: creating one from a CntngntTemplate, listing,
 * deleting and moving them by StripeTA id, setting a German description by contingent id, and
 * deleting them by org. Most calls report failures as WorkflowException, while migration uses
 * SecSignException and org deletion uses ServiceException.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

public interface StripeTaContingentDao extends EntityRepository<StripeTACntngnt> {

    void createContingent(@NotNull CntngntTemplate cntngntTemplate,
                          @NotNull Long stripeTAId,
                          @NotNull Long orgId) throws WorkflowException;

    @NotNull
    List<StripeTACntngnt> getContingents(@NotNull Long stripeTAId) throws WorkflowException;

    void deleteContingents(@NotNull Long stripeTAId) throws WorkflowException;

    void updateContingent(@NotNull Long id, @NotNull String descriptionGerman) throws WorkflowException;

    void migrateContingents(@NotNull Long stripeTAId, @NotNull Long orgId) throws SecSignException;

    long deleteContingentsForOrg(@NotNull Long orgId) throws ServiceException;
}
