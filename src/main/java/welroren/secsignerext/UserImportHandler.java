/*
 * Serves the user-import page, importing users from an uploaded CSV file or from an LDAP or Active
 * Directory source. GET checks access and reports which import and sign-up methods the session
 * user may call. POST routes on its single path segment: invitationMapping and CSVImport parse the
 * upload, and LDAPImport reads from a stored or ad-hoc directory. Both sources are turned into a
 * list of field-to-values maps, which importUsers validates and then imports one by one through
 * the user details service, optionally sending notification emails. Each handler writes its result
 * into the shared responseData map, which render embeds as JSON into the page templates.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;

public class UserImportHandler extends LoginStepBase {

    /**
     * Target fields always offered first in the "dbfields" lists, ahead of any derived from the
     * source's own field names.
     */
    protected static ArrayList<String> defaultDbFields = new ArrayList<>();
    static {
        defaultDbFields.add("SecSignID.userName");
        defaultDbFields.add("IdProfile.emailAddress");
        defaultDbFields.add("IdProfile.firstName");
        defaultDbFields.add("IdProfile.lastName");
    }

    /**
     * Maps source column or attribute names to target fields; fields with no entry here end up as
     * ExtPersonData entries.
     */
    protected static Map<String, String> fieldMappings;
    static {
        // Keys compare ignoring case, so a header such as "Mail" or "MAIL" finds the "mail" entry,
        // and keys differing only in case share one slot.
        fieldMappings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        fieldMappings.put("sAMAccountName".toLowerCase(), "SecSignID.userName");
        fieldMappings.put("username", "SecSignID.userName");
        fieldMappings.put("secsignid", "SecSignID.userName");
        fieldMappings.put("userPrincipalName".toLowerCase(), "IdProfile.emailAddress");
        fieldMappings.put("email", "IdProfile.emailAddress");
        fieldMappings.put("mail", "IdProfile.emailAddress");
        fieldMappings.put("email address", "IdProfile.emailAddress");
        fieldMappings.put("mail address", "IdProfile.emailAddress");
        fieldMappings.put("e-mail", "IdProfile.emailAddress");
        fieldMappings.put("E-Mail-Adresse".toLowerCase(), "IdProfile.emailAddress");
        fieldMappings.put("E-Mail Adresse".toLowerCase(), "IdProfile.emailAddress");
        fieldMappings.put("firstname", "IdProfile.firstName");
        fieldMappings.put("first name", "IdProfile.firstName");
        fieldMappings.put("givenname", "IdProfile.firstName");
        fieldMappings.put("given name", "IdProfile.firstName");
        fieldMappings.put("Vorname".toLowerCase(), "IdProfile.firstName");
        fieldMappings.put("lastname", "IdProfile.lastName");
        fieldMappings.put("last name", "IdProfile.lastName");
        fieldMappings.put("surname", "IdProfile.lastName");
        fieldMappings.put("sn", "IdProfile.lastName");
        fieldMappings.put("Nachname".toLowerCase(), "IdProfile.lastName");
        fieldMappings.put("festnetztelefonnummer", "IdProfile.landlineNr");
        fieldMappings.put("mobiltelefonnummer", "IdProfile.mobilPhoneNr");
        fieldMappings.put("abteilung", "IdProfile.department");
        fieldMappings.put("organisation", "IdProfile.companyName");
        fieldMappings.put("bundesland", "IdProfile.state");
        fieldMappings.put("land", "IdProfile.country");
        fieldMappings.put("plz", "IdProfile.zipCode");
        fieldMappings.put("ort", "IdProfile.city");
        fieldMappings.put("strasse", "IdProfile.address1");
        fieldMappings.put("hausnummer", "IdProfile.address2");
        fieldMappings.put("c/o", "IdProfile.co");
        fieldMappings.put("kundenanschrift", "IdProfile.co");
        // Under the case-insensitive ordering this key equals the earlier userPrincipalName key,
        // so this put replaces it, and a userPrincipalName header maps to
        // IdProfile.userPrincipalName.
        fieldMappings.put("userPrincipalName", "IdProfile.userPrincipalName");
        fieldMappings.put("adobjectguid", "IdProfile.adObjectGUID");
        fieldMappings.put("adobjectsid", "IdProfile.adObjectSid");
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Only a user with none of the import and sign-up permissions is refused (403); holding
        // any one of them is enough to load the page.
        if (hasAccessError()) {
            throw createAccessException();
        } else {
            setAllowedMethods(SecSignIdMethodCatalog.userImportAndSignUpMethods);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Requests with no path segment or with more than one fall through without any response
        // data being set.
        if (getPathSegmentCount() == 1) {
            if ("invitationMapping".equalsIgnoreCase(getPathSegment(0))) {
                HttpRequest3 request = getRequest();
                // With no csv_file upload the invitationMapping call quietly returns nothing.
                if (request.getUploadedFile("csv_file") != null) {
                    UploadedFile uploadedFile = request.getUploadedFile("csv_file");
                    try {
                        CsvFile importCsv = CsvParser.parse(uploadedFile.getContent());
                        responseData = describeCsvData(importCsv);
                        // The per-field value lists are added only when the file has at least one
                        // user row.
                        if (importCsv.getNumberOfUsers() > 0) {
                            Map<String, List<String>> fieldToValues = importCsv.getFieldToValues();
                            responseData.put("fieldToValues", fieldToValues);
                        }
                    } catch (Exception e) {
                        final String str = "Cannot parse posted CSV formatted data : " + e.getMessage();
                        throw new WorkflowException(str, 400, e);
                    }
                }
            } else if ("CSVImport".equalsIgnoreCase(getPathSegment(0))) {
                importFromCsv(ctx, conn);
            } else if ("LDAPImport".equalsIgnoreCase(getPathSegment(0))) {
                importFromLdap(ctx, conn);
            } else {
                throw unknownEndpoint();
            }
        }
    }

    /**
     * With useSpecificMappings, each name is looked up in fieldMappings, and
     * "ExtPersonData.<name>" is the default handed to BooleanUtil.valueOrDefault. Without it,
     * every name gets the ExtPersonData prefix. For example, ["mail", "Dept"] maps to
     * ["IdProfile.emailAddress", "ExtPersonData.Dept"] in the first mode and to
     * ["ExtPersonData.mail", "ExtPersonData.Dept"] in the second. Output order and length match
     * the input.
     */
    protected static List<String> mapFieldNames(@NotNull List<String> fieldnames, boolean useSpecificMappings) {
        if (useSpecificMappings) {
            return fieldnames.stream().map(fieldname -> BooleanUtil.valueOrDefault(fieldMappings.get(fieldname), "ExtPersonData." + fieldname)).collect(Collectors.toList());
        } else {
            return fieldnames.stream().map(fieldname -> "ExtPersonData." + fieldname).collect(Collectors.toList());
        }
    }

    private final void importFromCsv(RequestContext ctx, Connection conn) throws WorkflowException {
        if (!hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to import users from a csv file.", 403);
        }

        HttpRequest3 request = getRequest();
        try {
            UploadedFile uploadedFile = request.getUploadedFile("csv_file");
            CsvFile importCsv = CsvParser.parse(uploadedFile.getContent());

            // The same endpoint runs in two steps: without a "mapping" parameter it only describes
            // the file so the client can build a mapping, and with one it runs the import.
            if (!hasParameter("mapping")) {
                responseData = describeCsvData(importCsv);
            } else {
                final String sourceName = uploadedFile.getFileName();
                importUsers(importCsv.getRows(), sourceName, false, ctx, conn);
            }
        } catch (WorkflowException e) {
            throw e;
        } catch (Exception e) {
            final String str = "Cannot parse posted CSV formatted data : " + e.getMessage();
            throw new WorkflowException(str, 400, e);
        }
    }

    /**
     * Summarises a parsed CSV for the mapping dialog: field and user counts, raw headers, their
     * suggested target fields, and the set of selectable target fields.
     */
    protected static Map<String, Object> describeCsvData(CsvFile importCsv) {
        Map<String, Object> map = new HashMap<>();
        map.put("numberOfFields", importCsv.getNumberOfFields());
        map.put("numberOfUsers", importCsv.getNumberOfUsers());
        List<String> fieldnames = Arrays.asList(importCsv.getHeaders());
        List<String> mappings = mapFieldNames(fieldnames, true);
        map.put("fieldnames", fieldnames);
        map.put("mappings", mappings);
        // The LinkedHashSet keeps the four defaults first, then adds mapped fields in header order
        // and drops duplicates. For example, headers ["mail", "Dept"] yield the defaults plus only
        // "ExtPersonData.Dept", since the email field is already present.
        Set<String> dbFields = new LinkedHashSet<>(defaultDbFields);
        dbFields.addAll(mappings);
        map.put("dbfields", dbFields);
        return map;
    }

    @SuppressWarnings("unchecked")
    private final void importFromLdap(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        if (!hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to import users from a ldap or active directory.", 403);
        }

        String id = getParameter("ldapdir");
        ExtLdapDirSqlDao ldapLookup = new ExtLdapDirSqlDao(ctx, getDatabase());
        LdapAccount directory;
        // Without a stored directory id, the connection data comes from the request parameters,
        // and findDirectory supplies the lookup context registered for those server URLs.
        if (StringUtils.isEmpty(id)) {
            String serverUrls = getParameter("ldapurl");
            String loginValueTemplate = getParameter("ldapusernamepatter");
            String ReadBaseDN = getParameter("usersbasedn");
            String ReadGroupBaseDN = getParameter("usergroupbasedn");
            String userName = getParameter("adminaccount");
            String password = getParameter("adminpwd");
            ExtLdapDir lookupContext = ldapLookup.findDirectory(serverUrls, conn);
            directory = new LdapAccount(getOrgId(), serverUrls, userName, password, ReadBaseDN, ReadGroupBaseDN, loginValueTemplate, lookupContext);
        } else {
            // A stored directory is loaded by id within the caller's organisation.
            directory = ldapLookup.getConnector(Long.valueOf(id), getOrgId(), true, conn);
        }

        try {
            // As with the CSV endpoint, the absence of "mapping" selects the information-only
            // step.
            if (!hasParameter("mapping")) {
                // request only information about the LDAP
                Map<String, Object> map = new HashMap<>();
                List<String> fieldnames = directory.listFieldNames(true);
                int numberOfFields = fieldnames.size();
                long numberOfUsers = directory.countUsers(true, false);
                long numberOfActiveUsers = directory.countUsers(true, true);

                map.put("groupnames", directory.getGroupNames(true));
                map.put("ounames", directory.getOuNames());
                map.put("numberOfFields", numberOfFields);
                map.put("numberOfUsers", numberOfUsers);
                map.put("numberOfActiveUsers", numberOfActiveUsers);
                List<String> mappings = mapFieldNames(fieldnames, true);
                map.put("fieldnames", fieldnames);
                map.put("mappings", mappings);
                Set<String> dbFields = new LinkedHashSet<>(defaultDbFields);
                dbFields.addAll(mappings);
                // The generic ExtPersonData form of every attribute is added as well, so an
                // attribute with a specific mapping can still be chosen as extended data.
                dbFields.addAll(mapFieldNames(fieldnames, false));
                map.put("dbfields", dbFields);
                responseData = map;
            } else {
                boolean activeUsersOnly = Boolean.parseBoolean(getParameter("active-users-only"));
                boolean importUserStatus = Boolean.parseBoolean(getParameter("import-user-status"));
                boolean allUsers = Boolean.parseBoolean(getParameter("all-users"));
                boolean filterByOu = Boolean.parseBoolean(getParameter("select-organizationalunit"));
                boolean filterByGroup = Boolean.parseBoolean(getParameter("select-usergroup"));
                final List<String> ous = getListParameter("ou");
                final List<String> groups = getListParameter("groups");

                final List<Map<String, List<byte[]>>> ldapUserInfos;
                // Selection precedence is OU, then group, then the whole directory. A set flag or
                // a non-empty list selects a mode, so a set flag with an empty list yields no
                // users.
                if (filterByOu || !ous.isEmpty()) {
                    ldapUserInfos = new ArrayList<>();
                    for (String ou : ous) {
                        ldapUserInfos.addAll(directory.getUsersInOu(ou));
                    }
                } else if (filterByGroup || !groups.isEmpty()) {
                    ldapUserInfos = new ArrayList<>();
                    for (String group : groups) {
                        ldapUserInfos.addAll(directory.getUsersInGroup(group));
                    }
                } else {
                    ldapUserInfos = directory.getAllUsers();
                }
                // This is thrown inside the try, so the catch below rewraps it as a 400 with the
                // "Cannot import user from ldap" prefix.
                if (ldapUserInfos == null || ldapUserInfos.isEmpty()) {
                    throw new WorkflowException("Did not get any user from LDAP", 500);
                }

                // convert list to needed format
                List<Map<String, String[]>> records = new ArrayList<>(ldapUserInfos.size());
                for (Map<String, List<byte[]>> ldapRecord : ldapUserInfos) {
                    Map<String, String[]> record = new HashMap<>();
                    for (Map.Entry<String, List<byte[]>> e : ldapRecord.entrySet()) {
                        final String attrName = e.getKey();
                        final List<byte[]> rawAttrValues = e.getValue();
                        // Attributes with a null value list are left out of the record entirely,
                        // and an empty list becomes a zero-length array.
                        if (rawAttrValues != null) {
                            if (rawAttrValues.size() == 1) {
                                // Every value is decoded as UTF-8.
                                String singleValue = new String(rawAttrValues.get(0), StandardCharsets.UTF_8);
                                record.put(attrName, new String[] { singleValue });
                            } else {
                                final List<String> attrValues = new ArrayList<>(rawAttrValues.size());
                                for (byte[] rawAttrValue : rawAttrValues) {
                                    attrValues.add(new String(rawAttrValue, StandardCharsets.UTF_8));
                                }
                                record.put(attrName, attrValues.toArray(new String[0]));
                            }
                        }
                    }
                    records.add(record);
                }

                // The directory's name is recorded as the import source for each user.
                importUsers(records, directory.getName(), true, ctx, conn);
            }
        } catch (Exception e) {
            final String str = "Cannot import user from ldap: " + e.getMessage();
            throw new WorkflowException(str, 400, e);
        }
    }

    /**
     * Runs in two passes: it first builds a user name for each record and validates it, keying the
     * records by that name, and then imports each record. It finally sends notification emails to
     * the users imported successfully. Records are maps from source field name to values.
     */
    private final void importUsers(List<Map<String, String[]>> records, final String sourceName, final boolean fromLdap, RequestContext ctx, Connection conn)
            throws WorkflowException, MailException, SQLException {
        // Mapping keys are target fields and values are the chosen source field names, as the
        // lookups below use them.
        Map<String, String> mapping = MapUtil.extract(getParameters(), "mapping");
        // The source field chosen for SecSignID.userName becomes a token pattern. For example,
        // choosing sAMAccountName gives "%sAMAccountName%", which is filled per record below.
        Object rawSecsignIdPattern = mapping.get(fieldMappings.get("secsignid"));
        String usernamePattern = rawSecsignIdPattern != null ? String.valueOf(rawSecsignIdPattern) : null;

        if (usernamePattern != null) {
            if (usernamePattern.isEmpty()) {
                usernamePattern = null;
            } else {
                usernamePattern = "%" + usernamePattern + "%";
            }
        }

        // An explicit username-pattern parameter always overrides the pattern derived from the
        // mapping.
        if (usernamePattern == null || getParameter("username-pattern") != null) {
            usernamePattern = getParameter("username-pattern");
        }
        if (usernamePattern == null) {
            throw new WorkflowException("Cannot import users from CSV file because no field was specified to be used for the user name", 400);
        }

        final String importSource = fromLdap ? "LDAP" : "CSV file";
        final boolean skipErroneousDatasets = Boolean.parseBoolean(getParameter("skip-dataset"));
        final boolean sendEmailNotifications = Boolean.parseBoolean(getParameter("email-notification"));
        final boolean addExtendedData = Boolean.parseBoolean(getParameter("save-extended-data"));
        final boolean activateImportedUsers = Boolean.parseBoolean(getParameter("activate-imported-users"));

        // checking records
        PinTanAdmin pinTanAdmin = getEmailValidator().getPinTanAdmin(getOrgId(), 4, conn);
        Map<String, Map<String, String[]>> records2 = new HashMap<>();
        Map<String, Map<String, String[]>> skippedUsers = new HashMap<>();
        Map<String, IdProfile> profilesToEmail = new HashMap<>();
        Map<String, PersonDataType> dataTypeCache = new HashMap<>();
        Set<String> unknownDataTypes = new HashSet<>();
        for (Map<String, String[]> record : records) {
            // Placeholders use only the first value of each field, and an empty array yields "".
            Map<String, String> record2 = record.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().length > 0 ? e.getValue()[0] : ""));
            String username = StringUtils.replaceTokens(new StringBuilder(usernamePattern), toPlaceholderMap(record2)).toString();

            // validation
            if (!skipErroneousDatasets) {
                // In this mode the first invalid record aborts the whole import with 400 before
                // anything is written.
                if (username.isEmpty()) {
                    skippedUsers.put(username, record);
                    final String str = "Cannot import users from " + importSource + " because at least one user name will be empty for data: " + record;
                    throw new WorkflowException(str, 400);
                } else if (records2.containsKey(username)) {
                    skippedUsers.put(username, record);
                    final String str = "Cannot import users from " + importSource + " because the user names will not be unique: Found " + username + " at least twice";
                    throw new WorkflowException(str, 400);
                }

                try {
                    // A user name the email validator rejects aborts the import as well.
                    getEmailValidator().validate(username, getOrgId(), conn);
                } catch (MailException e) {
                    Logger.error(e);
                    skippedUsers.put(username, record);
                    final String str = "Cannot import users from " + importSource + " because at least one user name is not compliant: " + e.getMessage();
                    throw new WorkflowException(str, 400, e);
                }

                // Only source fields that are mapped are checked. Any value over 255 characters in
                // them rejects the import.
                for (String[] values : mapping.values().stream().map(record::get).collect(Collectors.toList())) {
                    if (values != null && Arrays.stream(values).anyMatch(value -> value != null && value.length() > 255)) {
                        skippedUsers.put(username, record);
                        final String str = "Cannot import users from " + importSource + " because at least one value is longer than 255 characters for data: " + record;
                        throw new WorkflowException(str, 400);
                    }
                }

                final String[] emailValues = mapping.get("IdProfile.emailAddress") == null ? null : record.get(mapping.get("IdProfile.emailAddress"));
                // Emails are required only when notifications are requested; a missing, empty or
                // blank first address then aborts.
                if (sendEmailNotifications && (emailValues == null || emailValues.length == 0 || StringUtils.isEmpty(emailValues[0]))) {
                    skippedUsers.put(username, record);
                    final String str = "Cannot import users from " + importSource + " because at least one user does not have an email address and cannot be informed as requested: " + record;
                    throw new WorkflowException(str, 400);
                }
            }
            records2.put(username, record);
        }

        // importing records
        final Long auditUserId = getUserId() == null ? null : getUserId().getId();
        final Long clientId = getOrgId();
        processedCount = 0;
        totalCount = records2.size();
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctx, getDatabase());
        IdProfileMobileVerifier ipmv = new IdProfileMobileVerifier(ctx, getDatabase());
        // a separate connection per import lets erroneous datasets be rolled back and skipped
        final Connection importConnection = skipErroneousDatasets ? ctx.openConnection() : null;
        Supplier<Connection> conn2 = () -> (importConnection != null) ? importConnection : conn;
        long numOfImportedUsers = 0;
        long numOfSkippedUsers = 0;
        // Records are processed in HashMap order, not in source order.
        for (Map.Entry<String, Map<String, String[]>> e : records2.entrySet()) {
            final String username = e.getKey();
            final Map<String, String[]> record = e.getValue();
            // processedCount, totalCount and progressMessage report progress while the loop runs,
            // and the canceled flag lets it stop between users.
            processedCount += 1;
            progressMessage = "Importing user '" + username + "'";

            // On cancel, users already committed on the separate connection stay imported.
            if (canceled) {
                if (importConnection != null) {
                    ctx.closeConnection(importConnection);
                }
                throw new WorkflowException("The " + importSource + " import was canceled.", 422);
            }

            Map<String, String[]> attributes = new HashMap<>(record.size());
            // Target fields whose source field is empty or absent from the record are left out, so
            // their setters are never called.
            for (Map.Entry<String, String> mappingEntry : mapping.entrySet()) {
                String fieldName = mappingEntry.getValue();
                if (fieldName != null && !fieldName.isEmpty()) {
                    String[] value = record.get(fieldName);
                    if (value != null) {
                        attributes.put(mappingEntry.getKey(), value);
                    }
                }
            }

            IdProfile idProfile = new IdProfile();
            Map<String, ExtPersonData> extDataList = null;

            // Without save-extended-data, null is passed on. applyAttributes then collects
            // ExtPersonData into its own local map, which is discarded.
            if (addExtendedData) {
                extDataList = new HashMap<>();
            }

            applyAttributes(idProfile, extDataList, attributes);

            try {
                if (extDataList != null) {
                    for (ExtPersonData extData : extDataList.values()) {
                        final String dataTypeName = extData.getPersonDataTypeName();
                        // Names not found once are remembered, so each unknown type is looked up
                        // only once per import and then skipped.
                        if (unknownDataTypes.contains(dataTypeName)) {
                            // data type does not exist
                            continue;
                        }
                        PersonDataType dataType = dataTypeCache.get(dataTypeName);
                        if (dataType == null) {
                            dataType = personDataTypeDao.findByName(dataTypeName, conn2.get());
                            if (dataType != null) {
                                dataTypeCache.put(dataTypeName, dataType);
                            } else {
                                unknownDataTypes.add(dataTypeName);
                            }
                        }
                        // A value already held by another person for a unique data type fails this
                        // user with 409, which is then skipped or reported as 400 below.
                        validatePersonData(null, dataType, extData.getContent(), ctx, conn2.get());
                    }
                }

                ipmv.verify(idProfile, null, clientId, conn2.get());

                importSecSignId(username, idProfile, extDataList, activateImportedUsers, sourceName, sendEmailNotifications, auditUserId, ctx, clientId, conn2.get());
                numOfImportedUsers += 1;

                // Only users imported without error are queued for an email.
                if (sendEmailNotifications) {
                    profilesToEmail.put(username, idProfile);
                }

                if (importConnection != null) {
                    ctx.commit(importConnection);
                }
            } catch (Exception ex) {
                skippedUsers.put(username, record);
                numOfSkippedUsers += 1;

                // In skip mode the failure is logged and counted and the loop continues; otherwise
                // the first failure ends the import with 400.
                if (skipErroneousDatasets) {
                    if (importConnection != null) {
                        ctx.rollback(importConnection, ex);
                    }
                    Logger.error(ex);
                } else {
                    throw new WorkflowException("Cannot import user from " + importSource + ": " + ex.getMessage(), 400, ex);
                }
            }
        }

        if (importConnection != null) {
            ctx.closeConnection(importConnection);
        }
        // The counts and the skipped records are added to whatever responseData already holds.
        responseData.put("numOfImportedUsers", numOfImportedUsers);
        responseData.put("numOfSkippedUsers", numOfSkippedUsers);
        responseData.put("skippedUsers", skippedUsers);

        if (sendEmailNotifications) {
            Map<String, IdProfile> failedEmailNotifications = new HashMap<>();

            for (Map.Entry<String, IdProfile> e : profilesToEmail.entrySet()) {
                String username = e.getKey();
                // Emails are sent after the import loop on the caller's connection, so one failed
                // delivery never undoes an import.
                SecSignID sid = findSecSignId(username, true, ctx, conn);
                IdProfile idProfile = e.getValue();

                // Users without an address on their profile are logged and skipped rather than
                // failing the batch.
                if (idProfile.getEmailAddress() == null) {
                    Logger.warn("Cannot send an email notification to '" + username + "' because no email address was found in CSV file.");
                    continue;
                }

                // generate and send notification email
                Map<String, String> params = new HashMap<>();
                params.put("SECSIGNID", username);
                params.put("USER_NAME", username);

                // Delivery errors are logged per user and do not stop the remaining emails.
                try {
                    EmailDelivery.create(EMailPatternKind.IMPORTED_USER, clientId).withRecipient(sid).withParams(params).send(conn);
                } catch (Exception ex) {
                    Logger.error(ex);
                    failedEmailNotifications.put(username, idProfile);
                }
            }

        }
    }

    /**
     * Creates one user through the user details service with a null password and an audit entry
     * naming the importing user and source, and logs the elapsed time.
     */
    private static void importSecSignId(String username, IdProfile idProfile, Map<String, ExtPersonData> extDataList, boolean doActivate, String importSource, boolean informUser,
            Long auditUserId, RequestContext ctx, Long clientId, Connection conn) throws MailException, WorkflowException {
        String password = null;

        Logger.info("Import SecSign ID with username '" + username + "'.");
        final long t1 = System.currentTimeMillis();

        ExtPersonData[] extData = null;
        if (extDataList != null) {
            // A null extDataList is passed on as a null array, meaning no extended data.
            extData = extDataList.values().toArray(new ExtPersonData[0]);
        }

        final AuditEntry auditEntry = new AuditEntry(5, "Imported by (" + auditUserId + ") from " + importSource);
        ServiceLocator.getInstance().getUserDetailsService().importUser(username, password, idProfile, extData, doActivate, importSource, informUser, auditUserId, auditEntry, clientId, conn);

        final long t2 = System.currentTimeMillis();
        Logger.debug("Import SecSign ID with username '" + username + "' took " + (t2 - t1) + "ms");
    }

    /**
     * Writes mapped values into the profile and extended-data map. Keys are split at the first
     * dot: "IdProfile.firstName" calls setFirstName(String) by reflection. "ExtPersonData.Dept"
     * with ["Sales"] adds a Dept entry whose content is "Sales". Keys with any other prefix, such
     * as SecSignID.userName, are ignored here, since the user name comes from the pattern.
     */
    private final void applyAttributes(IdProfile idProfile, Map<String, ExtPersonData> dataList, Map<String, String[]> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        // create objects if null
        if (idProfile == null) {
            // Reassigning the parameters only affects this method; a caller passing null never
            // sees the new objects.
            idProfile = new IdProfile();
        }

        if (dataList == null) {
            dataList = new HashMap<>();
        }

        Class<IdProfile> idProfileCls = IdProfile.class;
        Date now = new Date();
        Long userId = getUserId() == null ? null : getUserId().getId();

        for (Map.Entry<String, String[]> attr : attributes.entrySet()) {
            final String key = attr.getKey();
            final String[] dataPathPart = key.split("\\.", 2);
            final String[] values = attr.getValue();
            String value;
            if (values == null) {
                value = null;
            } else if (values.length != 1) {
                Logger.error("Could not set value for " + key + " on IdProfile because there are " + values.length + " values.");
                value = null;
            } else {
                value = values[0];
            }

            if (dataPathPart[0].equals("IdProfile")) {
                String setterName = dataPathPart[1].substring(0, 1).toUpperCase() + dataPathPart[1].substring(1);
                // A missing setter or a failing call is logged and skipped, so a bad IdProfile
                // field never fails the user.
                try {
                    idProfileCls.getMethod("set" + setterName, String.class).invoke(idProfile, value);
                } catch (Exception e) {
                    Logger.error(e, "Could not set value for " + setterName + " on IdProfile");
                }
            } else if (dataPathPart[0].equals("ExtPersonData")) {
                ExtPersonData personData = new ExtPersonData();
                personData.setPersonDataTypeName(dataPathPart[1]);
                personData.setCreatedBy(userId);
                personData.setDateCreated(now);
                // Extended content is cut to 255 characters. Longer values only get this far in
                // skip mode, since otherwise validation rejects them.
                if (value != null && value.length() > 255) {
                    value = value.substring(0, 255);
                }
                personData.setContent(value);
                // Entries are keyed by type name, so one type appears once per user.
                dataList.put(dataPathPart[1], personData);
            }
        }
    }

    /** Whether the session user holds none of the user import and sign-up permissions. */
    private final boolean hasAccessError() {
        return !hasAnyPermission(SecSignIdMethodCatalog.userImportAndSignUpMethods);
    }

    private final WorkflowException createAccessException() {
        return new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to import users.", 403);
    }

    /** Puts for each of the methods whether the session user may call it under "allowedmethods". */
    private final void setAllowedMethods(String[] methods) {
        Map<String, Object> allowed = new HashMap<>();
        for (String method : methods) {
            allowed.put(method, hasPermission(method));
        }
        responseData.put("allowedmethods", allowed);
    }

    /**
     * Refuses (409) content of a data type with unique values that another person than the given
     * one (null for a new person) already holds.
     */
    private final void validatePersonData(Long personId, PersonDataType dataType, String content, RequestContext ctx, Connection conn)
            throws WorkflowException, SQLException {
        // Only unique-valued data types with actual content need the database check.
        if (dataType == null || content == null || !StringUtils.isTrue(dataType.getUniqueValue())) {
            return;
        }
        ExtPersonData filter = new ExtPersonData();
        filter.setPersonDataTypeId(dataType.getId());
        filter.setContent(content);
        for (ExtPersonData found : new ExtPersonDataDao(ctx, getDatabase()).findByExample(filter, conn)) {
            // With personId null, any existing holder of the value counts as another person.
            if (!found.getPersonId().equals(personId)) {
                throw new WorkflowException("The value '" + content + "' of " + dataType.getName() + " is already in use.", 409);
            }
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException {
        // DELETE is refused on this endpoint.
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Limits this endpoint to dashboard sessions.
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    public StringBuilder render() {
        // Joins the enrollment, extended-data, duplicate-check, import and sign-up templates into
        // one page in a fixed order.
        StringBuilder stringBuilder = loadPattern("pattern/pattern_enrollment_details.html");
        stringBuilder.append(loadPattern("pattern/pattern_extdata_create_dialog.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_extpersondata.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_duplicate_check.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_userimport.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_signup_config.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_signup_invitation.html"));
        stringBuilder.append(loadPattern("pattern/pattern_enrollment_details_signup_requests.html"));

        // The %importresult% token receives responseData as JSON, so the page shows the result of
        // whichever request ran before rendering.
        return StringUtils.replaceTokens(stringBuilder, Map.of("%importresult%", JsonUtil.toJson(responseData)));
    }

}
