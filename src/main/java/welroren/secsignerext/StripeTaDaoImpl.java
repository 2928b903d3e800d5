/*
 * Stores StripeTA records, each tying a Stripe object id to an org and user, through the BaseDao
 * helpers on an injected connection. Rows are created with pendingSync false, refreshed from
 * Stripe JSON, and moved between users and orgs by the migrate methods. Deletion and migration
 * also call the injected StripeTaContingentDao: contingents are deleted before their StripeTA and
 * moved to the new org after it. The lookup and the JSON refresh only log failures, while the
 * other methods throw.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeTaDaoImpl extends BaseDao<StripeTA> implements StripeTaDao{

    @Injected
    private Connection connection;

    /**
     * Used by deleteStripeTa and migrateUsersToTenant to handle contingents keyed by the StripeTA
     * id.
     */
    @Injected
    private StripeTaContingentDao contingentDao;



    @Override
    protected AbstractDao<StripeTA> getDao() {
        return DaoFactory.getDao(StripeTABL.class);
    }

    @Override
    protected StripeTA newEntity() {
        return new StripeTA();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Inserts a StripeTA with dateCreated set to now and pendingSync false, and returns the id
     * read from the object after insert. quantity is widened to long and written to paymentType,
     * for example 3 becomes 3L.
     */
    @Override
    public @NotNull Long createStripeTa(@NotNull Long orgId,
                                        @NotNull String stripeObjectId,
                                        @NotNull Long userIdId,
                                        @NotNull String userName,
                                        int quantity,
                                        @NotNull Boolean liveEnv,
                                        @NotNull String paymentStatus,
                                        @NotNull String stripeObjectStatus) throws WorkflowException {
        Objects.requireNonNull(orgId, "orgId is null");
        Objects.requireNonNull(stripeObjectId, "stripeObjectId is null");
        Objects.requireNonNull(userIdId, "userIdId is null");
        Objects.requireNonNull(userName, "userName is null");
        Objects.requireNonNull(liveEnv, "liveEnv is null");
        Objects.requireNonNull(paymentStatus, "paymentStatus is null");
        Objects.requireNonNull(stripeObjectStatus, "stripeObjectStatus is null");

        StripeTA newStripeTA = new StripeTA();
        newStripeTA.setOrgId(orgId);
        newStripeTA.setDateCreated(new Date());
        newStripeTA.setStripeObjectId(stripeObjectId);
        newStripeTA.setUserIdId(userIdId);
        newStripeTA.setUserName(userName);
        newStripeTA.setPendingSync(Boolean.FALSE);
        newStripeTA.setPaymentType((long)quantity);
        newStripeTA.setLiveEnv(liveEnv);
        newStripeTA.setPaymentStatus(paymentStatus);
        newStripeTA.setStripeObjectStatus(stripeObjectStatus);

        try {
            insert(newStripeTA);
        }
        catch (SecSignException e) {
            throw new WorkflowException("Can't insert StripeTA", 500, e);
        }
        return newStripeTA.getId();
    }

    /**
     * Deletes one StripeTA and its contingents only if the id is found within the given orgs. One
     * probe carries the id plus an orgId condition over orgIds, and that same probe serves both
     * the lookup and the delete, so the delete is restricted the same way.
     */
    @Override
    public void deleteStripeTa(@NotNull List<Long> orgIds, @NotNull Long stripeTAId) throws WorkflowException {
        Objects.requireNonNull(orgIds, "orgId is null");
        Objects.requireNonNull(stripeTAId, "stripeTaId is null");

        // Contingents are handled once the StripeTA is found within orgIds. A failure there stops
        // before the StripeTA is touched. If the StripeTA step then fails, the contingent step has
        // already run.
        try {
            StripeTA entity = new StripeTA();
            entity.setId(stripeTAId);
            // A ValidationException from addCondition is turned into a WorkflowException by the
            // catch below.
            entity.addCondition("orgId", 12, orgIds);

            // Exactly one match is required. A result of 0 means the id is absent or belongs to
            // another org, and in that case the contingents are left alone.
            if (findMatching(entity).size() != 1) {
                throw new WorkflowException("StripeTA object for stripeTAId "
                                            + stripeTAId
                                            + " not found", 500);
            }
            contingentDao.deleteContingents(stripeTAId);

            // Exactly one row must be deleted; any other count raises a WorkflowException.
            long deleteCount = deleteByExample(entity);
            if (deleteCount != 1) {
                throw new WorkflowException("Delete Count of "
                                            + deleteCount
                                            + " of StripeTA object for stripeTAId "
                                            + stripeTAId
                                            + " is unexcepted", 500);
            }
            else {
                Logger.debug("Delete 1 StripeTA object for stripeTAId "
                             + stripeTAId);
            }
        }
        catch (ValidationException | SecSignException e) {
            throw new WorkflowException("Can't delete StripeTA", 500, e);
        }
    }

    /**
     * Returns the single StripeTA with this Stripe object id, or null. With 0 or 2 matches the
     * count is logged at info level, and a SecSignException is logged as an error; both cases also
     * give null. Callers cannot tell a read failure from a missing record.
     */
    @Override
    public @Nullable StripeTA findByStripeObjectId(@NotNull String stripeObjectId) {
        Objects.requireNonNull(stripeObjectId, "stripeObjectId is null");

        StripeTA entity = new StripeTA();
        entity.setStripeObjectId(stripeObjectId);

        try {
            List<StripeTA> results = findMatching(entity);

            if (results.size() == 1) {
                return results.get(0);
            }

            Logger.info("There are " + results.size() + " StripeTAs assigned to ID " + stripeObjectId);
        }
        catch (SecSignException e) {
            Logger.error(e, "Can't get StripeTA for Stripe object ID " + stripeObjectId);
        }
        return null;
    }

    /**
     * Copies state from a Stripe JSON object onto the StripeTA whose stripeObjectId equals the
     * JSON id. payment_intent, payment_method, customer_details and address are read only when
     * they are JSON objects; otherwise their fields stay null. For example, a payment_intent given
     * as a plain id string leaves paymentIntentId and paymentIntentStatus null. The update count
     * is not checked and a SecSignException is only logged.
     */
    @Override
    public void updateFromStripeObject(@NotNull JsonObject stripeObject,
                                       Boolean pendingSync,
                                       Date dateUpdated) {
        Objects.requireNonNull(stripeObject, "stripeObject is null");

        String paymentIntentStatus = null;
        String paymentIntentId = null;
        String paymentMethodType = null;

        JsonValue paymentIntent = stripeObject.get("payment_intent");
        if (paymentIntent instanceof JsonObject) {
            JsonObject paymentIntentObject = (JsonObject) paymentIntent;
            paymentIntentStatus = paymentIntentObject.getString("status");
            paymentIntentId = paymentIntentObject.getString("id");

            JsonValue paymentMethod = paymentIntentObject.get("payment_method");
            if (paymentMethod instanceof JsonObject) {
                JsonObject paymentMethodObject = (JsonObject) paymentMethod;
                paymentMethodType = paymentMethodObject.getString("type");
            } 
            
        }

        String email = null;
        String name = null;
        String phone = null;
        String country = null;
        String city = null;
        String line1 = null;
        String line2 = null;
        String postalCode = null;
        String state = null;

        JsonValue customerDetails = stripeObject.get("customer_details");
        if (customerDetails instanceof  JsonObject) {
            JsonObject customerDetailsObject = (JsonObject) customerDetails;
            email = customerDetailsObject.getString("email");
            name = customerDetailsObject.getString("name");
            phone = customerDetailsObject.getString("phone");

            JsonValue address = customerDetailsObject.get("address");
            if (address instanceof JsonObject) {
                JsonObject addressObject = (JsonObject)address;
                country = addressObject.getString("country");
                city = addressObject.getString("city");
                state = addressObject.getString("state");
                postalCode = addressObject.getString("postal_code");
                line2 = addressObject.getString("line2");
                line1 = addressObject.getString("line1");
            }
        }

        StripeTA queryKey = new StripeTA();
        queryKey.setStripeObjectId(stripeObject.getString("id"));

        // When payment_status is null and the object is "invoice", status is used instead. For
        // example, an invoice with status "paid" stores paymentStatus "paid". For other object
        // types a null payment_status stays null.
        String paymentStatus = stripeObject.getString("payment_status");
        if (paymentStatus == null && "invoice".equals(stripeObject.getString("object"))) {
            paymentStatus = stripeObject.getString("status");
        }

        StripeTA updateObject = new StripeTA();
        updateObject.setStripeObjectStatus(stripeObject.getString("status"));
        updateObject.setPaymentStatus(paymentStatus);
        updateObject.setPaymentIntentId(paymentIntentId);
        updateObject.setPaymentIntentStatus(paymentIntentStatus);
        updateObject.setPaymentMethodType(paymentMethodType);
        updateObject.setEmail(email);
        updateObject.setName(name);
        updateObject.setPhone(phone);
        updateObject.setCountry(country);
        updateObject.setCity(city);
        updateObject.setLine1(line1);
        updateObject.setLine2(line2);
        updateObject.setPostalCode(postalCode);
        updateObject.setState(state);
        updateObject.setPendingSync(pendingSync);
        updateObject.setDateUpdated(dateUpdated);

        try {
            update(queryKey, updateObject);
        }
        catch (SecSignException e) {
            Logger.error(e, "Can't update StripeTA for Stripe object ID " + stripeObject.getString("id"));
        }
    }

    /**
     * Deletes the StripeTA rows of an org using a probe with only orgId set and returns the count.
     * Unlike deleteStripeTa, it does not call contingentDao.
     */
    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
        try {
            StripeTA stripeTA = new StripeTA();
            stripeTA.setOrgId(orgId);

            return deleteByExample(stripeTA);
        }
        catch (SecSignException e) {
            throw new ServiceException("Can't delete StripeTA for orgId " + orgId, e);
        }
    }

    /**
     * Lists a user's StripeTAs in one org whose checkoutStatus is "complete" or "paid", newest
     * dateCreated first. A ValidationException from building that condition is wrapped into
     * SecSignException; errors from findMatching pass through.
     */
    @Override
    public @NotNull List<StripeTA> findCompletedTransactions(@NotNull Long userIdId, @NotNull Long orgId)
            throws SecSignException {
        StripeTA stripeTA = new StripeTA();
        stripeTA.setOrderBy("dateCreated DESC");
        stripeTA.setOrgId(orgId);
        stripeTA.setUserIdId(userIdId);
        try {
            stripeTA.addCondition("checkoutStatus", 12, Arrays.asList("complete", "paid"));
        }
        catch (ValidationException e) {
            throw new SecSignException("Can't add checkout status filter for Stripe transactions", e);
        }

        return findMatching(stripeTA);
    }

    /**
     * Moves one StripeTA, keyed by id, to a new user and org by updating userIdId and orgId
     * together. Any count other than 1, such as 0 for an unknown id, raises SecSignException.
     * Contingents are not moved here; migrateUsersToTenant moves them afterwards.
     */
    @Override
    public void migrateUserToTenant(@NotNull Long stripeTAId, @NotNull Long userIdIdOnTenant, @NotNull Long orgIdOfTenant)
            throws SecSignException {
        Objects.requireNonNull(stripeTAId, "Can't migrate Stripe TA of user to tenant because is stripeTaId null");
        Objects.requireNonNull(userIdIdOnTenant, "Can't migrate Stripe TA of user to tenant because is userIdIdOnTenant null");
        Objects.requireNonNull(orgIdOfTenant, "Can't migrate Stripe TA of user to tenant because is orgIdOfTenant null");

        StripeTA queryKey = new StripeTA();
        queryKey.setId(stripeTAId);

        StripeTA updateValues = new StripeTA();
        updateValues.setUserIdId(userIdIdOnTenant);
        updateValues.setOrgId(orgIdOfTenant);

        long updateCount = update(queryKey, updateValues);
        if (updateCount == 1) {
            Logger.info("Migrated Stripe TA with ID "
                        + stripeTAId
                        + " to UserIdId "
                        + userIdIdOnTenant
                        + " on Tenant "
                        + orgIdOfTenant);
        }
        else {
            throw new SecSignException("Can't migrate Stripe TA because the update count is " + updateCount);
        }
    }

    /**
     * Moves the StripeTAs found for the user in the main org to the user in the tenant org and
     * returns how many were found. Each StripeTA is moved first and then its contingents, whose
     * key stripeTaId is not changed by the move. An exception on one entry ends the loop, so later
     * entries are not reached and no count is returned.
     */
    @Override
    public long migrateUsersToTenant(@NotNull Long userIdIdOnMainOrg,
                                     @NotNull Long orgIdOfMainOrg,
                                     @NotNull Long userIdIdOnTenant,
                                     @NotNull Long orgIdOfTenant) throws SecSignException {
        Objects.requireNonNull(userIdIdOnMainOrg, "Can't migrate Stripe TAs because userIdIdOnMainOrg is null");
        Objects.requireNonNull(orgIdOfMainOrg, "Can't migrate Stripe TAs because orgIdOfMainOrg is null");
        Objects.requireNonNull(userIdIdOnTenant, "Can't migrate Stripe TAs because userIdIdOnTenant is null");
        Objects.requireNonNull(orgIdOfTenant, "Can't migrate Stripe TAs because orgIdOfTenant is null");

        StripeTA stripeTA = new StripeTA();
        stripeTA.setUserIdId(userIdIdOnMainOrg);
        stripeTA.setOrgId(orgIdOfMainOrg);

        List<StripeTA> stripeTAList = findMatching(stripeTA);
        for (StripeTA stripeTa : stripeTAList) {
            migrateUserToTenant(stripeTa.getId(), userIdIdOnTenant, orgIdOfTenant);
            contingentDao.migrateContingents(stripeTa.getId(), orgIdOfTenant);
        }
        return stripeTAList.size();
    }

}
