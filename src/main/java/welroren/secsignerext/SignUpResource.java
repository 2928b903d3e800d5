/*
 * Serves signup configurations and signup invitations over REST, dispatching each GET, POST and
 * DELETE on the first path segment and checking a permission before the branch acts. Reads return
 * active invites, pending requests or configurations converted to maps and placed in responseData.
 * Writes save a configuration from request parameters, invite approved requests, invite a single
 * address or CSV columns, resend an invite, or delete configurations and invites. Email
 * invitations by address go through sendInvites, which normalises and de-duplicates addresses,
 * resolves the configuration, enforces tenant capacity limits, creates the invites and hands each
 * one to sendInviteEmail, writing its counts to responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * Allows CRUD operations on the SignUp configurations and handle SignUp Invites
 *
 */
public class SignUpResource extends LoginStepBase {


    /**
     * Routes a GET by its first path segment; a request without segments, or with an unmatched
     * first segment, gets the unknown-endpoint error. Each branch checks its permission before it
     * reads anything, so a forbidden user causes no database work.
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        if (!hasPathSegments()) {
            throw unknownEndpoint();
        }

        if (getPathSegment(0).equalsIgnoreCase(API_RES_INVITES)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to view the signup invite list.", HttpServletResponse.SC_FORBIDDEN);
            }
            final Map<String, Object> invitesMap = getActiveInvitesMap(requestContext, connection);
            this.responseData.put("activeinvites", invitesMap);
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_INVITE) && hasParameter("resend")) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to view the signup invite list.", HttpServletResponse.SC_FORBIDDEN);
            }
            // The caller's own org is passed as the informer, and resendInvite compares it both
            // with getOrgId and with the org of the stored invite.
            final Long informerId = getOrgId();
            // The second path segment must hold the numeric invite id; a non-numeric value makes
            // Long.valueOf throw NumberFormatException before any lookup.
            final Long signUpInviteId = Long.valueOf(getPathSegment(1));
            resendInvite(signUpInviteId, informerId, requestContext, connection);
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_REQUESTS)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to view the signup request list.", HttpServletResponse.SC_FORBIDDEN);
            }
            final Map<String, Object> requestsMap = getActiveRequestsMap(requestContext, connection);
            this.responseData.put("activerequests", requestsMap);
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_CONFIG)) {
            // Unlike the other branches, either the permission or the tenant-admin role is enough
            // here.
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration") && !hasAnyRole(UserRole2.TENANT_ADMIN)) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
            }
            // Type 0 configurations go under their type name as a map keyed by id, while for type
            // 1 the org's configuration from findByOrg goes under that type name as a single map.
            final String standardType = SignUpConfigRepository.getTypeName(0);
            this.responseData.put(standardType, getConfigMapsByType(0, requestContext, connection));
            final String regType = SignUpConfigRepository.getTypeName(1);
            this.responseData.put(regType, buildConfigMap(requestContext, connection));
            // The "default" entry is built in memory by createDefault for the org, not read from
            // the repository.
            this.responseData.put("default", getDefaultConfigMap());
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Loads the org's configuration, completes it through loadComplete and converts it, so the
     * result carries its form items under "signupitems".
     */
    private Map<String, Object> buildConfigMap(RequestContext requestContext, Connection con) throws SQLException, ServiceException, WorkflowException {
        final SignUpConfigRepository signUpConfigRepository = ServiceLocator.getInstance().getSignUpConfigRepository();
        final SignUpConf signUpConf = signUpConfigRepository.findByOrg(getOrgId());
        // convertConfig reads the items of the completed object, so this step has to come before
        // the conversion.
        final SignUpConf completeSignUpConf = signUpConfigRepository.loadComplete(signUpConf);
        return convertConfig(completeSignUpConf);
    }

    /** The configuration as map: its attributes and, under "signupitems", its form items. */
    private Map<String, Object> convertConfig(SignUpConf signUpConf) {
        final Map<String, Object> configMap = AbstractDao.toMap(signUpConf);
        configMap.put("signupitems", signUpConf.getSignUpItems().stream().map(AbstractDao::toMap).collect(Collectors.toList()));
        return configMap;
    }

    private Map<String, Object> getConfigMapsByType(int signUpConfType, RequestContext requestContext, Connection con) throws SQLException, ServiceException, WorkflowException {
        final Map<String, Object> configsMap = new HashMap<>();
        final List<SignUpConf> signUpConfs = ServiceLocator.getInstance().getSignUpConfigRepository().findByType(signUpConfType, getOrgId());
        for (SignUpConf signUpConf : signUpConfs) {
            final SignUpConf completeSignUpConf = ServiceLocator.getInstance().getSignUpConfigRepository().loadComplete(signUpConf);
            final Map<String, Object> configMap = convertConfig(completeSignUpConf);
            // Each configuration is keyed by its id as a string and one without an id goes under
            // "default"; a second id-less one would replace the first. Example: ids 4 and null
            // give the keys "4" and "default".
            configsMap.put(completeSignUpConf.getId() == null ? "default" : completeSignUpConf.getId().toString(), configMap);
        }
        return configsMap;
    }

    /**
     * Converts the configuration from createDefault for the current org the same way as a stored
     * one.
     */
    private Map<String, Object> getDefaultConfigMap() {
        final SignUpConf signUpConf = SignUpConfigRepository.createDefault(getOrgId());
        return convertConfig(signUpConf);
    }

    /**
     * Retrieves the active invites for the given org.
     *
     * @param requestContext - the RequestContext, the invites belong to
     * @param connection     - the Database connection
     * @return a {@link Map} with the data of the {@link SignUpInvite}s of the org, keyed by email.
     * @throws ServiceException
     */
    private Map<String, Object> getActiveInvitesMap(RequestContext requestContext, Connection connection) throws ServiceException {
        // Lists the org's active invites through SignUpInviteBL and turns each into a map with a
        // formatted creation time and the link the invitee opens; the result is keyed by email.
        List<SignUpInvite> invites = new SignUpInviteBL(requestContext, getDatabase()).findActiveByOrg(getOrgId(), connection);
        Map<String, Object> invitesMap = new HashMap<>();

        // An empty list returns the empty map at once, so the GET answers with an empty
        // activeinvites object.
        if (invites.isEmpty()) {
            return invitesMap;
        }
        for (SignUpInvite signUpInvite : invites) {
            Map<String, Object> inviteMap = AbstractDao.toMap(signUpInvite);
            final Date dateCreated = signUpInvite.getDateCreated();
            if (dateCreated != null) {
                // A fresh SimpleDateFormat per entry keeps a formatter instance from being shared,
                // since that class is not thread-safe; a null creation date leaves the key out.
                inviteMap.put("datecreated", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(dateCreated));
            }
            // The link has the same form as in sendInviteEmail: the base URL loses a trailing
            // slash so the path isn't doubled, and the secret is URL-encoded so characters such as
            // '+' or '&' survive in the query.
            inviteMap.put("inviteurl", StringUtils.removeTrailing(getBaseUrl(), "/") + "/rest/onboarding/v1/Signup" + "?secret=" + StringUtils.urlEncode(signUpInvite.getSecret()));
            // nullToEmpty keeps a missing email usable as a key; entries with the same email
            // replace each other, so the last one in the list wins.
            invitesMap.put(StringUtils.nullToEmpty(signUpInvite.getEmail()), inviteMap);
        }
        return invitesMap;
    }

    /**
     * Retrieves the requested SignUps for the given org.
     *
     * @param requestContext - the RequestContext, the invites belong to
     * @param connection     - the Database connection
     * @return a {@link Map} with the data of the requested {@link SignUpInvite}s of the org, keyed by email.
     * @throws ServiceException
     */
    private Map<String, Object> getActiveRequestsMap(RequestContext requestContext, Connection connection) throws ServiceException {
        // Same shape as getActiveInvitesMap, but for the requested signups from findRequestedByOrg
        // and without an invite link.
        List<SignUpInvite> invites = new SignUpInviteBL(requestContext, getDatabase()).findRequestedByOrg(getOrgId(), connection);
        Map<String, Object> requestsMap = new HashMap<>();

        if (invites.isEmpty()) {
            return requestsMap;
        }
        for (SignUpInvite signUpInvite : invites) {
            Map<String, Object> requestMap = AbstractDao.toMap(signUpInvite);
            final Date dateCreated = signUpInvite.getDateCreated();
            if (dateCreated != null) {
                requestMap.put("datecreated", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(dateCreated));
            }
            // Entries sharing an email replace each other, so the last one in the list wins.
            requestsMap.put(signUpInvite.getEmail(), requestMap);
        }
        return requestsMap;
    }

    /**
     * Routes a POST by its first path segment. A request without segments, or with a first segment
     * matching none of the branches, returns without throwing and leaves responseData untouched.
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException, ValidationException {
        if (!hasPathSegments()) {
            return;
        }
        if (getPathSegment(0).equalsIgnoreCase(API_RES_CONFIG)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to update signup configuration.", HttpServletResponse.SC_FORBIDDEN);
            }
            saveSignUpConfig(requestContext, connection);
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_APPROVE_REQUEST)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to invite a user for signup.", HttpServletResponse.SC_FORBIDDEN);
            }
            // Without an approvedrequests parameter, or with an empty list, the branch ends
            // without starting anything.
            if (hasParameter("approvedrequests")) {
                // Every entry must parse as a long; a non-numeric id throws NumberFormatException
                // and stops the whole request before any invite is started.
                List<Long> approvedrequestIds = getListParameter("approvedrequests").stream().map(Long::valueOf).collect(Collectors.toList());
                // configid may be absent; inviteApprovedRequests then falls back to the org's
                // default configuration.
                final Long configId = getLongParameter("configid");
                if (!approvedrequestIds.isEmpty()) {
                    inviteApprovedRequests(approvedrequestIds, configId, requestContext, connection);
                }
            }
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_EMAIL_INVITE)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to invite a user for signup.", HttpServletResponse.SC_FORBIDDEN);
            }
            final Long configId = getLongParameter("configid");
            // A single invite needs email, given name and last name, while title is optional;
            // without all three the CSV form is tried when emailattr is present, and otherwise the
            // request is a bad request.
            if (hasParameter("emailtoinvite") && hasParameter("givenname") && hasParameter("lastname")) {
                final String emailToInvite = getParameter("emailtoinvite");
                // A blank email is rejected here with a bad request, before sendInvites would see
                // it.
                if (!StringUtils.isNotBlank(emailToInvite)) {
                    throw badRequest();
                }
                final String givenname = getParameter("givenname");
                final String lastname = getParameter("lastname");
                final String title = getParameter("title");
                // sendSecret is false, so the mail carries the link but not the bare secret.
                sendInvites(Collections.singletonList(new PersonContact(emailToInvite,
                        givenname,
                        lastname,
                        title)), configId, false, getOrgId(), requestContext, connection);
            } else if (hasParameter("emailattr")) {
                try {
                    // Checks each required CSV parameter in order and throws for the first one
                    // missing; titleattr is not in the list, so titles stay optional.
                    for (String name : new String[] {"emailattr", "fieldvalues", "givennameattr", "lastnameattr"}) if (!hasParameter(name)) throw missingParam(name);
                    // fieldvalues is cast to a map from column name to column values, and
                    // createInvitesFromCsv reads one collection per named column.
                    List<PersonContact> invites = createInvitesFromCsv((Map<String, Object>) getParameters().get("fieldvalues"),
                            getParameter("emailattr"),
                            getParameter("titleattr"),
                            getParameter("givennameattr"),
                            getParameter("lastnameattr"));
                    sendInvites(invites, configId, false, getOrgId(), requestContext, connection);
                    // success is set only once sendInvites has returned; the single-address branch
                    // sets no such flag.
                    this.responseData.put("success", Boolean.TRUE);
                } catch (ServiceException sEx) {
                    // A ServiceException from parsing or inviting is turned into a bad request
                    // that keeps it as the cause.
                    throw new WorkflowException("Cannot invite the user for the posted CSV formatted data.", HttpServletResponse.SC_BAD_REQUEST, sEx);
                }
            } else {
                throw badRequest();
            }
        }
    }

    /**
     * Joins parallel CSV columns into contacts, so the values at index i of each column form the
     * i-th contact. Example: email column [e1, e2], given names [Ann, Bob], last names [Lee, Roe]
     * and no title column give (e1, Ann, Lee, null) and (e2, Bob, Roe, null).
     */
    private List<PersonContact> createInvitesFromCsv(@NotNull Map<String, Object> fieldValues,
                                                     @NotNull String emailAttrName,
                                                     String titleAttrName,
                                                     @NotNull String givennameAttrName,
                                                     @NotNull String lastnameAttrName) throws ServiceException {
        Objects.requireNonNull(fieldValues, "Can't create signup invites from csv because fieldValues is null");
        Objects.requireNonNull(emailAttrName, "Can't create signup invites from csv because emailAttrName is null");
        Objects.requireNonNull(givennameAttrName, "Can't create signup invites from csv because givennameAttrName is null");
        Objects.requireNonNull(lastnameAttrName, "Can't create signup invites from csv because lastnameAttrName is null");
        // If one of the parameters is null or empty, SC_BAD_REQUEST is thrown
        if (StringUtils.isAnyEmpty(lastnameAttrName, emailAttrName, givennameAttrName)) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "Cannot create SignUp invites from CSV because not all required attribute names were provided.");
        }
        // Collect all data from the parameters
        final String[] emails = ((Collection<String>) fieldValues.get(emailAttrName)).toArray(new String[0]);
        final String[] givennames = ((Collection<String>) fieldValues.get(givennameAttrName)).toArray(new String[0]);
        final String[] lastnames = ((Collection<String>) fieldValues.get(lastnameAttrName)).toArray(new String[0]);
        // Without a title column the array holds nulls, as many as there are emails, so the length
        // check below passes and every contact gets a null title.
        final String[] titles = fieldValues.get(titleAttrName) != null ? ((Collection<String>) fieldValues.get(titleAttrName)).toArray(new String[0]) : new String[emails.length];

        // All data must have the same amount of entries!
        if (emails.length != givennames.length || emails.length != lastnames.length || emails.length != titles.length) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "The CSV file was faulty and did not contain equal amount of entries for the required values for the invites.");
        }
        // Put the data at equal index values in the same object
        List<PersonContact> inviteObjects = new ArrayList<>(emails.length);
        // Adding at index i on a list that already holds i entries appends, so the contacts keep
        // the row order.
        for (int i = 0; i < emails.length; i++) {
            inviteObjects.add(i, new PersonContact(emails[i],
                    givennames[i],
                    lastnames[i],
                    titles[i]));
        }
        return inviteObjects;
    }

    /**
     * Starts the approved requests through startSignUpRequests and mails each invite it returns. A
     * failed email is logged and recorded in unsendInvites, and the loop goes on with the next
     * invite; this method writes nothing to responseData.
     */
    private void inviteApprovedRequests(List<Long> approvedrequestIds, Long configId, RequestContext requestContext, Connection con) throws WorkflowException, ServiceException, SQLException {
        SignUpInviteBL signUpInviteBL = new SignUpInviteBL(requestContext, getDatabase());

        // Identify the emails of provided data and convert in to internal data
        Logger.info("SignUp: "
                + "Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");

        // startedBy stays null when there is no session.
        Long startedBy = null;
        if (this.session != null) {
            startedBy = this.session.getUserId().getId();
        }
        // Without a configid the org's default configuration is used; when the org has none, the
        // id stays null and is passed on as null.
        if (configId == null) {
            SignUpConf signUpConf = ServiceLocator.getInstance().getSignUpConfigRepository().findDefaultByOrg(getOrgId());
            configId = signUpConf != null ? signUpConf.getId() : null;
        }
        // Get pending requests or create invites for a new SecSignID for every request with the valid email address
        final List<SignUpInvite> invites = signUpInviteBL.startSignUpRequests(approvedrequestIds, 21, configId, startedBy, getOrgId(), con);
        Logger.info("SignUp: "
                + "Out of " + approvedrequestIds.size() + " requests " + invites.size() + " were started.");
        // Send the invites
        final Set<String> unsendInvites = new HashSet<>();
        // getInviteLanguage picks a two-letter language parameter, else the default language, else
        // the language of the request locale.
        final String language = getInviteLanguage(requestContext);

        Logger.info("SignUp: " + "Start sending invite emails in language '" + language + "'.");
        for (SignUpInvite invite : invites) {
            Logger.info("Send new signup invite for email " + invite.getEmail());
            try {
                // No tenant URL and no bare secret are passed, so the link has no redirect and the
                // mail carries only the link.
                sendInviteEmail(TransferObject.copyBOToTO(invite, new PersonContact()), language, null, false, getOrgId(), requestContext, con);
            } catch (Exception e) {
                Logger.error(e, "SignUp: " + "Failed to invite '" + invite.getEmail() + "'");
                unsendInvites.add(invite.getEmail());
            }
        }
    }

    /**
     * Validates, de-duplicates and mails invites for the given contacts under one configuration,
     * writing entriesprovided, uniqueentries, sendinvites and unsendinvites to responseData as far
     * as it gets. The steps run in order: normalise and filter emails, resolve the configuration,
     * drop addresses unusable as usernames when id reuse is on, check tenant limits, create the
     * invites, then send each mail. The contacts are changed in place, since their emails are
     * trimmed and lower-cased.
     */
    public void sendInvites(@NotNull List<PersonContact> inviteObjects, Long configId, boolean sendSecret, @NotNull Long orgId,
                            RequestContext requestContext, Connection con) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Can't create the signup invites because orgid is null");

        // Check if invite objects were provided
        if (CollectionUtil.isEmpty(inviteObjects)) {
            throw new WorkflowException("No invites given", HttpServletResponse.SC_BAD_REQUEST);
        }
        Logger.info("SignUp: " + inviteObjects.size() + " entries provided to invite.");
        // entriesprovided counts the raw input, before blank, invalid and duplicate emails are
        // dropped.
        this.responseData.put("entriesprovided", (long) inviteObjects.size());
        // Extract the provided invite objects which have a valid email address, duplicates will be removed
        inviteObjects.forEach(item -> item.setEmail(item.getEmail().trim().toLowerCase()));
        // Keys are the normalised emails and the merge function keeps the first contact seen.
        // Example: an email written with surrounding spaces and capitals and its plain lower-case
        // form collapse to one key, keeping the names of the earlier contact.
        final Map<String, PersonContact> uniqueInviteObjects = inviteObjects.stream()
                .filter(object -> !StringUtils.isBlank(object.getEmail()) && InputValidator.isValidEmailAddress(object.getEmail()))
                .collect(Collectors.toMap(PersonContact::getEmail, Function.identity(), (object1, object2) -> object1));
        // An empty result after filtering is a bad request, unlike the later case where username
        // filtering empties the map and the method returns normally with zero sent.
        if (uniqueInviteObjects.isEmpty()) {
            throw new WorkflowException("No emails given", HttpServletResponse.SC_BAD_REQUEST);
        }
        final SignUpConf signUpConf;
        // An explicit configid is looked up together with orgId; without one the org's default is
        // used, and a missing configuration is a bad request.
        if (configId == null) {
            signUpConf = ServiceLocator.getInstance().getSignUpConfigRepository().findDefaultByOrg(orgId);
        } else {
            signUpConf = ServiceLocator.getInstance().getSignUpConfigRepository().findByIdAndOrg(configId, orgId);
        }
        if (signUpConf == null) {
            throw new WorkflowException("No signup configuration found", HttpServletResponse.SC_BAD_REQUEST);
        }
        // If this SignUp config allows reusing old ids, we have to check if we can validate
        if (BooleanUtil.isTrue(signUpConf.getEnableIdReuse())) {
            // If the email is the only username attribute, every email must be usable as username
            final String[] valueNamesOfUserNameAttributes = signUpConf.getValueNamesOfSignUpItemsForUsername();
            // The check applies only when email is the sole username attribute: then each email
            // becomes a username and must be unique and valid in the org. With several username
            // attributes nothing is removed.
            if (valueNamesOfUserNameAttributes.length == 1
                    && "email".equalsIgnoreCase(valueNamesOfUserNameAttributes[0])) {
                // Iterating a copy of the keys lets entries be removed from the map inside the
                // loop without a ConcurrentModificationException.
                for (String email : new ArrayList<>(uniqueInviteObjects.keySet())) {
                    if (!SignUpInviteBL.isUsernameUnique(email, orgId, requestContext, con)
                            || !SignUpInviteBL.validateUsername(email, orgId, requestContext, con)) {
                        uniqueInviteObjects.remove(email);
                    }
                }
            }
        }
        // Reached when username filtering removed every address: the response reports zero sent
        // invites and no invite is created.
        if (uniqueInviteObjects.isEmpty()) {
            Logger.warn("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.");
            this.responseData.put("sendinvites", 0L);
            return;
        }
        // Tenant orgs face two caps before any invite is created: a total of users plus open
        // invitations, and a per-user-type contingent.
        if (OrgManager.isTenant(getOrgId(), con)) {
            TenantIdBl bl = DaoFactory.getDao(TenantIdBl.class);
            Long maxCount = bl.getRestriction(getOrgId(), con).getMaxSecSignUsers();
            if (maxCount != null) {
                // Get the count of active (not expired) invitations
                long countInivtation = DaoFactory.getDao(SignUpInviteBL.class).countActiveByOrg(getOrgId(), con);
                // The total cap adds the active invites, the existing users and the size of the
                // submitted contact list. Example: 3 invites, 5 users and 4 contacts against a
                // maximum of 10 gives 12 > 10 and a forbidden error; a null maximum skips the
                // check.
                long countUser = DaoFactory.getDao(UserIdDao.class).countByOrg(getOrgId(), con);
                // Check Limit
                if ((countInivtation + countUser + inviteObjects.size()) > maxCount) {
                    String error = String.format(localize("71000576"), countUser);
                    // The message that includes the invitation count is used only when open
                    // invitations exist; otherwise only the user count is reported.
                    if (countInivtation > 0) {
                        error = String.format(localize("71000577"), countUser, countInivtation);
                    }
                    throw new WorkflowException(error, HttpServletResponse.SC_FORBIDDEN);
                }
            }
            SignUpConfigRepository signUpConfigRepository = ServiceLocator.getInstance().getSignUpConfigRepository();
            // The contingent checks use the user type attached to the configuration; a
            // configuration without one skips both of them.
            Long contingentUserTypeId = signUpConf.getCntngntUserTypeId();
            TenantUserRestrictionDao tenantUserRestictionDao = ServiceLocator.getInstance().getTenantUserRestrictionDao();
            try {
                // test for starter contingent
                if (contingentUserTypeId != null) {
                    ContingentUserType contingentUserType = ServiceLocator.getInstance().getUserTypeService().getUserType(contingentUserTypeId);
                    // A user type marked as using the starter contingent blocks invites through
                    // this path with a forbidden error.
                    if (Boolean.TRUE.equals(contingentUserType.getUsesStarterContingent())) {
                        throw new WorkflowException(localize("71000774"), HttpServletResponse.SC_FORBIDDEN);
                    }
                }
                // compute remaining users
                if (contingentUserTypeId != null && tenantUserRestictionDao.existsForOrg(getOrgId())) {
                    PaymentUserInfoService paymentUserInfoService = ServiceLocator.getInstance().getPaymentUserInfoService();
                    // Compares the contingent maximum with the paid users, the active invites of
                    // the same user type and the submitted contacts. Example: maximum 10, 6 paid,
                    // 2 matching invites and 3 contacts gives 10 < 11 and a forbidden error; with
                    // 2 contacts 10 < 10 is false and the invites proceed.
                    int usersRestrictionCount = tenantUserRestictionDao.getMaxCount(getOrgId(), contingentUserTypeId);
                    int paidUsers = paymentUserInfoService.countUsers(getOrgId(), contingentUserTypeId);
                    SignUpInviteBL signUpInviteBl = DaoFactory.getDao(SignUpInviteBL.class);
                    List<SignUpInvite> signUpInvites = signUpInviteBl.findActiveByOrg(getOrgId(), con);
                    int inviteCount = 0;
                    // An active invite counts only when its configuration id is set and that
                    // configuration has the same user type; invites without a configuration are
                    // not counted.
                    for (SignUpInvite signUpInvite : signUpInvites) {
                        if (signUpInvite.getConfigId() != null) {
                            SignUpConf dbSignUpConf = signUpConfigRepository.findByIdAndOrg(signUpInvite.getConfigId(), getOrgId());
                            Long typeId = dbSignUpConf.getCntngntUserTypeId();
                            if (typeId != null && typeId.equals(contingentUserTypeId)) {
                                inviteCount++;
                            }
                        }
                    }
                    if (usersRestrictionCount < (paidUsers + inviteCount + inviteObjects.size())) {
                        String error = String.format(localize("71000752"), Long.valueOf(usersRestrictionCount), Long.valueOf(paidUsers), Long.valueOf(inviteCount));
                        throw new WorkflowException(error, HttpServletResponse.SC_FORBIDDEN);
                    }
                }
            } catch (SecSignException mE) {
                // A SecSignException from these lookups becomes an internal server error.
                throw new WorkflowException("Can't check tenant user restiction", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, mE);
            }
        }
        Logger.info("SignUp: " + uniqueInviteObjects.size() + " unique entries were found.");
        // uniqueentries is the count after normalising, filtering, de-duplication and the username
        // checks.
        this.responseData.put("uniqueentries", (long) uniqueInviteObjects.size());

        final SignUpInviteBL signUpInviteBL = DaoFactory.getDao(SignUpInviteBL.class);
        // Identify the emails of provided data and convert in to internal data
        Logger.info("SignUp: " + "Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
        // requestedBy is null without a session or without a user id.
        final Long requestedBy;
        if (session != null && session.getUserId() != null) {
            requestedBy = session.getUserId().getId();
        } else {
            requestedBy = null;
        }
        // The resolved configuration's id is passed, so with no configid the invites are created
        // under the org's default configuration.
        List<SignUpInvite> invites = signUpInviteBL.createInvitesForEmails(uniqueInviteObjects.values(),
                21,
                requestedBy,
                signUpConf.getId(), orgId, con);
        Logger.info("SignUp: " + "Determined a SignUp invite for every provided email.");

        String language = getParameter("language");
        // A language parameter that is missing or not exactly two characters long falls back to
        // the default language, with the request locale's language given as the fallback for that.
        if (language == null || language.length() != 2) {
            language = BooleanUtil.orElseGet(getDefaultLanguage(), () -> requestContext.getLocale().getLanguage());
        }
        String tenantUrl = null;
        // A tenant URL is taken only from a LoginSession and only for configurations whose
        // pubSignUpPath is 2; sendInviteEmail appends it to the link as a redirect.
        if (this.session != null && signUpConf.getPubSignUpPath().intValue() == 2 && this.session instanceof LoginSession) {
            tenantUrl = ((LoginSession) this.session).getTenantUrl();
        }
        // Failed sends are collected by email and the loop carries on, so one failing mail doesn't
        // stop the others.
        final Set<String> unsendInvites1 = new HashSet<>();
        Logger.info("SignUp: " + "Start sending invite emails in language '" + language + "'.");
        for (SignUpInvite invite : invites) {
            Logger.info("Send new signup invite for email " + invite.getEmail());
            try {
                // copyBOToTO fills a new PersonContact from the invite, and its secret then goes
                // into the link.
                sendInviteEmail(TransferObject.copyBOToTO(invite, new PersonContact()), language, tenantUrl, sendSecret, orgId, requestContext, con);
            } catch (Exception e) {
                Logger.error(e, "SignUp: " + "Failed to invite '" + invite.getEmail() + "'");
                unsendInvites1.add(invite.getEmail());
            }
        }
        // The sent count is the unique contacts minus the failures. Example: 5 unique entries with
        // 1 failed mail give sendinvites 4 and unsendinvites 1.
        final Long invitesSend = (long) (uniqueInviteObjects.size() - unsendInvites1.size());
        Logger.info("SignUp: " + invitesSend + " invites were successfully send, " + unsendInvites1.size() + " invites couldn't be send.");
        this.responseData.put("sendinvites", invitesSend);
        this.responseData.put("unsendinvites", (long) unsendInvites1.size());
    }

    /**
     * Builds the signup link from the base URL and the invite's secret, with a redirect when a
     * tenant URL is given, and sends the signup invitation email to the invitee in the given
     * language. A false result from send and a MailException both end in a WorkflowException,
     * which callers catch per invite or rethrow.
     */
    private void sendInviteEmail(PersonContact inviteObject, String language, String tenantUrl, boolean sendSecret,
                                 Long orgId, RequestContext requestCtx, Connection con)
            throws WorkflowException, ServiceException {
        final SignerIdentity signer = new SignerIdentity();
        final String inviteEmail = inviteObject.getEmail();
        signer.setEmailAddress(inviteEmail);
        signer.setFirstName(inviteObject.getFirstName());
        signer.setLastName(inviteObject.getLastName());
        signer.setTitle(inviteObject.getTitle());

        Logger.info("Sending new signup invite to email " + inviteEmail);
        // Send the invite
        final String inviteURL = StringUtils.removeTrailing(getBaseUrl(), "/") + "/rest/onboarding/v1/Signup" + "?secret=" + StringUtils.urlEncode(inviteObject.getSecret()) +
                (StringUtils.isNotBlank(tenantUrl) ? "&redirect=" + StringUtils.urlEncode(tenantUrl) : "");
        // Only the fact that the link exists is logged; the link with its secret stays out of the
        // log.
        Logger.debug("The invite URL for the email " + inviteEmail + " was created.");
        try {
            // The address and the link are passed as template parameters; the bare secret is added
            // as SIGNUP_SECRET only when sendSecret is true.
            final EmailBuilder emailBuilder = new EmailBuilder(orgId, EMailPatternKind.SIGNUP_INVITATION)
                    .withParam("EMAIL_ADDRESS", inviteEmail)
                    .withParam("SIGNUP_LINK", inviteURL);
            if (sendSecret) {
                emailBuilder.withParam("SIGNUP_SECRET", inviteObject.getSecret());
            }
            final boolean mailSend = emailBuilder.addRecipient(signer)
                    .send(language, con);
            // Check if the email could be send
            if (!mailSend) {
                throw new WorkflowException("Can't invite for a signup because the email can't be sent", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (MailException mailEx) {
            // The MailException is logged and rethrown wrapped, with the address in the message.
            String message = "Failed to send the invite signup mail for the email '" + inviteEmail + "'";
            Logger.info(message);
            throw new WorkflowException(message, mailEx);
        }
    }

    /**
     * Refreshes an existing invite of the current org through deleteInvite and mails it again in
     * the invite language. Both ids are required, and the invite must exist and belong to orgId,
     * else a bad request is raised before anything is changed.
     */
    private void resendInvite(@NotNull Long signUpInviteId, @NotNull Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Can't resend the signup invite because orgid is null");
        Objects.requireNonNull(signUpInviteId, "Can't resend the signup invite because inviteId is null");
        if (!getOrgId().equals(orgId)) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "Invalid orgId");
        }
        final SignUpInviteBL signUpInviteBL = DaoFactory.getDao(SignUpInviteBL.class, getDatabase());
        SignUpInvite signUpInvite = signUpInviteBL.findById(signUpInviteId, connection);
        if (signUpInvite == null || !orgId.equals(signUpInvite.getOrgId())) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "Invalid signUpInviteId");
        }
        // The refresh comes before the mail; a failure while mailing is rethrown as a
        // ServiceException naming the email.
        this.deleteInvite(signUpInviteId, connection);
        final String language = getInviteLanguage(requestContext);
        Logger.info("Send new signup invite for email " + signUpInvite.getEmail());
        try {
            sendInviteEmail(TransferObject.copyBOToTO(signUpInvite, new PersonContact()), language, null, false, orgId, requestContext, connection);
        } catch (Exception e) {
            throw new ServiceException("SignUp: Failed to resend invite for: " + signUpInvite.getEmail(), e);
        }
    }

    /**
     * Picks the invite language: a two-letter language parameter, else the default language, else
     * the language of the request locale. Example: "de" is kept, while "deu" or a blank value
     * falls back.
     */
    private String getInviteLanguage(RequestContext requestCtx) {
        String language = getParameter("language");
        // If the parameter language is not given use the default language
        if (StringUtils.isBlank(language) || language.length() != 2) {
            language = getDefaultLanguage();
        }
        // If there is no default language use the language of the request
        if (language == null) {
            language = requestCtx.getLocale().getLanguage();
        }
        return language;
    }

    /**
     * Refreshes the {@link SignUpInvite} with the provided id.
     *
     * @param signUpInviteId - Id of the SignUpInvite
     * @param con            - the Database connection
     * @throws SQLException
     * @throws ServiceException
     */
    private void deleteInvite(Long signUpInviteId, Connection con) throws SQLException, ServiceException {
        // A ServiceException from refreshInvite is turned into a bad request naming the id.
        final SignUpInviteBL signUpInviteBl = DaoFactory.getDao(SignUpInviteBL.class, getDatabase());
        try {
            signUpInviteBl.refreshInvite(signUpInviteId, con);
        } catch (ServiceException srvEx) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "No signup invite exists in this org with the provided id: " + signUpInviteId, srvEx);
        }
    }

    /**
     * Builds a SignUpConf and its form items from the request parameters and passes them to the
     * repository's save with the parsed config id. usecase is required; numeric parameters such as
     * inviteduration and pubsignuppath go through Long.valueOf, which throws NumberFormatException
     * when they are missing or malformed.
     */
    private void saveSignUpConfig(RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException, ValidationException {
        if (!hasParameter("usecase")) {
            throw new ServiceException("The provided SignUp config is missing a usecase!");
        }
        final String configName = getParameter("configname");
        final String configIdParam = getParameter("configid");
        Long configId = null;
        // Example: "42" gives 42, while "new", "default" or a blank value give a null id; any
        // other non-numeric text throws NumberFormatException.
        if (StringUtils.isNotBlank(configIdParam) && !StringUtils.equals("default", configIdParam) && !StringUtils.equals("new", configIdParam)) {
            configId = Long.valueOf(configIdParam);
        }
        final Long usecase = (long) SignUpConfigRepository.getUsecaseId(getParameter("usecase"));
        final Long orgId = getOrgId();
        final String userGroupIds = getParameter("usergroupIDs");
        final List<Long> loginTypeIds = getListParameter("logintypeids").stream().map(Long::valueOf).collect(Collectors.toList());
        String loginTypeIdsString = null;
        final Long inviteDuration = Long.valueOf(getParameter("inviteduration"));
        final Long pubSignUpPath = Long.valueOf(getParameter("pubsignuppath"));
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or any other
        // value gives false.
        final Boolean enableIdReuse = Boolean.valueOf(getParameter("enableidreuse"));
        final Boolean enableDiffMail = Boolean.valueOf(getParameter("enabledifferingmail"));
        final Boolean eIdIdentActive = Boolean.valueOf(getParameter("eididentactive"));
        final String languageCode = getParameter("signuplanguage");
        final Long userIdId = this.session.getUserId().getId();
        final Long visibility = getLongParameter("visibility");
        final Long contingentUserTypeId = getLongParameter("cntngntusertypeid");
        // The ids are joined into a comma list, so [3, 7] becomes "3,7" and an empty list gives an
        // empty string.
        if (loginTypeIds != null) {
            loginTypeIdsString = loginTypeIds.stream().map(Object::toString).collect(Collectors.joining(","));
        }
        // a configuration sent without form items (the Enrollment page's form) has none
        final List<?> signUpItemsParam = hasParameter("signupitems") ? MapUtil.getList(getParameters(), "signupitems") : List.of();
        final List<SignUpItem> signUpItems = new ArrayList<>();
        // The loop index becomes the item's column index, so the items keep the order in which
        // they were posted.
        for (int i = 0; i < signUpItemsParam.size(); i++) {
            // Each entry is read as a map holding a "field" map with name, alias, mandatory and
            // username.
            final Map<String, Object> field = (Map<String, Object>) ((Map<String, Object>) signUpItemsParam.get(i)).get("field");
            final SignUpItem signUpItem = new SignUpItem();
            String columnName = (String) field.get("name");
            String columnAlias = (String) field.get("alias");
            Boolean mandatory = (Boolean) field.get("mandatory");
            final Boolean forUserName = (Boolean) field.get("username");
            // A custom value gets its own person data type
            if ("ext_custom".equals(columnName)) {
                // A custom item gets a person data type named by its alias; the column name then
                // becomes "ext_" plus that type's id, so id 15 gives "ext_15", and the alias is
                // cleared.
                final Long personDataTypeId = new PersonDataTypeDao(requestContext, getDatabase()).getOrCreateId(connection, columnAlias, orgId, true);
                if (personDataTypeId == null) {
                    throw newException("Failed to create a personDataType for the new custom value!");
                }
                columnName = "ext_" + personDataTypeId.longValue();
                columnAlias = "";
            }
            // Items used for the username are always mandatory
            if (forUserName) {
                mandatory = Boolean.TRUE;
            }
            signUpItem.setColumnIndex(i);
            signUpItem.setColumnName(columnName);
            signUpItem.setColumnAlias(columnAlias);
            signUpItem.setMandatoryColumn(mandatory);
            signUpItem.setForUserName(forUserName);
            signUpItems.add(signUpItem);
        }
        // Ids prefixed with "gt_" are group templates, all others are user groups
        final List<Long> groupTemplateIds = new LinkedList<>();
        final List<Long> userGroupIdList = new LinkedList<>();
        // Example: "12, gt_7, ,3" gives user groups [12, 3] and group templates [7], stored as
        // "12,3" and "7"; blank pieces are skipped.
        final String[] groupIds = StringUtils.nullToEmpty(userGroupIds).split(",");
        for (String groupId : groupIds) {
            final String trimmedId = groupId.trim();
            if (!StringUtils.isBlank(trimmedId)) {
                if (trimmedId.startsWith("gt_")) {
                    groupTemplateIds.add(Long.valueOf(trimmedId.substring("gt_".length())));
                } else {
                    userGroupIdList.add(Long.valueOf(trimmedId));
                }
            }
        }
        final SignUpConf signUpConf = new SignUpConf();
        signUpConf.setName(configName);
        signUpConf.setUsecase(usecase);
        signUpConf.setPubSignUpPath(pubSignUpPath);
        signUpConf.setUserGroupIdList(userGroupIdList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        signUpConf.setGroupTemplateIdList(groupTemplateIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        signUpConf.setLoginTypeIds(loginTypeIdsString);
        signUpConf.setInviteDuration(inviteDuration);
        signUpConf.setModifiedBy(userIdId);
        signUpConf.setEnableIdReuse(enableIdReuse);
        signUpConf.setEnableDiffMail(enableDiffMail);
        signUpConf.seteIdIdentActive(eIdIdentActive);
        signUpConf.setLanguageCode(languageCode);
        signUpConf.setVisibility(visibility);
        signUpConf.setCntngntUserTypeId(contingentUserTypeId);
        if (contingentUserTypeId == null) {
            signUpConf.setNullColumns(new String[]{"cntngntUserTypeId"});
        }
        ServiceLocator.getInstance().getSignUpConfigRepository().save(configId, signUpConf, signUpItems, orgId);
    }

    /**
     * Routes a DELETE: "config" removes each config id in the path, "invite" removes one invite
     * with the current org id, and anything else gets the unknown-endpoint error.
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection con) throws WorkflowException, SQLException, ServiceException {
        if (!hasPathSegments()) {
            throw unknownEndpoint();
        }
        if (getPathSegment(0).equalsIgnoreCase(API_RES_CONFIG)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
            }
            // The ids come from the path after the first segment; each is deleted in turn and the
            // message lists them, as in "Configs [4, 9] were deleted.".
            final Long[] configIds = getIdsFromPath(1).toArray(new Long[0]);
            for (Long configId : configIds) {
                deleteSignUpConfig(configId, requestContext, con);
            }
            this.responseData.put("msg", "Configs " + Arrays.toString(configIds) + " were deleted.");
        } else if (getPathSegment(0).equalsIgnoreCase(API_RES_INVITE)) {
            if (!hasPermission("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration")) {
                throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
            }
            final Long inviteId = Long.valueOf(getPathSegment(1));
            final SignUpInviteBL signUpInviteBl = DaoFactory.getDao(SignUpInviteBL.class, getDatabase());
            // The current org id is passed along with the invite id.
            signUpInviteBl.deleteInvite(inviteId, getOrgId(), con);
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Deletes the {@link SignUpConf} with the given Id of the current Org
     *
     * @param signUpConfId
     * @throws SQLException
     * @throws ServiceException
     * @throws WorkflowException
     */
    private void deleteSignUpConfig(final Long signUpConfId, RequestContext requestContext, Connection con) throws SQLException, ServiceException, WorkflowException {
        // The repository receives the current org id together with the config id.
        ServiceLocator.getInstance().getSignUpConfigRepository().deleteById(signUpConfId, getOrgId());
        Logger.info("The signUpConf with the ID '" + signUpConfId + "' was successfully deleted!");
    }

    /**
     * Path segment names; every comparison uses equalsIgnoreCase, so "Invites" matches as well as
     * "invites".
     */
    private final static String API_RES_INVITES = "invites";
    private final static String API_RES_INVITE = "invite";
    private final static String API_RES_REQUESTS = "requests";
    private final static String API_RES_CONFIG = "config";
    private final static String API_RES_APPROVE_REQUEST = "approverequest";
    private final static String API_RES_EMAIL_INVITE = "emailinvite";

    /**
     * Limits this resource to the dashboard session types.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    public PatternPage createPage(Connection connection) {
        return null;
    }
}
