/*
 * Contract for per-org limits on contingent user types, where each entry pairs an org, a
 * contingent user type id and a maxCount. Methods check and list an org's entries, rebuild them
 * from subscription items, read or set one limit, and delete entries by org or by user type.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

public interface TenantUserRestrictionDao extends EntityRepository<TenantUserRestri> {

    boolean existsForOrg(@NotNull Long tenantOrgId) throws SecSignException;

    List<TenantUserRestri> findByOrg(@NotNull Long tenantOrgId) throws SecSignException;

    void setRestrictions(@NotNull List<StripeSubscriptionItem> subscriptionItemList, @NotNull Long tenantOrgId, @NotNull List<Long> userTypes, @NotNull List<ContingentUserType> contingentUserTypes) throws SecSignException;

    long deleteByOrg(@NotNull Long orgId) throws ServiceException;

    int getMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId) throws SecSignException;

    void updateMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId, @Nullable Integer maxCount) throws SecSignException;

    long deleteByUserType(@NotNull Long cntngntUserTypeId) throws SecSignException;
}
