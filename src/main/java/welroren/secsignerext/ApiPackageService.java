/*
 * Manages the PIN accounts that give a customer organization API access to a set of packages.
 * Booking creates the account if needed and adds it to each package's user group. Resetting gives
 * an existing account a new generated password, and cancelling deletes the account. Each public
 * operation first normalizes the package list and builds the account name from it plus the org
 * short name, so one package set in any order maps to the same account. Database calls go through
 * the injected request-scoped connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResChangePin;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public class ApiPackageService {

    @Injected
    private Connection connection;

    /**
     * Builds the api account name for the given packages and customer orgShortname. PIN accounts for API access are built
     * from "api_", followed by the sorted API package ids (each followed by '_') and finally the customer orgShortname.
     *
     * @return The api packages PIN account name
     */
    public static String buildPinAccountName(@NotNull List<PortalApiGroup> packages, @NotNull String customerOrgShortname) {
        Objects.requireNonNull(packages, "Cannot build PIN account name because packages is null.");
        Objects.requireNonNull(customerOrgShortname, "Cannot build PIN account name because orgShortname is null.");
        final List<PortalApiGroup> sortedPackages = sortPackages(packages);
        // The prefix comes first, each id is followed by '_', and the short name is the suffix.
        // For example, ids "b" and "a" with short name "org1" give "api_a_b_org1". Sorting happens
        // here too, so callers may pass unsorted lists.
        return sortedPackages.stream()
            .map(p -> p.getId() + '_')
            .collect(Collectors.joining("", "api_", customerOrgShortname));
    }

    @SCAIgnore("SEC.BCRYPT")
    public PortalApiEntry resetPassword(@NotNull List<PortalApiGroup> packages, @NotNull Long customerOrgId, @NotNull RequestContext requestContext) throws
        ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(packages, "Cannot reset API package password. Packages is null.");
        Objects.requireNonNull(customerOrgId, "Cannot reset API package password. OrgId is null.");
        Objects.requireNonNull(requestContext, "Cannot reset API package password. SecService is null.");
        final List<PortalApiGroup> sortedPackages = sortPackages(packages);
        // The short name is looked up by org id, so the name matches the one bookPackages built
        // for the same packages.
        final String pinAccountName = buildPinAccountName(sortedPackages, DaoFactory.getDao(OrgManager.class).getShortName(connection, customerOrgId));
        final PinDao pinDao = DaoFactory.getDao(PinDao.class);
        // The lookup is scoped to the org, so the same name in another org is not found.
        final Pin pinAccount = pinDao.findByAccountName(connection, customerOrgId, pinAccountName);
        if (pinAccount == null) {
            throw new ServiceException("Cannot reset password. PIN account '" + pinAccountName + "' does not exist.");
        }
        // The password is only generated once the account is known to exist, so a failed lookup
        // changes nothing.
        final String newPassword = generatePassword(customerOrgId);
        final ReqChangePin request = new ReqChangePin();
        request.setNewPIN(newPassword);

        final UserId userId = new UserId();
        userId.setId(pinAccount.getUserIdId());

        final ResChangePin response = pinDao.changePin(connection, userId, request, false);
        // Both a null response and any nonzero status count as failure; -1 is reported as the code
        // when there is no response at all.
        if (response == null || response.getStatusCode() != 0) {
            final int error = response != null ? response.getStatusCode() : -1;
            final String errorMessage = response != null ? response.getStatusMsg() : "No response";
            throw new ServiceException(error, "Could not reset password for PIN account '" + pinAccountName + "': " + errorMessage);
        }

        // Evict from cache when done
        PinAccountCache.invalidate(pinAccountName);

        // The lowest-id package represents the set, and the plaintext new password is returned to
        // the caller.
        return new PortalApiEntry(sortedPackages.get(0), pinAccountName, newPassword, pinAccount);
    }

    @SCAIgnore("SEC.BCRYPT")
    public PortalApiEntry bookPackages(@NotNull List<PortalApiGroup> packages, @NotNull Long customerOrgId, @NotNull RequestContext requestContext) throws
        ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(packages, "Cannot book API package. Packages is null.");
        Objects.requireNonNull(customerOrgId, "Cannot book API package. OrgId is null.");
        Objects.requireNonNull(requestContext, "Cannot book API package. SecService is null.");
        final List<PortalApiGroup> sortedPackages = sortPackages(packages);
        final String customerOrgShortname = DaoFactory.getDao(OrgManager.class).getShortName(connection, customerOrgId);
        final String pinAccountName = buildPinAccountName(sortedPackages, customerOrgShortname);
        final PinDao pinDao = DaoFactory.getDao(PinDao.class);
        // A found account is reused as is; its password is not changed here.
        Pin pinAccount = pinDao.findByAccountName(connection, customerOrgId, pinAccountName);
        String newPassword = null;

        // Only a newly created account gets a password, so newPassword stays null when the account
        // already existed.
        if (pinAccount == null) {
            newPassword = generatePassword(customerOrgId);
            final ReqCreateAccount createAccount = new ReqCreateAccount();
            createAccount.setAccount(pinAccountName);

            createAccount.setPIN(newPassword);

            createAccount.setOrgShortName(customerOrgShortname);

            final ResCreateAccount response = pinDao.createAccount(connection, null, customerOrgId, createAccount);
            // A nonzero status code means the account was not created; its code and message are
            // carried into the ServiceException.
            if (response.getStatusCode() != 0) {
                throw new ServiceException(response.getStatusCode(), "Could not create pin account '" + pinAccountName + "': " + response.getStatusMsg());
            }

            // The created Pin supplies the user id needed for the group memberships below.
            pinAccount = response.getPin();

            Logger.notice("Created PIN Account '" + pinAccountName + "'");
        }

        // Add PIN account to the groups corresponding to the packages
        for (final PortalApiGroup pkg : sortedPackages) {
            // Each package maps to a user group named by its doc title within the customer org; a
            // missing group aborts the booking.
            final UserGroup group = DaoFactory.getDao(UserGroupDao.class).getByName(pkg.getDocTitle(), customerOrgId, connection);
            if (group == null) {
                throw new ServiceException("DefaultUserGroup '" + pkg.getDocTitle() + " not found for org.");
            }

            // Membership is added only when the account has no access yet, so booking the same
            // packages again adds no duplicates.
            if (!DaoFactory.getDao(UserGroupDao.class).hasUserStepAccess(pinAccount.getUserIdId(), group.getId(), connection)) {
                final ReportResponse response = DaoFactory.getDao(UserGroupMemberDao.class).addMember(pinAccount.getUserIdId(), group.getId(), customerOrgId, connection);
                if (response.getStatusCode() != 0) {
                    throw new ServiceException(response.getStatusCode(), "Could not add '" + pinAccountName + "' to group '" + group.getName() + "': "
                        + response.getStatusMsg());
                }
            }
        }

        // The password is null here for an existing account, since only new accounts have one
        // generated.
        return new PortalApiEntry(sortedPackages.get(0), pinAccountName, newPassword, pinAccount);
    }

    private static @NotNull String generatePassword(@NotNull Long customerOrgId) {
        Objects.requireNonNull(customerOrgId, "Cannot generate API package password. OrgId is null.");
        // Generate "random" password.
        final PinTanAdmin adminConfig = PinTanAdminDao.findAdmin(-1, customerOrgId);
        // These settings override the org's PIN policy for this password: at least 14 characters,
        // no special characters, and at least two each of digits, lowercase and uppercase letters.
        adminConfig.setMinPinLength(14);
        adminConfig.setAllowSpecialChars(false);
        adminConfig.setMinNumDigits(2);
        adminConfig.setMinNumLowerCase(2);
        adminConfig.setMinNumUpperCase(2);
        return EmailValidator.generatePin(adminConfig);
    }

    public void cancelPackages(@NotNull List<PortalApiGroup> packages, @NotNull Long customerOrgId, @NotNull RequestContext requestContext) throws
        ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(packages, "Cannot cancel API package, because packages is null.");
        Objects.requireNonNull(customerOrgId, "Cannot cancel API package. OrgId is null.");
        Objects.requireNonNull(requestContext, "Cannot cancel API package. SecService is null.");
        final List<PortalApiGroup> sortedPackages = sortPackages(packages);
        final String pinAccountName = buildPinAccountName(sortedPackages, DaoFactory.getDao(OrgManager.class).getShortName(connection, customerOrgId));
        // The ids are joined only for the log line, e.g. "a, b".
        final String ids = sortedPackages.stream().map(PortalApiGroup::getId).collect(Collectors.joining(", "));

        Logger.info("Cancelling API package(s) '" + ids + "' for org " + customerOrgId);

        final PinAccountService pinAccountService;
        try {
            // A RestException while resolving the service is rethrown as a ServiceException.
            pinAccountService = ServiceLocator.getInstance().getPinAccountService();
        } catch (final RestException e) {
            // Service lookup failures surface as ServiceException, matching the declared
            // exceptions of the other operations.
            throw new ServiceException("Could not resolve PinAccountService to cancel API package(s).", e);
        }

        final Pair<Pin, UserId> pinAccount = pinAccountService.loadPinAccountByName(customerOrgId, pinAccountName);
        // A missing account is logged and ignored, so cancelling twice or cancelling an unbooked
        // set does not fail.
        if (pinAccount == null) {
            Logger.warn("Pin account '" + pinAccountName + "' not found for org " + customerOrgId);
            return;
        }

        pinAccountService.deletePinAccount(pinAccount);
    }

    private static @NotNull List<PortalApiGroup> sortPackages(@NotNull List<PortalApiGroup> packages) {
        Objects.requireNonNull(packages, "Cannot sort API packages because packages is null.");
        // Nulls are dropped, equal entries are merged and the rest are ordered by id; for example
        // [b, null, a, b] becomes [a, b].
        final List<PortalApiGroup> sortedPackages = packages.stream()
            .filter(Objects::nonNull)
            .distinct()
            .sorted(Comparator.comparing(PortalApiGroup::getId))
            .collect(Collectors.toCollection(ArrayList::new));

        // A list that is empty after filtering, such as [null], fails with an
        // IllegalArgumentException rather than a ServiceException.
        if (sortedPackages.isEmpty()) {
            throw new IllegalArgumentException("Cannot use empty API package list for booking operations");
        }

        return sortedPackages;
    }

}
