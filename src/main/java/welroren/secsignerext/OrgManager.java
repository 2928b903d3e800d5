/*
 * Creates, reads and deletes organizations and their tenants. Organizations can be loaded by id,
 * by short name or by member person. Creation adds the org's SysAdmin group, the acting user's
 * membership, process access and personal-data fields, and runs the licence check before the
 * insert. Deletion removes dependent records before the rows they point to, and ends with the
 * UserId rows and the Org row. Both creation and deletion finish by rebuilding two static caches
 * from the full org list: id to short name in both directions, and id to parent id, where a null
 * parent marks an org that is not a tenant. The static lookups use the caches first and reload
 * them from the database on a miss.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.bo.OrgSchedule;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.log.bo.LogMessageAlert;
import welroren.mobile.bo.DeletedSecSignId;
import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.FidoAllowAaguid;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SAMLSettings;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.TransRelHstry;
import welroren.notifications.bo.Notification;
import welroren.notifications.bo.NotificationConf;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertificateConf;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.IncrHashTree;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.FourEyesPrncplConf;
import welroren.user.bo.IdProfile;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAgent;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.WorksFor;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocMetadata;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * DAO for Org rows built on AbstractDao. Its instance methods pass example objects to findById,
 * findByExample, count, insert and delete, and the fields set on each example act as the filter.
 */
public class OrgManager extends AbstractDao<Org> {
    /**
     * Maps org id to short name, readable in both directions. It is never changed in place but
     * replaced by a newly filled instance, and volatile makes each replacement visible to all
     * threads.
     */
    private static volatile BidiLookupCache<String> shortNameIds = new BidiLookupCache<>();
    /**
     * Maps org id to parent org id. A present entry with a null value means the org is known and
     * is not a tenant. A missing entry means the cache has not seen the org yet, which the lookups
     * answer with a reload.
     */
    private static volatile LookupCache<Long> tenantParents = new LookupCache<>();

    /**
     * Factory hook for the base DAO, returning a fresh Org with no fields set.
     */
    @Override
    protected Org newEntity() {
        return new Org();
    }

    /**
     * Both arguments go to AbstractDao. requestContext is used later for the acting user's name
     * and for the licence limits.
     */
    public OrgManager(RequestContext requestContext,
                      DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    // --- GETTERS (C) ---
    /**
     * Returns the {@link Org} object with the specified orgId.
     * 
     * @param connection SQL connection
     * @param orgID The ID of the organization to retrieve
     * @return The {@link Org} object with the specified orgId
     * @throws SQLException if a problem occurs accessing the data storage
     * @throws ServiceException if the org cannot be loaded
     * @throws NullPointerException if the orgId specified is null
     */
    @NotNull
    public Org getOrg(@NotNull Long orgID, Connection connection)
            throws SQLException, ServiceException {
        // Fails with NullPointerException before any database access; the lookup itself is by
        // primary key.
        Objects.requireNonNull(orgID, "Cannot get org. OrgId is null.");
        return findById(orgID, connection);
    }

    /**
     * Returns the list of organizations in which the user with the specified
     * personId is a member.
     * 
     * @param connection SQL connection
     * @param personId The ID of the person
     * @return The list of organizations in which the person is a member
     * @throws SQLException if a problem occurs accessing the data storage
     */
    public List<Org> getOrgsByPersonId(Long personId, Connection connection)
            throws SQLException {
        // The Org example has no fields set, so only the join restricts the result. Only orgs are
        // returned whose id column matches the orgId of a WorksFor row that carries this personId.
        Org filter = new Org();
        WorksFor worksFor = new WorksFor();
        worksFor.setPersonId(personId);
        try {
            // A failure while building the join is rethrown as SQLException with the cause kept,
            // so callers only handle the database exception type.
            filter.addJoin(worksFor, new String[] { filter.getIdName() }, new String[] { "orgId" });
        } catch (ConditionException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return findByExample(filter, connection);
    }

    /**
     * Inserts the org via createOrg(), so that the SysAdmin group and the
     * process access are created as well.
     */
    @Override
    public void insert(@NotNull Org org, Connection connection)
            throws SQLException, ServiceException, ValidationException,
            ValidationException {
        // Every insert through the generic DAO entry point is routed through createOrg. The
        // licence check, SysAdmin group, process access, personal-data fields and cache reload
        // therefore happen there as well. The acting user, if the request names one, becomes
        // SysAdmin of the new org.
        createOrg(org, getCurrentUserId(connection), connection);
    }

    /** @return the user ID of the user the request acts for, or null if the request names none */
    @Nullable
    private UserId getCurrentUserId(Connection connection) throws SQLException {
        // Without a request context or a user name, no user is returned, and createOrg then leaves
        // the SysAdmin group empty.
        String userName = requestContext == null ? null : requestContext.getUserName();
        if (userName == null) {
            return null;
        }
        UserId filter = new UserId();
        filter.setName(userName);
        // Looks up by name alone, across all orgs, and takes the first match from findByExample,
        // or null when there is none.
        return CollectionUtil.getFirst(new UserIdDao(requestContext, dbSessionConfig).findByExample(filter, connection));
    }
    
    // --- CREATORS / INSERTERS / REMOVERS (U) ---
    /**
     * Creates an organization
     * 
     * @param connection SQL connection
     * @param org the new org
     * @param userId The user id to be added to the SysAdmin group of the new
     * organization, may be null
     * @return the autogenerated usergroup SysAdmin
     * @throws SQLException if a problem occurs accessing the data storage
     * @throws ServiceException if the licence specific limit for the number
     * of organisations has been reached
     * @throws ValidationException
     * @throws ValidationException
     */
    public UserGroup createOrg(Org org, UserId userId, Connection connection)
            throws SQLException, ServiceException, ValidationException,
            ValidationException {

        // check the limit of organisations specified in the licence
        checkLicenceOrgLimit(connection); // throws ServiceException upon limit exceeded

        // create org
        super.insert(org, connection);

        // ensure the SysAdmin group for this org
        UserIdDao userIdDao = new UserIdDao(requestContext, dbSessionConfig);
        // Fetched or created under the object id that super.insert has just assigned to org. This
        // group receives the user's role and both process grants below, and it is the method's
        // return value.
        UserGroup sysAdminGroup = new UserGroupDao(requestContext,
                dbSessionConfig).getOrCreate("SysAdmin", org.getObjectId(), connection,
                true);
        // With no user, the org gets an empty SysAdmin group; the process grants, personal-data
        // fields and first-org check still run.
        if (null != userId) {
            // A UserId without an org id has not been stored for any org yet, so the passed object
            // itself is inserted for the new org. Otherwise a fresh UserId for the same person and
            // type is made, and the existing record stays with its own org.
            if (userId.getOrgId() == null) {
                // first org: update userId, userCertificates and userStatus
                UserId userIdToInsert = userId;
                userIdToInsert.setUserIdTypeId(userId.getUserIdTypeId());
                userIdToInsert.setOrgId(org.getObjectId());
                userIdToInsert.setPersonId(userId.getPersonId());
                // After the insert the object carries its new id, which the certificate rows and
                // the status below point to.
                userIdDao.insert(userIdToInsert, connection);
                UserCertificateDao uCertDao = new UserCertificateDao(requestContext,
                        dbSessionConfig);
                // The certificates travel on the UserId object itself. Each is inserted pointing
                // at the new user id, so an empty certificate list simply inserts nothing.
                for (UserCertificate uC : userIdToInsert.getUserCertificates()) {
                    uC.setUserIdId(userIdToInsert.getId());
                    uCertDao.insert(uC, connection, false);
                }
                // UserStatus
                UserStatusDao2 userStatusDao = new UserStatusDao2(requestContext,
                        dbSessionConfig);
                // Marks the new user id active with a fixed reason text for the first-org case.
                userStatusDao.setUserStatus(userIdToInsert.getId(), EmailValidator.STATUS_ACTIVE,
                        "Neuanlage UserId und -status bei Anlage der erste Mandant", null, connection);
            } else {
                // second and more orgs: copy UserId, UserCertificates and UserStatus
                UserId newUserId = new UserId();
                newUserId.setUserIdTypeId(userId.getUserIdTypeId());
                newUserId.setOrgId(org.getObjectId());
                newUserId.setPersonId(userId.getPersonId());
                // newUserId gets its own id on insert; the source UserId and its rows are left
                // untouched.
                userIdDao.insert(newUserId, connection);

                // add an entry for each UserCertificate
                UserCrtBelongsToDao uCrtBelongsToDao = new UserCrtBelongsToDao(
                        requestContext, dbSessionConfig);
                // Example filter for the certificate links of the source user in its own org. Each
                // match is re-pointed to the new user id and org and inserted as an additional
                // row, so the source links remain in place.
                UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                userCrtBelongsTo.setUserIdId(userId.getId());
                userCrtBelongsTo.setOrgId(userId.getOrgId());
                for (UserCrtBelongsTo uCB : uCrtBelongsToDao
                        .findByExample(userCrtBelongsTo, connection)) {
                    uCB.setUserIdId(newUserId.getId());
                    uCB.setOrgId(newUserId.getOrgId());
                    // The copied link starts with an inform count of zero instead of the source
                    // row's count.
                    uCB.setInformCount(0L);
                    uCrtBelongsToDao.insert(uCB, connection);
                }

                // UserStatus
                UserStatusDao2 userStatusDao = new UserStatusDao2(requestContext,
                        dbSessionConfig);
                // Same status step as the first-org branch, with its own reason text.
                userStatusDao.setUserStatus(newUserId.getId(), EmailValidator.STATUS_ACTIVE,
                        "Neuanlage UserId und -status bei Anlage eines neuen Mandanten", null, connection);
                // From here on userId names the record in the new org, so the SysAdmin role below
                // goes to that record and not to the source one.
                userId = newUserId;
            }
            
            // UserRole: add user to org sysAdminGroup SysAdmin
            UserRole ur = new UserRole();
            // Membership is a UserRole row that links the user id to the SysAdmin group id.
            ur.setUserIdId(userId.getId());
            ur.setUserGroupId(sysAdminGroup.getId());
            new UserGroupMemberDao(requestContext, dbSessionConfig).insert(ur, connection, false);
        }

        // get PKIAdmin process and grant access to it for the new org
        DataProcessDao dataProcessDao = new DataProcessDao(requestContext,
                dbSessionConfig);
        // The PKIAdmin process must exist. Without it the method throws an unchecked
        // SecurityException, which is not in the throws clause, after the org, group and user rows
        // have already been written on this connection.
        DataProcess pkiAdminDP = dataProcessDao.getPkiAdminProcess(connection);
        if (pkiAdminDP == null) {
            throw new SecurityException("PKIAdmin DataProcess not found");
        }
        ProcessAccessDao processAccessDao = new ProcessAccessDao(
                requestContext, dbSessionConfig);
        // Grants the new SysAdmin group access to the PKIAdmin process, with granted set to TRUE.
        ProcessAccess pkiAdminPA = new ProcessAccess();
        pkiAdminPA.setDataProcessId(pkiAdminDP.getId());
        pkiAdminPA.setUserGroupId(sysAdminGroup.getId());
        pkiAdminPA.setGranted(Boolean.TRUE);
        processAccessDao.insert(pkiAdminPA, connection, false);

        // get the built-in process by name and grant access to it for the new org
        DataProcess secCommDP = dataProcessDao
                .findByName("welroren", connection);
        // The second grant targets the process found by name and is built the same way as the
        // first.
        ProcessAccess welrorenPA = new ProcessAccess();
        welrorenPA.setDataProcessId(secCommDP.getId());
        welrorenPA.setUserGroupId(sysAdminGroup.getId());
        welrorenPA.setGranted(Boolean.TRUE);
        processAccessDao.insert(welrorenPA, connection, false);

        // create org personal data fields
        PersonDataTypeResponse response = new PersonDataTypeDao(requestContext,
                dbSessionConfig).getPersonDataTypes(connection);
        // A null response or a null type array leaves the list empty; the empty batch is still
        // passed to saveOrgPersonData.
        PersonDataType[] personDataTypes = null == response ? null
                : response.getDataTypes();
        
        OrgPersonDataBatch orgPersonDataBatch = new OrgPersonDataBatch();
        ArrayList<OrgPersonData> orgPersonDataMissing = new ArrayList<>();
        if (personDataTypes != null) {
            // One OrgPersonData per known person data type, all bound to the new org and all
            // starting with the fixed status id 2.
            for (int i = 0; i < personDataTypes.length; i++) {
                OrgPersonData opData = new OrgPersonData();
                opData.setOrgId(org.getObjectId());
                opData.setPersonDataTypeId(personDataTypes[i].getId());
                // The first nine types get positions 1 to 9, the tenth moves to 0, and the rest
                // keep their index. For example i=0 gives 1, i=8 gives 9, i=9 gives 0 and i=10
                // gives 10.
                opData.setSort(i == 9 ? 0L : i < 9 ? i + 1L : (long) i);
                opData.setPersonDataStatusId(2L);
                orgPersonDataMissing.add(opData);
            }
        }
        orgPersonDataBatch.setOrgPersonData(orgPersonDataMissing
                .toArray(new OrgPersonData[0]));
        // The returned status is only logged; an error status code does not stop the creation.
        ReportResponse status = new OrgPersonDataDao(requestContext,
                dbSessionConfig).saveOrgPersonData(orgPersonDataBatch, org.getObjectId(),
                connection);
        Logger.debug("create org personal data fields for org "
                + org.getObjectId() + " : status "
                + status.getStatusCode() + " "
                + status.getStatusMsg());

        // First org: insert a dummy SigDocOverHash and check that the table still reads as empty
        if (1 == countOrgs(connection)) {
            // This block runs only when the org just inserted is the only row in the Org table,
            // that is, for the first org in the database.
            SigDocOverHashRepository dao = new SigDocOverHashRepository(requestContext, dbSessionConfig);
            SigDocOverHash de = new SigDocOverHash();
            // Placeholder row with the reserved DUMMY_ID, a five-byte placeholder hash, hash type
            // and state 0, owned by the new org.
            de.setObjectId(Long.valueOf(SigDocOverHash.DUMMY_ID));
            de.setHash(new SortableBytes(new byte[5]));
            de.setHashType(Integer.valueOf(0));
            de.setState(Integer.valueOf(0));
            de.setOrgId(org.getObjectId());
            
            // the id column followed by the default attributes
            List<String> columnNamesList = new ArrayList<>();
            // Column list with the id column first, then the entity's default attributes. The same
            // array is passed twice to insertColumns, together with the table name.
            columnNamesList.add(de.getIdName());
            for (String col : de.defAttributes())
                columnNamesList.add(col);
            // Despite its name, columnName holds the repository's table name.
            String columnName = dao.getTableName();
            String[] columnNames = columnNamesList.toArray(new String[0]);
            dao.insertColumns(de, columnName, columnNames,
                    columnNames, false, connection);
            
            // Both count and getAll must report the table as empty after the placeholder insert.
            // If either check fails, creation aborts with an SQLException that carries the
            // observed number.
            long nbrDummyObj = dao.count(new SigDocOverHash(), connection);
            if (0L != nbrDummyObj)
                throw new SQLException("Count SigDocOverHash after \"dummy\" insert: " + nbrDummyObj);
            Logger.debug("Test Count SigDocOverHash after \"dummy\" insert: " + nbrDummyObj);
            List<SigDocOverHash> getAllObjs = dao.getAll(connection);
            if (!getAllObjs.isEmpty())
                throw new SQLException("Size of getAll(SigDocOverHash): " + getAllObjs.size());
            Logger.debug("Test Table SigDocOverHash after \"dummy\" insert is still empty (getAll returns null).");
        }
        
        // Rebuilds both static caches so that the new short name and parent resolve at once.
        // Failures during the rebuild are logged, not thrown.
        reloadCaches(connection);
        return sysAdminGroup;
    }

    // --- HELPERS (U) ---
    /**
     * Returns the number of organizations in the database.
     * 
     * @return The number of organizations in the database
     * @throws java.sql.SQLException
     */
    public long countOrgs(Connection connection) throws SQLException {
        // Counts with a blank Org example, so every org row is counted.
        return count(new Org(), connection);
    }

    /**
     * Check if the number of organisations specified in the licence has been reached.
     * 
     * @throws ServiceException if the limit has been reached
     * @throws java.sql.SQLException 
     */
    public void checkLicenceOrgLimit(Connection connection) throws ServiceException,
            SQLException {
        // Counted before the new org is inserted. With a limit of 3, three existing orgs make the
        // check throw, while two existing orgs let the third one through.
        long numOrgs = OrgManager.this.countOrgs(connection);
        // By the condition below, a limit of zero or less means no limit.
        long maxOrgs = requestContext.getLicence().getMaxOrgCount();
        // yes, it exceeds
        if (maxOrgs > 0 && numOrgs >= maxOrgs) {
            throw new ServiceException("Cannot create another "
                    + "organisation, because there are already " + numOrgs
                    + " organisations in SecPKI. "
                    + "The licence file permits " + maxOrgs
                    + ". Please ask ExampleSoft for a new licence file.");
        }
    }

    /**
     * Returns whether the organization shortname already exists in the
     * database.
     * 
     * @param orgShortName organization shortname
     * @return True, if the organization shortname already exists in the
     * database, else false
     * @throws SQLException if a problem occurs accessing the data storage
     */
    public boolean existsShortName(String orgShortName, Connection connection)
            throws SQLException {
        Org o = new Org();
        o.setShortName(orgShortName);
        // Any count above zero yields true, so duplicate short names also give true.
        return count(o, connection) > 0L;
    }

    /**
     * Returns the id of the organization with the specified orgShortName. A
     * ServiceException is thrown if not exactly one organization with the
     * specified orgShortName exists.
     *
     * @param connection
     * @param orgShortName
     * @return The id of the {@link Org} object with the specified
     * orgShortName
     * @throws SQLException if a db error occurs
     * @throws ServiceException if not exactly one organization with the
     * specified org short name exists
     * @throws NullPointerException if the orgShortName specified is null
     */
    public Long getOrgId(Connection connection, @NotNull String orgShortName) throws SQLException, ServiceException {
        // Leaves the exactly-one check to getOrgByShortName and keeps only the object id.
        return getOrgByShortName(connection, orgShortName).getObjectId();
    }

    /**
     * @see #getOrgId(java.sql.Connection, java.lang.String)
     * @return {@link Org}
     */
    @NotNull
    public Org getOrgByShortName(Connection connection, @NotNull String orgShortName)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgShortName,
                "Cannot get org by org short name. OrgShortName is null.");
        Org filter = new Org();
        filter.setShortName(orgShortName);
        List<Org> list = findByExample(filter, connection);
        // No match and several orgs sharing the short name both end in the same ServiceException.
        if (1 != list.size()) {
            throw new ServiceException(
                    "Could not find org with short name '" + orgShortName + "'");
        }
        return list.get(0);
    }

    /**
     * Returns the org object specified by the short name.
     *
     * @see #getOrgByShortName(java.sql.Connection, java.lang.String)
     * @param connectionConfig
     * @param orgShortName
     * @return the Org object with the specified short name
     * @throws java.sql.SQLException
     */
    @Nullable
    public Org findOrgByShortName(@NotNull String orgShortName, Connection connectionConfig)
            throws SQLException {
        Objects.requireNonNull(orgShortName,
                "Cannot get org by org short name OrgShortName is null.");
        Org filter = new Org();
        filter.setShortName(orgShortName);
        // Unlike getOrgByShortName this never throws for no match or several matches. It returns
        // the first row found, or null.
        return CollectionUtil.getFirst(findByExample(filter, connectionConfig));
    }

    /**
     * @see #getOrgId(java.sql.Connection, java.lang.String)
     * @return Get the short name of the given org from the DB
     */
    public String getShortName(Connection connection, @NotNull Long orgId)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get short name from org. OrgId is null.");
        // Loads by primary key and keeps only the short name.
        return findById(orgId, connection).getShortName();
    }

    /**
     * Returns all organizations ordered by orgId.
     * 
     * @return The list of organizations, ordered by orgId.
     * @throws SQLException if a problem occurs accessing the data storage
     */
    @NotNull
    public List<Org> getAllOrgs(Connection connection)
            throws SQLException {
        Org filter = new Org();
        // This ascending orgId order is what lets getFirstOrgIdFromDb and the cache fill see the
        // lowest id first.
        filter.setOrderBy("orgId ASC");
        return findByExample(filter, connection);
    }

    public Long[] getAllOrgIds(Connection connection) throws SQLException {
        // Returns null, not an empty array, when there are no orgs, so callers must check for
        // null; a single org gives a one-element array directly.
        List<Org> sorgs = getAllOrgs(connection);

        // check for special cases
        if (sorgs.isEmpty()) {
            // there are no orgs ; return null
            return null;
        } else if (sorgs.size() == 1) {
            // there is only one org ; return a one-element array
            return new Long[]{
                sorgs.get(0).getObjectId()};
        } // else ..
        // In the general case the ids are mapped, duplicates dropped and the rest sorted
        // ascending. For example, orgs with ids 5, 2 and 9 give [2, 5, 9].
        return sorgs.stream().map(Org::getObjectId).distinct().sorted().toArray(Long[]::new);
    }

    /**
     * Returns the list of organizations as a LinkedHashMap sortedBy shortName.
     * The key represents the organization id while the value is the
     * organization.
     * 
     * @return The list of organizations (with organization id as key and
     * organization as value).
     * @throws SQLException if a problem occurs accessing the data storage
     */
    public Map<Long, Org> getOrgMap(Connection connection) throws SQLException {
        Org filter = new Org();
        // The LinkedHashMap below keeps this short-name order for iteration. For example, short
        // name b with id 1 and short name a with id 7 give keys 7, then 1.
        filter.setOrderBy("shortName ASC");
        List<Org> orgs = findByExample(filter, connection);

        // check for empty org result
        if (orgs.isEmpty()) return Collections.emptyMap();
        // If an id should appear twice, the merge function keeps the first org seen.
        return orgs.stream().collect(Collectors.toMap(Org::getObjectId,
                Function.identity(), (org1, org2) -> org1, LinkedHashMap::new));
    }

    /**
     * Returns the orgId of the first organization in the list of
     * organizations. A ServiceException instance is thrown if there is no
     * organization in the database.
     * 
     * @return the orgId of the first organization
     * @throws SQLException if a problem occurs accessing the data storage
     * @throws ServiceException if there is no organization in the database
     */
    public Long getFirstOrgIdFromDb(Connection connection)
            throws SQLException, ServiceException {
        List<Org> orgs = getAllOrgs(connection);
        // The first entry of the orgId-ascending list is the org with the lowest id.
        if (!orgs.isEmpty()) {
            return orgs.get(0).getObjectId();
        }
        throw new ServiceException(
                "There is no organziation in the database.");
    }

    /**
     * Deletes the organization with the given orgId.
     *
     * @param connection SQL Connection
     * @param orgId The ID of the organization to delete
     * @throws ValidationException
     * @throws ServiceException
     * @throws SQLException
     * @throws WorkflowException
     */
    public void deleteOrg(@NotNull Long orgId, Connection connection)
            throws ValidationException, ServiceException, SQLException, WorkflowException {
        // A long chain of deletes on the one connection, each followed by a logged count.
        // Dependents go before the rows they reference, and the chain ends with the UserId rows,
        // the Org row and a cache reload. Some services get only the org id, not the connection.
        Objects.requireNonNull(orgId, "Cannot delete org. Given orgID is null.");
        Logger.info("Deleting Org with orgID " + orgId);

        // The org's UserIds are read before anything is deleted, because their ids drive the
        // SecSignID, role and status deletes below; the rows themselves are removed near the end.
        UserIdDao userIdDao = new UserIdDao(requestContext, null);
        UserId userIdToFinalDelete = new UserId();
        userIdToFinalDelete.setOrgId(orgId);
        List<UserId> dUserId = userIdDao.findByExample(userIdToFinalDelete, connection);
        List<Long> userIds = AbstractDao.collectIds(dUserId);

        // Contact directory shares and identified users are removed through services located at
        // runtime, which receive only the org id.
        long res = ServiceLocator.getInstance().getContactDirectoryShareService().deleteSharesForOrg(orgId);
        Logger.info("Deleted " + res + " ContactDirShare objects from DB");
        res = ServiceLocator.getInstance().getIdentifiedUserService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " IdentifiedUser objects from DB");

        // delete SecSignIDs
        SecSignIdLookup secSignIdLookup =  new SecSignIdLookup(requestContext, null);
        // SecSign IDs are found by the collected user id ids and deleted one at a time through the
        // lookup, each call naming the org.
        List<SecSignID> sortedSecSignIds = secSignIdLookup.findByUserIdIds(userIds, false, connection);
        Logger.info("Deleting " + sortedSecSignIds.size() + " SecSign IDs");
        for (SecSignID ssIdToDelete : sortedSecSignIds) {
            secSignIdLookup.deleteSecSignId(ssIdToDelete.getSecSignId(), orgId, false, null, connection);
        }

        Logger.info("Deleting SmsHistory (including external users)");
        // SMS history is removed by org id, which per the log text also covers external users.
        res = DaoFactory.getDao(SmsHistoryRepository.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " SmsHistory objects from DB");

        // Delete UserStatus and UserRole.
        Logger.info("Deleting UserRole and UserStatus");

        UserGroupMemberDao ugmDao = new UserGroupMemberDao(requestContext, null);
        UserStatusDao2 userStatusDao2 = new UserStatusDao2(requestContext, null);
        // For each user id, its group memberships and status rows are removed by examples that
        // hold only that user id.
        for (UserId uId : dUserId) {

            // UserRole
            UserRole uR = new UserRole();
            uR.setUserIdId(uId.getId());
            ugmDao.delete(uR, connection);

            // UserStatus
            UserStatus uS = new UserStatus();
            uS.setUserIdId(uId.getId());
            userStatusDao2.delete(uS, connection);
        }

        // UserCrtBelongsTo of the org
        UserCrtBelongsTo uCBT = new UserCrtBelongsTo();
        uCBT.setOrgId(orgId);
        // Certificate links are removed for the whole org in one statement rather than per user.
        res = DaoFactory.getDao(UserCrtBelongsToDao.class).delete(uCBT, connection);
        Logger.info("Deleted " + res + " UserCrtBelongsTo objects from DB for Tenant");

        // Contingents, payment configuration and payment user info are removed by org id before
        // the subscription data.
        res = DaoFactory.getDao(UserContingentBl.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " UserContingent objects from DB for Tenant");

        res = ServiceLocator.getInstance().getStripeConfigService().deleteStripeConfig(orgId);
        Logger.info("Deleted " + res + " StripeConfig objects from DB");
        res = ServiceLocator.getInstance().getPaymentUserInfoService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " PaymentUserInfo objects from DB");
        try {
            // For each subscription of the org, its user-type rows are removed first. A
            // SecSignException in this block is rethrown as ServiceException with the cause kept,
            // before the subscriptions themselves are deleted below.
            List<StripeSub> stripeSubs = ServiceLocator.getInstance().getStripeSubRepository().listByOrgId(orgId);
            for (StripeSub s : stripeSubs)
                ServiceLocator.getInstance().getStripeSubUsrTypeRepository().deleteByStripeSubId(s.getObjectId());
            Logger.info("Deleted StripeSubUsrType objects from DB for " + stripeSubs.size() + " StripeSubs");
        } catch (SecSignException ex) {
            throw new ServiceException("Can't delete StripeSubUsrType", ex);
        }
        res = ServiceLocator.getInstance().getStripeSubRepository().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " StripeSub objects from DB");
        res = ServiceLocator.getInstance().resolve(StripeTaContingentDao.class).deleteContingentsForOrg(orgId);
        Logger.info("Deleted " + res + " StripeTACntngnt objects from DB");
        res = ServiceLocator.getInstance().resolve(StripeTaDao.class).deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " StripeTA objects from DB");
        res = ServiceLocator.getInstance().getContingentTemplateService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " CntngntTemplate objects from DB");

        res = ServiceLocator.getInstance().getTenantUserRestrictionDao().deleteByOrg(orgId);
        Logger.info("Deleted " + res + " TenantUserRestri objects from DB");
        res = ServiceLocator.getInstance().getUserTypeService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " CntngntUserType objects from DB");
        
        // Condition histories for mail encryption and signing are deleted before the conditions
        // they record.
        res = ServiceLocator.getInstance().getEmailEncrConHistService().deleteHistoryByOrgId(orgId);
        Logger.info("Deleted " + res + " EmailEncrConHist objects from DB");
        res = ServiceLocator.getInstance().getEmailSignConHistService().deleteHistoryByOrgId(orgId);
        Logger.info("Deleted " + res + " EmailSignConHist objects from DB");
        res = ServiceLocator.getInstance().getEmailEncrConService().deleteAllConditions(orgId);
        Logger.info("Deleted " + res + " EmailEncrCon objects from DB");
        res = ServiceLocator.getInstance().getEmailSignConService().deleteAllConditions(orgId);
        Logger.info("Deleted " + res + " EmailSignCon objects from DB");
        res = DaoFactory.getDao(SignatureService.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " Email objects from DB");
        res = ServiceLocator.getInstance().getEMailGroupService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " EMailGroup objects from DB");
        
        // Remote signature provider accounts go before the providers themselves.
        RemSigProvAccnt rspa = new RemSigProvAccnt();
        rspa.setOrgId(orgId);
        res = new AccountUrlResolver(requestContext, null).delete(rspa, connection);
        Logger.info("Deleted " + res + " RemSigProvAccnt objects from DB");
        res = ServiceLocator.getInstance().getRemoteSigProvService2().deleteAll(orgId);
        Logger.info("Deleted " + res + " RemoteSigProv objects from DB");
        
        ExternalUser extUser = new ExternalUser();
        extUser.setOrgId(orgId);
        res = new ExternalUserCounter(requestContext, null).delete(extUser, connection);
        Logger.info("Deleted " + res + " ExternalUser objects from DB");
        
        // Per-org settings follow, each removed through an example holding only the org id:
        // certificate expiry warnings, PINs, four-eyes configuration and duplicate check
        // configuration.
        UserCertExpWrn ucewFilter = new UserCertExpWrn();
        ucewFilter.setOrgId(orgId);
        res = new UserCertExpWrnDao(requestContext, null).delete(ucewFilter, connection);
        Logger.info("Deleted " + res + " UserCertExpWrn objects from DB");
        
        Pin pinFilter = new Pin();
        pinFilter.setOrgId(orgId);
        res = new PinDao(requestContext, null).delete(pinFilter, connection);
        Logger.info("Deleted " + res + " Pin objects from DB");
        
        FourEyesPrncplConf fepcFilter = new FourEyesPrncplConf();
        fepcFilter.setOrgId(orgId);
        res = new FourEyesPrncplConfDao(requestContext, null).delete(fepcFilter, connection);
        Logger.info("Deleted " + res + " FourEyesPrncplConf objects from DB");
        
        DuplCheckConf dccf = new DuplCheckConf();
        dccf.setOrgId(orgId);
        res = new IdProfileMobileVerifier(requestContext, null).delete(dccf, connection);
        Logger.info("Deleted " + res + " DuplCheckConf objects from DB");
        
        // Sign-up invites before the sign-up configuration, then user, inherited and tenant
        // configuration.
        res = DaoFactory.getDao(SignUpInviteBL.class).deleteInvitesForOrg(orgId, connection);
        Logger.info("Deleted " + res + " SignUpInvite objects from DB");
        res = ServiceLocator.getInstance().getSignUpConfigRepository().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " SignUpConf objects from DB");

        res = ServiceLocator.getInstance().getUserConfigDao().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " UserConfig objects from DB");

        res = new OrgInheritConfigRepository(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " OrgInheritConfig objects from DB");

        res = ServiceLocator.getInstance().getTenantConfigService().deleteTenantConfigs(orgId);
        Logger.info("Deleted " + res + " TenantConfig objects from DB");
        
        // Hash trees, log alerts and signatures of the org are each removed by org id.
        IncrHashTree ihtf = new IncrHashTree();
        ihtf.setOrgId(orgId);
        res = new IncrHashTreeDao(requestContext, null).delete(ihtf, connection);
        Logger.info("Deleted " + res + " IncrHashTree objects from DB");
        
        LogMessageAlert lmaFilter = new LogMessageAlert();
        lmaFilter.setOrgId(orgId);
        res = new LogMessageAlertHandler(requestContext, null).delete(lmaFilter, connection);
        Logger.info("Deleted " + res + " LogMessageAlert objects from DB");
        
        SecSignature ssf = new SecSignature();
        ssf.setOrgId(orgId);
        res = new SignatureVerifier(requestContext, null).delete(ssf, connection);
        Logger.info("Deleted " + res + " SecSignature objects from DB");
        
        // SigRelatedHash objects whose SignedDocHashId refers to a SignedDocHash of the org
        SigRelatedHash srhf = new SigRelatedHash();
        // SignedDocHash example for the org with a select-list pattern and an explicit table name.
        // It serves as the right-hand side of the IN condition below, so the related hashes are
        // selected by sub-select without loading the signed document hashes.
        SignedDocHash sdhp = new SignedDocHash();
        sdhp.setOrgId(orgId);
        SignedDocHash sdhc = new SignedDocHash();
        sdhc.setObjectId(Long.valueOf(1L));
        sdhp.setSelectListPattern(sdhc);
        sdhp.setTableName("SignedDocHash");
        // SigRelatedHash rows whose SignedDocHashId points at one of the org's signed document
        // hashes are removed before those hashes in the next step.
        srhf.addCondition("SignedDocHashId", Entity.IN, sdhp);
        res = new SigRelatedHashRepository(requestContext, null).delete(srhf, connection);
        Logger.info("Deleted " + res + " SigRelatedHash objects from DB");
        
        // Now the signed document hashes themselves, followed by the org's SigDocOverHash rows,
        // including any placeholder written by createOrg.
        SignedDocHash sdh = new SignedDocHash();
        sdh.setOrgId(Long.valueOf(orgId));
        res = new SignedDocHashRepository(requestContext, null).delete(sdh, connection);
        Logger.info("Deleted " + res + " SignedDocHash objects from DB");
        
        SigDocOverHash sdoh = new SigDocOverHash();
        sdoh.setOrgId(Long.valueOf(orgId));
        res = new SigDocOverHashRepository(requestContext, null).delete(sdoh, connection);
        Logger.info("Deleted " + res + " SigDocOverHash objects from DB");
        
        // Certificate service managers, active soft-sign entries, signature history settings, seal
        // and sign configurations, and soft-sign units of the org.
        res = ServiceLocator.getInstance().getCertServiceMgrFacade().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " CertServiceMgr objects from DB");
        ActiveSoftSign assf = new ActiveSoftSign();
        assf.setOrgId(orgId);
        res = new ActiveSignUnitDao(requestContext, null).delete(assf, connection);
        Logger.info("Deleted " + res + " ActiveSoftSign objects from DB");
        res = new SigHistSettingsRepository(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " SigHistSettings objects from DB");
        res = ServiceLocator.getInstance().getSealSignConfigService().deleteAllConfigsOfOrg(orgId);
        Logger.info("Deleted " + res + " Seal- and SignConfig objects from DB");
        
        res = ServiceLocator.getInstance().getSoftSignUnitService2().deleteSoftSignUnitsInOrg(orgId);
        Logger.info("Deleted " + res + " SoftSignUnit objects from DB");

        // ---- CERTIFICATE PROFILES ----
        res = ServiceLocator.getInstance().getCertProfileService().deleteAllForOrg(orgId);
        // Certificate profiles are removed through their service before the certificate
        // configurations of the org.
        Logger.info("Deleted " + res + " CertProfile objects from DB");

        // ---- CERTIFICATES CONFS ----
        CertificateConf certificateConf = new CertificateConf();
        certificateConf.setOrgId(orgId);
        res = new CertificateConfDao(requestContext, null).delete(certificateConf, connection);
        Logger.info("Deleted " + res + " CertificateConf objects from DB");
        
        // Transaction history and every shadow table are removed by org id.
        TransRelHstry trhf = new TransRelHstry();
        trhf.setOrgId(orgId);
        res = new TransRelHstryBL(requestContext, null).delete(trhf, connection);
        Logger.info("Deleted " + res + " TransRelHstry objects from DB");
        res = new PersonShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " PersonShadow objects from DB");
        res = new ContactShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " ContactShadow objects from DB");
        res = new ExtPersonDataShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " ExtPersDatShadow objects from DB");
        res = new MobDeviceShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " MobDeviceShadow objects from DB");
        res = new UserStatusShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " UserStatusShadow objects from DB");
        res = new SecSignIdShadowService(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " SecSignIDShadow objects from DB");
        
        // Contacts, TLS sessions and id profile configurations of the org.
        Contact contactf = new Contact();
        contactf.setOrgId(orgId);
        res = new ContactService(requestContext, null).delete(contactf, connection);
        Logger.info("Deleted " + res + " Contact objects from DB");
        
        TLSSession tlsf = new TLSSession();
        tlsf.setOrgId(orgId);
        res = new TLSSessionDao(requestContext, null).delete(tlsf, connection);
        Logger.info("Deleted " + res + " TLSSession objects from DB");

        res = ServiceLocator.getInstance().getIdProfileConfigService().deleteAllForOrg(orgId);
        Logger.info("Deleted " + res + " IdProfileConf objects from DB");

        // WorksFor
        WorksFor wf = new WorksFor();
        // Removes the links between persons and this org; after this, getOrgsByPersonId no longer
        // returns it.
        wf.setOrgId(orgId);
        res = new WorksForDao(requestContext, null).delete(wf, connection);
        Logger.info("Deleted " + res + " worksFor objects from DB");

        // data items
        DataItem diFilter = new DataItem();
        // Data items, CA check configuration and PKI admin entries go before the workflow data and
        // the user groups.
        diFilter.setOrgId(orgId);
        res = new DataItemDao(requestContext, null).delete(diFilter, connection);
        Logger.info("Deleted " + res + " DataItem objects from DB");

        OrgCACheckConf orgCACheckConf = new OrgCACheckConf();
        orgCACheckConf.setOrgId(orgId);
        res = new OrgCACheckConfDao(requestContext, null).delete(orgCACheckConf, connection);
        Logger.info("Deleted " + res + " OrgCACheckConf objects from DB");

        SecPKIAdmin spadmin = new SecPKIAdmin();
        spadmin.setOrgId(orgId);
        res = new SecPKIAdminRepository(requestContext, null).delete(spadmin, connection);
        Logger.info("Deleted " + res + " SecPKIAdmin objects from DB");

        // -----------------  user groups and workflow/portfolio/process  --------------------
        
        // delete workflow related objects
        deleteWorkflowData(orgId, connection);
        
        // Workflow data has been removed just above. Next come the generic user groups, each
        // cleared of its links before its own row is deleted.
        GrpLoginGroupDao grpDao = new GrpLoginGroupDao(requestContext, null);
        GenericUserGroup genUg = new GenericUserGroup();
        GenericUserGroupDao ggDao = new GenericUserGroupDao(requestContext, null);
        
        Logger.info("Deleting GenericUserGroups");
        genUg.setOrgId(orgId);
        // For each generic group: login-group links, group and reference rows, mail groups, seal
        // config links, workflow and portfolio access, admin, manager and observer rows,
        // notifications and signer changes, and finally the group row.
        for (GenericUserGroup generUg : ggDao.findByExample(genUg, connection)) {
            Long generugId = generUg.getObjectId();
            GrpLoginGroup grpQuery = new GrpLoginGroup();
            grpQuery.setGenericUserGroupId(generugId);
            grpDao.delete(grpQuery, connection);
            new GenericGroupDao(requestContext, dbSessionConfig).deleteByGenericUserGroupId(generugId, connection);
            new GenericGroupRefDao(requestContext, dbSessionConfig).deleteByGenericUserGroupId(generugId, connection);
            ServiceLocator.getInstance().getEMailGroupService().deleteByGenericUserGroupId(generugId);
            new SealConfigGrpsDao(requestContext, dbSessionConfig).deleteByGenericUserGroupId(generugId, connection);
            
            // delete generic user group access to portfolios, process and workflow manager and observer
            WorkflAccess waf = new WorkflAccess();
            // The generic group id is set as counter on the access example and as signerId on the
            // admin example; managers and observers take it as genericUserGroupId.
            waf.setCounter(generugId);
            res = DaoFactory.getDao(WorkflAccessDao.class).delete(waf, connection);
            WorkflAdmin wgf = new WorkflAdmin();
            wgf.setSignerId(generugId);
            res = DaoFactory.getDao(WorkflAdminDao.class).delete(wgf, connection);
            WorkflowManager wmf = new WorkflowManager();
            wmf.setGenericUserGroupId(generugId);
            res = DaoFactory.getDao(WorkflManagerDao.class).delete(wmf, connection);
            WorkflPfManager wpmf = new WorkflPfManager();
            wpmf.setGenericUserGroupId(generugId);
            res = DaoFactory.getDao(ManagerDeleter.class).delete(wpmf, connection);
            WorkflowObserver wof = new WorkflowObserver();
            wof.setGenericUserGroupId(generugId);
            res = DaoFactory.getDao(WorkflowObserverDao.class).delete(wof, connection);
            WorkflPfObserver wpof = new WorkflPfObserver();
            wpof.setGenericUserGroupId(generugId);
            res = DaoFactory.getDao(ObserverDeleter.class).delete(wpof, connection);
            
            Notification de = new Notification();
            de.setGenericUserGroupId(generugId);
            new NotificationDao(requestContext, dbSessionConfig).delete(de, connection);
            
            new SignerChangeDao(requestContext, dbSessionConfig).deleteByGenericUserGroupId(generugId, connection);
            GenericUserGroup genug = new GenericUserGroup();
            genug.setObjectId(generugId);
            // Deleted by object id only, so the call touches no other group of the org.
            ggDao.delete(genug, connection);
        }

        // delete ExtUserGroup objects
        ExtUserGroup extUg = new ExtUserGroup();
        // External user groups and external user type groups are removed by org id before the
        // ordinary user groups.
        extUg.setOrgId(orgId);
        res = new ExtUserGroupProviderDao(requestContext, null).delete(extUg, connection);
        Logger.info("Deleted " + res + " ExtUserGroup objects from DB");

        ExtUserTGroup extUTg = new ExtUserTGroup();
        extUTg.setOrgId(orgId);
        res = new ExternalUserTypeService(requestContext, null).delete(extUTg, connection);
        Logger.info("Deleted " + res + " ExtUserTypeGroup objects from DB");

        UserGroup ugf = new UserGroup();
        ugf.setOrgId(orgId);
        UserGroupDao ugDao = new UserGroupDao(requestContext, null);
        
        // ---- UserGroup/Organization specific --------------------------------------------------------------

        Logger.info("Deleting ProcessAccess + UserGroupAttribute objects from DB");
        ProcessAccess paf = null;
        ProcessAccessDao paDao = new ProcessAccessDao(requestContext, dbSessionConfig);
        UserGroupAttribute uga = null;
        UserGroupAttributeDao ugaDao = new UserGroupAttributeDao(requestContext, dbSessionConfig);
        // Each user group of the org is cleared of process access, attributes, agents, SAML and
        // OIDC client links and workflow roles. After the loop, one org-wide delete removes all
        // the groups.
        for (UserGroup ug : ugDao.findByExample(ugf, connection)) {

            paf = new ProcessAccess();
            paf.setUserGroupId(ug.getId());
            // granted is set to null explicitly so that field does not narrow the example, and
            // access rows are removed whether granted or denied.
            paf.setGranted((Boolean)null);
            long res2 = paDao.delete(paf, connection);
            // Logged only when at least one row was removed.
            if (res2 > 0) {
                Logger.info("Deleted " + res2 + " ProcessAccess objects for UserGroupId " + ug.getId());
            }
            uga = new UserGroupAttribute();
            uga.setUserGroupID(ug.getId());
            ugaDao.delete(uga, connection);

            UserGroupAgent uge = new UserGroupAgent();
            uge.setUserGroupId(ug.getId());
            DaoFactory.getDao(UserGroupAgentDao.class).delete(uge, connection);
            SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
            samlSPUserGroup.setUserGroupId(ug.getId());
            res = DaoFactory.getDao(SamlSPUserGroupDao.class).delete(samlSPUserGroup, connection);
            Logger.info("Deleted " + res + " SamlSPUserGroup objects from DB");
            
            OidcClientUsrGroup oidcClientUsrGroup = new OidcClientUsrGroup();
            oidcClientUsrGroup.setUserGroupId(ug.getId());
            res = DaoFactory.getDao(OidcClientUsrGroupDao.class).delete(oidcClientUsrGroup, connection);
            Logger.info("Deleted " + res + " OidcClientUsrGroup objects from DB");
            
            // delete Usergroup access to portfolios and workflow manager and observer
            WorkflAccess wfa = new WorkflAccess();
            // Here the user group id is set as stepId on the access example and as counter on the
            // admin example, while observers and managers take it as genericUserGroupId.
            wfa.setStepId(ug.getId());
            res = DaoFactory.getDao(WorkflAccessDao.class).delete(wfa, connection);
            WorkflAdmin wga = new WorkflAdmin();
            wga.setCounter(ug.getId());
            res = DaoFactory.getDao(WorkflAdminDao.class).delete(wga, connection);
            WorkflowObserver wo = new WorkflowObserver();
            wo.setGenericUserGroupId(ug.getId());
            res = DaoFactory.getDao(WorkflowObserverDao.class).delete(wo, connection);
            WorkflPfObserver wpo = new WorkflPfObserver();
            wpo.setGenericUserGroupId(ug.getId());
            DaoFactory.getDao(ObserverDeleter.class).delete(wpo, connection);
            WorkflPfManager wpm = new WorkflPfManager();
            wpm.setGenericUserGroupId(ug.getId());
            res = DaoFactory.getDao(ManagerDeleter.class).delete(wpm, connection);
            WorkflowManager wm = new WorkflowManager();
            wm.setGenericUserGroupId(ug.getId());
            res = DaoFactory.getDao(WorkflManagerDao.class).delete(wm, connection);
        }

        // One delete by orgId removes every UserGroup of the org, including the SysAdmin group
        // created by createOrg.
        res = ugDao.delete(ugf, connection);
        Logger.info("Deleted " + res + " UserGroup objects from DB");

        // CAA
        TrustedCAAccess tcaaf = new TrustedCAAccess();
        // Trusted CA access, the org's personal-data fields and the schedule links go before the
        // schedules themselves.
        tcaaf.setOrgId(orgId);
        res = new TrustedCAAccessDao(requestContext, null).delete(tcaaf, connection);
        Logger.info("Deleted " + res + " TrustedCAAccess objects from DB");

        // OrgPersonData
        OrgPersonData opdf = new OrgPersonData();
        opdf.setOrgId(orgId);
        res = new OrgPersonDataDao(requestContext, null).delete(opdf, connection);
        Logger.info("Deleted " + res + " OrgPersonData objects from DB");

        OrgSchedule osf = new OrgSchedule();
        osf.setOrgId(orgId);
        res = new OrgScheduleDao(requestContext, null).delete(osf, connection);
        Logger.info("Deleted " + res + " OrgSchedule objects from DB");
        Schedule sf = new Schedule();
        sf.setOrgId(orgId);
        res = new ScheduleDao(requestContext, null).delete(sf, connection);
        Logger.info("Deleted " + res + " Schedule objects from DB");

        // Alert admins, org configuration and restrictions follow. PinTan admin data is removed
        // without its count being logged, then the global login settings.
        AlertAdmin aaf = new AlertAdmin();
        aaf.setOrgId(orgId);
        res = new AlertAdminDao(requestContext, null).delete(aaf, connection);
        Logger.info("Deleted " + res + " AlertAdmin objects from DB");

        // OrgConfig
        OrgConfig ocf = new OrgConfig();
        ocf.setOrgId(orgId);
        res = DaoFactory.getDao(UrlUtils.class).delete(ocf, connection);
        Logger.info("Deleted " + res + " OrgConfig objects from DB");
        OrgRestriction orf = new OrgRestriction();
        orf.setOrgId(orgId);
        res = DaoFactory.getDao(TenantIdBl.class).delete(orf, connection);
        Logger.info("Deleted " + res + " OrgRestriction objects from DB");
        new PinTanAdminDao(requestContext, null).deleteByOrgId(orgId, connection);
        GlobLoginSetting glsf = new GlobLoginSetting();
        glsf.setOrgId(orgId);
        res = new GlobLoginSettingDao(requestContext, null).delete(glsf, connection);
        Logger.info("Deleted " + res + " GlobLoginSetting objects from DB");

        // --------------- IdentityProvider and related objects ----------
        // IDP specific objects
        SAMLSettings samlSettingsFilter = new SAMLSettings();
        // Identity provider data: SAML settings, auto groups and identity providers by org, then
        // service providers and signature annotation configs through services.
        samlSettingsFilter.setOrgId(orgId);
        res = new LdapAccountNameDao(requestContext, null).delete(samlSettingsFilter, connection);
        Logger.info("Deleted " + res + " SAMLSettings objects from DB");
        SamlAutoGroup samlAutoGroupFilter = new SamlAutoGroup();
        samlAutoGroupFilter.setOrgId(orgId);
        res = new SamlAutoGroupDao(requestContext, null).delete(samlAutoGroupFilter, connection);
        Logger.info("Deleted " + res + " SamlAutoGroup objects from DB");
        SamlIdentityProv samlIdentityProvFilter = new SamlIdentityProv();
        samlIdentityProvFilter.setOrgId(orgId);
        res = new SamlIdentityProvDao(requestContext, null).delete(samlIdentityProvFilter, connection);
        Logger.info("Deleted " + res + " SamlIdentityProv objects from DB");
        res = ServiceLocator.getInstance().getSamlServiceProvDao().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " SamlServiceProv objects from DB");
        // Only configs of type SIGNATURE_ANNOTATION_CONFIG are removed by this call.
        res = ServiceLocator.getInstance().resolve(OrgConfigService.class).deleteAllForOrg(orgId, ConfigType.SIGNATURE_ANNOTATION_CONFIG, connection);
        Logger.info("Deleted " + res + " SigAnnotation objects from DB");
        
        // Licence id history, SMS provider configuration, deleted SecSign ID records, push and
        // FIDO settings of the org.
        LicenceOldIds licOldIdsf = new LicenceOldIds();
        licOldIdsf.setOrgId(orgId);
        res = new LicenceOldIdsDao(requestContext, null).delete(licOldIdsf, connection);
        Logger.info("Deleted " + res + " LicenceOldIds objects from DB");
        
        res = ServiceLocator.getInstance().getSmsProviderConfigService().deleteAllForOrg(orgId);
        Logger.info("Deleted " + res + " SmsProvConfig objects from DB");
        
        DeletedSecSignId deletedSecSingIdFilter = new DeletedSecSignId();
        deletedSecSingIdFilter.setOrgId(orgId);
        res = new DeletedSecSignIdDao(requestContext, null).delete(deletedSecSingIdFilter, connection);
        Logger.info("Deleted " + res + " DeletedSecSignId objects from DB");

        PushNotiSettings pushNotiSettingsFilter = new PushNotiSettings();
        pushNotiSettingsFilter.setOrgId(orgId);
        res = new PushNotiSettingsDao(requestContext, null).delete(pushNotiSettingsFilter, connection);
        Logger.info("Deleted " + res + " PushNotiSettings objects from DB");
        
        FidoSettings fidoSettingsFilter = new FidoSettings();
        fidoSettingsFilter.setOrgId(orgId);
        res = new FidoSettingsDao(requestContext, null).delete(fidoSettingsFilter, connection);
        Logger.info("Deleted " + res + " FidoSettings objects from DB");
        
        FidoAllowAaguid fidoAllowAaguidFilter = new FidoAllowAaguid();
        fidoAllowAaguidFilter.setOrgId(orgId);
        res = new FidoAllowAaguidDao(requestContext, null).delete(fidoAllowAaguidFilter, connection);
        Logger.info("Deleted " + res + " FidoAllowAaguid objects from DB");

        // OIDC auto group and auto type mappings go before the OIDC clients and identity
        // providers.
        OidcAutoGroup oidcAutoGroupFilter = new OidcAutoGroup();
        oidcAutoGroupFilter.setOrgId(orgId);
        res = new AutoGroupMapper(requestContext, null).delete(oidcAutoGroupFilter, connection);
        Logger.info("Deleted " + res + " OidcAutoGroup objects from DB");
        OidcAutoType oidcAutoTypeFilter = new OidcAutoType();
        oidcAutoTypeFilter.setOrgId(orgId);
        res = new AutoUserTypeMapper(requestContext, null).delete(oidcAutoTypeFilter, connection);
        Logger.info("Deleted " + res + " OidcAutoType objects from DB");
        res = ServiceLocator.getInstance().getOidcClientService().deleteOidcClientsForOrg(orgId);
        Logger.info("Deleted " + res + " OidcClient objects from DB");
        res = ServiceLocator.getInstance().getOidcIdentityProvService().deleteOidcIdentityProvidersForOrg(orgId);
        Logger.info("Deleted " + res + " OidcIdentityProv objects from DB");
        
        ExtLdapAutoGroup extLdapAutoGroupFilter = new ExtLdapAutoGroup();
        extLdapAutoGroupFilter.setOrgID(orgId);
        res = new ExtLdapAutoGroupSqlDao(requestContext, null).delete(extLdapAutoGroupFilter, connection);
        Logger.info("Deleted " + res + " ExtLdapAutoGroup objects from DB");
        
        ExtLdapDir extLdapDirFilter = new ExtLdapDir();
        extLdapDirFilter.setOrgId(orgId);
        // Directories are loaded so that registration authority links, id profiles, use cases and
        // app users that point at each one can be removed by directory id. The directories are
        // then removed in one delete with the same example.
        List<ExtLdapDir> directories = new ExtLdapDirSqlDao(requestContext, null)
                .findByExample(extLdapDirFilter, connection);
        for (ExtLdapDir dir : directories) {

            // remove all RegAuthExtLdapDr objects which refer to this ExtLdapDir
            RegAuthExtLdapDr regAuthExtLdapDrFilter = new RegAuthExtLdapDr();
            regAuthExtLdapDrFilter.setExtLdapDirId(dir.getObjectId());
            res = new RegAuthExtLdapDirService(requestContext, null).delete(regAuthExtLdapDrFilter, connection);
            Logger.info("Deleted " + res + " RegAuthExtLdapDr objects from DB");
            
            // remove all profiles which refer to this ExtLdapDir
            IdProfile idProfilefilter = new IdProfile();
            idProfilefilter.setExtLdapDirId(dir.getObjectId());
            res = new IdProfileUpdater(requestContext, null).delete(idProfilefilter, connection);
            Logger.info("Deleted " + res + " IdProfile objects from DB");
            
            // remove all ExtLdapUseCases which refer to this ExtLdapDir object
            ExtLdapUseCase extLdapUseCaseFilter = new ExtLdapUseCase();
            extLdapUseCaseFilter.setExtLdapDirId(dir.getObjectId());
            res = new ExtLdapUseCaseSqlDao(requestContext, null).delete(extLdapUseCaseFilter, connection);
            Logger.info("Deleted " + res + " ExtLdapUseCase objects from DB");
            
            // remove all ExtAppUsers which refer to this ExtLdapDir object
            ExtAppUser eauFilter = new ExtAppUser();
            eauFilter.setExtLdapDirId(dir.getObjectId());
            res = new ExtAppUserDao(requestContext, null).delete(eauFilter, connection);
            Logger.info("Deleted " + res + " ExtAppUser objects from DB");
        }
        res = new ExtLdapDirSqlDao(requestContext, null).delete(extLdapDirFilter, connection);
        Logger.info("Deleted " + res + " ExtLdapDir objects from DB");

        // Id profile shadows and LTA access of the org.
        res = new IdProfileShadowWriter(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " IdProfileShadow objects from DB");

        res = new OrgLTAAccessDao(requestContext, null).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " OrgLTAAccess objects from DB");

        // --------------- notification data ----------
        Notification notif = new Notification();
        // Notifications, their configuration and permalink configuration, each removed by org id.
        notif.setOrgId(orgId);
        res = DaoFactory.getDao(NotificationDao.class).delete(notif, connection);
        Logger.info("Deleted " + res + " Notification objects from DB");
        NotificationConf notifConf = new NotificationConf();
        notifConf.setOrgId(orgId);
        res = DaoFactory.getDao(NotificationConfDao.class).delete(notifConf, connection);
        Logger.info("Deleted " + res + " NotificationConf objects from DB");
        PermalinkConf permalink = new PermalinkConf();
        permalink.setOrgId(orgId);
        res = DaoFactory.getDao(PermalinkConfDao.class).delete(permalink, connection);
        Logger.info("Deleted " + res + " PermalinkConf objects from DB");

        // --------------- form data ----------
        Form orgforms = new Form();
        // Sub-select over the org's forms, built like the SignedDocHash one. It is reused as the
        // IN target on formid for workflow steps, portfolio steps, field values, instances and
        // components. Fields by orgId and the forms themselves come last, after every row that
        // references a form.
        orgforms.setOrgId(orgId);
        Form formh = new Form();
        formh.setFormId(1L);
        orgforms.setSelectListPattern(formh);
        orgforms.setTableName("Form");
        FormWorkflowStep wfs = new FormWorkflowStep();
        wfs.addCondition("formid", Entity.IN, orgforms);
        res = DaoFactory.getDao(FormWorkflowStepDao.class).delete(wfs, connection);
        Logger.info("Deleted " + res + " FormWorkflowStep objects from DB");
        FormWorkflPfStep wpfs = new FormWorkflPfStep();
        wpfs.addCondition("formid", Entity.IN, orgforms);
        res = DaoFactory.getDao(WorkflowFormDao.class).delete(wpfs, connection);
        Logger.info("Deleted " + res + " FormWorkflPfStep objects from DB");
        FormFieldValue ffv = new FormFieldValue();
        ffv.addCondition("formid", Entity.IN, orgforms);
        res = DaoFactory.getDao(FormFieldValueSqlDao.class).delete(ffv, connection);
        Logger.info("Deleted " + res + " FormFieldValue objects from DB");
        FormInstance fiorg = new FormInstance();
        fiorg.addCondition("formid", Entity.IN, orgforms);
        res = DaoFactory.getDao(FormInstanceDao2.class).delete(fiorg, connection);
        Logger.info("Deleted " + res + " FormInstance objects from DB");
        FormComponent forc = new FormComponent();
        forc.addCondition("formid", Entity.IN, orgforms);
        res = DaoFactory.getDao(FormComponentSqlDao.class).delete(forc, connection);
        Logger.info("Deleted " + res + " FormComponent objects from DB");
        Field field = new Field();
        field.setOrgId(orgId);
        res = DaoFactory.getDao(FieldSqlDao.class).delete(field, connection);
        Logger.info("Deleted " + res + " Field objects from DB");
        Form orgform = new Form();
        orgform.setOrgId(orgId);
        res = DaoFactory.getDao(FormSqlDao.class).delete(orgform, connection);
        Logger.info("Deleted " + res + " Form objects from DB");

        // --------- history objects
        deleteHistoryData(orgId, connection);

        // ContactDirConfig
        res = ServiceLocator.getInstance().getOrgSettingService().deleteByOrgId(orgId);
        // Contact directory configuration, shares, LLM tools and providers, archived mail and mail
        // server configurations, each removed by org id.
        Logger.info("Deleted " + res + " ContactDirConfig objects from DB");

        // ContactDirShare
        res = ServiceLocator.getInstance().getContactDirectoryShareService().deleteSharesForOrg(orgId);
        Logger.info("Deleted " + res + " ContactDirShare objects from DB");

        // Delete the LLM data of the org
        res = ServiceLocator.getInstance().resolve(ToolService.class).deleteToolsForOrg(orgId);
        Logger.info("Deleted " + res + " LlmTool objects from DB");
        res = ServiceLocator.getInstance().getLlmProviderService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " LlmProvider objects from DB");

        res = ServiceLocator.getInstance().resolve(ArchivedMailService.class).deleteAllForOrg(orgId);
        Logger.info("Deleted " + res + " ArchivedMail objects from DB");

        res = DaoFactory.getDao(SmtpSignConfigBL.class).deleteForOrg(orgId, connection);
        Logger.info("Deleted " + res + " SmtpSignConfig objects from DB");
        res = ServiceLocator.getInstance().getSmtpInboxConfigService().deleteSmtpInboxConfig(orgId);
        Logger.info("Deleted " + res + " SmtpInboxConfig objects from DB");
        res = DaoFactory.getDao(SmtpCheckConfigBL.class).deleteForOrg(orgId, connection);
        Logger.info("Deleted " + res + " SmtpCheckConfig objects from DB");
        res = ServiceLocator.getInstance().getMailAdminConfigService().deleteMailAdminConfig(orgId);
        Logger.info("Deleted " + res + " MailAdminConfig objects from DB");
        res = DaoFactory.getDao(ConfigImpExportDao.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " ConfigImpExport objects from DB");

        // Runs only when the licence grants the portal archive share. The request scope is ensured
        // and the StorageManager singleton registered in it before storageService() is asked to
        // delete the org's stored data.
        if (requestContext.getLicence().hasPortalArchiveShare()) {
            ServiceLocator.getInstance().ensureRequestScope();
            ServiceLocator.getInstance().registerRequestScoped(StorageManager.class, StorageManager.getInstance());
            ServiceLocator.getInstance().storageService().deleteByOrgId(orgId);
        }
        
        res = DaoFactory.getDao(IdProfileUpdater.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + res + " UserId objects from DB");
        // A fresh example holding only the org id. The UserIds read at the start are removed here,
        // after every row that referred to them.
        userIdToFinalDelete = new UserId();
        userIdToFinalDelete.setOrgId(orgId);
        res = userIdDao.delete(userIdToFinalDelete, connection);
        Logger.info("Deleted " + res + " UserId objects from DB");
        // delete org
        Org of = new Org();
        of.setObjectId(orgId);
        // The Org row itself is deleted last, by id.
        res = delete(of, connection);
        Logger.info("Deleted " + res + " Org object from DB");

        // Drops the deleted org from both static caches; failures there are only logged.
        reloadCaches(connection);
    }

    /*
     * Deletes all WorkflowPreset, WorkflowConf, WorkflowProtocolConfig, WorkflowPortfolio,
     * WorkflowTemplate and WorkflDocMetadata objects for the given orgId.
     */
    private final void deleteWorkflowData(@NotNull Long orgId, Connection connection)
            throws SQLException, WorkflowException, ServiceException {
        // Called only from deleteOrg. Configuration objects go first, then portfolios and
        // templates, then document metadata, each with its count logged.
        Objects.requireNonNull(orgId,
                "Cannot delete workflow related objects for organization. Given orgID must not be null.");

        // ----------- 1. WorkflowPreset objects --------------------------------
        long res = ServiceLocator.getInstance().getPresetService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " WorkflowPreset objects from DB");

        // ----------- 2. WorkflowConf objects ----------------------------------
        res = ServiceLocator.getInstance().getWorkflowConfigService().removeConfig(orgId);
        Logger.info("Deleted " + res + " WorkflowConf objects from DB");

        // ----------- 3. WorkflowProtocolConfig objects ----------------------------------
        res = ServiceLocator.getInstance().getWorkflowProtConfService().deleteByOrgId(orgId);
        Logger.info("Deleted " + res + " WorkflowProtocolConfig objects from DB");

        // ----------- 4A. WorkflowPortfolio objects ----------------------------------
        long nbrs = DaoFactory.getDao(WorkflowPortfolioService2.class).deleteAllPortfolios(orgId, connection);
        // Portfolios go through their service's own delete routine on this connection.
        Logger.info("Deleted " + nbrs + " WorkflPortfolio objects from DB");

        // ----------- 4B. WorkflowTemplate objects -----------------------------------
        nbrs = DaoFactory.getDao(WorkflowTemplateDao.class).deleteByOrgId(orgId, connection);
        Logger.info("Deleted " + nbrs + " WorkflowTemplate objects from DB");
        
        // Document metadata is removed by a plain example with the org id.
        WorkflDocMetadata workflDocMetadataFilter = new WorkflDocMetadata();
        workflDocMetadataFilter.setOrgId(orgId);
        nbrs = DaoFactory.getDao(WorkflDocMetadataDao.class).delete(workflDocMetadataFilter, connection);
        Logger.info("Deleted " + nbrs + " WorkflDocMetadata objects from DB");
    }

    /**
     * Deletes all history objects for the given orgId in order to delete the organization.
     * @param orgId Org identifier
     * @throws SQLException
     * @throws ServiceException
     * @throws ValidationException
     */
    private final void deleteHistoryData(@NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException, ValidationException {
        // Called only from deleteOrg, after the form data. Everything that points at a
        // WorkflowHistory row goes before WorkflowHistory itself.
        Objects.requireNonNull(orgId,
                "Cannot delete history related objects for organization. Given orgID must not be null.");

        // Delete RemoteSigHstry and IdentVerifyHstry before WorkflowHistory
        RemoteSigHstry rshd = new RemoteSigHstry();
        rshd.setOrgId(orgId);
        long res = DaoFactory.getDao(RemoteSigHstryRepository.class).delete(rshd, connection);
        Logger.info("Deleted " + res + " RemoteSigHstry objects from DB");
        IdentVerifyHstry ivhd = new IdentVerifyHstry();
        ivhd.setOrgId(orgId);
        res = DaoFactory.getDao(IdentVerifyHstryDao.class).delete(ivhd, connection);
        Logger.info("Deleted " + res + " IdentVerifyHstry objects from DB");

        // objects whose workflowHistoryId refers to a WorkflowHistory of the org
        WorkflowHistory wofParent = new WorkflowHistory();
        // Sub-select over the org's WorkflowHistory rows, built like the other sub-selects in
        // deleteOrg. It is the IN target on workflowHistoryId for the notes, document, rejection
        // and form histories.
        wofParent.setId(1L);
        WorkflowHistory workflowHistoryFilter = new WorkflowHistory();
        workflowHistoryFilter.setSelectListPattern(wofParent);
        workflowHistoryFilter.setTableName("WorkflowHistory");
        workflowHistoryFilter.setOrgId(orgId);
        WorkflNotesHistory workflNotesHistoryFilter = new WorkflNotesHistory();
        workflNotesHistoryFilter.addCondition("workflowHistoryId", Entity.IN, workflowHistoryFilter);
        res = DaoFactory.getDao(NotesHistoryDao.class).delete(workflNotesHistoryFilter, connection);
        Logger.info("Deleted " + res + " WorkflNotesHistory objects from DB");

        WorkflDocHistory workflDocHistoryFilter = new WorkflDocHistory();
        workflDocHistoryFilter.addCondition("workflowHistoryId", Entity.IN, workflowHistoryFilter);
        res = DaoFactory.getDao(DocHistoryDao.class).delete(workflDocHistoryFilter, connection);
        Logger.info("Deleted " + res + " WorkflDocHistory objects from DB");

        // res starts at zero and accumulates, though only one delete adds to it.
        res = 0L;
        WRejHistEntries wreFilter = new WRejHistEntries();
        wreFilter.addCondition("workflowHistoryId", Entity.IN, workflowHistoryFilter);
        res += DaoFactory.getDao(HistoryEntryDao.class).delete(wreFilter, connection);
        Logger.info("Deleted " + res + " WRejHistEntries objects from DB");

        FormHistory formHistoryFilter = new FormHistory();
        formHistoryFilter.addCondition("workflowHistoryId", Entity.IN, workflowHistoryFilter);
        res = DaoFactory.getDao(FormHistoryDao2.class).delete(formHistoryFilter, connection);
        Logger.info("Deleted " + res + " FormHistory objects from DB");

        // Only after all four dependent kinds are gone is WorkflowHistory itself deleted by org
        // id.
        WorkflowHistory workflowHistoryFilter2 = new WorkflowHistory();
        workflowHistoryFilter2.setOrgId(orgId);
        res = DaoFactory.getDao(PortfolioStateTransitioner.class).delete(workflowHistoryFilter2, connection);
        Logger.info("Deleted " + res + " WorkflowHistory objects from DB");
    }

    /**
     * Reads from the database, not the cache: returns every org whose parent org id equals the
     * argument.
     */
    @NotNull
    public List<Org> getSubOrgs(@NotNull Long parentOrgId, Connection connection)
            throws SQLException {
        Objects.requireNonNull(parentOrgId, "parentOrgId is null");
        var o = new Org();
        o.setParentOrgId(parentOrgId);
        return findByExample(o, connection);
    }

    /**
     * Resolves a single step. A tenant maps to its cached parent and anything else to itself; for
     * example, tenant 12 with parent 3 gives 3, and org 3 gives 3. An id still unknown after a
     * reload counts as not a tenant and is returned unchanged.
     */
    @NotNull
    public static Long resolveRootOrgId(@NotNull Long orgId, @NotNull Connection connection)
            throws ServiceException {
        return isTenant(orgId, connection) ? getParentOrgId(orgId, connection) : orgId;
    }

    /**
     * True only when tenantId is a tenant whose parent equals orgId. With tenant 12 of org 3, (12,
     * 3) gives true, while (12, 4) and (3, 3) give false. The && keeps getParentOrgId from
     * throwing for non-tenants.
     */
    public static boolean isTenantOf(@NotNull Long tenantId, @NotNull Long orgId, Connection connection)
            throws ServiceException {
        Objects.requireNonNull(tenantId, "Cannot check tenant. TenantId is null.");
        Objects.requireNonNull(orgId, "Cannot check tenant. OrgId is null.");
        return isTenant(tenantId, connection) && getParentOrgId(tenantId, connection).equals(orgId);
    }

    // --- LOOKUPS AND CACHES ---
    @NotNull
    public static List<Org> readAll(RequestContext requestContext, Connection connection) throws SQLException {
        // Reads every org through an instance from the DAO factory and refills both caches from
        // the same list, so one query serves both the caller and the caches. requestContext is not
        // used.
        OrgManager daoInstance = DaoFactory.getDao(OrgManager.class);
        List<Org> all = daoInstance.getAllOrgs(connection);
        fillCaches(all);
        return all;
    }

    /**
     * Any exception while reading is logged, message and stack, and swallowed. The caches then
     * keep their previous contents, because fillCaches is not reached.
     */
    private static void reloadCaches(Connection connection) {
        try {
            fillCaches(DaoFactory.getDao(OrgManager.class).getAllOrgs(connection));
        } catch (Exception e) {
            Logger.error("Failed to read the organizations from the DB: " + e);
            Logger.error(e);
        }
    }

    /**
     * Both caches are replaced by freshly filled ones, so an empty or null list leaves both empty.
     */
    private static void fillCaches(List<Org> all) {
        // New caches are built locally and only published once complete.
        BidiLookupCache<String> names = new BidiLookupCache<>();
        LookupCache<Long> parents = new LookupCache<>();
        if (!CollectionUtil.isEmpty(all)) {
            for (Org o : all) {
                names.put(o.getObjectId(), o.getShortName());
                // Non-tenants store a null parent, which isTenant and getParentOrgId read as not a
                // tenant.
                parents.put(o.getObjectId(), o.getParentId());
            }
        }
        // Each cache is replaced only after it is fully filled, so readers never see a half-built
        // one. The two assignments are separate, so a reader may briefly see the new name cache
        // together with the old parent cache.
        shortNameIds = names;
        tenantParents = parents;
    }

    /**
     * Cache first. On a miss the whole org table is read again and the lookup repeated, so an
     * unknown name costs a database read on every call and ends in null.
     */
    public static Long getOrgIdByShortName(String shortName, Connection connection) {
        Long orgId = shortNameIds.getId(shortName);
        if (orgId != null) return orgId;
        reloadCaches(connection);
        return shortNameIds.getId(shortName);
    }

    /**
     * Same miss-then-reload pattern as getOrgIdByShortName, keyed by id; an unknown id ends in
     * null after one reload.
     */
    public static String getShortNameByOrgId(Long orgId, Connection connection) {
        String shortName = shortNameIds.getValue(orgId);
        if (shortName != null) return shortName;
        reloadCaches(connection);
        return shortNameIds.getValue(orgId);
    }

    /**
     * The first id the name cache reports, reloading once if none is found. The cache is filled in
     * ascending orgId order. requestContext is not used.
     */
    public static Long getFirstOrgId(RequestContext requestContext, Connection connection) {
        Long orgId = shortNameIds.firstId();
        if (orgId != null) return orgId;
        reloadCaches(connection);
        return shortNameIds.firstId();
    }

    /**
     * True when orgId equals the id that getFirstOrgId yields, including its one reload on an
     * empty cache.
     */
    public static boolean isFirstOrgId(Long orgId, RequestContext requestContext, Connection connection) {
        return BooleanUtil.isEqual(getFirstOrgId(requestContext, connection), orgId);
    }

    /**
     * Never touches the database; a cache not yet filled is answered as it stands, without a
     * reload.
     */
    public static Long cachedFirstOrgId() {
        return shortNameIds.firstId();
    }

    /**
     * Throws a ServiceException for an org that is not a tenant, and for an id unknown even after
     * a reload, because both read as a null parent.
     */
    @NotNull
    public static Long getParentOrgId(@NotNull Long orgId, Connection connection) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get parent org as the org id is null");
        // A cached entry decides at once: a null parent throws, otherwise the parent is returned.
        // Only an id missing from the cache triggers the reload below.
        if (tenantParents.containsId(orgId)) {
            if (tenantParents.get(orgId) == null)
                throw new ServiceException("Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
            return tenantParents.get(orgId);
        }
        // not cached yet: reload the caches and retry
        reloadCaches(connection);
        if (tenantParents.get(orgId) == null)
            throw new ServiceException("Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
        return tenantParents.get(orgId);
    }

    /**
     * Same cache-then-reload order as getParentOrgId, but answers false instead of throwing for
     * non-tenants and unknown ids.
     */
    public static boolean isTenant(@NotNull Long orgId, Connection connection) {
        Objects.requireNonNull(orgId, "Cannot check if org is tenant as the org id is null");
        if (tenantParents.containsId(orgId)) return tenantParents.get(orgId) != null;
        // not cached yet: reload the caches and retry
        reloadCaches(connection);
        return tenantParents.get(orgId) != null;
    }

    /**
     * No reload: an id the cache has not seen gives false, the same as a non-tenant.
     */
    public static boolean isTenantCached(Long orgId) {
        return tenantParents.get(orgId) != null;
    }

    @NotNull
    public static List<Long> getChildOrgIds(@NotNull Long parentOrgId) {
        // Scans only the parent cache, without a reload, collecting every org whose cached parent
        // equals parentOrgId. For example, entries 12→3, 13→3 and 3→null give [12, 13] for parent
        // 3.
        return tenantParents.entries().stream().filter(e ->
                BooleanUtil.isEqual(e.getValue(), parentOrgId)
        ).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public static Long resolveOrgId(RequestContext requestContext, DbSessionConfig dbSessionConfig, Connection connection)
            throws SQLException, ServiceException {
        // A session config decides the org. Without one, the lowest-id org in the database is
        // used, and an empty table ends in ServiceException.
        return dbSessionConfig != null
                ? dbSessionConfig.getOrgId()
                : new OrgManager(requestContext, null).getFirstOrgIdFromDb(connection);
    }

}
