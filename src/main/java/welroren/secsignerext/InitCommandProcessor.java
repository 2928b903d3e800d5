/*
 * Runs a list of text initialisation commands for one organisation against one shared database
 * connection. Instead of throwing, it writes each command's success flag and result text back into
 * the command object. Each command is matched by a case-insensitive keyword prefix and dispatched
 * to DAOs built from the stored session and the current request context: PIN accounts, SecSign ID
 * users, user groups, group-to-process access, trust-center links, CRL downloads and log levels. A
 * failure in one command is caught, logged and recorded, and the loop moves on to the next.
 * Trust-center name-to-ID lookups are loaded once per call and reused by later commands.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.log.bo.SecPKILogLevel;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.Person;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class InitCommandProcessor {
    /**
     * Passed to every DAO and handler that the commands create.
     */
    private DbSessionConfig session;

    public InitCommandProcessor(DbSessionConfig session) {
        this.session = session;
    }

    /**
     * Verarbeitet eine Liste von Initialisierungsbefehlen.<br>
     * <br>
     * Das Ergebnis jedes Befehls wird im jeweiligen Befehlsobjekt abgelegt.
     *
     * @param initCmds         Liste genutzter Initialisierungsbefehle
     * @param oid              ID der Organisation
     * @param dbConnection     Verbindung zur Datenbank
     */
    public void processInitCommands(List<InitCommand> initCmds,
                                           Long oid,
                                           Connection dbConnection) {

        // Loaded lazily by the first trust-center command and shared by every later one in the
        // same call, so the TrustedCA table is read at most once per list.
        Map trustCenterIds = null;

        for (InitCommand initCmd : initCmds) {
            // Trimmed once. Each branch matches its keyword on an upper-cased copy but cuts
            // arguments from this original, so argument case is kept, except in SET, which
            // lowercases its own.
            String cmd = initCmd.getCommand().trim();

            if (cmd.toUpperCase().startsWith("CREATE PINACCOUNT")) {

                try {
                    // Trace for CREATE PINACCOUNT "alice","12,34","Admins": skipping the keyword
                    // plus one character, trimming and dropping the opening quote leaves
                    // alice","12,34","Admins". With quote and comma as delimiters the first token
                    // is alice. Switching the delimiter to the quote alone then returns the
                    // separating comma, so the PIN token 12,34 may contain commas. Each further
                    // separator is skipped the same way and each remaining token becomes a group
                    // name, here Admins. A command with nothing after the keyword throws here and
                    // is recorded as failed.
                    StringTokenizer tokenizer = new StringTokenizer(cmd.substring("CREATE PINACCOUNT".length() + 1).trim().substring(1), "\",");
                    String acctName = tokenizer.nextToken().trim();
                    tokenizer.nextToken("\"");
                    String initialPIN = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens())
                        tokenizer.nextToken("\"");
                    ArrayList userGroups = new ArrayList();

                    while (tokenizer.hasMoreTokens()) {
                        userGroups.add(tokenizer.nextToken().trim());
                        if (tokenizer.hasMoreTokens())
                            tokenizer.nextToken("\"");
                    }

                    ReqCreateAccount pinRequest = new ReqCreateAccount();
                    PinDao pinDbMgr = new PinDao(RequestContext.getCurrent(), session);

                    pinRequest.setPIN(initialPIN);
                    pinRequest.setAccount(acctName);

                    ResCreateAccount pinResponse = pinDbMgr.createAccount(dbConnection, null, oid, pinRequest);

                    Logger.info("INIT: create PINACCOUNT: Status " +
                            pinResponse.getStatusCode() + " " + pinResponse.getStatusMsg());

                    // A non-zero status from account creation is stored as the failure text, and
                    // group assignment is skipped.
                    if (pinResponse.getStatusCode() == 0) {

                        if (!userGroups.isEmpty()) {
                            UserGroupMemberDao userGroupMemberDbMgr = new UserGroupMemberDao(RequestContext.getCurrent(), session);
                            UserGroupAssignment userGroupMemberRequest = new UserGroupAssignment();
                            userGroupMemberRequest.setUserIdId(pinResponse.getPin().getUserIdId());
                            userGroupMemberRequest.setGroupNames((String[]) userGroups.toArray(new String[0]));
                            ReportResponse userGroupMemberResponse = userGroupMemberDbMgr.addToGroups(dbConnection, userGroupMemberRequest);

                            // An unknown group name raises an exception, so the command is marked
                            // failed even though the account call already returned success.
                            if (userGroupMemberResponse.getStatusCode() != 0)
                                throw new ServiceException("INIT: group unknown: " + userGroups);

                            Logger.info("INIT: added PINACCOUNT to usergroup: Status " +
                                    userGroupMemberResponse.getStatusCode() + " " + userGroupMemberResponse.getStatusMsg());
                        }

                        initCmd.setSuccess(Boolean.TRUE);
                        initCmd.setResult("OK");

                    } else {
                        initCmd.setSuccess(Boolean.FALSE);
                        initCmd.setResult(pinResponse.getStatusMsg());
                    }

                } catch (Exception err) {
                    Logger.error(err, "Failed to create a PIN account");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(err.toString());
                }


            } else if (cmd.toUpperCase().startsWith("CREATE SECSIGNID")) {

                try {
                    // Same argument layout as CREATE PINACCOUNT: a name, then a password that may
                    // contain commas, then optional group names.
                    StringTokenizer tokenizer = new StringTokenizer(cmd.substring("CREATE SECSIGNID".length() + 1).trim().substring(1), "\",");
                    String userName = tokenizer.nextToken().trim();
                    tokenizer.nextToken("\"");
                    String initialPassword = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens())
                        tokenizer.nextToken("\"");
                    ArrayList userGroups = new ArrayList();
                    Boolean sysAdmin;

                    while (tokenizer.hasMoreTokens()) {
                        userGroups.add(tokenizer.nextToken().trim());
                        if (tokenizer.hasMoreTokens())
                            tokenizer.nextToken("\"");
                    }

                    RequestContext ctx = RequestContext.getCurrent();

                    // The user and its person record are created first, because the SecSign ID
                    // record needs the ID the database assigns to that user.
                    UserId userId = new UserId();
                    Person person = new Person();
                    person.setEmailAddressVerifd(false);

                    Contact contact = new Contact();
                    contact.setContactType(ContactType.SECSIGN_ID);

                    // The person gets exactly one contact, of the SecSign ID type.
                    person.setContacts(new Contact[]{contact});

                    UserInfoRequest userInfoReq = new UserInfoRequest();
                    userInfoReq.setUserId(userId);
                    userInfoReq.setOrgId(oid);
                    userInfoReq.setPerson(person);

                    UserPinResponse userInfoResponse = new UserIdDao(ctx, session).createUser(userInfoReq, dbConnection);

                    if (userInfoResponse.getStatusCode() == 0) {

                        // Replaces the empty request object with the stored user so its database
                        // ID can be linked below.
                        userId = userInfoResponse.getUser();

                        SecSignID userSecSignID = new SecSignID();
                        // The ID name is stored in lower case, the counters start at zero and the
                        // record is not blocked.
                        userSecSignID.setSecSignId(userName.toLowerCase());
                        userSecSignID.setOrgId(oid);
                        userSecSignID.setBlocked(Boolean.FALSE);
                        userSecSignID.setDateCreated(new Date());
                        userSecSignID.setUserIdId(userId.getId());
                        userSecSignID.setLoginCount(Integer.valueOf(0));
                        userSecSignID.setFailedLoginCount(Integer.valueOf(0));
                        userSecSignID.setRequestCount(Integer.valueOf(0));
                        userSecSignID.setState(Integer.valueOf(2));

                        SecSignIdLookup secSignIdLookup = new SecSignIdLookup(ctx, session);

                        secSignIdLookup.save(userSecSignID, dbConnection);
                        // The saved record is read back, and the initial password is set on that
                        // stored copy rather than on the object just saved.
                        SecSignID createdSecSignID = secSignIdLookup.lookupByName(userName, oid, true, dbConnection);

                        secSignIdLookup.updatePassword(createdSecSignID, initialPassword, false, dbConnection);

                        Logger.info("INIT: create SECSIGNID: Created " + createdSecSignID);

                        if (!userGroups.isEmpty()) {
                            // List.remove(Object) removes "SysAdmin" and returns whether it was
                            // present. That name is therefore kept out of the ordinary group
                            // assignment and handled by addToSysAdminGroup below. This happens
                            // only when at least one group was given.
                            sysAdmin = userGroups.remove("SysAdmin");
                            UserGroupMemberDao userGroupMemberDbMgr = new UserGroupMemberDao(ctx, session);
                            UserGroupAssignment userGroupMemberRequest = new UserGroupAssignment();
                            userGroupMemberRequest.setUserIdId(createdSecSignID.getUserIdId());
                            userGroupMemberRequest.setGroupNames((String[]) userGroups.toArray(new String[0]));
                            ReportResponse userGroupMemberResponse = userGroupMemberDbMgr.addToGroups(dbConnection, userGroupMemberRequest);

                            if (userGroupMemberResponse.getStatusCode() != 0)
                                throw new ServiceException("INIT: group unknown: " + userGroups);

                            Logger.info("INIT: added SECSIGNID to usergroup: Status " +
                                    userGroupMemberResponse.getStatusCode() + " " + userGroupMemberResponse.getStatusMsg());

                            // Uses the user ID copied into the SecSign ID record at creation,
                            // which is the created user's ID.
                            if (sysAdmin)
                                userGroupMemberDbMgr.addToSysAdminGroup(userSecSignID.getUserIdId(), dbConnection);
                        }

                        initCmd.setSuccess(Boolean.TRUE);
                        initCmd.setResult("OK");
                    } else {
                        initCmd.setSuccess(Boolean.FALSE);
                        initCmd.setResult(userInfoResponse.getStatusMsg());
                    }

                } catch (Exception err) {
                    Logger.error(err, "Failed to create a SecSign ID user");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(err.toString());
                }

            } else if (cmd.toUpperCase().startsWith("CREATE USERGROUP")) {

                try {
                    StringTokenizer tokenizer = new StringTokenizer(cmd.substring("CREATE USERGROUP".length() + 1).trim().substring(1), "\",");
                    String userGroupName = tokenizer.nextToken().trim();

                    UserGroup userGroup = new UserGroup();
                    // Searches for at most one group named SysAdmin in this organisation, not for
                    // the requested name. The requested group is created only when such a SysAdmin
                    // group exists.
                    userGroup.setName("SysAdmin");
                    userGroup.setOrgId(oid);
                    userGroup.setLimit(Long.valueOf(1));
                    UserGroupDao userGroupDbManager = new UserGroupDao(RequestContext.getCurrent(), session);
                    List groupList = userGroupDbManager.findByExample(userGroup, dbConnection);

                    if (!groupList.isEmpty()) {
                        userGroup = new UserGroup();
                        userGroup.setName(userGroupName);
                        userGroup.setOrgId(oid);

                        userGroupDbManager.getOrCreate(userGroupName, oid, dbConnection, true);

                        String message = "New usergroup with name '" + userGroupName +
                                "' for orgID " + oid + " created.";
                        Logger.info("INIT: " + message);
                        RequestContext.getCurrent().getAuditLog().log(dbConnection, 2400L, message, oid);
                    }

                    // The command is reported as successful, with the group name recorded, even
                    // when no SysAdmin group existed and nothing was created.
                    initCmd.setUserGroupName(userGroupName);
                    initCmd.setSuccess(Boolean.TRUE);
                    initCmd.setResult("OK");

                } catch (Exception err) {
                    Logger.error(err, "Failed to create a user group");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(err.toString());
                }


            } else if (cmd.toUpperCase().startsWith("GRANT ACCESS")) {

                try {
                    // Arguments are "group","process". As in the account commands, the process
                    // name is read with the quote as its only delimiter and is trimmed before
                    // lookup.
                    StringTokenizer userRoleTokenizer = new StringTokenizer(cmd.substring("GRANT ACCESS".length() + 1).trim().substring(1), "\",");
                    String userGroupName = userRoleTokenizer.nextToken().trim();
                    userRoleTokenizer.nextToken("\"");
                    String dataProcName = userRoleTokenizer.nextToken();

                    UserGroup userGroup = new UserGroup();
                    userGroup.setName(userGroupName);
                    userGroup.setOrgId(oid);
                    userGroup.setLimit(Long.valueOf(1));
                    UserGroupDao userGroupDbManager = new UserGroupDao(RequestContext.getCurrent(), session);
                    List groupList = userGroupDbManager.findByExample(userGroup, dbConnection);

                    // If the group or the process is not found, no access record is written, yet
                    // the command still ends as successful with "OK".
                    if (!groupList.isEmpty()) {
                        UserGroup existingUserGroup = (UserGroup) groupList.get(0);

                        DataProcessDao dataProcDbManager = new DataProcessDao(RequestContext.getCurrent(), session);
                        DataProcess dataProcess = dataProcDbManager.findByName(dataProcName.trim(), dbConnection);

                        if (dataProcess != null) {
                            ProcessAccessDao processAccessDbManager = new ProcessAccessDao(RequestContext.getCurrent(), session);
                            // Access is granted as read-write, and this record also serves as the
                            // example for the duplicate count below.
                            ProcessAccess roleRecord = new ProcessAccess();
                            roleRecord.setDataProcessId(dataProcess.getId());
                            roleRecord.setUserGroupId(existingUserGroup.getId());
                            roleRecord.setReadOnly(Boolean.FALSE);

                            long count = processAccessDbManager.count(roleRecord, dbConnection);
                            // Only a zero count inserts, so repeating the command leaves a single
                            // record. Otherwise the existing link is described in the result text
                            // instead of OK.
                            if (count == 0L) {
                                processAccessDbManager.insert(roleRecord, dbConnection, false);
                                String message = "New userrole between usergroup '" + userGroupName +
                                        "' and process '" + dataProcName + "' created.";
                                Logger.info("INIT: " + message);
                                RequestContext.getCurrent().getAuditLog().log(dbConnection, 2000L, message, oid);
                            } else {
                                initCmd.setResult("Userrole between usergroup '" +
                                        userGroupName + "' and process '" + dataProcName + "'.");
                            }
                        }
                    }

                    initCmd.setUserGroupName(userGroupName);
                    initCmd.setSuccess(Boolean.TRUE);

                    // Keeps the duplicate message set above; a command object that already carries
                    // a result also keeps it.
                    if (initCmd.getResult() == null)
                        initCmd.setResult("OK");

                } catch (Exception err) {
                    Logger.error(err, "Failed to grant access of a user group to a process");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(err.toString());
                }


            } else if (cmd.toUpperCase().startsWith("ADD TRUSTCENTER")) {

                try {
                    // The rest after the keyword and one separator character is unquoted and must
                    // not be empty.
                    String trustCenterName = StringUtils.unquote(cmd.substring("ADD TRUSTCENTER".length() + 1));

                    if ((null == trustCenterName) || trustCenterName.isEmpty())
                        throw new Exception("No trustcenter name given in request '" + cmd + "'.");

                    if (null == trustCenterIds)
                        trustCenterIds = loadTrustCenterIds(dbConnection);

                    TrustedCAAccessDao manager = new TrustedCAAccessDao(RequestContext.getCurrent(), session);

                    // Lookup is by exact, case-sensitive name as stored in the TrustedCA table.
                    Long trustCenterIdInSecPKI = (Long) trustCenterIds.get(trustCenterName);

                    if (null == trustCenterIdInSecPKI)
                        throw new Exception("Trustcenter '" + trustCenterName + "' could not be found in SecPKI's database.");

                    manager.addToOrg(trustCenterIdInSecPKI, oid, dbConnection);

                    String message =
                            "INIT: Added Trustcenter '" + trustCenterName + "' with ID '" + trustCenterIdInSecPKI + "' to org " + oid + ".";
                    Logger.info(message);
                    RequestContext.getCurrent().getAuditLog().log(dbConnection, 3100L, message, oid);
                    initCmd.setSuccess(Boolean.TRUE);
                    initCmd.setResult("OK");

                } catch (Exception err) {
                    Logger.error(err, "Failed to add a trust center");
                    initCmd.setSuccess(Boolean.FALSE);
                    // Prefers the plain exception message over toString, which would prefix the
                    // class name.
                    initCmd.setResult(null == err.getMessage() ? err.toString() : err.getMessage());
                }

            } else if (cmd.toUpperCase().startsWith("START CRL DOWNLOAD FOR")) {

                try {
                    String trustCenterName = StringUtils.unquote(cmd.substring("START CRL DOWNLOAD FOR".length() + 1));

                    if ((null == trustCenterName) || trustCenterName.isEmpty())
                        throw new Exception("No trustcenter name given in request '" + cmd + "'.");

                    // Trace: for MyCA and load crl, the upper-cased suffix " AND LOAD CRL"
                    // matches, and cutting its 13 characters leaves MyCA as the trust-center name.
                    boolean loadCrlRightNow =
                            trustCenterName.toUpperCase().endsWith(" AND LOAD CRL");

                    if (loadCrlRightNow)
                        trustCenterName =
                                trustCenterName.substring(0, trustCenterName.length() - 13);

                    if (null == trustCenterIds)
                        trustCenterIds = loadTrustCenterIds(dbConnection);

                    Long trustCenterIdInSecPKI = (Long) trustCenterIds.get(trustCenterName);

                    if (null == trustCenterIdInSecPKI)
                        throw new Exception("Trustcenter '" + trustCenterName + "' could not be found in SecPKI's database.");

                    TrustedCaRepository manager = new TrustedCaRepository(RequestContext.getCurrent(), session);
                    // The stored Long ID is narrowed to an int for the CRL download call.
                    manager.startCrlDownload(Integer.valueOf(trustCenterIdInSecPKI.intValue()), loadCrlRightNow, dbConnection);

                    String message =
                            "INIT: Started CRL download for Trustcenter '" + trustCenterName + "' with ID '" + trustCenterIdInSecPKI +
                                    (loadCrlRightNow ? "' and loaded CRL." : "'.");
                    Logger.info(message);
                    RequestContext.getCurrent().getAuditLog().log(dbConnection, 3100L, message, oid);
                    initCmd.setSuccess(Boolean.TRUE);
                    initCmd.setResult("OK");

                } catch (Exception err) {
                    Logger.error(err, "Failed to start a CRL download");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(null == err.getMessage() ? err.toString() : err.getMessage());
                }


            } else if (cmd.toUpperCase().startsWith("SET ")) {

                try {
                    String paramName = StringUtils.unquote(cmd.substring("SET ".length()));

                    if ((null == paramName) || paramName.isEmpty())
                        throw new Exception("No parameter name given in request '" + cmd + "'.");

                    // Lower-cases the whole argument, value included, so the parameter prefixes
                    // below are matched in lower case.
                    paramName = paramName.toLowerCase();

                    String action;
                    Integer newLogLevel;

                    // The long and the short spelling of each parameter select the same setting.
                    // The JDBC level accepts 0 to 3; the general level accepts only multiples of
                    // ten from 0 to 60.
                    if (paramName.startsWith("log.jdbc.debuglevel") || paramName.startsWith("jdbcloglevel")) {
                        action = "JDBCLOGLEVEL";
                        newLogLevel = setLogLevel(paramName, new int[]{0, 1, 2, 3}, true, cmd, dbConnection);
                    } else if (paramName.startsWith("log.maxlogtype") || paramName.startsWith("loglevel")) {
                        action = "LOGLEVEL";
                        newLogLevel = setLogLevel(paramName, new int[]{0, 10, 20, 30, 40, 50, 60}, false, cmd, dbConnection);
                    } else
                        throw new Exception("Cannot evaluate request '" + cmd + "'.");

                    String message =
                            "INIT: SET " + action + " TO " + newLogLevel;
                    Logger.info(message);
                    RequestContext.getCurrent().getAuditLog().log(dbConnection, 3100L, message, oid);
                    initCmd.setSuccess(Boolean.TRUE);
                    initCmd.setResult("OK");

                } catch (Exception err) {
                    Logger.error(err, "Failed to set the log level");
                    initCmd.setSuccess(Boolean.FALSE);
                    initCmd.setResult(null == err.getMessage() ? err.toString() : err.getMessage());
                }


            } else {

                // Commands that match no keyword are recorded as failed without touching the
                // database.
                initCmd.setSuccess(Boolean.FALSE);
                initCmd.setResult("Unknown command '" + cmd + "'");

            }


        }
    }

    /**
     * Reads every TrustedCA row through an empty example object and maps each name to its
     * business-object ID. If two rows share a name, the later one in the result overwrites the
     * earlier.
     */
    @NotNull
    private final Map<String, Long> loadTrustCenterIds(Connection dbConnection) throws SQLException {
        Map result = new HashMap();

        TrustedCaRepository manager = new TrustedCaRepository(RequestContext.getCurrent(), session);
        Iterator trustCentersIterator = manager.findByExample(new TrustedCA(), dbConnection).iterator();

        while (trustCentersIterator.hasNext()) {
            TrustedCA nextTc = (TrustedCA) trustCentersIterator.next();
            result.put(nextTc.getName(), nextTc.getBoId());
        }

        return result;
    }

    /**
     * Parses the value after '=', or else after the first space, checks it against the allowed
     * list and stores it in the first SecPKILogLevel row for this server.
     */
    private final Integer setLogLevel(String paramName, int[] allowedValues, boolean forSql, String cmd, Connection dbConnection) throws SQLException, ServiceException, ValidationException {
        Integer newLogLevel;

        int equalsIndex = paramName.indexOf('=');

        if (equalsIndex < 0) {
            equalsIndex = paramName.indexOf(' ');
        }

        // Trace: loglevel=30 has '=' at index 8 and length 11, which exceeds 9, so the value text
        // is 30. With neither '=' nor a space the index is -1, and the whole name is parsed, which
        // fails as a number. A trailing '=' leaves no value and is rejected here.
        if (paramName.length() <= equalsIndex + 1) {
            throw new ServiceException("Cannot evaluate value for " + (forSql ? "JDBC " : "") + "log level in request '" + cmd + "'.");
        }

        String logLevelText = StringUtils.unquote(paramName.substring(equalsIndex + 1));

        try {
            newLogLevel = Integer.valueOf(logLevelText);

            boolean found = false;
            for (int i = 0; i < allowedValues.length; i++) {
                // ORs the comparison over all entries, so found is true if any allowed value
                // matches.
                found |= newLogLevel.intValue() == allowedValues[i];
            }

            if (found == false) {
                throw new ServiceException("Value " + newLogLevel + " for " + (forSql ? "JDBC " : "") + "log level in request '" + cmd + "' is not allowed.");
            }
        } catch (Exception ex) {
            throw new ServiceException("Cannot evaluate value for " + (forSql ? "JDBC " : "") + "log level in request '" + cmd + "'.", ex);
        }


        // Without a current request context the server ID is -1, and any log-level row is accepted
        // instead of this server's row.
        long myServerId = null == RequestContext.getCurrent() ? -1L : RequestContext.getCurrent().getServerId();
        SecPKILogLevelHandler logger = new SecPKILogLevelHandler(RequestContext.getCurrent(), session);
        SecPKILogLevel logLevelRecord = new SecPKILogLevel();

        List logLevels;
        if (myServerId >= 0L) {
            logLevelRecord.setServerId(Long.valueOf(myServerId));
            logLevels = logger.findByExample(logLevelRecord, dbConnection);
        } else {
            logLevels = logger.findByExample(new SecPKILogLevel(), dbConnection);
        }

        if (logLevels.isEmpty()) {
            throw new ServiceException("Database table 'SecPKILogLevel' " + (myServerId < 0L ? "is empty." : new StringBuilder().append("has no entry for serverId ").append(myServerId).append(".").toString()));
        }

        // Only the first matching row is changed.
        logLevelRecord = (SecPKILogLevel) logLevels.get(0);

        if (forSql) {
            logLevelRecord.setJdbcLogLevel(newLogLevel);
        } else {
            logLevelRecord.setLogLevel(newLogLevel);
        }

        // Saves the changed row through the same connection used by the other commands.
        logger.save(logLevelRecord, dbConnection);
        return newLogLevel;
    }
}
