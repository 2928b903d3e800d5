/*
 * Serves user profiles over REST as a read-only resource. GET without a path lists the profile
 * attribute names that can be mapped, drawn from the IdProfile attributes and the person data
 * types. GET with a SecSign ID returns that user's profile; the optional second path segment
 * decides whether this is the user's ExtPersonData, a diff of the stored profile against CAS, or a
 * profile loaded from CAS or the local sources. fetchCasProfile reads CAS over HTTP, both filling
 * a result IdProfile and writing the raw CAS fields into a map supplied by its caller. The
 * "profileSources" server setting, read by isSourceEnabled, decides which sources count as enabled
 * when none is requested.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserStatus;

public class UserProfileResource extends LoginStepBase {

    /**
     * Lower-case IdProfile attribute names left out of the attribute list; they are stored
     * lower-cased because getProfileAttributes compares them against lower-cased names. The set is
     * static and shared by all instances.
     */
    private static HashSet<String> excludedAttributes = new HashSet<String>();
    static {
        // IdProfile
        {
	        excludedAttributes.add("userIdId".toLowerCase());
	        excludedAttributes.add("nobilityTitle".toLowerCase());
	        excludedAttributes.add("signatureImage".toLowerCase());
	        excludedAttributes.add("annotation".toLowerCase());
	        excludedAttributes.add("bbsExportDate1".toLowerCase());
	        excludedAttributes.add("bbsExportDate2".toLowerCase());
        }
    }

    public UserProfileResource() {
        super();
    }

    /**
     * Names this resource answers to, returned by getResourceNames.
     */
    private static final String[] profileSources = new String[] { "profile", "cas",
            "ldap", "secsignid" };
    @Override
    protected String[] getResourceNames() {
        return profileSources;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * POST and DELETE both throw methodNotAllowed, so GET is the only operation.
     */
    @Override
    protected void doPost(final RequestContext reqCtx,
            final Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(final RequestContext reqCtx,
            final Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doGet(final RequestContext reqCtx,
            final Connection conn) throws SQLException, ServiceException,
            WorkflowException {
        // The first path segment is the SecSign ID; a second one selects the profile source and is
        // null when absent.
        if (this.hasPathSegments()) {
            final String userName = this.getPathSegment(0);
            final String source;
            if (this.getPathSegmentCount() > 1) {
                source = this.getPathSegment(1);
            } else {
                source = null;
            }
            this.responseData = this.getPersonProfile(userName, source, reqCtx, conn);
        } else {
            this.responseData = this.getProfileAttributes(reqCtx, conn);
        }
    }

    private final Map<String, Object> getProfileAttributes(
            final RequestContext reqCtx, final Connection conn)
            throws WorkflowException, SQLException {
        if (!this.hasPermission(
                "welroren.secsignid.rest.v1.UserProfile.getProfileAttributes")) {
            throw new WorkflowException("User '"
                    + session.getUserName()
                    + "' is not allowed to get profile attributes.", 403);
        }
        // A LinkedHashMap keeps the keys in insertion order, with IdProfile attributes first and
        // then person data types; each key maps to itself, e.g. "IdProfile.firstName" to
        // "IdProfile.firstName".
        final Map<String, Object> map = new LinkedHashMap<String, Object>();

        { // Add IdProfile domain model attributes
            final IdProfile idProfile = new IdProfile();
            for (final String attribute : idProfile.defAttributes()) {
                final String attrLower = attribute.toLowerCase();
                // Names ending in "public" or "verifd", checked after lower-casing, are skipped
                // along with the excluded set; the key itself keeps the attribute's original case.
                if (!(attrLower.endsWith("public")
                        || attrLower.endsWith("verifd")
                        || excludedAttributes.contains(attrLower))) { // exclude
                                                                      // public
                                                                      // and
                                                                      // verified
                    final String key = "IdProfile." + attribute;
                    map.put(key, key);
                }
            }
        }

        { // Add ExtPersonData persondatatype-named attributes
            final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(
                    reqCtx, this.getDatabase());
            final PersonDataType typeTemp = new PersonDataType();
            // Copied into an ArrayList so it can be sorted whatever list findMatching returns.
            List<PersonDataType> personDataTypes = new ArrayList<PersonDataType>(
                    personDataTypeDao.findMatching(typeTemp, conn));
            if (!personDataTypes.isEmpty()) {
                // Sorting first fixes the key order in the LinkedHashMap; see
                // PersonDataTypeComparator for the order.
                personDataTypes.sort(new PersonDataTypeComparator());
                for (final PersonDataType type : personDataTypes) {
                    if (type.getId() < 11) {
                        continue; // skip types with IDs below 11
                    }
                    // The key uses the type's description, e.g. a description "Phone" gives the
                    // key and value "ExtPersonData.Phone".
                    final String key = "ExtPersonData."+type.getDescription();
                    map.put(key, key);
                }
            }
        }

        return map;
    }

    private final Map<String, Object> getPersonProfile(final String secSignId,
            final String source, final RequestContext reqCtx,
            final Connection conn) throws WorkflowException, SQLException,
            ServiceException {

        // The user and its current status are loaded before the permission check, because the
        // service-worker case depends on that status.
        SecSignID userTmp = this.findSecSignId(secSignId, true, reqCtx, conn);
        Long personId = userTmp.getUserIdId();
        final UserStatusDao2 userStatusDao = new UserStatusDao2(reqCtx,
                this.getDatabase());
        final UserStatus status = userStatusDao.findCurrentStatus(conn, personId);

        // A caller with the IDENT_SERVICE_WORKER role is let through only when the user's current
        // status type id equals 7.
        final boolean serviceWorkerPerm = hasAnyRole(
                new UserRole2[] { UserRole2.IDENT_SERVICE_WORKER })
                && Long.valueOf(7L).equals(status.getUserStatusTypeId());
        // Access is granted to the user itself (login name compared ignoring case), to holders of
        // either getUserDetails permission, or in the service-worker case above.
        if (!(secSignId.equalsIgnoreCase(session.getLoginName())
                || this.hasPermission(
                        "welroren.secsignid.rest.v1.SecSignId.getUserDetails")
                || this.hasPermission(
                        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")
                || serviceWorkerPerm)) {
            throw new WorkflowException("User '"
                    + session.getUserName()
                    + "' is not allowed to get (external) profile of a user.",
                    403);
        }
        final Map<String, Object> map;
        map = new LinkedHashMap<String, Object>();
        // Source names are matched ignoring case, and a null source always reaches the last
        // branch.
        if ("ExtPersonData".equalsIgnoreCase(source)) {
            // Looked up again for its person id, which selects the ExtPersonData rows.
            SecSignID secSignUser = findSecSignId(secSignId, true, reqCtx, conn);
            Person person = new PersonDao(reqCtx, this.getDatabase()).findById(secSignUser.getPersonId(), conn);
            final ExtPersonDataDao daoExtPersonData = new ExtPersonDataDao(
                    reqCtx, this.getDatabase());
            final List<ExtPersonData> extPersonData = daoExtPersonData
                    .findByPersonId(person.getId(), conn);
            final Map<String, Object> tmpMap = new HashMap<String, Object>();
            if (extPersonData != null) {
                // Field list for toAttributeMap: every ExtPersonData attribute plus "ContentName"
                // and "PersonDataTypeName".
                final String[] fields = Stream.concat(
                        Arrays.stream(new ExtPersonData().defAttributes()),
                        Arrays.stream(new String[] { "ContentName", "PersonDataTypeName" })).toArray(String[]::new);
                for (final ExtPersonData personData : extPersonData) {
                    // Rows with empty content are left out, and rows with the same type name
                    // overwrite each other, so the last one wins.
                    if (!StringUtils.isEmpty(personData.getContent())) {
                        tmpMap.put(personData.getPersonDataTypeName(), AbstractDao.toAttributeMap(personData, fields, false, true, false));
                    }
                }
            }
            final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(
                    reqCtx, this.getDatabase());
            final PersonDataType typeTemp = new PersonDataType();
            List<PersonDataType> personDataTypes = new ArrayList<PersonDataType>(
                    personDataTypeDao.findMatching(typeTemp, conn));
            personDataTypes.sort(new PersonDataTypeComparator());
            for (final PersonDataType type : personDataTypes) {
            	if (type.getId() < 11) {
            		continue; // skip types with IDs below 11
            	}
                final String name = type.getDescription();
                // Every type from id 11 upward gets a key even without data, and its value is then
                // null. The lookup uses the type's description, so it only finds rows whose person
                // data type name equals that description.
                map.put("ExtPersonData."+name, tmpMap.get(name));
            }
        } else if ("CheckCASChanges".equalsIgnoreCase(source)) {
            // Returns only the fields whose CAS value differs from the stored profile, under short
            // keys such as "zip"; an empty map means the nine compared fields agree.
            final SecSignIdLookup lookup = new SecSignIdLookup(reqCtx,
                    this.getDatabase());
            final ExtPersonData casPerson;
            try {
                final Long type_CAS_Id_Value = Long.valueOf(14);
                casPerson = lookup.findExtPerson(secSignId, this.getOrgId(),
                        type_CAS_Id_Value, conn);
            } catch (ValidationException | SQLException e) {
                throw new WorkflowException("Cannot load the external person id of SecSign ID "
                        +"'" + secSignId + "' to load profile data from CAS.", 500, e);
            }
            final String casId;
            // Without a CAS person record casId stays null and is passed on to fetchCasProfile,
            // which checks it with isEmpty before any request.
            if (casPerson != null) {
                casId = casPerson.getContent();
            } else {
                casId = null;
            }
            final IdProfile profile = loadIdProfile(secSignId, false, reqCtx, conn);
            // The raw CAS fields go into a throw-away map here; only the returned IdProfile is
            // compared.
            final IdProfile casProfile = fetchCasProfile(casId, new LinkedHashMap<>(), reqCtx, conn);

            // Objects.equals counts two nulls as equal, so a field missing on both sides is not
            // reported; when the values differ, the CAS value is reported even if it is null.
            if (!Objects.equals(casProfile.getSalutation(),
                    profile.getSalutation())) {
                map.put("salutation", casProfile.getSalutation());
            }
            if (!Objects.equals(casProfile.getTitle(), profile.getTitle())) {
                map.put("title", casProfile.getTitle());
            }
            if (!Objects.equals(casProfile.getFirstName(),
                    profile.getFirstName())) {
                map.put("firstname", casProfile.getFirstName());
            }
            if (!Objects.equals(casProfile.getLastName(),
                    profile.getLastName())) {
                map.put("lastname", casProfile.getLastName());
            }
            if (!Objects.equals(casProfile.getAddress1(),
                    profile.getAddress1())) {
                map.put("address1", casProfile.getAddress1());
            }
            if (!Objects.equals(casProfile.getAddress2(),
                    profile.getAddress2())) {
                map.put("address2", casProfile.getAddress2());
            }
            if (!Objects.equals(casProfile.getZipCode(), profile.getZipCode())) {
                map.put("zip", casProfile.getZipCode());
            }
            if (!Objects.equals(casProfile.getCity(), profile.getCity())) {
                map.put("city", casProfile.getCity());
            }
            if (!Objects.equals(casProfile.getCountry(),
                    profile.getCountry())) {
                map.put("country", casProfile.getCountry());
            }
        } else {
            // Each flag is set either by the explicit source or by that source being enabled. CAS
            // counts as enabled only when no source is asked for, so it never overrides one.
            final boolean isCAS = "CAS".equalsIgnoreCase(source)
                    || source == null && isSourceEnabled("cas");
            final boolean isLDAP = "LDAP".equalsIgnoreCase(source)
                    || isSourceEnabled("ldap");
            final boolean isSecSignId = "SecSignId".equalsIgnoreCase(source)
                    || isSourceEnabled("secsignid");

            // The URL check comes before any lookup, so a CAS profile request without a configured
            // import URL fails with 500 at once.
            final ServerSettings settings = reqCtx.getServerSettings();
            if (isCAS && settings.getCasImportUrl() == null) {
                throw new WorkflowException("Cannot get profile from "
                        + "CAS system because no CAS import url was specified "
                        + "in properties.", 500);
            }

            if (isCAS) {
                final ExtPersonData casPerson;
                try {
                    casPerson = new SecSignIdLookup(reqCtx, this.getDatabase())
                            .findExtPerson(secSignId, this.getOrgId(), Long.valueOf(14), conn);
                } catch (ValidationException | SQLException e) {
                    throw new WorkflowException("Cannot load the external person id of SecSign ID "
                            +"'" + secSignId + "' to load profile data from CAS.", 500, e);
                }
                // fetchCasProfile runs first and writes the raw CAS fields into this same response
                // map at top level; the converted profile is then nested under "profile" beside
                // them.
                map.put("profile", IdProfileUpdater.toResultMap(
                        this.fetchCasProfile(casPerson != null ? casPerson.getContent() : null,
                                map, reqCtx, conn)));
            } else {
                // The local profile fields are merged at top level. The second argument is true
                // only when LDAP and SecSign ID both count. For example, source "LDAP" with the
                // default setting "secsignid" gives true, while no source with that setting gives
                // false.
                map.putAll(IdProfileUpdater.toResultMap(
                        super.loadIdProfile(secSignId, isLDAP && isSecSignId,
                                reqCtx, conn)));
            }
        }
        return map;
    }

    /**
     * Static: it reads everything from its arguments, writes the raw CAS strings into map and
     * returns them converted into an IdProfile. Fields that CAS does not deliver are logged and
     * left null in the profile.
     */
    private static final IdProfile fetchCasProfile(
            final String personId,
            final Map<String, Object> map,
            final RequestContext reqCtx,
            final Connection conn)
            throws ServiceException, WorkflowException {

        Logger.debug("Getting profile from CAS for person ID "+personId);

        // Rejected with status 400 before any network call.
        if (StringUtils.isEmpty(personId)) {
            throw new WorkflowException("Cannot get CAS profile data. "
                    + "Person ID is null.", 400);
        }

        final ServerSettings settings = reqCtx.getServerSettings();
        final String casImportUrl = settings.getCasImportUrl();
        final String mobileExtClientId = settings.getClientId(); // Mobile
                                                                 // Ext!!!
        final String mobileExtClientSecret = settings.getClientSecret(); // Mobile
                                                                         // Ext!!!
        final String mobileExtScope = settings.getScope(); // Mobile Ext!!!
        // The token URL must be set before a token is requested; otherwise newException ends the
        // call.
        if (StringUtils.isEmpty(settings.getTokenUrl())) {
            throw newException("Mobile Ext OAuth token URL is null or empty.");
        }

        // Get an access token with the Mobile Ext client settings
        final CasClient client = new CasClient(reqCtx);
        // One access token serves both CAS requests that follow, the person and the address
        // lookup.
        final String token = client.getAccessToken(mobileExtClientId,
                mobileExtClientSecret, null, mobileExtScope);

        // Now get the Person JSON result from CAS
        final JsonObject casJsonPersonData = client.getJson(
                casImportUrl + "/api/public/v2/persons/" + personId,
                null, token, null);

        // Get the Address JSON result from CAS
        final JsonObject casJsonAddresses = client.getJson(
                casImportUrl + "/api/public/v2/addresses?personId=" + personId,
                null, token, null);
        // The address picked below; it stays null when the response is null, unreadable or holds
        // no suitable entry.
        JsonObject casJsonAddressData = null;

        try {
            if (casJsonAddresses != null) {
                // The addresses are expected under "array". Any exception while reading them, such
                // as a missing array or type, is caught below and only logged, so the profile is
                // still built from the person data.
                final CasJsonArray casJsonAddressesArray = casJsonAddresses
                        .getArray("array");
                // An array with exactly one entry uses that entry whatever its type; any other
                // size, zero included, searches by type.
                if (casJsonAddressesArray.size() != 1) {

                    Logger.debug("Found " + casJsonAddressesArray.size()
                            + " addresses for person id " + personId);
                    // Remembers the last "1090" entry seen before a "1". For example, types
                    // "1090", "5", "1" pick the third entry, while types "5", "1090" fall back to
                    // the second.
                    int addressTypeId_1090_index = -1;
                    for (int i = 0; i < casJsonAddressesArray
                            .size(); i++) {
                        final JsonObject currentAddressArrayObject = casJsonAddressesArray
                                .getObject(i);
                        // Prefer addressTypeId 1, else remember addressTypeId 1090
                        if (currentAddressArrayObject.getString(
                                "addressTypeId")
                                .equals("1")) {
                            Logger.debug(
                                    "Found one address with addressTypeId==1 for person id "
                                            + personId);
                            casJsonAddressData = casJsonAddressesArray.getObject(i);
                            break;
                        } else if (currentAddressArrayObject.getString(
                                "addressTypeId")
                                .equals("1090")) {
                            addressTypeId_1090_index = i;
                        }
                    }
                    if (casJsonAddressData == null) {
                        if (addressTypeId_1090_index != -1) {
                            Logger.debug(
                                    "Found one address with addressTypeId==1090 for person id "
                                            + personId);
                            casJsonAddressData = casJsonAddressesArray
                                    .getObject(addressTypeId_1090_index);
                        } else {
                            Logger.warn(
                                    "Could not find address with addressTypeId == 1 or addressTypeId == 1090. Addresses: "
                                            + casJsonAddressesArray);
                        }
                    }
                } else {
                    Logger.debug("Found one address for person id " + personId);
                    casJsonAddressData = casJsonAddressesArray.getObject(0);
                }
            }
        } catch (final Exception e) {
            Logger.error(e);
            Logger.warn("Could not parse the JSON Address CAS result. It "
                    + "should by an array with at least one element. But it is "
                    + "actually: " + casJsonAddresses);
        }

        // Starts empty; each field stays null when its CAS data is missing.
        final IdProfile result = new IdProfile();

        if (casJsonPersonData != null) {
            // The setters below read names by index, so this order must not change; e.g. index 2,
            // "formOfAddress", becomes the salutation.
            final String[] fieldsPersonData = new String[] { "clientId",
                    "id", "formOfAddress", "firstName", "surname",
                    "language", "academicDegree", "furtherFirstNames",
                    "dateOfBirth", "placeOfBirth" };
            for (final String casField : fieldsPersonData) {
                if ((casJsonPersonData.getString(casField)) != null) {
                    // Only non-null CAS values are copied into map, under the CAS field names.
                    map.put(casField, casJsonPersonData.getString(casField));
                } else {
                    Logger.warn(casField
                            + " is missing in persons CAS result.");
                }
            }

            result.setSalutation(
                    casJsonPersonData.getString(fieldsPersonData[2]));
            result.setFirstName(
                    casJsonPersonData.getString(fieldsPersonData[3]));
            result.setLastName(
                    casJsonPersonData.getString(fieldsPersonData[4]));
            // The CAS language string is turned into a language id and then into a code, and an
            // empty code is stored as null.
            result.setLanguage(
                    StringUtils.emptyToNull(EmailAddressUtil.getLanguageCode(EmailAddressUtil.getLanguageId(
                            casJsonPersonData.getString(fieldsPersonData[5])))));
            result.setTitle(
                    casJsonPersonData.getString(fieldsPersonData[6]));
            result.setMiddleName(
                    casJsonPersonData.getString(fieldsPersonData[7]));
            // An unparsable birth date is logged and stored as null rather than failing the whole
            // profile.
            try {
                result.setBirthDate(
                        DateUtils.parseDate(casJsonPersonData.getString(fieldsPersonData[8])));
            } catch (final ParseException e) {
                Logger.error(e);
                result.setBirthDate(null);
            }
            result.setBirthPlace(
                            casJsonPersonData.getString(fieldsPersonData[9]));
            try {
                final CasJsonArray emails = casJsonPersonData
                        .getArray("emails");
                String mail = null;
                // Only the first email address is used; it is stored under "emails" in map and as
                // the profile's email address.
                if (emails != null && emails.size() > 0) {
                    mail = emails.getObject(0).getString("emailAddress");
                }
                if (mail != null) {
                    map.put("emails", mail);
                    result.setEmailAddress(mail);
                } else {
                    Logger.warn(
                            "emailAddress is missing in persons CAS result.");
                }
            } catch (final Exception e) {
                Logger.error(e);
                Logger.warn(
                        "emailAddress is missing in persons CAS result.");
            }
        } else {
            Logger.warn(
                    "Could not parse the JSON Person CAS result because it it null");
        }
        if (casJsonAddressData != null) {
            // Also read by index: "street" becomes address1, "houseNumber" becomes address2,
            // "postalCode" becomes the zip code, and the two additions go to the attribute
            // additions.
            final String[] fieldsAddressData = new String[] { "addition1",
                    "addition2", "street", "houseNumber", "postalCode",
                    "city", "country" };
            for (final String casField : fieldsAddressData) {
                if ((casJsonAddressData.getString(casField)) != null) {
                    map.put(casField, casJsonAddressData.getString(casField));
                } else {
                    Logger.warn(casField
                            + " is missing in address CAS result.");
                }
            }
            result.setAttrAddition1(
                    casJsonAddressData.getString(fieldsAddressData[0]));
            result.setAttrAddition2(
                    casJsonAddressData.getString(fieldsAddressData[1]));
            result.setAddress1(
                    casJsonAddressData.getString(fieldsAddressData[2]));
            result.setAddress2(
                    casJsonAddressData.getString(fieldsAddressData[3]));
            result.setZipCode(
                    casJsonAddressData.getString(fieldsAddressData[4]));
            result.setCity(
                    casJsonAddressData.getString(fieldsAddressData[5]));
            result.setCountry(
                    casJsonAddressData.getString(fieldsAddressData[6]));
        }

        // At this point map holds every raw person and address field that was found.
        Logger.debug("Result from CAS: " + map);

        return result;
    }

    /** Whether the server setting "profileSources" (comma-separated, default "secsignid") names the source. */
    private final boolean isSourceEnabled(final String source) {
        final String sources = RequestContext.getCurrent().getServerSettings().get("profileSources", "secsignid");
        // Entries are lower-cased and split on commas with the surrounding whitespace removed;
        // e.g. "CAS, LDAP" yields "cas" and "ldap", so isSourceEnabled("cas") is true.
        return Arrays.asList(sources.toLowerCase().split("\\s*,\\s*")).contains(source);
    }

    private class PersonDataTypeComparator
            implements Comparator<PersonDataType> {
        /**
         * Sorts types whose IDs are both 17 or above case-insensitively by
         * description, all others by their IDs.
         */
        @Override
        public int compare(final PersonDataType personDataType1,
                final PersonDataType personDataType2) {
            // Types below 17 sort by id ahead of those at 17 and above, and the latter sort by
            // description; e.g. ids 12, 20 "Zip" and 18 "Age" sort as 12, 18, 20.
            if (personDataType1.getId() >= 17
                    && personDataType2.getId() >= 17) {
                // String.valueOf turns a null description into the word "null", which then sorts
                // like any other text.
                return String.valueOf(personDataType1.getDescription())
                        .toLowerCase().compareTo(
                                String.valueOf(personDataType2.getDescription())
                                        .toLowerCase());
            } else {
                return personDataType1.getId().compareTo(
                        personDataType2.getId());
            }
        }
    }

}
