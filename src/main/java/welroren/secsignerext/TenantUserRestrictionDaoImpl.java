/*
 * Keeps TenantUserRestri rows, one maxCount per org and contingent user type, through the BaseDao
 * helpers on an injected connection. setRestrictions rebuilds an org's rows from Stripe
 * subscription items, but only when they differ from what is stored. getMaxCount and
 * updateMaxCount read and set a single limit, and the other methods check, list or delete rows by
 * org or by user type. Each lookup and delete builds a TenantUserRestri with only the key fields
 * set.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class TenantUserRestrictionDaoImpl extends BaseDao<TenantUserRestri> implements TenantUserRestrictionDao {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<TenantUserRestri> getDao() {
        return DaoFactory.getDao(TenantUserRestriBL.class);
    }

    @Override
    protected TenantUserRestri newEntity() {
        return new TenantUserRestri();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * True when countMatches finds at least one row for the org.
     */
    @Override
    public boolean existsForOrg(@NotNull Long tenantOrgId) throws SecSignException {
        Objects.requireNonNull(tenantOrgId, "Can't check exist for tenantuserrestri because tenantOrgId is null");
        TenantUserRestri entity = new TenantUserRestri();
        entity.setOrgId(tenantOrgId);
        return countMatches(entity) > 0;
    }

    @Override
    public List<TenantUserRestri> findByOrg(@NotNull Long tenantOrgId) throws SecSignException {
        Objects.requireNonNull(tenantOrgId, "Can't check exist for tenantuserrestri because tenantOrgId is null");
        TenantUserRestri entity = new TenantUserRestri();
        entity.setOrgId(tenantOrgId);
        return findMatching(entity);
    }

    /**
     * Replaces the org's restrictions with one row per subscription item, taking maxCount from the
     * item quantity. It adds a maxCount 0 row for each id in userTypes that no item covers. If the
     * stored rows already match the items, nothing is written. contingentUserTypes only supplies
     * names for the log lines.
     */
    @Override
    public void setRestrictions(@NotNull List<StripeSubscriptionItem> subscriptionItems, @NotNull Long tenantOrgId, @NotNull List<Long> userTypes, @NotNull List<ContingentUserType> contingentUserTypes) throws SecSignException {

        Objects.requireNonNull(tenantOrgId, "Can't set tenantuserrestri because tenantOrgId is null");
        Objects.requireNonNull(subscriptionItems, "Can't set tenantuserrestri because subscriptionItemList is null");

        TenantUserRestri deleteQueryKey = new TenantUserRestri();
        deleteQueryKey.setOrgId(tenantOrgId);
        // This org-only probe is later passed to deleteByExample as well.
        List<TenantUserRestri> currentlyAllowed = findMatching(deleteQueryKey);

        boolean restrictionsHaveChanged = false;

        // Unchanged means equal counts and, for each stored row, an item of the same user type id
        // whose quantity equals maxCount. For example, stored {A:5, B:2} and items {A:5, B:3} have
        // equal size and A matches, but B compares 2 against 3, so the rows are rebuilt.
        if (currentlyAllowed.size() != subscriptionItems.size()) {
            restrictionsHaveChanged = true;
        }
        else {
            for (int i = 0; i < currentlyAllowed.size(); i++) {
                TenantUserRestri restri = currentlyAllowed.get(i);
                List<StripeSubscriptionItem> matchingSubItems = subscriptionItems
                        .stream()
                        .filter(stripeSubscriptionItem ->
                                        stripeSubscriptionItem.getUserType().getId().equals(restri.getCntngntUserTypeId()))
                        .collect(Collectors.toList());
                // a stored user type without a subscription item means the restrictions changed
                if (matchingSubItems.isEmpty()) {
                    restrictionsHaveChanged = true;
                    break;
                }
                // When several items share one user type, only the first is compared.
                StripeSubscriptionItem matchingSubItem = matchingSubItems.get(0);
                if (restri.getMaxCount() != matchingSubItem.getQuantity()) {
                    restrictionsHaveChanged = true;
                    break;
                }
            }
        }

        // Returning here leaves the rows and the caller's userTypes list untouched.
        if (!restrictionsHaveChanged) {
            Logger.info("The TenantUserRestrictions for tenantOrgId " + tenantOrgId + " have not changed");
            return;
        }

        Logger.info("The TenantUserRestrictions for tenantOrgId " + tenantOrgId + " have changed. Current Values:");
        for (TenantUserRestri tenantUserRestri : currentlyAllowed) {
            // Joins the names of the matching user types, or gives an empty string when none
            // match; the result only feeds the log.
            String cntngntUserTypeName = contingentUserTypes.stream()
                             .filter(contingentUserType -> contingentUserType.getId()
                                                                             .equals(tenantUserRestri.getCntngntUserTypeId()))
                             .map(c -> c.getName())
                             .collect(Collectors.joining());
            Logger.info("cntngntUserTypeId:" + tenantUserRestri.getCntngntUserTypeId() + " (" + cntngntUserTypeName + "), " +
                        "maxCount:" + tenantUserRestri.getMaxCount());
        }
        // All old rows are removed before the new ones are inserted, so between these steps the
        // org has no rows.
        deleteByExample(deleteQueryKey);
        Logger.info("Deleted old Restrictions. New Values: ");

        for (StripeSubscriptionItem subItem : subscriptionItems) {
            TenantUserRestri tenantUserRestri = new TenantUserRestri();
            tenantUserRestri.setCntngntUserTypeId(subItem.getUserType().getId());
            tenantUserRestri.setMaxCount(subItem.getQuantity());
            tenantUserRestri.setOrgId(tenantOrgId);
            insert(tenantUserRestri);
            String cntngntUserTypeName = contingentUserTypes.stream()
                                                            .filter(contingentUserType -> contingentUserType.getId()
                                                                                                            .equals(tenantUserRestri.getCntngntUserTypeId()))
                                                            .map(c -> c.getName())
                                                            .collect(Collectors.joining());
            Logger.info("cntngntUserTypeId:" + tenantUserRestri.getCntngntUserTypeId() + " (" + cntngntUserTypeName + "), maxCount:" + tenantUserRestri.getMaxCount());
            // Removes the covered type from the caller's userTypes list, which must therefore be
            // modifiable; the types that remain get the 0 rows below. Continuing the example with
            // userTypes [A, B, C], A and B are removed and C is stored with maxCount 0.
            userTypes.remove(subItem.getUserType().getId());
        }
        if (!userTypes.isEmpty()) {
            Logger.info("Setting user types not in subscription to maxCount 0:");
            for (Long userType : userTypes) {
                TenantUserRestri tenantUserRestri = new TenantUserRestri();
                tenantUserRestri.setCntngntUserTypeId(userType);
                tenantUserRestri.setMaxCount(0);
                tenantUserRestri.setOrgId(tenantOrgId);
                insert(tenantUserRestri);
                String cntngntUserTypeName = contingentUserTypes.stream()
                                                                .filter(contingentUserType -> contingentUserType.getId()
                                                                                                                .equals(tenantUserRestri.getCntngntUserTypeId()))
                                                                .map(c -> c.getName())
                                                                .collect(Collectors.joining());
                Logger.info("cntngntUserTypeId:" + tenantUserRestri.getCntngntUserTypeId() + " ("
                            + cntngntUserTypeName + "), maxCount:" + tenantUserRestri.getMaxCount());
            }
        }
    }

    /**
     * A SecSignException from the delete becomes a ServiceException; otherwise the deleted count
     * is returned.
     */
    @Override
    public long deleteByOrg(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete TenantUserRestri because orgid is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setOrgId(orgId);
        try {
            return deleteByExample(tenantUserRestri);
        }
        catch (SecSignException e) {
            throw new ServiceException("Can't delete TenantUserRestri for orgId " + orgId, e);
        }
    }

    /**
     * Reads the limit for one org and user type through findOne on a probe with both fields set. A
     * missing row gives 0, the same as a stored maxCount of 0.
     */
    @Override
    public int getMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId) throws SecSignException {
        Objects.requireNonNull(tenantOrgId, "Can't get maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't get maxcount for tenantuserrestri because cntngntUserTypeId is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setOrgId(tenantOrgId);
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);
        TenantUserRestri response = findOne(tenantUserRestri);
        if (response == null) {
            return 0; // fallback to zero if the tenantconfig for this contingent user type doesnt exist
        }
        return response.getMaxCount();
    }

    /**
     * Sets one limit. A null maxCount deletes the org and type row, exactly one existing row is
     * updated in place, and any other count leads to an insert. For example, maxCount 7 with no
     * row stored inserts org, type and 7; a later call with 5 finds that one row and updates it to
     * 5.
     */
    @Override
    public void updateMaxCount(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId, @Nullable Integer maxCount) throws SecSignException {
        Objects.requireNonNull(tenantOrgId, "Can't update maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't update maxcount for tenantuserrestri because cntngntUserTypeId is null");
        TenantUserRestri deleteQueryKey = new TenantUserRestri();
        deleteQueryKey.setOrgId(tenantOrgId);
        deleteQueryKey.setCntngntUserTypeId(cntngntUserTypeId);

        if (maxCount == null) {
            delete(deleteQueryKey);
        }
        else if (countMatches(deleteQueryKey) == 1) {
            TenantUserRestri updateKey = new TenantUserRestri();
            updateKey.setMaxCount(maxCount);
            update(deleteQueryKey, updateKey);
        }
        else {
            // The key object itself gets maxCount and is inserted, so the new row carries the same
            // org and type.
            deleteQueryKey.setMaxCount(maxCount);
            insert(deleteQueryKey);
        }
    }

    /**
     * The probe sets no orgId, so rows of that user type are deleted for every org. The count is
     * returned, and errors pass through as SecSignException.
     */
    @Override
    public long deleteByUserType(@NotNull Long cntngntUserTypeId) throws SecSignException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't delete entries for tenantuserrestri because cntngntUserTypeId is null");
        TenantUserRestri create = new TenantUserRestri();
        create.setCntngntUserTypeId(cntngntUserTypeId);
        return deleteByExample(create);
    }
}
