/*
 * Serves the REST v2 endpoints that list a tenant organization's API packages, deliver their
 * OpenAPI specs, and create, reset, inspect or remove the PIN account bound to each package. Each
 * request first resolves the target organization from the optional "orgId" parameter and runs
 * admin and organization checks. Only then does a handler build the response. Package keys are
 * matched against composite keys built from each API user type's resolved bindings, and those keys
 * are then mapped to PortalApiGroup lists that the ApiPackageService books, resets or cancels.
 * Results are returned as ordered maps in responseData, except the spec branch, which streams a
 * YAML file itself.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;
import welroren.pintan.bo.Pin;
import welroren.secsignerext.ApiBindingRegistry.ResolvedApiBinding;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

/**
 * Verwaltet die API-Pakete einer Mandanten-Organisation sowie die PIN-Accounts der einzelnen Pakete (REST v2).
 */
public class ApiPackageResource extends LoginStepBase {

    /**
     * Restricts this resource to the dashboard session types; other session types are rejected
     * before any do-method runs.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(final RequestContext secService, final Connection dbConn)
        throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(secService, "secService is null");
        Objects.requireNonNull(dbConn, "dbConn is null");

        // The org is resolved before any path check, so a non-numeric "orgId" yields 400 even on a
        // path that would later be an unknown endpoint.
        final Long orgId = resolveOrgId(dbConn);

        if (getPathSegmentCount() < 3) {
            final boolean isPackages = getPathSegmentCount() == 1 && "packages".equalsIgnoreCase(getPathSegment(0));
            final boolean isSpec = getPathSegmentCount() == 2 && "spec".equalsIgnoreCase(getPathSegment(0));
            final boolean isPinAccount = getPathSegmentCount() == 2 && "pinaccount".equalsIgnoreCase(getPathSegment(0));
            // listView is true in every branch that uses it, so validateRequest here never
            // requires a non-empty package list; the empty list is returned instead. With no path
            // segments none of the branches runs and no responseData is set, while render supplies
            // the HTML page.
            final boolean listView = !hasPathSegments() || isPackages || isSpec || isPinAccount;

            if (isPackages) {
                checkAdminAccess(dbConn);
                // The order of checks matters: checkAdminAccess demands one of the two
                // permissions, and validateRequest then ties tenant-level access to the caller's
                // own organization.
                validateRequest(dbConn, listView, orgId);
                // Zero-limit packages are included only when a cross-org user passed an explicit
                // "orgId". A tenant admin viewing its own org therefore sees only packages with a
                // positive or absent limit.
                responseData = getApiPackages(orgId, isCrossOrgRequest(dbConn));
            }
            if (isSpec) {
                // The spec branch calls neither checkAdminAccess nor validateRequest;
                // sendOpenApiSpec writes and finishes the response directly.
                sendOpenApiSpec(getPathSegment(1));
            }
            if (isPinAccount) {
                checkAdminAccess(dbConn);
                validateRequest(dbConn, listView, orgId);
                // The second segment is the composite package key exactly as listed in the
                // "packageKey" field of the packages response.
                responseData = getPinAccountInfo(orgId, getPathSegment(1), dbConn);
            }
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    protected void doPost(final RequestContext secService, final Connection dbConn)
        throws SQLException, ServiceException, WorkflowException {
        // The admin check runs before the path is inspected, so a caller without either permission
        // gets 403 even for unknown paths.
        checkAdminAccess(dbConn);
        Objects.requireNonNull(secService, "secService is null");
        Objects.requireNonNull(dbConn, "dbConn is null");

        // Accepted shapes are pinaccount/{key} (create or reuse) and pinaccount/{key}/password
        // (reset). Any other two- or three-segment path is rejected as method not allowed, and
        // other lengths as unknown endpoint.
        if (getPathSegmentCount() == 2 || getPathSegmentCount() == 3) {
            final boolean isPinAccount = hasPathSegments() && getPathSegmentCount() == 2
                && "pinaccount".equalsIgnoreCase(getPathSegment(0));
            final boolean isResetPassword = hasPathSegments() && getPathSegmentCount() == 3
                && "pinaccount".equalsIgnoreCase(getPathSegment(0))
                && "password".equalsIgnoreCase(getPathSegment(2));
            if (!isPinAccount && !isResetPassword) {
                throw methodNotAllowed();
            }

            final Long orgId = resolveOrgId(dbConn);
            // listView is passed as true, so the empty-package check is skipped. Availability of
            // the specific key is checked later inside the handler.
            validateRequest(dbConn, true, orgId);
            final String packageKey = getPathSegment(1);

            if (isPinAccount) {
                responseData = createOrUpdatePinAccount(orgId, packageKey, secService, dbConn);
            } else {
                responseData = resetPinAccountPassword(orgId, packageKey, secService, dbConn);
            }
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    protected void doDelete(final RequestContext secService, final Connection dbConn)
        throws SQLException, ServiceException, WorkflowException {
        checkAdminAccess(dbConn);
        Objects.requireNonNull(secService, "secService is null");
        Objects.requireNonNull(dbConn, "dbConn is null");

        // Only pinaccount/{key} is deletable; the account is cancelled through the package service
        // rather than deleted here.
        if (getPathSegmentCount() == 2) {
            final boolean isPinAccount = hasPathSegments() && getPathSegmentCount() == 2
                && "pinaccount".equalsIgnoreCase(getPathSegment(0));
            if (!isPinAccount) {
                throw methodNotAllowed();
            }

            final Long orgId = resolveOrgId(dbConn);
            validateRequest(dbConn, true, orgId);

            responseData = removePinAccount(orgId, getPathSegment(1), secService, dbConn);
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    public StringBuilder render() {
        // Only the root path renders the HTML page; every sub-path returns null, so those
        // responses come solely from the do-methods.
        if (!hasPathSegments()) {
            return loadPattern("apps/user-contingents/usercontingentapipackage.html");
        }
        return null;
    }

    /**
     * Ueberprueft Berechtigungen und Voraussetzungen fuer den Zugriff auf Package-Informationen und PIN-Account-Aktionen.
     * <p>
     * Wenn {@code listView} {@code false} ist, muessen aktuelle API-Pakete fuer die Zielorganisation vorhanden sein.
     */
    private final void validateRequest(@NotNull final Connection dbConn, final boolean listView, @NotNull final Long orgId)
        throws SQLException, ServiceException, WorkflowException {

        // Checks run in a fixed order, and the first failing one decides the 403 message. The
        // order is permission, user contingents enabled, tenant status, then package existence.
        Objects.requireNonNull(dbConn, "Cannot validate request because dbConn is null");
        Objects.requireNonNull(orgId, "Cannot validate request because orgId is null");

        final boolean canAccessCrossOrg = canManageAllOrgs(dbConn);
        final boolean canAccessTenantOrg = hasPermission("welroren.secsignid.rest.v2.UserContingentApiPackage.manageForTenantOrg");
        final Long callerSessionOrgId = getSessionOrgId();
        // A caller with only the tenant permission passes only for its own organization. Example:
        // session org 7 requesting orgId=9 without cross-org rights fails here, while orgId=7
        // passes.
        if (!canAccessCrossOrg && !(canAccessTenantOrg && Objects.equals(callerSessionOrgId, orgId))) {
            throw new WorkflowException("You are not allowed to access API packages for organization '" + orgId + "'",
                403);
        }
        if (!ServiceLocator.getInstance().getStripeConfigService().isUserContingentsEnabled(orgId)) {
            throw new WorkflowException("User contingents are not enabled for this organization", 403);
        }

        // Non-tenant organizations are reachable only by cross-org users; a tenant admin of a
        // non-tenant org is rejected even for its own org.
        if (!OrgManager.isTenant(orgId, dbConn) && !canAccessCrossOrg) {
            throw new WorkflowException(
                "API packages are only available on tenants or for users with cross-organization API package access",
                403);
        }

        // Uses includeZeroMax false, so a tenant whose API user types all have a limit of zero or
        // less counts as having no packages.
        if (!listView && listUserTypes(orgId, false).isEmpty()) {
            throw new WorkflowException("There are no API packages for this tenant", 403);
        }
    }

    /**
     * Liefert die API-Pakete der Organisation als Map.
     */
    private final @NotNull Map<String, Object> getApiPackages(
        final @NotNull Long orgId, final boolean includeZeroMax)
        throws WorkflowException {

        Objects.requireNonNull(orgId, "Cannot get api packages because orgId is null");

        final Map<String, Object> m = new HashMap<String, Object>();
        // The list is wrapped under the single key "usertypes", and the list may be empty.
        m.put("usertypes", listUserTypes(orgId, includeZeroMax));
        return m;
    }

    /**
     * Ermittelt die API-Pakete fuer eine Mandanten-Organisation.
     */
    private final @NotNull List<Map<String, Object>> listUserTypes(final @NotNull Long orgId, final boolean includeZeroMax)
        throws WorkflowException {

        Objects.requireNonNull(orgId, "Cannot get application user types because orgId is null");

        final TenantUserRestrictionDao tenantUserRestrictionDao = ServiceLocator.getInstance().getTenantUserRestrictionDao();
        final UserTypeService userTypeRepository = ServiceLocator.getInstance().getUserTypeService();
        try {
            // Builds contingent id to max count from the org's restrictions. Entries with a null
            // max count are dropped, and for duplicate contingent ids the first one wins. A user
            // type without an entry gets a null limit and is still listed.
            final Map<Long, Integer> maxCountsById = tenantUserRestrictionDao.findByOrg(orgId).stream()
                .filter(tenantUserRestriction -> tenantUserRestriction.getMaxCount() != null)
                .collect(
                    Collectors.toMap(
                        TenantUserRestri::getContingentId,
                        TenantUserRestri::getMaxCount,
                        (firstValue, ignoredValue) -> firstValue,
                        LinkedHashMap::new));
            final List<Map<String, Object>> userTypes = new ArrayList<Map<String, Object>>();
            for (final ContingentUserType userType : userTypeRepository.findByOrgId(orgId)) {
                // Only user types flagged as API users become packages; a null flag is treated as
                // false.
                if (!Boolean.TRUE.equals(userType.getApiUser())) {
                    continue;
                }
                final Integer maxCount = maxCountsById.get(userType.getContingentId());
                // Example: limits 0 and -1 are skipped when includeZeroMax is false, while a limit
                // of 5 or no limit at all is kept.
                if (!includeZeroMax && maxCount != null && maxCount.intValue() <= 0) {
                    continue;
                }
                final List<String> resolvedApiBindings = ServiceLocator.getInstance().getUserTypeGroupService()
                    .findGroupNames(userType.getContingentId(), false);
                final List<ResolvedApiBinding> portalApiGroups = ServiceLocator.getInstance().getUserContingentManager()
                    .getApiDefaultUserGroups(userType.getName(), resolvedApiBindings);

                userTypes.add(toUserTypeMap(userType, maxCount, portalApiGroups));
            }
            return userTypes;
        } catch (SecSignException e) {
            // Only SecSignException from the DAOs and services is mapped to 500; other runtime
            // exceptions propagate unchanged.
            throw new WorkflowException("Can't get API user type packages", 500, e);
        }
    }

    /**
     * Wandelt einen API-Usertyp in eine fuer die externe V2-API geeignete Map-Darstellung um.
     */
    private final @NotNull Map<String, Object> toUserTypeMap(
        final @NotNull ContingentUserType userType, final @Nullable Integer maxCount,
        final @NotNull List<ResolvedApiBinding> apiSpecBindings)
        throws WorkflowException {

        Objects.requireNonNull(userType, "Cannot convert api user type to map because userType is null");
        Objects.requireNonNull(apiSpecBindings, "Cannot convert api user type to map because apiSpecBindings is null");

        if (apiSpecBindings.isEmpty()) {
            throw new IllegalArgumentException("apiSpecBindings must not be empty");
        }

        // The first binding alone supplies the single "openApiSpecUrl" value; all bindings
        // together form the composite "packageKey".
        final ResolvedApiBinding apiSpecBinding = apiSpecBindings.get(0);

        final Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("id", userType.getContingentId());
        result.put("name", userType.getName());
        result.put("titlegerman", userType.getTitleGerman());
        result.put("titleenglish", userType.getTitleEnglish());
        // The limit is widened to Long for the JSON output and stays null when the org has no
        // limit for this type.
        result.put("maxcount", maxCount != null ? Long.valueOf(maxCount.intValue()) : null);
        // This composite key is the identifier clients must send back on the pinaccount paths;
        // findSpecBindings and isPackageAvailable compare against it case-insensitively.
        result.put("packageKey", ServiceLocator.getInstance().getUserContingentManager().buildCompositePackageKey(apiSpecBindings));

        final List<String> openApiSpecUrls = new ArrayList<String>();
        for (final ResolvedApiBinding binding : apiSpecBindings) {
            final String spkg = binding.getPackageKey();
            // Each binding must have a first user group, or requireNonNull throws a
            // NullPointerException. A spec URL is listed only when a spec exists for that group
            // and package key.
            if (UserContingentPayment.isOpenApiSpecAvailable(Objects.requireNonNull(binding.getFirstUserGroup()), spkg)) {
                openApiSpecUrls.add("/rest/v2/UserContingentApiPackage/spec/" + spkg);
            }
        }
        final boolean openApiSpecAvailable = !openApiSpecUrls.isEmpty();
        result.put("openApiSpecAvailable", openApiSpecAvailable);
        // "openApiSpecUrl" and "openApiSpecUrls" are present only if at least one binding has a
        // spec. The single URL always uses the first binding's key, whereas the list holds only
        // bindings with an available spec.
        if (openApiSpecAvailable) {
            result.put("openApiSpecUrl", "/rest/v2/UserContingentApiPackage/spec/" + apiSpecBinding.getPackageKey());
            result.put("openApiSpecUrls", openApiSpecUrls);
        }
        return result;
    }

    /**
     * Liefert die OpenAPI-Spezifikation zu einem API-Paket aus.
     */
    private final void sendOpenApiSpec(final @NotNull String packageKey)
        throws WorkflowException {

        Objects.requireNonNull(packageKey, "Cannot send OpenAPI specification because packageKey is null");

        // The key is sanitized before any lookup, and every later lookup and the file name in the
        // response use the sanitized value.
        final String userTypeOrCombuined = ApiSpecResolver.sanitizePackageKey(packageKey);
        String openApiFilename = null;
        final ResolvedApiBinding listedBinding = ApiBindingRegistry.findByPackageKey(userTypeOrCombuined);
        // The registry binding is used first, but only if its first user group names a spec file
        // the resolver actually has.
        if (listedBinding != null) {
            final String bindingSpec = listedBinding.getFirstUserGroup();
            if (bindingSpec != null && ServiceLocator.getInstance().getApiSpecResolver().hasSpecFile(bindingSpec)) {
                openApiFilename = bindingSpec;
            }
        }

        if (StringUtils.isEmpty(openApiFilename)) {
            final PortalApiGroup lookup = PortalApiGroup.fromId(userTypeOrCombuined);
            // Fallback order: the YAML file of a PortalApiGroup whose id equals the key, otherwise
            // the resolver's own name mapping for the key.
            openApiFilename = lookup != null ? lookup.getYamlFile()
                : ServiceLocator.getInstance().getApiSpecResolver().resolveSpecFileName(userTypeOrCombuined);
        }
        final String yaml = ServiceLocator.getInstance().getApiSpecResolver().loadSpec(openApiFilename);

        // The YAML text is sent as UTF-8 bytes under the resolved file name with content type
        // application/yaml.
        final UploadedFile specFile = new UploadedFile(yaml.getBytes(StandardCharsets.UTF_8), null,
            StandardCharsets.UTF_8.name(), openApiFilename, null);
        specFile.setContentType("application/yaml");
        sendResponse(200, specFile, false, false);
        // The response is finished here, so doGet leaves responseData unset for this branch.
        finishResponse();
    }

    /**
     * Liefert Informationen zum PIN-Account eines API-Pakets.
     */
    private final @NotNull Map<String, Object> getPinAccountInfo(
        final @NotNull Long orgId, final @NotNull String packageKey, final @NotNull Connection conn)
        throws WorkflowException, SQLException, ServiceException {

        Objects.requireNonNull(orgId, "Cannot get application user info because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot get application user info because packageKey is null");
        Objects.requireNonNull(conn, "Cannot get application user info because conn is null");

        final boolean allowCrossOrgAccess = canManageAllOrgs(conn);

        // Cross-org users skip the availability check and may address packages with a zero limit
        // or outside the tenant's list. Everyone else must use a key from the tenant's
        // positive-or-unlimited package list.
        if (!allowCrossOrgAccess && !isPackageAvailable(orgId, packageKey)) {
            throw new WorkflowException("API package is not available for this tenant", 403);
        }

        final List<PortalApiGroup> packages = resolveApiPackages(orgId, packageKey, allowCrossOrgAccess);
        // The account name is derived from the sorted package list and the org's short name, so
        // the same combination always maps to the same PIN account.
        final String accountName = ApiPackageService.buildPinAccountName(packages,
            DaoFactory.getDao(OrgManager.class).getShortName(conn, orgId));
        final Pin pin = DaoFactory.getDao(PinDao.class).findByAccountName(conn, orgId, accountName);

        final Map<String, Object> accountInfo = new LinkedHashMap<String, Object>();
        accountInfo.put("packageKey", packageKey);
        accountInfo.put("accountName", accountName);
        // Without an existing PIN the map holds only packageKey, accountName and exists=false.
        accountInfo.put("exists", pin != null);
        if (pin != null) {
            boolean inDefaultGroup = true;
            // inDefaultGroup stays true only if, for every package, a user group with the
            // package's doc title exists in the org and the PIN's user has step access to it. The
            // first missing group or access stops the loop.
            for (final PortalApiGroup group : packages) {
                final UserGroup userGroup = DaoFactory
                    .getDao(UserGroupDao.class).getByName(group.getDocTitle(), orgId, conn);
                if (userGroup == null
                    || !DaoFactory.getDao(UserGroupDao.class)
                        .hasUserStepAccess(pin.getUserIdId(), userGroup.getId(), conn)) {
                    inDefaultGroup = false;
                    break;
                }
            }
            accountInfo.put("inDefaultGroup", inDefaultGroup);

            final UserStatus userStatus = DaoFactory.getDao(UserStatusDao2.class).findCurrentStatus(conn, pin.getUserIdId());
            accountInfo.put("userStatus", UserStatus.getUserStatusAsString(userStatus));
            // "locked" is added only when a current status with a type id exists, and is true for
            // type id 2, the same value unlockIfLocked treats as locked.
            if (userStatus != null && userStatus.getUserStatusTypeId() != null) {
                accountInfo.put("locked", 2 == userStatus.getUserStatusTypeId().intValue());
            }
        }

        return accountInfo;
    }

    /**
     * Legt den PIN-Account eines API-Pakets an oder verwendet ihn wieder und entsperrt ihn gegebenenfalls.
     */
    private final @NotNull Map<String, Object> createOrUpdatePinAccount(
        final @NotNull Long orgId, final @NotNull String packageKey,
        final @NotNull RequestContext secService, final @NotNull Connection conn)
        throws WorkflowException, SQLException, ServiceException {

        Objects.requireNonNull(orgId, "Cannot reset or update application user because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot reset or update application user because packageKey is null");
        Objects.requireNonNull(secService, "Cannot reset or update application user because secService is null");
        Objects.requireNonNull(conn, "Cannot reset or update application user because conn is null");

        // Availability and package resolution are checked outside the try block, so their 403 and
        // 404 reach the caller unchanged.
        final boolean allowCrossOrgAccess = canManageAllOrgs(conn);
        if (!allowCrossOrgAccess && !isPackageAvailable(orgId, packageKey)) {
            throw new WorkflowException("API package is not available for this tenant", 403);
        }

        final List<PortalApiGroup> packages = resolveApiPackages(orgId, packageKey, allowCrossOrgAccess);
        try {
            final PortalApiEntry entry = ServiceLocator.getInstance().getApiPackageService()
                .bookPackages(packages, orgId, secService);
            final Map<String, Object> packageEntry = new LinkedHashMap<String, Object>();
            packageEntry.put("packageKey", packageKey);
            packageEntry.put("accountName", entry.getLabel());
            // An existing account yields a null description, so "created" is false and no password
            // is returned.
            final boolean created = entry.getDescription() != null;
            packageEntry.put("created", created);
            if (created) {
                packageEntry.put("password", entry.getDescription());
            }
            // A reused account that is locked is reactivated with a reason naming the package key;
            // "unlocked" appears only when that happened.
            final boolean unlocked = unlockIfLocked(conn, "API package '" + packageKey + "' reactivated", entry.getPin());
            if (unlocked) {
                packageEntry.put("unlocked", Boolean.TRUE);
            }
            return packageEntry;
        } catch (Exception e) {
            throw new WorkflowException("Can't create PIN account for API package '" + packageKey + "': "
                + e.getMessage(), 500, e);
        }
    }

    /**
     * Setzt das Passwort des PIN-Accounts eines API-Pakets zurueck und entsperrt den Account gegebenenfalls.
     */
    private final @NotNull Map<String, Object> resetPinAccountPassword(
        final @NotNull Long orgId, final @NotNull String packageKey,
        final @NotNull RequestContext secService, final @NotNull Connection conn)
        throws WorkflowException, SQLException, ServiceException {

        Objects.requireNonNull(orgId, "Cannot reset application user password because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot reset application user password because packageKey is null");
        Objects.requireNonNull(secService, "Cannot reset application user password because secService is null");
        Objects.requireNonNull(conn, "Cannot reset application user password because conn is null");

        final boolean allowCrossOrgAccess = canManageAllOrgs(conn);

        if (!allowCrossOrgAccess && !isPackageAvailable(orgId, packageKey)) {
            throw new WorkflowException("API package is not available for this tenant", 403);
        }

        final List<PortalApiGroup> packages = resolveApiPackages(orgId, packageKey, allowCrossOrgAccess);
        try {
            final PortalApiEntry entry = ServiceLocator.getInstance().getApiPackageService()
                .resetPassword(packages, orgId, secService);
            // The unlock happens before the response map is built, so a failure there also ends in
            // the 500 below.
            final boolean unlocked = unlockIfLocked(conn, "API package '" + packageKey + "' password reset", entry.getPin());
            final Map<String, Object> packageEntry = new LinkedHashMap<String, Object>();
            packageEntry.put("packageKey", packageKey);
            packageEntry.put("accountName", entry.getLabel());
            // A reset never creates an account, so "created" is fixed to false while the password
            // is always included.
            packageEntry.put("created", Boolean.FALSE);
            packageEntry.put("password", entry.getDescription());
            if (unlocked) {
                packageEntry.put("unlocked", Boolean.TRUE);
            }
            return packageEntry;
        } catch (Exception e) {
            throw new WorkflowException("Can't reset PIN account password for API package '" + packageKey + "': "
                + e.getMessage(), 500, e);
        }
    }

    /**
     * Entfernt den PIN-Account eines API-Pakets.
     */
    private final @NotNull Map<String, Object> removePinAccount(
        final @NotNull Long orgId, final @NotNull String packageKey,
        final @NotNull RequestContext secService, final @NotNull Connection conn)
        throws WorkflowException, SQLException, ServiceException {

        Objects.requireNonNull(orgId, "Cannot remove application user because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot remove application user because packageKey is null");
        Objects.requireNonNull(secService, "Cannot remove application user because secService is null");
        Objects.requireNonNull(conn, "Cannot remove application user because conn is null");

        final boolean allowCrossOrgAccess = canManageAllOrgs(conn);

        if (!allowCrossOrgAccess && !isPackageAvailable(orgId, packageKey)) {
            throw new WorkflowException("API package is not available for this tenant", 403);
        }

        final List<PortalApiGroup> packages = resolveApiPackages(orgId, packageKey, allowCrossOrgAccess);
        try {
            // Only the cancellation call is inside the try, so the availability 403 and the
            // resolution 404 above reach the caller unchanged.
            ServiceLocator.getInstance().getApiPackageService().cancelPackages(packages, orgId, secService);
        } catch (Exception e) {
            throw new WorkflowException("Can't remove PIN account for API package '" + packageKey + "': "
                + e.getMessage(), 500, e);
        }

        final Map<String, Object> result = new LinkedHashMap<String, Object>();
        // "removed" is always true; any failure has already thrown before this point.
        result.put("removed", Boolean.TRUE);
        result.put("packageKey", packageKey);
        return result;
    }

    /**
     * Mappt ein normiertes API-Paketkuerzel auf die enthaltenen Portal-Paketdefinitionen.
     */
    private final @NotNull List<PortalApiGroup> resolveApiPackages(
        final @NotNull Long orgId, final @NotNull String packageKey, final boolean includeZeroMax)
        throws WorkflowException {

        Objects.requireNonNull(orgId, "Cannot resolve API packages because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot resolve API packages because packageKey is null");

        // The third argument comes from the callers' cross-org flag, so cross-org users can also
        // resolve packages whose limit is zero or less.
        final List<ResolvedApiBinding> bindings = findSpecBindings(orgId, packageKey, includeZeroMax);
        if (bindings.isEmpty()) {
            // If no user type matches, the key is tried as a plain PortalApiGroup id and yields a
            // one-element list, otherwise 404.
            final PortalApiGroup direct = PortalApiGroup.fromId(packageKey);
            if (direct != null) {
                return Collections.singletonList(direct);
            }
            throw new WorkflowException("Unknown API package '" + packageKey + "'", 404);
        }

        final List<PortalApiGroup> packages = new ArrayList<PortalApiGroup>();
        for (final ResolvedApiBinding apiSpecBinding : bindings) {
            final PortalApiGroup apiGroup = PortalApiGroup.fromId(apiSpecBinding.getPackageKey());
            if (apiGroup == null) {
                throw new WorkflowException("Unknown API package key '" + apiSpecBinding.getPackageKey()
                    + "' in package combination '" + packageKey + "'", 404);
            }
            // Duplicate groups are added once, and the result is sorted by id. Two bindings in any
            // order therefore yield the same list and the same PIN account name.
            if (!packages.contains(apiGroup)) {
                packages.add(apiGroup);
            }
        }
        packages.sort(Comparator.comparing(PortalApiGroup::getId));
        return packages;
    }

    /**
     * Liefert fuer ein sichtbares API-Paketkuerzel die enthaltenen OpenAPI-Bindungen.
     */
    private final @NotNull List<ResolvedApiBinding> findSpecBindings(
        final @NotNull Long orgId, final @NotNull String packageKey,
        final boolean includeZeroMax)
        throws WorkflowException {

        Objects.requireNonNull(orgId, "Cannot resolve API spec bindings because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot resolve API spec bindings because packageKey is null");

        // A blank or whitespace-only key matches nothing and returns an empty list without
        // touching the DAOs.
        final String normalizedPackageKey = StringUtils.trimToNull(packageKey);
        if (normalizedPackageKey == null) {
            return Collections.emptyList();
        }

        final TenantUserRestrictionDao tenantUserRestrictionDao = ServiceLocator.getInstance().getTenantUserRestrictionDao();
        final UserTypeService userTypeRepository = ServiceLocator.getInstance().getUserTypeService();
        try {
            // Mirrors listUserTypes: same limit map, same API-user and zero-limit filters, same
            // binding resolution.
            final Map<Long, Integer> maxCountsById = tenantUserRestrictionDao.findByOrg(orgId).stream()
                .filter(tenantUserRestriction -> tenantUserRestriction.getMaxCount() != null)
                .collect(
                    Collectors.toMap(
                        TenantUserRestri::getContingentId,
                        TenantUserRestri::getMaxCount,
                        (firstValue, ignoredValue) -> firstValue,
                        LinkedHashMap::new));
            for (final ContingentUserType userType : userTypeRepository.findByOrgId(orgId)) {
                if (!Boolean.TRUE.equals(userType.getApiUser())) {
                    continue;
                }
                final Integer maxCount = maxCountsById.get(userType.getContingentId());
                if (!includeZeroMax && maxCount != null && maxCount.intValue() <= 0) {
                    continue;
                }
                final List<String> resolvedApiBindings = ServiceLocator.getInstance().getUserTypeGroupService()
                    .findGroupNames(userType.getContingentId(), false);
                final List<ResolvedApiBinding> updatedResolvedApiBindings = ServiceLocator.getInstance()
                    .getUserContingentManager().getApiDefaultUserGroups(userType.getName(), resolvedApiBindings);
                final String sichtbaresPaket = ServiceLocator.getInstance().getUserContingentManager()
                    .buildCompositePackageKey(updatedResolvedApiBindings);
                // The first user type whose composite key equals the trimmed key, ignoring case,
                // wins; later matches are never examined.
                if (sichtbaresPaket.equalsIgnoreCase(normalizedPackageKey)) {
                    return updatedResolvedApiBindings;
                }
            }
        } catch (SecSignException e) {
            throw new WorkflowException("Can't resolve API package combination for key '" + packageKey + "'",
                500, e);
        }
        return Collections.emptyList();
    }

    /**
     * True if the key, ignoring case, equals the composite key of any package from listUserTypes
     * with zero-limit types excluded. Example: a type with limit 0 is not available to tenant
     * admins even though it exists.
     */
    private final boolean isPackageAvailable(
        final @NotNull Long orgId, final @NotNull String packageKey)
        throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot check whether api package is available for the tenant because orgId is null");
        Objects.requireNonNull(packageKey, "Cannot check whether api package is available for the tenant because packageKey is null");
        return listUserTypes(orgId, false).stream()
            .map(userType -> String.valueOf(userType.get("packageKey")))
            .anyMatch(packageKey::equalsIgnoreCase);
    }

    /**
     * Liefert {@code true}, wenn ein organisationsuebergreifend berechtigter Nutzer den Parameter "orgId" angegeben hat.
     */
    private final boolean isCrossOrgRequest(@NotNull final Connection conn) {
        Objects.requireNonNull(conn, "dbConn is null");

        try {
            // SQL or service errors during the permission check are treated as "not cross-org"
            // instead of failing the request.
            if (!canManageAllOrgs(conn)) { // eingeloggter Nutzer darf nicht organisationsuebergreifend verwalten
                return false;
            }
        } catch (final SQLException | ServiceException e) {
            return false;
        }
        // A cross-org user counts as making a cross-org request only when the "orgId" parameter is
        // non-blank.
        return StringUtils.trimToNull(getParameter("orgId")) != null;
    }

    /**
     * Überprüft den Query-Parameter "orgId".
     * Wenn der Parameter nicht gefüllt ist, wird die eigene Mandantenorganisation zurückgegeben.
     */
    private final @NotNull Long resolveOrgId(final @NotNull Connection conn) throws WorkflowException {
        Objects.requireNonNull(conn, "dbConn is null");

        final Long orgOfAdmin = getSessionOrgId();
        // The parameter is trimmed, so " 9 " resolves to 9, and blank means the caller's session
        // org.
        final String orgIdStr = StringUtils.trimToNull(getParameter("orgId"));
        final Long orgId;
        if (StringUtils.isEmpty(orgIdStr)) {
            orgId = orgOfAdmin;
        } else {
            try {
                // Example: "12abc" fails parsing and is rejected with 400 instead of falling back
                // to the session org.
                orgId = Long.valueOf(orgIdStr);
            } catch (final NumberFormatException nfe) {
                throw new WorkflowException("Invalid orgId '" + orgIdStr + "'", 400, nfe);
            }
        }
        return orgId;
    }

    /**
     * Prüft, ob der eingeloggte Nutzer zur Organisation aus dem {@link RequestContext} gehört und API-Pakete aller
     * Organisationen verwalten darf.
     */
    private final boolean canManageAllOrgs(@NotNull final Connection conn)
        throws SQLException, ServiceException {
        Objects.requireNonNull(conn, "Cannot check whether the user can manage API packages across organizations because dbConn is null.");
        // Both conditions are needed: the session org must equal the first org of the current
        // request context, and the caller must hold the all-orgs permission. Holding the
        // permission in any other org is not enough.
        return getSessionOrgId().equals(RequestContext.getCurrent().getFirstOrgId(conn))
            && hasPermission("welroren.secsignid.rest.v2.UserContingentApiPackage.manageForAllOrgs");
    }

    /**
     * Entsperrt den PIN-Account, wenn er gesperrt ist.
     *
     * @param conn Datenbankverbindung.
     * @param reason Begründung für die Entsperrung.
     * @param pin PIN-Account, der ggf. entsperrt wird.
     * @return {@code true}, wenn der Account entsperrt wurde, {@code false} sonst.
     */
    private final boolean unlockIfLocked(final @NotNull Connection conn, final @NotNull String reason,
        final @NotNull Pin pin) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(conn, "Cannot unlock application user because conn is null.");
        Objects.requireNonNull(reason, "Cannot unlock application user because reason is null.");
        Objects.requireNonNull(pin, "Cannot unlock application user because pin is null.");

        final UserStatus userStatus = DaoFactory.getDao(UserStatusDao2.class).findCurrentStatus(conn,
            pin.getUserIdId());
        // Only status type id 2 triggers a change; a null status or null type id leaves the
        // account as it is and returns false.
        if (userStatus != null && userStatus.getUserStatusTypeId() != null
            && userStatus.getUserStatusTypeId().intValue() == 2) { // Status 2 == gesperrt
            // The account is set to status 1 and the given reason is recorded with the change.
            DaoFactory.getDao(UserStatusDao2.class).setUserStatus(pin.getUserIdId(), 1L /* Status ACTIVE */,
                reason, null, conn);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stellt sicher, dass die Operation abgebrochen wird, wenn der eingeloggte Nutzer nicht die erforderlichen Admin-Rollen hat.
     */
    private final void checkAdminAccess(final @NotNull Connection dbConn)
        throws SQLException, ServiceException, WorkflowException {
        final boolean allowCrossOrgAccess = canManageAllOrgs(dbConn);
        final boolean allowTenantOrgAccess = hasPermission("welroren.secsignid.rest.v2.UserContingentApiPackage.manageForTenantOrg");
        // Either permission suffices here. Whether a tenant-level caller may act on the requested
        // org is checked separately in validateRequest.
        if (!allowCrossOrgAccess && !allowTenantOrgAccess) {
            throw new WorkflowException(
                "Only TenantAdmin or users with cross-organization API package access are allowed "
                    + "to perform this action", 403);
        }
    }

}
