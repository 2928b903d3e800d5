/*
 * Reads, filters, activates and deletes the soft sign units of an organization through
 * OrgConfigService, passing the SOFT_SIGNUNIT_CONFIG type with each call. Several list methods
 * pass callbacks that receive an org wrapper, whose orgId the query uses. Those callbacks rethrow
 * the SoftSignUnitDao's checked exceptions as ArchiveStateException. Lookups go by id, by userIdId
 * limited to active units, by name or by a SoftSignUnitIdProf pattern. The pattern builder turns a
 * map of request properties into such a pattern, which listSoftSignUnits and countSoftSignUnits
 * then run. It covers validity ranges, an active cert profile subselect, user or authentication
 * limits, a holder name filter and an order clause. Queries share the injected request Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SoftSignUnitService2 {
    @Injected
    private Connection connection;
    @Injected
    private OrgConfigService dataService;
    @Injected
    private CertProfileService profileIdResolver;

    /**
     * Looked up from the repository registry on each call and cast to the concrete DAO type for
     * its soft sign unit specific methods.
     */
    private final SoftSignUnitDao getSoftSignUnitDao() {
        return (SoftSignUnitDao) OrgConfigService.repositoryOf(SoftSignUnit.class);
    }

    /**
     * A non-empty stored name wins, and an empty string counts as missing. Otherwise the
     * certificate's subject common name is used. A certificate that cannot be parsed is logged and
     * yields null, as does a null unit.
     */
    public String getSealName(SoftSignUnit softSignUnit) {
        if (softSignUnit == null) {
            return null;
        }

        // get name from the stored field first
        if (softSignUnit.getName() != null && !softSignUnit.getName().isEmpty()) {
            return softSignUnit.getName();
        }

        // if the field is empty, parse the certificate and try to deduce it
        try {
            return new Certificate2(softSignUnit.getCertificate()).getSubjectName().getCommonName();
        } catch (ParseException e) {
            Logger.error(e, "Could not parse certificate for seal with ID " + softSignUnit.getId());
        }

        return null;
    }

    /**
     * A null unit counts as not valid; otherwise both stored certificate bounds are checked
     * against the current time.
     */
    public boolean isWithinValidity(SoftSignUnit softSignUnit) {
        if (softSignUnit == null) {
            return false;
        } else {
            return DateUtils.isNowBetween(softSignUnit.getCertValidNotBefore(), softSignUnit.getCertValidNotAfter());
        }
    }

    /**
     * An explicit soft sign unit id takes precedence over userIdId; with neither,
     * ConfigLoadException is thrown.
     */
    public SoftSignUnit getSoftSignUnit(@NotNull SealRequest sealRequest, @NotNull Long orgId) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(sealRequest, "Cannot get signunits for seal config TO. SealRequest is null.");
        Objects.requireNonNull(sealRequest, "Cannot get signunits for seal config TO. Seal config in seal request is null.");
        Objects.requireNonNull(orgId, "Cannot get signunits for seal config TO. OrgId is null.");
        // The configTemplateId is used as the soft sign unit id and the configFolderId as the
        // userIdId; when both are set only the id route is taken.
        if (sealRequest.getConfigTemplateId() != null) {
            return getSoftSignUnitById(sealRequest.getConfigTemplateId(), orgId);
        }
        if (sealRequest.getConfigFolderId() != null) {
            return getSoftSignUnitByUserId(sealRequest.getConfigFolderId(), orgId);
        }
        throw new ConfigLoadException("Cannot load the signunit. Neither a sigunit ID nor a sigCert userIdId was specified by seal config.");
    }

    @NotNull
    public SoftSignUnit getSoftSignUnitById(@NotNull Long softSignUnitId, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {
        return (SoftSignUnit) dataService.getConfigById(softSignUnitId, orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, this.connection);
    }

    @NotNull
    public SoftSignUnit getSoftSignUnitByUserId(@NotNull Long userIdId, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {
        SoftSignUnit searchPattern = new SoftSignUnit();
        searchPattern.setUserIdId(userIdId);
        searchPattern.setOrgId(orgId);
        searchPattern.setActive(Boolean.TRUE);
        SoftSignUnit softSignUnit = CollectionUtil.getFirst(dataService.listConfigsByPattern(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, searchPattern, this.connection));

        if (softSignUnit == null) {
            throw new ArchiveStateException("Could not load the softsignunit for userIdId '" + userIdId + "'.");
        }
        return softSignUnit;
    }

    @NotNull
    public Certificate2 getCertificateOfSoftSignUnit(@NotNull Long softSignUnitId, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {

        SoftSignUnit selection = new SoftSignUnit();
        selection.setCertificate(new byte[0]);
        SoftSignUnit searchPattern = new SoftSignUnit();
        searchPattern.setSelectListPattern(selection);
        searchPattern.setId(softSignUnitId);

        SoftSignUnit softSignUnit = dataService.findConfigByPattern(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, searchPattern, this.connection);

        if (softSignUnit == null) {
            throw new WorkflowException("Could not load the softsignunit for userIdId '" + softSignUnitId + "' to get the certificate.");
        }
        try {
            return new Certificate2(softSignUnit.getCertificate());
        } catch (ParseException e) {
            throw new ServiceException("Could not parse a SoftSignUnit to generate a report from the database: " + e.getMessage(), e);
        }

    }

    public List<SoftSignUnit> findSoftSignUnitsByName(String name, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {
        SoftSignUnit filter = new SoftSignUnit();
        filter.setName(name);
        filter.setOrgId(orgId);
        return dataService.listConfigsByPattern(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, filter, this.connection);
    }

    @NotNull
    public List<SoftSignUnit> getActiveSoftSignUnits(@NotNull Long orgId, Boolean entityType) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get active soft signunits. OrgId is null.");

        SoftSignUnit criteria = new SoftSignUnit();
        criteria.setOrgId(orgId);
        criteria.setEntityType(entityType);
        criteria.setActive(Boolean.TRUE);
        return dataService.listConfigsByPattern(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, criteria, this.connection);
    }

    public List<SoftSignUnit> getAllSoftSignUnits(@NotNull Long currentUserId, @NotNull Long orgId) throws WorkflowException, SQLException, ServiceException {
        return getSoftSignUnitsForUser(currentUserId, orgId, null);
    }

    /**
     * The DAO is called with false, the user id, no group, the callback's org id, true, true and
     * the given isActive. getAllSoftSignUnits passes null for isActive.
     */
    public List<SoftSignUnit> getSoftSignUnitsForUser(@NotNull Long currentUserId, @NotNull Long orgId,
                                                      @Nullable Boolean isActive) throws SQLException, ServiceException, WorkflowException {
        return this.dataService.listConfigs(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            try {
                return getSoftSignUnitDao().findSoftSignUnits(false, currentUserId, null, org.getOrgId(),
                        true, true, isActive, connection);
            } catch (SQLException | ServiceException e) {
                throw new ArchiveStateException("Could not get active softsign units for user '" + currentUserId + "' and org '" + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * Differs from getSoftSignUnitsForUser only in passing false, false and a null active filter
     * to the DAO search.
     */
    public List<SoftSignUnit> getSoftSignUnitsIncludingInactive(@NotNull Long currentUserId, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {
        return dataService.listConfigs(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            try {
                return getSoftSignUnitDao().findSoftSignUnits(false, currentUserId, null, org.getOrgId(),
                        false, false, null, connection);
            } catch (SQLException | ServiceException e) {
                throw new ArchiveStateException("Could not get softsign units for user '" + currentUserId + "' and org '" + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * Passes true as the first DAO argument together with both the user and the group id, with the
     * same true, true flags as the user-only search.
     */
    public List<SoftSignUnit> getSoftSignUnitsForUserOrGroup(@Nullable Long currentUserId, @Nullable Long currentGroupId,
                                                             @NotNull Long orgId, @Nullable Boolean isActive) throws SQLException, ServiceException, WorkflowException {

        return this.dataService.listConfigs(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            try {
                return getSoftSignUnitDao().findSoftSignUnits(true, currentUserId, currentGroupId, org.getOrgId(),
                        true, true, isActive, connection);
            } catch (SQLException | ServiceException e) {
                throw new ArchiveStateException("Could not get any softsign units for user '" + currentUserId
                        + "' or group '" + currentGroupId + "' and org '" + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * The cast fixes the lambda's functional type for deleteConfigs. The DAO call itself gets only
     * the unit id and the connection; the org id appears only in the error message.
     */
    public void removeSoftSignUnit(@NotNull Long id, @NotNull Long orgId) throws ConfigException, ServiceException, SQLException, WorkflowException {

        this.dataService.deleteConfigs(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG,
                (ValueConsumer<OrgIdWrapper>) org -> {
                    try {
                        getSoftSignUnitDao().deleteActiveSignUnit(id, connection);
                    } catch (ServiceException | ValidationException | SQLException | WorkflowException e) {
                        throw new ArchiveStateException("Could not remove softsign unit with ID '" + id + "' in org '" + org.getOrgId() + "'.", e);
                    }
                }, connection);

    }

    /**
     * Does nothing when the unit already has the wanted state. Otherwise it writes a sparse update
     * holding the new active flag, plus the activation date fields that the DAO sets from the old
     * and new state.
     */
    public void setSoftSignUnitActive(@NotNull Long id, @NotNull Long orgId,
                                      boolean activate) throws WorkflowException, SQLException, ServiceException {
        SoftSignUnit softSignUnit = getSoftSignUnitById(id, orgId);

        boolean currentlyActive = softSignUnit.isActive();

        if (activate == currentlyActive) {
            return;
        }

        SoftSignUnit newData = new SoftSignUnit();
        newData.setActive(activate);

        getSoftSignUnitDao().applyActivationDate(newData, activate, currentlyActive);

        dataService.updateConfigById(orgId, id, newData, ConfigType.SOFT_SIGNUNIT_CONFIG, connection);
    }

    /**
     * A null pattern gives an empty list without a query. The callback overwrites the pattern's
     * orgId with the callback's org id, so the caller's object is changed.
     */
    @NotNull
    public List<SoftSignUnitIdProf> listSoftSignUnits(@Nullable SoftSignUnitIdProf softSignUnitListPattern,
                                                      @NotNull Long orgId) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get list of soft sign units. OrgId is null.");

        if (softSignUnitListPattern == null) {
            return Collections.emptyList();
        }

        return dataService.listConfigs(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            softSignUnitListPattern.setOrgId(org.getOrgId());

            try {
                return DaoFactory.getDao(SoftSignUnitIdProfDao.class).
                        findByExample(softSignUnitListPattern, connection);
            } catch (SQLException e) {
                throw new ArchiveStateException("Could not get list of softsign units in org '" + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * Mirrors listSoftSignUnits: a null pattern counts as 0 without a query, and the pattern's
     * orgId is overwritten in the same way.
     */
    public long countSoftSignUnits(@Nullable SoftSignUnitIdProf softSignUnitListPattern,
                                   @NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get number of soft sign units. OrgId is null.");

        if (softSignUnitListPattern == null) {
            return 0;
        }

        return dataService.getLongValue(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            softSignUnitListPattern.setOrgId(org.getOrgId());

            try {
                return DaoFactory.getDao(SoftSignUnitIdProfDao.class).
                        count(softSignUnitListPattern, connection);
            } catch (SQLException e) {
                throw new ArchiveStateException("Could not get number of softsign units in org '" + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * orgId2 is the required scope handed to OrgConfigService, and the builder gets the callback's
     * org id for it. orgId is an optional extra restriction, added as an AND pattern when not
     * null.
     */
    public SoftSignUnitIdProf buildSoftSignUnitListPattern(Long forUserId, boolean inEverySection,
                                                           boolean skipSorting, boolean distinct, Long orgId,
                                                           Map<String, Object> proposedProperties,
                                                           Long currentlyLoggedInAuthenticationId,
                                                           @NotNull Long orgId2) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId2, "Cannot build soft sign unit list pattern. OrgId is null.");

        return dataService.getConfigValue(orgId2, ConfigType.SOFT_SIGNUNIT_CONFIG, org -> {
            try {
                return
                        buildSoftSignUnitIdProf(forUserId, inEverySection, skipSorting, distinct,
                                orgId, proposedProperties,
                                currentlyLoggedInAuthenticationId, org.getOrgId());
            } catch (ServiceException | WorkflowException e) {
                throw new ArchiveStateException("Could not build the SoftSignUnitIdProf pattern in org '"
                        + org.getOrgId() + "'.", e);
            }
        }, connection);
    }

    /**
     * The pattern is assembled step by step: validity conditions, then the active flag, the cert
     * profile subselect, user or authentication limits, the name filter and finally the ordering.
     * A WorkflowException, such as the billing year conflict, passes through unchanged. A
     * ValidationException from the pattern API becomes a ServiceException.
     */
    private final SoftSignUnitIdProf buildSoftSignUnitIdProf(Long forUserId, boolean inEverySection, boolean skipSorting, boolean distinct, Long orgId, Map<String, Object> proposedProperties, Long currentlyLoggedInAuthenticationId, Long orgId2) throws WorkflowException, ServiceException {


        final Boolean isActive = MapUtil.getBoolean(proposedProperties, "isActive");
        Date backupAfter;
        Date backupBefore;
        Date restoreAfter;
        Date restoreBefore;
        Long certBillingYear;

        // Each date key is parsed on its own so the error names the key; 400 is passed as the code
        // for a bad request value. backupAfter and backupBefore bound certValidNotBefore, and
        // restoreAfter and restoreBefore bound certValidNotAfter.
        try {
            backupAfter = MapUtil.getDate(proposedProperties, "certValidNotBeforeBegin");
        } catch (ParseException e) {
            throw new WorkflowException("Could not parse the specified certValidNotBeforeBegin date to filter SoftSignUnits: " + e.getMessage(), 400, e);
        }

        try {
            backupBefore = MapUtil.getDate(proposedProperties, "certValidNotBeforeEnd");
        } catch (ParseException e) {
            throw new WorkflowException("Could not parse the specified certValidNotBeforeEnd date to filter SoftSignUnits: " + e.getMessage(), 400, e);
        }

        try {
            restoreAfter = MapUtil.getDate(proposedProperties, "certValidNotAfterBegin");
        } catch (ParseException e) {
            throw new WorkflowException("Could not parse the specified certValidNotAfterBegin date to filter SoftSignUnits: " + e.getMessage(), 400, e);
        }

        try {
            restoreBefore = MapUtil.getDate(proposedProperties, "certValidNotAfterEnd");
        } catch (ParseException e) {
            throw new WorkflowException("Could not parse the specified certValidNotAfterEnd date to filter SoftSignUnits: " + e.getMessage(), 400, e);
        }

        certBillingYear = MapUtil.getLong(proposedProperties, "certBillingYear");


        // With skipSorting the property stays null and no order clause is set. Otherwise an empty
        // sortByColumn falls back to SoftSignUnitID.
        String sortUpProperty = null;
        if (!skipSorting) {
            sortUpProperty = StringUtils.defaultIfEmpty(MapUtil.getString(proposedProperties, "sortByColumn"), "SoftSignUnitID");
            // The column name is joined into the order text below, so only a letter or underscore
            // followed by letters, digits, underscores or dots is accepted.
            if (!sortUpProperty.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                throw new WorkflowException("The specified sortByColumn is not a valid column name to sort SoftSignUnits.", 400);
            }
        }
        // sortAsc defaults to descending for SoftSignUnitID, compared case-insensitively, and to
        // ascending for any other column. With no sort keys the clause is "SoftSignUnitID DESC";
        // with sortByColumn "holder" it is "holder ASC".
        final boolean sortUp = BooleanUtil.valueOrDefault(MapUtil.getBoolean(proposedProperties, "sortAsc"), !"SoftSignUnitID".equalsIgnoreCase(sortUpProperty)).booleanValue();


        SoftSignUnitIdProf softSignUnitIdProf = new SoftSignUnitIdProf();

        softSignUnitIdProf.setOrgId(orgId2);

        if (distinct) {
            softSignUnitIdProf.setDistinct();
        }

        if (orgId != null) {
            SoftSignUnitIdProf orgRestriction = new SoftSignUnitIdProf();
            orgRestriction.setOrgId(orgId);
            softSignUnitIdProf.addAndPattern(orgRestriction);
        }

        try {
            // GregorianCalendar months start at 0, so for 2023 the unit must be valid until 1
            // January 2023 or later and from 1 January 2024 or earlier, that is, its validity
            // overlaps that year. Combining the year with any validity date throws after the
            // conditions were added, discarding the pattern.
            if (null != certBillingYear) {
                softSignUnitIdProf.addCondition("certValidNotAfter", Entity.GREATER_EQUAL, new GregorianCalendar(certBillingYear.intValue(), 0, 1).getTime());
                softSignUnitIdProf.addCondition("certValidNotBefore", Entity.LESS_EQUAL, new GregorianCalendar(certBillingYear.intValue() + 1, 0, 1).getTime());

                if (null != restoreBefore || null != restoreAfter || null != backupBefore || null != backupAfter)
                    throw new WorkflowException("You cannot specify a billing year and a validity interval at the same time because the billing year determines the validity interval.", 400);
            }


            // Both bounds give BETWEEN lower and upper; a single bound gives a one-sided
            // comparison; no bound adds nothing. The same rule follows for certValidNotAfter.
            if (null != backupBefore) {
                if (null != backupAfter) {
                    softSignUnitIdProf.addCondition("certValidNotBefore", Entity.BETWEEN, backupAfter, backupBefore);
                } else {
                    softSignUnitIdProf.addCondition("certValidNotBefore", Entity.LESS_EQUAL, backupBefore);
                }
            } else if (null != backupAfter) {
                softSignUnitIdProf.addCondition("certValidNotBefore", Entity.GREATER_EQUAL, backupAfter);
            }

            if (null != restoreBefore) {
                if (null != restoreAfter) {
                    softSignUnitIdProf.addCondition("certValidNotAfter", Entity.BETWEEN, restoreAfter, restoreBefore);
                } else {
                    softSignUnitIdProf.addCondition("certValidNotAfter", Entity.LESS_EQUAL, restoreBefore);
                }
            } else if (null != restoreAfter) {
                softSignUnitIdProf.addCondition("certValidNotAfter", Entity.GREATER_EQUAL, restoreAfter);
            }

            if (isActive != null) {
                softSignUnitIdProf.setActive(isActive);
            }

            // Builds a subselect over active CertProfile rows, whose select-list pattern has only
            // the id set. The main pattern then requires certProfileId to be in it through an AND
            // pattern.
            final CertProfile certProfileFilter = new CertProfile();
            certProfileFilter.setActive(Boolean.TRUE);
            certProfileFilter.setSubSelect(Boolean.TRUE);
            certProfileFilter.setTableName("CertProfile");

            final CertProfile certProfileIn = new CertProfile();
            certProfileIn.setId(Long.valueOf(0));
            certProfileFilter.setSelectListPattern(certProfileIn);

            final SoftSignUnitIdProf certProfileSubQuery = new SoftSignUnitIdProf();
            certProfileSubQuery.addCondition("certProfileId", Entity.IN, certProfileFilter);
            softSignUnitIdProf.addAndPattern(certProfileSubQuery);

            // In every section, the subquery's select list is narrowed to CertProfileId and
            // forUserId goes straight onto the pattern. Otherwise an authentication id is
            // required: the cert profile filter is further limited to that authentication's
            // profiles. A forUserId then adds a join from unitId to the SoftSignUnit id with that
            // userIdId. Without the id the call fails with 403.
            if (inEverySection) {
                // considering all sections (i,e. single users as well as groups) is only
                // allowed to an orgadmin
                final SoftSignUnit resultIn = new SoftSignUnit();
                resultIn.setResultColumns(new String[]{"CertProfileId"});

                certProfileSubQuery.setSelectListPattern(resultIn);

                if (forUserId != null) {
                    softSignUnitIdProf.setForUserId(forUserId);
                }
            } else {
                if (null != currentlyLoggedInAuthenticationId) {
                    final RegAuthCrtProf authCertProfileId = this.profileIdResolver.findRegAuthCrtProfiles(currentlyLoggedInAuthenticationId, orgId2);

                    certProfileFilter.addCondition("certprofileid", Entity.IN, authCertProfileId);

                    if (forUserId != null) {
                        final SoftSignUnit result = new SoftSignUnit();

                        result.setUserIdId(forUserId);
                        softSignUnitIdProf.addJoin(result, new String[] {"unitId"}, new String[] {result.getIdName()});
                    }
                } else {
                    throw new WorkflowException(
                            "Cannot build the list of soft sign units since the current session has no userId.",
                            403);
                }
            }

            // Matches the holder case-insensitively as a substring: the column is lowered and the
            // input lowercased and wrapped, so "Acme" becomes "%acme%". A null or blank name adds
            // no condition.
            final String nameFilter = MapUtil.getString(proposedProperties, "name");

            if (StringUtils.isNotBlank(nameFilter)) {
                softSignUnitIdProf.setOperator("holder", Entity.LOWER);
                softSignUnitIdProf.addCondition("holder", Entity.LIKE, '%' + nameFilter.toLowerCase() + '%');
            }

            if (null != sortUpProperty) {
                softSignUnitIdProf.setOrderBy(sortUpProperty + ' ' + (sortUp == true ? "ASC" : "DESC"));
            }


            return softSignUnitIdProf;
        } catch (ValidationException e) {
            throw new ServiceException("Could not assemble the SQL selection to build the filtered list of SoftSignUnits: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the number of units deleted for the org as reported by OrgConfigService.
     */
    public long deleteSoftSignUnitsInOrg(@NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot delete soft sign units in org. OrgId is null.");
        return dataService.deleteAllForOrg(orgId, ConfigType.SOFT_SIGNUNIT_CONFIG, connection);
    }
}
