package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * Request-scoped. The DAO calls here use the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public class SoftSignUnitProvisioner implements SoftSignUnitService {

    @Injected
    private Connection connection;

    @Injected
    private ContactLookup userGroupService;

    @Injected
    private SoftSignUnitService2 signUnitService;

    @Injected
    private SoftkeyService softSignUnitService;

    @Injected
    private RequestContext licenseService;

    @Injected
    private CertServiceMgrFacade keyGenerator;

    @Injected
    private CertProfileService certProfileService;

    /**
     * Whether the given user belongs to the 'autogenerate user certificate' group.
     *
     * @param orgid The organization whose groups are to be checked
     * @param userId The user id whose membership in the group is to be checked
     * @param config server config
     * @throws SQLException
     */
    @Override
    public boolean isUserInAutogenGroup(final @NotNull Long orgid, final @NotNull Long userId, final @Nullable ServerConfig config,
            final @Nullable EmailNotificationListener emailNotificationListener, final @Nullable InetAddress logonIPAddress) throws SQLException, ServiceException {
        // Config, listener and logon address are passed unchanged to the group lookup. They may be
        // null.
        return this.userGroupService.isUserInGroup(userId, DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT.getGroupName(), orgid, config, emailNotificationListener, logonIPAddress);
    }

    /**
     * This method checks if the user already has a suitable soft signunit. It checks if the user is in 'autogenerate user certificate' group and
     * only then creates a suitable soft signunit for the user.
     *
     * @param user
     * @param userId
     * @param isBackuped
     * @throws ServiceException
     * @throws SQLException
     * @see #ensureSoftSignUnit(Long, String, Long, Boolean, ServerConfig, EmailNotificationListener, InetAddress)
     */
    @Override
    public void ensureSoftSignUnit(final @NotNull Long orgId, final String user, final Long userId, final Boolean isBackuped)
            throws ServiceException, SQLException, WorkflowException, MailException, CertSignSoftRejectException, IOException, ParseException, XmlCryptoException, ValidationException, SoftkeyException {
        // No server config, notification listener or logon address is available on this path.
        ensureSoftSignUnit(orgId, user, userId, isBackuped, null, null, null);
    }

    /**
     * This method checks if the user already has a suitable soft signunit. It checks if the user is in 'autogenerate user certificate' group and
     * only then creates a suitable soft signunit for the user.
     *
     * @param user
     * @param userId
     * @param isBackuped
     * @throws ServiceException
     * @throws SQLException
     * @see #isUserInAutogenGroup(Long, Long, ServerConfig, EmailNotificationListener, InetAddress)
     */
    @Override
    public void ensureSoftSignUnit(final @NotNull Long orgId, final String user, final Long userId, final Boolean isBackuped, final @Nullable ServerConfig config,
            final @Nullable EmailNotificationListener emailNotificationListener, final @Nullable InetAddress logonIPAddress)
        throws ServiceException, SQLException, WorkflowException, MailException, CertSignSoftRejectException, IOException, ParseException, XmlCryptoException, ValidationException, SoftkeyException {

        // These lookups run before any early return, so the profile and cert profile id are read
        // on every call, even when the license forbids both options.
        boolean allowUserCertsByCSM = licenseService.getLicence().hasCertificateServiceMgr();
        boolean allowSoftSign = licenseService.getLicence().hasSoftkey();
        IdProfile userProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userId, connection);
        // The certificate profile is chosen per org and the user's email address.
        Long profileId = DaoFactory.getDao(CertProfDomainFactory.class).findCertProfileId(orgId, userProfile.getEmailAddress(), connection);

        // The checks run in a fixed order: license, certificate profile, group membership, then
        // existing units. Only a user passing all of them gets a new unit.
        if (!allowUserCertsByCSM && !allowSoftSign) {
            Logger.info("Will not check if the user '" + user + "' has a suitable signunit "
                + "since the license does not contain the option to create user certificates.");
            return;
        }

        if (profileId == null) {
            Logger.info("Will not check if the user '" + user + "' has a suitable signunit "
                + "since no certificate profile to generate user certificates has been selected in the server configuration.");
            return;
        }

        boolean inAutoGenGroup = isUserInAutogenGroup(orgId, userId, config, emailNotificationListener, logonIPAddress);
        if (!inAutoGenGroup) {
            Logger.info("Will not check if the user '" + user + "' has a suitable signunit "
                + "since the user does not belong to autogenerate user certificate group.");
            return;
        }

        Logger.info("Will check if user '" + user + "' has suitable signunit.");
        // Any failure while listing units is logged and ends the call without creating a unit. An
        // error here therefore never leads to a second unit.
        try {
            @Nullable List<SoftSignUnit> softSignUnitsForUser = this.signUnitService.getSoftSignUnitsForUser(userId, orgId, isBackuped);
            if (!CollectionUtil.isEmpty(softSignUnitsForUser)) {
                Logger.info("Found a suitable signunit for user '" + user + "'. Will not create a new one.");
                return;
            }
        } catch (Exception ex) {
            Logger.error(ex, "Could not check whether the user has a suitable SoftSignUnit");
            return;
        }

        Logger.info("Did not find suitable signunit for user '" + user + "'. Will create a new one.");

        final CertProfile certProfile;
        try {
            certProfile = this.certProfileService.getCertProfile(profileId, orgId);
        } catch (Exception e) {
            // A missing profile surfaces as a MailException with code 14, not as a
            // ServiceException.
            throw new MailException("CertProfile with ID " + profileId + " could not be found. "
                + "Hence, no certificate can be created with it using CSM.", 14, e);
        }

        CertificateResult certificateResult = null;
        // Profile type 6 goes through generateKeyAndCertificates whenever either license option is
        // set. Other types produce a certificate only when CSM user certificates are allowed;
        // otherwise the result stays null.
        if (certProfile.getProfileType().intValue() == 6) {
            CertSubjectParams subjectParams = new CertSubjectParams(certProfile, userProfile);
            String keyName = this.softSignUnitService.createKeyName(user, 3, orgId, connection);
            KeyCertResult kcr = this.keyGenerator.generateKeyAndCertificates(orgId, certProfile, subjectParams);
            // Only the private key and certificate are set. The other request fields are left
            // null.
            CertRequestData crd = new CertRequestData(kcr.getPrivateKey(), kcr.getCertificate());
            certificateResult = new CertificateResult(crd, keyName);

        } else if (allowUserCertsByCSM) {
            certificateResult = this.keyGenerator.createUserSoftkey(orgId, user, userProfile, profileId);
        }

        // With no result, nothing is added and the call returns normally after a warning.
        if (certificateResult == null) {
            Logger.warn("Did not receive a generated key. Check logs for errors while requesting/generating a new certificate.");
            return;
        }

        try {
            this.softSignUnitService.addSoftSignUnit(profileId, certProfile.getCertType(), certificateResult, orgId, userId, false, userProfile.getEmailAddress(), connection);
        } catch (ServiceException | IOException |  ParseException | XmlCryptoException e) {
            Logger.error(e, "Cannot add soft sign unit");
            throw e;
        }
    }
}
