/*
 * Stores and queries user contingent packages, each holding fifteen usage counts with matching
 * unlimited flags, a validity window (notValidBefore to notValidAfter), a pay type, a runtime and
 * an optional user type. Every query follows the same pattern: a blank entity is filled with only
 * the fields to match, plus optional addCondition clauses, and handed to the inherited
 * findByExample, count, update, delete or addToColumns, always on the Connection the caller
 * passes. insertPackage builds a package from a template times a quantity and derives its end date
 * from pay type and runtime, and changeQuantity later shifts the counts by template times change.
 * The deactivation sweeps switch off expired INVOICE packages and then decide whether user groups
 * or API bookings must go too.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Queries are built by example. A fresh entity gets only the fields to match and is passed to the
 * inherited AbstractDao calls. The update calls pair that criteria entity with a second entity
 * that holds only the new values.
 */
public class UserContingentPackageDao extends AbstractDao<UsrCntngntPckg> {

    /**
     * Both arguments go straight to AbstractDao. This class declares no fields of its own, so each
     * method depends only on its arguments and the database.
     */
    public UserContingentPackageDao(RequestContext rc, DbSessionConfig dbSessionConfig) {
        super(rc, dbSessionConfig);
    }

    /**
     * Override of the AbstractDao hook. It returns a new, empty UsrCntngntPckg on every call.
     */
    @Override
    protected UsrCntngntPckg newEntity() {
        return new UsrCntngntPckg();
    }

    /**
     * Returns the packages of one user contingent, ordered by the deactivated flag, then pay type
     * id, then runtime. With displayAllPackages true, every package of the contingent is returned.
     * With false, the query also requires deactivated false and two date conditions against the
     * current time, and the result is then pruned with isPackageEmpty.
     */
    @NotNull
    public List<UsrCntngntPckg> findPackages(@NotNull Long userContingentId, boolean displayAllPackages, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent userContingentId is null");
        Objects.requireNonNull(dbConn, "Cannot get packages for user contingent dbConn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        // Only the filtered view restricts by state and dates. displayAllPackages true skips all
        // three restrictions and also the pruning below.
        if (!displayAllPackages) {
            criteria.setDeactivated(false);
            try {
                // Both conditions compare against the current time taken separately for each call.
                // addCondition throws ValidationException, which is rethrown as SQLException
                // because that is the only checked exception this method declares.
                criteria.addCondition("notValidBefore", 9, new Date());
                criteria.addCondition("notValidAfter", 7, new Date());
            } catch (ValidationException ex) {
                throw new SQLException("Can't set pattern condition", ex);
            }
        }
        // The ordering is set on the criteria before the query, so rows arrive already sorted. The
        // pruning below only removes entries and therefore keeps that order.
        criteria.setOrderBy("deactivated ASC, cntngntPayTypeId ASC, runtime ASC");
        // The result is copied into a new ArrayList so the removals below work on a list this
        // method owns rather than on whatever findByExample returned.
        List<UsrCntngntPckg> packages = new ArrayList(findByExample(criteria, dbConn));
        if (!displayAllPackages) {
            //packages without a user type are excluded if they have no entitlements left
            for (int i = packages.size() - 1; i >= 0 ; i--) {
                // The loop walks from the last index down so that remove(i) never shifts an
                // element not yet visited. Example: with indices 0..2 where 2 and 1 match,
                // removing 2 and then 1 leaves 0 in place. Because i is an int, remove(i) removes
                // by index. Packages that have a user type are always kept, even when every count
                // is zero.
                if (packages.get(i).getCntngntUserTypeId() == null && isPackageEmpty(packages.get(i))) {
                    packages.remove(i);
                }
            }
        }

        return packages;
    }

    //a package is empty if nothing is unlimited and no count is above zero
    private static boolean isPackageEmpty(@NotNull UsrCntngntPckg packageBo) {
        // Null flags and null counts are skipped rather than treated as errors, so a package whose
        // flags and counts are all null counts as empty.
        Objects.requireNonNull(packageBo, "Cannot check if user contingent package is empty because packageBo is null");

        // This condition is true when at least one unlimited flag is TRUE, and such a package is
        // non-empty whatever its counts. Example: ulSms TRUE with every count at 0 returns false
        // here.
        if ( ! Arrays.asList(packageBo.getUlSimpleSig(),
                packageBo.getUlAdvancedSig(),
                packageBo.getUlAdvancedSealUi(),
                packageBo.getUlAdvancedSealApi(),
                packageBo.getUlQualSealIdUi(),
                packageBo.getUlQualSealIdApi(),
                packageBo.getUlQualifiedSig(),
                packageBo.getUlQualifiedSealUi(),
                packageBo.getUlQualifiedSealApi(),
                packageBo.getUlSimpleRmtSig(),
                packageBo.getUlAdvancedRmtSig(),
                packageBo.getUlQualifiedRmtSig(),
                packageBo.getUlQualifiedRmtSeal(),
                packageBo.getUlIdentification(),
                packageBo.getUlSms())
                .stream()
                .filter(Objects::nonNull)
                .noneMatch(Boolean.TRUE::equals)) {

            return false;
        }
        // Reached only when no flag is TRUE. The result is true unless some count is above zero.
        // Example: simpleSig 0 and sms 3 give false, while all counts 0 or null give true. A
        // negative count is treated like zero.
        return Stream.of(packageBo.getSimpleSig(),
                packageBo.getAdvancedSig(),
                packageBo.getAdvancedSealUi(),
                packageBo.getAdvancedSealApi(),
                packageBo.getQualifiedSealIdUi(),
                packageBo.getQualifiedSealIdApi(),
                packageBo.getQualifiedSig(),
                packageBo.getQualifiedSealUi(),
                packageBo.getQualifiedSealApi(),
                packageBo.getSimpleRmtSig(),
                packageBo.getAdvancedRmtSig(),
                packageBo.getQualifiedRmtSig(),
                packageBo.getQualifiedRmtSeal(),
                packageBo.getIdentification(),
                packageBo.getSms())
                .filter(Objects::nonNull)
                .noneMatch(sigCount -> sigCount > 0);
    }

    /**
     * Returns the packages of one contingent that are tied to stripeSubId and have pay type
     * STRIPE, in the order findByExample yields them. Unlike findPackages, the filtered view here
     * only drops deactivated packages. No date conditions and no emptiness pruning are applied, so
     * expired but still active rows are included.
     */
    @NotNull
    public List<UsrCntngntPckg> findPackagesBySubscription(
            @NotNull Long userContingentId,
            @NotNull Long stripeSubId,
            boolean displayAllPackages,
            @NotNull Connection dbConn) throws SQLException {

        Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent userContingentId is null");
        Objects.requireNonNull(stripeSubId, "Cannot get packages for user contingent stripeSubId is null");
        Objects.requireNonNull(dbConn, "Cannot get packages for user contingent dbConn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        criteria.setStripeSubId(stripeSubId);
        criteria.setCntngntPayTypeId(PayType.STRIPE);
        if (!displayAllPackages) {
            criteria.setDeactivated(false);
        }

        return findByExample(criteria, dbConn);
    }

    /**
     * Turns each package that findPackages returns, with the same displayAllPackages filtering,
     * into a map of display values. Most values are strings. isRuntimeUnlimited is a Boolean, and
     * cntngntpaytypeid, runtimeid, quantity and cntngntusertypeid keep the raw entity values.
     * Title lookups go through ServiceLocator services once per package, and their failures
     * surface as SQLException.
     */
    @NotNull
    public List<Map<String,Object>> findPackageDisplayRows(
            @NotNull Long userContingentId,
            @NotNull String unlimitedText,
            boolean displayAllPackages,
            @NotNull Connection dbConn)
            throws SQLException {

        Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent because userContingentId is null");
        Objects.requireNonNull(unlimitedText, "Cannot get packages for user contingent because unlimited is null");
        Objects.requireNonNull(dbConn, "Cannot get packages for user contingent because dbConn is null");

        List<UsrCntngntPckg> packages = findPackages(userContingentId, displayAllPackages, dbConn);

        // Sized to the package count because exactly one map is added per package, in the same
        // order as findPackages returned them.
        List<Map<String,Object>> ulPackages = new ArrayList(packages.size());
        // One formatter is created per call and shared by the notValidAfter and notValidBefore
        // entries of every row.
        SimpleDateFormat dateFormatYMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (UsrCntngntPckg package_ : packages) {
            Map<String, Object> usrCntngntPckgMap = new HashMap<>();
            // Each count entry shows unlimitedText when its unlimited flag is true and the count
            // as text otherwise. Example: ulSimpleSig false with simpleSig 12 gives "12", and
            // ulSimpleSig true gives unlimitedText whatever the count. The same rule repeats for
            // all fifteen kinds.
            usrCntngntPckgMap.put("simpleSig", package_.getUlSimpleSig() ? unlimitedText : package_.getSimpleSig().toString());
            usrCntngntPckgMap.put("advancedSig", package_.getUlAdvancedSig() ? unlimitedText : package_.getAdvancedSig().toString());
            usrCntngntPckgMap.put("advancedSealUi", package_.getUlAdvancedSealUi() ? unlimitedText : package_.getAdvancedSealUi().toString());
            usrCntngntPckgMap.put("advancedSealApi", package_.getUlAdvancedSealApi() ? unlimitedText : package_.getAdvancedSealApi().toString());
            usrCntngntPckgMap.put("qualifiedSealIdUi", package_.getUlQualSealIdUi() ? unlimitedText : package_.getQualifiedSealIdUi().toString());
            usrCntngntPckgMap.put("qualifiedSealIdApi", package_.getUlQualSealIdApi() ? unlimitedText : package_.getQualifiedSealIdApi().toString());
            usrCntngntPckgMap.put("qualifiedSig", package_.getUlQualifiedSig() ? unlimitedText : package_.getQualifiedSig().toString());
            usrCntngntPckgMap.put("qualifiedSealUi", package_.getUlQualifiedSealUi() ? unlimitedText : package_.getQualifiedSealUi().toString());
            usrCntngntPckgMap.put("qualifiedSealApi", package_.getUlQualifiedSealApi() ? unlimitedText : package_.getQualifiedSealApi().toString());
            usrCntngntPckgMap.put("simpleRmtSig", package_.getUlSimpleRmtSig() ? unlimitedText : package_.getSimpleRmtSig().toString());
            usrCntngntPckgMap.put("advancedRmtSig", package_.getUlAdvancedRmtSig() ? unlimitedText : package_.getAdvancedRmtSig().toString());
            usrCntngntPckgMap.put("qualifiedRmtSig", package_.getUlQualifiedRmtSig() ? unlimitedText : package_.getQualifiedRmtSig().toString());
            usrCntngntPckgMap.put("qualifiedRmtSeal", package_.getUlQualifiedRmtSeal() ? unlimitedText : package_.getQualifiedRmtSeal().toString());
            usrCntngntPckgMap.put("identification", package_.getUlIdentification() ? unlimitedText : package_.getIdentification().toString());
            usrCntngntPckgMap.put("sms", package_.getUlSms() ? unlimitedText : package_.getSms().toString());
            // The quantity is prefixed when one is set: userTypeQuantity 3 and name Pro give "3 x
            // Pro". A null quantity leaves just the name.
            usrCntngntPckgMap.put("name", (package_.getUserTypeQuantity() != null ? package_.getUserTypeQuantity() + " x " : "") + package_.getName());
            // An end date in the year isUnlimitedDate recognises marks an unlimited runtime. In
            // that case notValidAfter shows unlimitedText and isRuntimeUnlimited is true.
            // Otherwise the date is formatted as yyyy-MM-dd HH:mm:ss and the flag is false.
            boolean isUnlimited = isUnlimitedDate(package_.getNotValidAfter());
            usrCntngntPckgMap.put("notValidAfter", isUnlimited ? unlimitedText : dateFormatYMDHMS.format(package_.getNotValidAfter()));
            usrCntngntPckgMap.put("isRuntimeUnlimited", isUnlimited);
            usrCntngntPckgMap.put("notValidBefore", dateFormatYMDHMS.format(package_.getNotValidBefore()));

            // Pay type display name first, then " - ", then the runtime display name.
            usrCntngntPckgMap.put("type", PayType.toDisplayName(package_.getCntngntPayTypeId()) + " - " + RuntimeType.toDisplayName(package_.getRuntime()));
            usrCntngntPckgMap.put("deactivated", package_.getDeactivated().toString());
            usrCntngntPckgMap.put("usrcntngntpckgid", package_.getId().toString());
            usrCntngntPckgMap.put("cntngntpaytypeid", package_.getCntngntPayTypeId());
            usrCntngntPckgMap.put("runtimeid", package_.getRuntime());
            // renewable is the string "true" only for INVOICE packages and "false" for every other
            // pay type.
            usrCntngntPckgMap.put("renewable",Boolean.toString(package_.getCntngntPayTypeId().equals(PayType.INVOICE)));
            usrCntngntPckgMap.put("quantity", package_.getUserTypeQuantity());

            usrCntngntPckgMap.put("cntngntusertypeid", package_.getCntngntUserTypeId());

            // Titles come from the user type when the package has one, and from the contingent
            // template otherwise. On both paths a SecSignException or RestException is rethrown as
            // SQLException, which aborts the whole list rather than skipping one row.
            if(package_.getCntngntUserTypeId() != null){
                ContingentUserType cu;
                try{
                    cu = ServiceLocator.getInstance().getUserTypeService().getUserType(package_.getCntngntUserTypeId());
                } catch (SecSignException | RestException e) {
                    throw new SQLException("Can't get user type", e);
                }

                usrCntngntPckgMap.put("titleenglish", cu.getTitleEnglish());
                usrCntngntPckgMap.put("titlegerman", cu.getTitleGerman());
            } else {
                try {
                    CntngntTemplate cntngntTemplate = null;

                    // The template is first looked up by its stored id within the package's org.
                    // If there is no id or no match, it is looked up by the package name in the
                    // same org.
                    if (package_.getCntngntTemplateId() != null) {
                        cntngntTemplate = ServiceLocator.getInstance().getContingentTemplateService().findById(package_.getCntngntTemplateId(), package_.getOrgId());
                    }

                    if (cntngntTemplate == null) {
                        cntngntTemplate = ServiceLocator.getInstance().getContingentTemplateService().findByName(package_.getName(), package_.getOrgId());
                    }

                    // If neither lookup finds a template, the row gets no titleenglish or
                    // titlegerman key at all, so readers must treat those keys as optional.
                    if (cntngntTemplate != null) {
                        usrCntngntPckgMap.put("titleenglish", cntngntTemplate.getTitleEnglish());
                        usrCntngntPckgMap.put("titlegerman", cntngntTemplate.getTitleGerman());
                    }
                } catch (SecSignException | RestException e) {
                    throw new SQLException("Can't get user type", e);
                }
            }

            ulPackages.add(usrCntngntPckgMap);
        }

        return ulPackages;
    }

    /**
     * Returns the contingent's non-deactivated packages that pass the two date conditions against
     * the current time, earliest notValidAfter first. Unlike findPackages, it keeps packages whose
     * counts are exhausted. hasBoughtUserTypePackages and hasBoughtUserTypePackage build their
     * checks on this list.
     */
    @NotNull
    public List<UsrCntngntPckg> findValidPackages(@NotNull Long userContingentId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot get valid packages for user contingent because userContingentId is null");
        Objects.requireNonNull(dbConn, "Cannot get valid packages for user contingent because dbConn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        try {
            // A ValidationException from building the conditions is rethrown as SQLException,
            // matching the method's declared exception.
            criteria.addCondition("notValidBefore", 9, new Date());
            criteria.addCondition("notValidAfter", 7, new Date());

        } catch (ValidationException ex) {
            throw new SQLException("Can't set pattern condition", ex);
        }

        criteria.setOrderBy("notValidAfter ASC");
        criteria.setDeactivated(false);
        return findByExample(criteria, dbConn);
    }

    /**
     * Same selection as findValidPackages, narrowed to pay type DEMO. deactivateDemoPackages uses
     * it to decide which rows to switch off.
     */
    @NotNull
    public List<UsrCntngntPckg> findActiveDemoPackages(@NotNull Long userContingentId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot get active demo packages because userContingentId is null");
        Objects.requireNonNull(dbConn, "Cannot get active demo packages because dbConn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        criteria.setCntngntPayTypeId(PayType.DEMO);
        criteria.setDeactivated(false);

        try {
            criteria.addCondition("notValidBefore", 9, new Date());
            criteria.addCondition("notValidAfter", 7, new Date());
        } catch (ValidationException ex) {
            throw new SQLException("Can't set pattern condition", ex);
        }

        criteria.setOrderBy("notValidAfter ASC");

        return findByExample(criteria, dbConn);
    }

    /**
     * True if the contingent has any DEMO package at all, including deactivated or expired ones,
     * because neither state nor dates are in the criteria. It uses count instead of loading rows.
     */
    public boolean hasDemoPackages(@NotNull Long userContingentId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot check demo packages because userContingentId is null");
        Objects.requireNonNull(dbConn, "Cannot check demo packages because dbConn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        criteria.setCntngntPayTypeId(PayType.DEMO);

        return count(criteria, dbConn) > 0;
    }

    /**
     * True if any currently valid package has a user type, is not DEMO, and has a quantity that is
     * null or above zero. Example: one valid INVOICE package with a user type and quantity 0, plus
     * one DEMO package, gives false.
     */
    public boolean hasBoughtUserTypePackages(@NotNull Long userContingentId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot check bought user type packages because userContingentId is null");
        Objects.requireNonNull(dbConn, "Cannot check bought user type packages because dbConn is null");

        List<UsrCntngntPckg> validPackages = this.findValidPackages(userContingentId, dbConn);

        return validPackages.stream()
                .filter(pckg -> pckg.getCntngntUserTypeId() != null)
                .filter(pckg -> !PayType.DEMO.equals(pckg.getCntngntPayTypeId()))
                .filter(pckg -> pckg.getUserTypeQuantity() == null || pckg.getUserTypeQuantity() > 0)
                .count() > 0;
    }

    /**
     * Same test as hasBoughtUserTypePackages, restricted to one user type id. equals is called on
     * the argument, so packages without a user type never match. deactivateInvalidPackages calls
     * this after deactivating an expired package.
     */
    public boolean hasBoughtUserTypePackage(@NotNull Long userContingentId, @NotNull Long cntngntUserTypeId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(userContingentId, "Cannot check bought user type packages because userContingentId is null");
        Objects.requireNonNull(cntngntUserTypeId, "Cannot check bought user type packages because cntngntUserTypeId is null");
        Objects.requireNonNull(dbConn, "Cannot check bought user type packages because dbConn is null");

        List<UsrCntngntPckg> validPackages = this.findValidPackages(userContingentId, dbConn);

        return validPackages.stream()
                .filter(pckg -> cntngntUserTypeId.equals(pckg.getCntngntUserTypeId()))
                .filter(pckg -> !PayType.DEMO.equals(pckg.getCntngntPayTypeId()))
                .filter(pckg -> pckg.getUserTypeQuantity() == null || pckg.getUserTypeQuantity() > 0)
                .count() > 0;
    }

    /**
     * Finds an org's active DEMO packages whose reminder flag is still false and whose
     * notValidAfter meets a condition bounded by the current time and reminderWindowEnd. Once
     * markDemoReminderSent sets the flag, a package drops out of later results.
     */
    @NotNull
    public List<UsrCntngntPckg> findDemoPackagesForReminder(@NotNull Long orgId, @NotNull Date reminderWindowEnd, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get demo packages for reminder because orgId is null");
        Objects.requireNonNull(reminderWindowEnd, "Cannot get demo packages for reminder because reminderWindowEnd is null");
        Objects.requireNonNull(dbConn, "Cannot get demo packages for reminder because dbConn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setOrgId(orgId);
        criteria.setCntngntPayTypeId(PayType.DEMO);
        criteria.setDeactivated(false);
        criteria.setDemoReminderSent(false);

        try {
            // The condition takes two values, the current time and reminderWindowEnd, in that
            // order. A ValidationException becomes SQLException.
            criteria.addCondition("notValidAfter", 10, new Date(), reminderWindowEnd);
        } catch (ValidationException ex) {
            throw new SQLException("Can't set pattern condition", ex);
        }

        return findByExample(criteria, dbConn);
    }

    /**
     * Finds an org's still-active DEMO packages using one condition that compares notValidAfter
     * with the current time. The reminder flag is not part of the criteria, so reminded and
     * unreminded packages are both returned.
     */
    @NotNull
    public List<UsrCntngntPckg> findExpiredDemoPackages(@NotNull Long orgId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get expired demo packages because orgId is null");
        Objects.requireNonNull(dbConn, "Cannot get expired demo packages because dbConn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setOrgId(orgId);
        criteria.setCntngntPayTypeId(PayType.DEMO);
        criteria.setDeactivated(false);

        try {
            criteria.addCondition("notValidAfter", 9, new Date());
        } catch (ValidationException ex) {
            throw new SQLException("Can't set pattern condition", ex);
        }

        return findByExample(criteria, dbConn);
    }

    /**
     * Date.getYear counts from 1900, so 8099 matches year 9999, the year of the fixed end date
     * that insertPackage writes for UNLIMITED runtimes. Only the year is compared, so any end date
     * within that year counts as unlimited.
     */
    private static boolean isUnlimitedDate(@NotNull Date date) {
        Objects.requireNonNull(date, "Cannot check if date is unlimted because date is null");
        return date.getYear() == 8099;
    }

    /**
     * Deletes by an example that carries only the id. The count returned by delete is not checked,
     * so an unknown id raises no error here.
     */
    public void deletePackage(@NotNull Long packageId, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot delete package because packageId is null");
        Objects.requireNonNull(dbConn, "Cannot delete package because dbConn is null");
        UsrCntngntPckg uc = new UsrCntngntPckg();
        uc.setId(packageId);
        delete(uc, dbConn);
    }

    /**
     * Package-private and final. It deletes every package of the contingent and returns the row
     * count that delete reports, which is zero when there were none.
     */
    final long deleteByUserContingent(@NotNull Long userContingentId, @NotNull Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(userContingentId, "Cannot delete package because userContingentId is null");
        Objects.requireNonNull(conn, "Cannot delete package because conn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setUserContingentId(userContingentId);
        return delete(criteria, conn);
    }

    /**
     * Writes deactivated true on the row with this id. Exactly one changed row is expected. Zero
     * changed rows, as with an unknown id, or more than one raise ServiceException after the
     * update has already run.
     */
    public void deactivatePackage(@NotNull Long packageId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot deactivate package because packageId is null");
        Objects.requireNonNull(conn, "Cannot deactivate package because conn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(packageId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setDeactivated(true);

        long changedRows = update(newValues, criteria, conn);

        if (changedRows == 1) {
            Logger.info("Deactivated UsrCntngntPckg with ID " + packageId);
        } else {
            throw new ServiceException("Could not deactivate UsrCntngntPckg with ID " + packageId + " because the"
                    + " update count is " + changedRows);
        }

    }

    /**
     * Sets demoReminderSent true for one package so that findDemoPackagesForReminder no longer
     * returns it. Like deactivatePackage, it requires exactly one changed row.
     */
    public void markDemoReminderSent(@NotNull Long packageId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot mark demo reminder because packageId is null");
        Objects.requireNonNull(conn, "Cannot mark demo reminder because conn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(packageId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setDemoReminderSent(true);

        long changedRows = update(newValues, criteria, conn);
        if (changedRows == 1) {
            Logger.info("Marked demo reminder as sent for UsrCntngntPckg with ID " + packageId);
        } else {
            throw new ServiceException("Could not mark demo reminder for UsrCntngntPckg with ID " + packageId + " because the"
                    + " update count is " + changedRows);
        }
    }

    /**
     * Deactivates each currently valid, active DEMO package of the contingent, one at a time,
     * through deactivatePackage. An empty result is only logged. If one deactivation throws, the
     * loop stops, and packages handled before it have already been updated on the same connection.
     */
    public void deactivateDemoPackages(@NotNull Long userContingentId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(userContingentId, "Cannot deactivate demo packages because userContingentId is null");
        Objects.requireNonNull(conn, "Cannot deactivate demo packages because conn is null");
        List<UsrCntngntPckg> activeDemoPackages = this.findActiveDemoPackages(userContingentId, conn);
        if (activeDemoPackages.isEmpty()) {
            Logger.info("No active demo packages to deactivate for user contingent " + userContingentId + ".");
        }
        for (UsrCntngntPckg demoPackage : activeDemoPackages) {
            Logger.info("Will deactivate active demo package " + demoPackage.getId() + " for user contingent " + userContingentId + ".");
            this.deactivatePackage(demoPackage.getId(), conn);
        }
    }

    /**
     * Clears cntngntTemplateId on every package that points at the template, so the template can
     * be deleted afterwards. Any number of changed rows, including zero, is accepted and only
     * logged.
     */
    public void removeTemplateReferences(@NotNull Long cntngntTemplateId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(cntngntTemplateId, "Cannot remove template references because cntngntTemplateId is null");
        Objects.requireNonNull(conn, "Cannot remove template references because conn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setCntngntTemplateId(cntngntTemplateId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setCntngntTemplateId(null);
        // Besides setting the field to null, the column is named in setNullColumns, which no other
        // update in this class uses. The remaining updates only set the fields they change.
        newValues.setNullColumns(new String[]{"cntngntTemplateId"});
        long changedRows = update(newValues, criteria, conn);
        if (changedRows > 0) {
            Logger.info("Removed template reference from " + changedRows + " UsrCntngntPckg rows before deleting template " + cntngntTemplateId);
        } else {
            Logger.info("No UsrCntngntPckg rows referenced template " + cntngntTemplateId + " before deletion.");
        }
    }

    /**
     * Reads the current row and writes the opposite deactivated value: a package with deactivated
     * false gets true, and one with true gets false. The variable activated holds that negated
     * flag and is stored as the new deactivated value. Exactly one changed row is required.
     */
    public void togglePackageActive(@NotNull Long packageId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot activate/deactivate package because packageId is null");
        Objects.requireNonNull(conn, "Cannot activate/deactivate package because conn is null");

        UsrCntngntPckg packByKey = findById(packageId, conn);
        boolean activated = !packByKey.getDeactivated();

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(packageId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setDeactivated(activated);
        long changedRows = update(newValues, criteria, conn);

        if (changedRows == 1) {
            Logger.info("Set Deactivated UsrCntngntPckg with ID " + packageId + " to " + activated);
        } else {
            throw new ServiceException("Could not deactivate/activate UsrCntngntPckg with ID " + packageId + " because the"
                    + " update count is " + changedRows);
        }
    }

    /**
     * Sets deactivated false on one package and requires exactly one changed row. Unlike
     * togglePackageActive, it does not read the row first.
     */
    public void activatePackage(@NotNull Long packageId, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot activate package because packageId is null");
        Objects.requireNonNull(conn, "Cannot activate package because conn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(packageId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setDeactivated(false);
        long changedRows = update(newValues, criteria, conn);

        if (changedRows == 1) {
            Logger.info("Activated UsrCntngntPckg with ID " + packageId);
        } else {
            throw new ServiceException("Could not activate UsrCntngntPckg with ID " + packageId + " because the"
                    + " update count is " + changedRows);
        }
    }

    /**
     * Writes currentPeriodEnd as the package's notValidAfter, which moves the end of its validity
     * window. Exactly one changed row is required.
     */
    public void updateNotValidAfter(@NotNull Long packageId, @NotNull Date currentPeriodEnd, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(packageId, "Cannot update current period end for package because packageId is null");
        Objects.requireNonNull(currentPeriodEnd, "Cannot update current period end for package because currentPeriodEnd is null");
        Objects.requireNonNull(conn, "Cannot update current period end for package because conn is null");

        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(packageId);
        UsrCntngntPckg newValues = new UsrCntngntPckg();
        newValues.setNotValidAfter(currentPeriodEnd);
        long changedRows = update(newValues, criteria, conn);

        if (changedRows == 1) {
            Logger.info("Updated NotValidAfter for UsrCntngntPckg with ID " + packageId + " to " + currentPeriodEnd);
        } else {
            throw new ServiceException("Could not update NotValidAfter for UsrCntngntPckg with ID " + packageId + " because the"
                    + " update count is " + changedRows);
        }
    }

    /**
     * Applies a quantity change to an existing package using the template's per-unit counts, then
     * stores newQuantity as userTypeQuantity. quantityChange and newQuantity are used as given;
     * neither is compared with the package's current quantity.
     */
    public void changeQuantity(@NotNull UsrCntngntPckg pa, @NotNull CntngntTemplate template, int quantityChange, int newQuantity, @NotNull Connection conn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(pa, "Cannot change quantitiy for package because pa is null");
        Objects.requireNonNull(template, "Cannot change quantitiy for package because template is null");
        Objects.requireNonNull(conn, "Cannot change quantitiy for package because conn is null");
        
        // newQuantity 0 takes precedence over quantityChange. The package is only deactivated and
        // its counts stay as they are, even when quantityChange is non-zero.
        if(newQuantity == 0 ){
            Logger.info("The Quantity has changed to 0. Deactivating package.");
            deactivatePackage(pa.getId(), conn);

        }else if(quantityChange > 0) {
            // For a positive change, each template count above zero is added times quantityChange.
            // Example: template simpleSig 10 with quantityChange 2 adds 20 to simpleSig.
            Logger.info("Increasing quantity for Package " + pa.getName() + " by " + quantityChange);
            // Create the criteria for the UsrCntngntPckg
            UsrCntngntPckg criteria = new UsrCntngntPckg();
            criteria.setId(pa.getId());

            List<String> quantityColumns = new ArrayList<>();
            List<Long> quantityValues = new ArrayList<>();

            // Collect only quantity-related fields
            collectQuantityColumns(template, quantityColumns, quantityValues, quantityChange);

            Logger.info("Adding to Columns " + quantityColumns + " with values " + quantityValues);

            // Both lists are filled together, so either both are empty or neither is. Empty lists
            // mean the template has no count above zero.
            if(!quantityColumns.isEmpty() && !quantityValues.isEmpty()){
                // Execute the modification
                int rowCount = addToColumns(criteria, quantityColumns, quantityValues, conn);

                // Validate the update
                if (rowCount != 1) {
                    throw new ServiceException("Changing the UsrCntngntPckg with ID " + pa.getId() + " can't be processed because the changed row count is " + rowCount);
                }
            } else {
                Logger.info("No Value to update in package. Maybe only unlimited values are used.");
            }
        } else if (quantityChange < 0) {

            // A negative change runs the same addToColumns call with negative values. Example:
            // quantityChange -2 with template sms 5 adds -10 to sms, which lowers it.
            Logger.info("Decreasing quantity for Package " + pa.getName() + " by " + quantityChange);
            // Create the criteria for the UsrCntngntPckg
            UsrCntngntPckg criteria = new UsrCntngntPckg();
            criteria.setId(pa.getId());

            List<String> quantityColumns = new ArrayList<>();
            List<Long> quantityValues = new ArrayList<>();

            // Collect only quantity-related fields
            collectQuantityColumns(template, quantityColumns, quantityValues, quantityChange);

            Logger.info("Subtracting from Columns " + quantityColumns + " with values " + quantityValues);

            if(!quantityColumns.isEmpty() && !quantityValues.isEmpty()){
                // Execute the modification
                int rowCount = addToColumns(criteria, quantityColumns, quantityValues, conn);

                // Validate the update
                if (rowCount != 1) {
                    throw new ServiceException("Changing the UsrCntngntPckg with ID " + pa.getId() +
                            " can't be processed because the changed row count is " + rowCount);
                }
            } else {
                Logger.info("No Value to update in package. Maybe only unlimited values are used.");
            }
        } else {
            // quantityChange 0 with a non-zero newQuantity changes no counts; only
            // userTypeQuantity is rewritten below.
            Logger.info("No change in quantity.");
        }

        // This runs on every path, including after deactivation. Unlike the other updates in this
        // method, its returned row count is not checked.
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setId(pa.getId());
        UsrCntngntPckg newValues = new UsrCntngntPckg();

        newValues.setUserTypeQuantity(newQuantity);
        update(newValues, criteria, conn);

    }

    // Helper method to collect column names and values
    private static void collectQuantityColumns(@NotNull CntngntTemplate template, @NotNull List<String> columnNames, @NotNull List<Long> increaseValues, int quantityChange) {
        // columnNames and increaseValues are filled in step, so index i of one matches index i of
        // the other. Template fields that are null or 0 are skipped, so those columns are never
        // touched.
        Objects.requireNonNull(template, "Can't get column and values with changes because template is null");
        Objects.requireNonNull(columnNames, "Can't get column and values with changes because columnNames is null");
        Objects.requireNonNull(increaseValues, "Can't get column and values with changes because increaseValues is null");

        // For each template field > 0, add its column and the value scaled by the quantity change

        if (template.getSimpleSig() != null && template.getSimpleSig() > 0) {
            columnNames.add("simpleSig");
            increaseValues.add(template.getSimpleSig() * quantityChange);
        }
        if (template.getAdvancedSig() != null && template.getAdvancedSig() > 0) {
            columnNames.add("advancedSig");
            increaseValues.add(template.getAdvancedSig() * quantityChange);
        }
        if (template.getAdvancedSealUi() != null && template.getAdvancedSealUi() > 0) {
            columnNames.add("advancedSealUi");
            increaseValues.add(template.getAdvancedSealUi() * quantityChange);
        }
        if (template.getAdvancedSealApi() != null && template.getAdvancedSealApi() > 0) {
            columnNames.add("advancedSealApi");
            increaseValues.add(template.getAdvancedSealApi() * quantityChange);
        }
        if (template.getQualifiedSealIdUi() != null && template.getQualifiedSealIdUi() > 0) {
            columnNames.add("qualifiedSealIdUi");
            increaseValues.add(template.getQualifiedSealIdUi() * quantityChange);
        }
        if (template.getQualifiedSealIdApi() != null && template.getQualifiedSealIdApi() > 0) {
            columnNames.add("qualifiedSealIdApi");
            increaseValues.add(template.getQualifiedSealIdApi() * quantityChange);
        }
        if (template.getQualifiedSig() != null && template.getQualifiedSig() > 0) {
            columnNames.add("qualifiedSig");
            increaseValues.add(template.getQualifiedSig() * quantityChange);
        }
        if (template.getQualifiedSealUi() != null && template.getQualifiedSealUi() > 0) {
            columnNames.add("qualifiedSealUi");
            increaseValues.add(template.getQualifiedSealUi() * quantityChange);
        }
        if (template.getQualifiedSealApi() != null && template.getQualifiedSealApi() > 0) {
            columnNames.add("qualifiedSealApi");
            increaseValues.add(template.getQualifiedSealApi() * quantityChange);
        }
        if (template.getSimpleRmtSig() != null && template.getSimpleRmtSig() > 0) {
            columnNames.add("simpleRmtSig");
            increaseValues.add(template.getSimpleRmtSig() * quantityChange);
        }
        if (template.getAdvancedRmtSig() != null && template.getAdvancedRmtSig() > 0) {
            columnNames.add("advancedRmtSig");
            increaseValues.add(template.getAdvancedRmtSig() * quantityChange);
        }
        if (template.getQualifiedRmtSig() != null && template.getQualifiedRmtSig() > 0) {
            columnNames.add("qualifiedRmtSig");
            increaseValues.add(template.getQualifiedRmtSig() * quantityChange);
        }
        if (template.getQualifiedRmtSeal() != null && template.getQualifiedRmtSeal() > 0) {
            columnNames.add("qualifiedRmtSeal");
            increaseValues.add(template.getQualifiedRmtSeal() * quantityChange);
        }
        if (template.getIdentification() != null && template.getIdentification() > 0) {
            columnNames.add("identification");
            increaseValues.add(template.getIdentification() * quantityChange);
        }
        if (template.getSms() != null && template.getSms() > 0) {
            columnNames.add("sms");
            increaseValues.add(template.getSms() * quantityChange);
        }
    }

    /**
     * Deletes every package with this stripeSubId, across all contingents and orgs, and logs how
     * many rows were removed. Zero rows is accepted.
     */
    public void deleteByStripeSubId(@NotNull Long stripeSubId, @NotNull Connection dbConn)
            throws SQLException, ServiceException {
        Objects.requireNonNull(stripeSubId, "stripeSubId is null");
        Objects.requireNonNull(dbConn, "dbConn is null");
        UsrCntngntPckg criteria = new UsrCntngntPckg();
        criteria.setStripeSubId(stripeSubId);
        long deletedCount = delete(criteria, dbConn);
        Logger.info("Deleted " + deletedCount + " UsrCntngntPckg for StripeSubId " + stripeSubId);
    }

    /**
     * Static method that builds and inserts a new package from a template. It gets its own DAO
     * from DaoFactory because there is no instance. Every count is the template count times
     * quantity, userTypeQuantity is quantity, and the unlimited flags are copied unchanged.
     * notValidBefore defaults to now, and notValidAfter follows from pay type and runtime.
     * ValidationException and SQLException from insert become ServiceException.
     */
    public static void insertPackage(@NotNull CntngntTemplate template,
                                     @NotNull String name,
                                     @Nullable Long stripeTAId,
                                     @NotNull Long createdByUserId,
                                     @NotNull Long orgId,
                                     @Nullable Long stripeSubId,
                                     @Nullable Date currentPeriodEnd,
                                     @Nullable String stripeSubItemId,
                                     int quantity,
                                     @NotNull Long userContingentId,
                                     @Nullable Date notValidBefore,
                                     @NotNull Connection connection) throws ServiceException{
        Objects.requireNonNull(template, "Cannot insert UsrCntngntPckg because template is null");
        Objects.requireNonNull(name, "Cannot insert UsrCntngntPckg because name is null");
        Objects.requireNonNull(createdByUserId, "Cannot insert UsrCntngntPckg because userIdId is null");
        Objects.requireNonNull(orgId, "Cannot insert UsrCntngntPckg because orgId is null");
        Objects.requireNonNull(userContingentId, "Cannot insert UsrCntngntPckg because userContingentId is null");
        Objects.requireNonNull(connection, "Cannot insert UsrCntngntPckg because conn is null");

        UserContingentPackageDao ucpDao = DaoFactory.getDao(UserContingentPackageDao.class);

        UsrCntngntPckg ucPkg = new UsrCntngntPckg();
        ucPkg.setCreatedBy(createdByUserId);
        ucPkg.setOrgId(orgId);
        ucPkg.setDateCreated(new Date());
        ucPkg.setName(name);
        ucPkg.setUserContingentId(userContingentId);
        ucPkg.setStripeSubId(stripeSubId);
        ucPkg.setStripeTAId(stripeTAId);
        ucPkg.setCntngntUserTypeId(template.getCntngntUserTypeId());
        ucPkg.setCntngntPayTypeId(template.getCntngntPayTypeId());
        // The template key is stored so that findPackageDisplayRows can later find titles by id
        // before falling back to the package name.
        ucPkg.setCntngntTemplateId(template.getTemplateKey());
        ucPkg.setDeactivated(false);
        // Example: template simpleSig 50 with quantity 3 gives 150. A count is scaled even when
        // its unlimited flag is set, because flags and counts are copied independently.
        ucPkg.setSimpleSig(template.getSimpleSig() * quantity);
        ucPkg.setAdvancedSig(template.getAdvancedSig() * quantity);
        ucPkg.setAdvancedSealUi(template.getAdvancedSealUi() * quantity);
        ucPkg.setAdvancedSealApi(template.getAdvancedSealApi() * quantity);
        ucPkg.setQualifiedSealIdUi(template.getQualifiedSealIdUi() * quantity);
        ucPkg.setQualifiedSealIdApi(template.getQualifiedSealIdApi() * quantity);
        ucPkg.setQualifiedSig(template.getQualifiedSig() * quantity);
        ucPkg.setQualifiedSealUi(template.getQualifiedSealUi() * quantity);
        ucPkg.setQualifiedSealApi(template.getQualifiedSealApi() * quantity);
        ucPkg.setSimpleRmtSig(template.getSimpleRmtSig() * quantity);
        ucPkg.setAdvancedRmtSig(template.getAdvancedRmtSig() * quantity);
        ucPkg.setQualifiedRmtSig(template.getQualifiedRmtSig() * quantity);
        ucPkg.setQualifiedRmtSeal(template.getQualifiedRmtSeal() * quantity);
        ucPkg.setIdentification(template.getIdentification() * quantity);
        ucPkg.setSms(template.getSms() * quantity);
        ucPkg.setUlSimpleSig(template.getUlSimpleSig());
        ucPkg.setUlAdvancedSig(template.getUlAdvancedSig());
        ucPkg.setUlAdvancedSealUi(template.getUlAdvancedSealUi());
        ucPkg.setUlAdvancedSealApi(template.getUlAdvancedSealApi());
        ucPkg.setUlQualSealIdUi(template.getUlQualSealIdUi());
        ucPkg.setUlQualSealIdApi(template.getUlQualSealIdApi());
        ucPkg.setUlQualifiedSig(template.getUlQualifiedSig());
        ucPkg.setUlQualifiedSealUi(template.getUlQualifiedSealUi());
        ucPkg.setUlQualifiedSealApi(template.getUlQualifiedSealApi());
        ucPkg.setUlSimpleRmtSig(template.getUlSimpleRmtSig());
        ucPkg.setUlAdvancedRmtSig(template.getUlAdvancedRmtSig());
        ucPkg.setUlQualifiedRmtSig(template.getUlQualifiedRmtSig());
        ucPkg.setUlQualifiedRmtSeal(template.getUlQualifiedRmtSeal());
        ucPkg.setUlIdentification(template.getUlIdentification());
        ucPkg.setUlSms(template.getUlSms());
        ucPkg.setRuntime(template.getRuntime());
        ucPkg.setStripeSubItemId(stripeSubItemId);
        ucPkg.setUserTypeQuantity(quantity);

        // handle notValidBefore
        if (notValidBefore != null) {
            ucPkg.setNotValidBefore(notValidBefore);
        } else {
            // A null start means the package is valid from the moment of insertion. dateCreated
            // holds its own timestamp, taken a few steps earlier.
            ucPkg.setNotValidBefore(new Date());
        }

        // handle notValidAfter
        if (template.getCntngntPayTypeId().equals(PayType.DEMO) && template.getRuntime().equals(RuntimeType.MONTHLY)) {
            // DEMO with MONTHLY runtime ends one month after the start. The reminder flag starts
            // false so findDemoPackagesForReminder can pick the package up later.
            ucPkg.setNotValidAfter(DateUtils.addMonths(ucPkg.getNotValidBefore(), 1));
            ucPkg.setDemoReminderSent(false);
        } else if ((template.getRuntime().equals(RuntimeType.MONTHLY)|| template.getRuntime().equals(RuntimeType.YEARLY)) && template.getCntngntPayTypeId().equals(PayType.STRIPE)) {
            // STRIPE with MONTHLY or YEARLY runtime takes its end date from currentPeriodEnd. A
            // null value aborts before anything is inserted.
            if (currentPeriodEnd != null) {
                ucPkg.setNotValidAfter(currentPeriodEnd);
            } else {
                throw new ServiceException("Can't set notValidAfter date for new package because currentPeriodEnd is null");
            }
        } else if (template.getRuntime().equals(RuntimeType.YEARLY) && template.getCntngntPayTypeId().equals(PayType.INVOICE)) {
            // INVOICE with YEARLY runtime ends 365 days after the start, not one calendar year
            // later. Across a leap day, the end therefore falls one calendar day earlier.
            ucPkg.setNotValidAfter(DateUtils.addDays(ucPkg.getNotValidBefore(), 365));
        } else if (template.getRuntime().equals(RuntimeType.UNLIMITED)){
            try {
                // This branch is checked only after the ones above, so UNLIMITED applies to any
                // pay type. The resulting year is the one isUnlimitedDate tests for.
                ucPkg.setNotValidAfter(DateUtils.parseDate("31.12.9999 00:00:00"));
            } catch (ParseException e) {
                throw new ServiceException("Can't set notValidAfter date", e);
            }
        } else {
            // Every other combination, such as DEMO with YEARLY or INVOICE with MONTHLY, throws,
            // and nothing is inserted.
            throw new ServiceException("Can't set setNotValidAfter date for package");
        }

        try {
            ucpDao.insert(ucPkg, connection);
        } catch (ValidationException | SQLException ex) {
            throw new ServiceException("Can't insert UsrCntngntPckg", ex);
        }

        Logger.info("Inserted UsrCntngntPckg: " + ucPkg);
    }

    /**
     * For one org, deactivates every active INVOICE package selected by a condition that compares
     * notValidAfter with the current time. Then, for each package with a user type, it removes the
     * contingent admin's user groups unless another valid bought package of that user type
     * remains. The first failure stops the loop, and earlier packages stay handled.
     */
    public void deactivateInvalidPackages(@NotNull Long orgId, Connection conn) throws ServiceException, SQLException, ValidationException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot deactivate invalid packages and remove user groups because orgId is null");
        Objects.requireNonNull(conn, "Cannot deactivate invalid packages and remove user groups because conn is null");

        UsrCntngntPckg pkgCriteria = new UsrCntngntPckg();
        pkgCriteria.setOrgId(orgId);
        pkgCriteria.setDeactivated(false);


        // addCondition is not wrapped here; its ValidationException propagates because this method
        // declares it.
        pkgCriteria.addCondition("notValidAfter", 9, new Date());
        pkgCriteria.setCntngntPayTypeId(PayType.INVOICE);
        List<UsrCntngntPckg> packagesToDeactivate = this.findByExample(pkgCriteria, conn);

        if (packagesToDeactivate.isEmpty()) {
            Logger.info("No packages to deactivate");
        }

        for (UsrCntngntPckg pkg : packagesToDeactivate) {
            Logger.info("Will deactivate the package " + pkg);
            // Deactivating before the check below keeps this package out of
            // hasBoughtUserTypePackage, because findValidPackages only returns packages with
            // deactivated false.
            this.deactivatePackage(pkg.getId(), conn);

            // Check if the user contingent has another valid bought package of the same user type
            if (pkg.getCntngntUserTypeId() == null) {
                Logger.info("Expired invoice package " + pkg.getId() + " has no user type, so no user groups are removed.");
            } else if (!this.hasBoughtUserTypePackage(pkg.getUserContingentId(), pkg.getCntngntUserTypeId(), conn)) {
                // User groups are removed for the user that getAdmin returns on the package's
                // contingent, scoped to the user type and the org. A SecSignException becomes
                // ServiceException.
                UserContingentBl ucbl = DaoFactory.getDao(UserContingentBl.class);
                UserContingent uc = ucbl.findById(pkg.getUserContingentId(), conn);
                Long userId = uc.getAdmin();
                Logger.info("There is no valid package for the user, so we remove the user groups for " + pkg);
                UserContingentManager ucm = ServiceLocator.getInstance().getUserContingentManager();
                try {
                    ucm.removeUserGroups(userId, pkg.getCntngntUserTypeId(), orgId);
                } catch (SecSignException ex) {
                    throw new ServiceException("Can't remove user groups", ex);
                }
            } else {
                Logger.info("Keeping user groups for expired invoice package " + pkg.getId()
                        + " because user contingent " + pkg.getUserContingentId() + " still has a valid bought package for user type "
                        + pkg.getCntngntUserTypeId() + '.');
            }
        }
    }

    /**
     * Uses the same selection as deactivateInvalidPackages. After each deactivation it may cancel
     * API package bookings for the org instead of removing user groups.
     */
    public void deactivateInvalidTenantApiPackages(@NotNull Long orgId, @NotNull Connection conn) throws ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(orgId, "Cannot deactivate invalid tenant API packages because orgId is null");
        Objects.requireNonNull(conn, "Cannot deactivate invalid tenant API packages because conn is null");

        UsrCntngntPckg pkgCriteria = new UsrCntngntPckg();
        pkgCriteria.setOrgId(orgId);
        pkgCriteria.setDeactivated(false);
        pkgCriteria.setCntngntPayTypeId(PayType.INVOICE);
        pkgCriteria.addCondition("notValidAfter", 9, new Date());

        List<UsrCntngntPckg> packagesToDeactivate = this.findByExample(pkgCriteria, conn);
        if (packagesToDeactivate.isEmpty()) {
            Logger.info("No invalid invoice subscription packages to deactivate on tenant");
        }

        for (UsrCntngntPckg pkg : packagesToDeactivate) {
            Logger.info("Will deactivate the tenant package " + pkg);
            this.deactivatePackage(pkg.getId(), conn);

            // Cancellation happens only when the package has a user type that uses a starter
            // contingent and hasNextYearPackage finds no follow-up INVOICE package of that type.
            if (this.shouldCancelApiBooking(pkg, conn)) {
                try {
                    ContingentUserType userType = ServiceLocator.getInstance().getUserTypeService().getUserType(pkg.getCntngntUserTypeId());

                    // Group names are looked up by the user type's contingent id and mapped to API
                    // package bindings by the user type's name. Those bindings are then cancelled
                    // for the org under the current request context.
                    List<String> apiTemplates = ServiceLocator.getInstance().getUserTypeGroupService().findGroupNames(
                            userType.getContingentId(), false);

                    List<PortalApiGroup> apiTemplatesTB = ServiceLocator.getInstance().getUserContingentManager().getApiPackageBindings(userType.getName(), apiTemplates);

                    ServiceLocator.getInstance().getApiPackageService().cancelPackages(apiTemplatesTB, orgId, RequestContext.getCurrent());

                } catch (SecSignException | WorkflowException ex) {
                    throw new ServiceException("Can't cancel API package booking for expired package " + pkg.getId(), ex);
                }
            }
        }
    }

    /**
     * Returns false for packages without a user type, and for user types whose
     * usesStarterContingent is not TRUE, null included. Otherwise it returns true when
     * hasNextYearPackage finds no follow-up package. Service failures become ServiceException.
     */
    private final boolean shouldCancelApiBooking(@NotNull UsrCntngntPckg expiredPackage, @NotNull Connection conn)
            throws SQLException, ServiceException {
        Objects.requireNonNull(expiredPackage, "Cannot check if API package booking should be cancelled because expiredPackage is null");
        Objects.requireNonNull(conn, "Cannot check if API package booking should be cancelled because conn is null");

        Long userTypeId = expiredPackage.getCntngntUserTypeId();
        if (userTypeId == null) {
            return false;
        }

        ContingentUserType userType;
        try {
            userType = ServiceLocator.getInstance().getUserTypeService().getUserType(userTypeId);
        } catch (SecSignException | RestException ex) {
            throw new ServiceException("Can't get user type for expired package " + expiredPackage.getId(), ex);
        }

        if (!Boolean.TRUE.equals(userType.getUsesStarterContingent())) {
            return false;
        }

        return !this.hasNextYearPackage(expiredPackage, conn);
    }

    /**
     * Counts other active INVOICE packages with the same org, contingent and user type. It uses
     * one condition on id against the expired package's id and one on notValidAfter against its
     * end date. Any match means true.
     */
    private final boolean hasNextYearPackage(@NotNull UsrCntngntPckg expiredPackage, @NotNull Connection conn)
            throws SQLException, ServiceException {
        Objects.requireNonNull(expiredPackage, "Cannot check next year package because expiredPackage is null");
        Objects.requireNonNull(conn, "Cannot check next year package because conn is null");

        UsrCntngntPckg ucCriteria = new UsrCntngntPckg();
        ucCriteria.setOrgId(expiredPackage.getOrgId());
        ucCriteria.setUserContingentId(expiredPackage.getUserContingentId());
        ucCriteria.setCntngntUserTypeId(expiredPackage.getCntngntUserTypeId());
        ucCriteria.setCntngntPayTypeId(PayType.INVOICE);
        ucCriteria.setDeactivated(false);

        try {
            // A ValidationException from these conditions becomes ServiceException, which the
            // callers already declare.
            ucCriteria.addCondition("id", 11, expiredPackage.getId());
            ucCriteria.addCondition("notValidAfter", 6, expiredPackage.getNotValidAfter());
        } catch (ValidationException ex) {
            throw new ServiceException("Can't check if there is already an invoice package for the next year", ex);
        }

        return count(ucCriteria, conn) > 0;
    }

    /**
     * Inserts a package that the caller built, after overwriting its userContingentId, orgId,
     * createdBy and dateCreated. The caller's object is changed in place, and any earlier values
     * in those fields are lost. ServiceException, ValidationException and SQLException are
     * rethrown as WorkflowException carrying the original message.
     */
    public void addCustomPackage(@NotNull UsrCntngntPckg ucToCreatePckg, @NotNull Long userContingentId, @NotNull Long createdByUserIdId, @NotNull Long orgId, @NotNull Connection dbConn) throws WorkflowException {
        Objects.requireNonNull(ucToCreatePckg, "Cannot insert custom package because ucToCreatePckg is null");
        Objects.requireNonNull(userContingentId, "Cannot insert custom package because userContingentId is null");
        Objects.requireNonNull(createdByUserIdId, "Cannot insert custom package because createdByUserIdId is null");
        Objects.requireNonNull(orgId, "Cannot insert custom package because orgId is null");
        Objects.requireNonNull(dbConn, "Cannot insert custom package because dbConn is null");
        ucToCreatePckg.setUserContingentId(userContingentId);
        ucToCreatePckg.setOrgId(orgId);
        ucToCreatePckg.setCreatedBy(createdByUserIdId);
        ucToCreatePckg.setDateCreated(new Date());

        try {
            insert(ucToCreatePckg, dbConn);
        } catch (ServiceException | ValidationException | SQLException ex) {
            throw new WorkflowException("Can't create new contingent package: " + ex.getMessage(), ex);
        }
        Logger.info("Added custom package: " + ucToCreatePckg);
    }
}
