/*
 * Contract for StripeTA records that tie a Stripe object to an org and user. It covers creating
 * one and returning its id, deleting one by id within a set of orgs or deleting by org, and
 * looking one up by Stripe object id. It also covers refreshing a record from a Stripe JSON
 * object, listing a user's completed transactions, and moving transactions from one user and org
 * to another. findByStripeObjectId may return null, while the list methods do not.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

public interface StripeTaDao extends EntityRepository<StripeTA> {

    @NotNull
    Long createStripeTa(@NotNull Long orgId,
                        @NotNull String stripeObjectId,
                        @NotNull Long userIdId,
                        @NotNull String userName,
                        int quantity,
                        @NotNull Boolean liveEnv,
                        @NotNull String paymentStatus,
                        @NotNull String stripeObjectStatus) throws WorkflowException;

    void deleteStripeTa(@NotNull List<Long> orgIds, @NotNull Long stripeTAId) throws WorkflowException;

    @Nullable
    StripeTA findByStripeObjectId(@NotNull String stripeObjectId);

    /**
     * pendingSync and the date are not marked NotNull, unlike the other parameters.
     */
    void updateFromStripeObject(@NotNull JsonObject stripeObject, Boolean pendingSync, Date dateUpdate);

    long deleteByOrgId(@NotNull Long orgId) throws ServiceException;

    @NotNull
    List<StripeTA> findCompletedTransactions(@NotNull Long userIdIdOnMain, @NotNull Long orgIdOfMainOrg)
            throws SecSignException;

    void migrateUserToTenant(@NotNull Long stripeTaId, @NotNull Long userIdIdOnTenant, @NotNull Long orgIdOfTenant)
            throws SecSignException;

    long migrateUsersToTenant(@NotNull Long userIdIdOnMainOrg,
                              @NotNull Long orgIdOfMainOrg,
                              @NotNull Long userIdIdOnTenant,
                              @NotNull Long orgIdOfTenant) throws SecSignException;
}
