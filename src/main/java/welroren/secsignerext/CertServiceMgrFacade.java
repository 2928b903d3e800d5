package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * Generate keys and certificates using the D-Trust CSM.
 * Utilities to work with certificate service manager objects.
 */

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class CertServiceMgrFacade {

    /***************************************************************************************************************
     ***   local instance variables   **********************************************************************************
     ***************************************************************************************************************/

    @Injected
    private Connection connection;
    @Injected
    private SoftSignUnitService2 signUnitLoader;
    @Injected
    private SoftkeyService softkeyService;
    @Injected
    private RequestContext cryptoService;
    @Injected
    private RequestContext licenseService;
    @Injected
    private CertProfileService certProfileDao;
    /**
     * All manager configurations are stored through this generic config DAO. Every call below
     * passes CERTIFICATE_SERVICE_MANAGER_CONFIG, so it reads and writes only that config type.
     */
    @Injected
    private OrgConfigService certServiceMgrDao;

    /***************************************************************************************************************
     ***   loading certificate service managers **********************************************************************
     ***************************************************************************************************************/

    /**
     * Options to load D-Trust certificate service manager objects: From controller / validation. (May be active or inactive.)
     * Certificate Service Manager isActive not checked here.
     *
     * @param certServiceMgrId certificate service manager id, may be active or inactive
     * @param orgId            organization id, must not be null
     * @return certificate service manager object, not null
     * @throws WorkflowException when something goes wrong
     */
    @NotNull
    public CertServiceMgr getCertServiceMgrById(@NotNull Long certServiceMgrId, @NotNull Long orgId) throws WorkflowException {
        // Null ids fail here with a NullPointerException before any database access.
        Objects.requireNonNull(certServiceMgrId, "Cannot get certificate service manager by ID. CertServiceMgrId is null.");
        Objects.requireNonNull(orgId, "Cannot get certificate service manager by ID. OrgId is null.");

        try {

            // load from DB using the DAO interface
            // The DAO result is returned without an active check. This lets inactive managers be
            // edited or used for revocation.
            return certServiceMgrDao.getConfigById(certServiceMgrId, orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection);

        } catch (ServiceException | SQLException e) {
            // Service and SQL failures are wrapped so callers handle only WorkflowException. The
            // cause is kept.
            throw new WorkflowException("Cannot load the certificate server manager: " + e.getMessage(), e);
        }

    }

    /**
     * Options to load D-Trust certificate service manager objects: (Must be active.) A maximum of one manager is assumed.
     * Certificate Service Manager isActive checked here.
     *
     * @param orgId organization id, must not be null
     * @return certificate service manager object, null if none was found
     * @throws WorkflowException when something goes wrong
     */
    @Nullable
    public CertServiceMgr getActiveCertServiceMgr(@NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get active certificate service manager. OrgId is null.");

        // load certificate service managers from the DB
        List<CertServiceMgr> list = listCertServiceMgrs(orgId, true);

        // fail if there is more than one
        int listSize = list.size();
        // Zero managers is allowed and yields null below. Two or more are rejected because it
        // would be unclear which one should issue the certificate.
        if (listSize > 1) {
            throw new WorkflowException("Found " + listSize + " active certificate service managers in the database instead of 0 or 1. Cannot request a certificate.");
        }

        // return the active certificate service manager
        return CollectionUtil.getFirst(list);

    }

    /**
     * Option to load D-Trust certificate service manager objects: (Must be active.)
     * Certificate Service Manager isActive checked here.
     *
     * @param certServiceMgrId certificate service manager id, must be active
     * @param orgId            organization id, must not be null
     * @return certificate service manager object, not null
     * @throws WorkflowException when something goes wrong
     */
    @NotNull
    private final CertServiceMgr loadActiveCertServiceMgr(@NotNull Long certServiceMgrId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(certServiceMgrId, "Cannot get active certificate service manager by ID. CertServiceMgrId is null.");
        Objects.requireNonNull(orgId, "Cannot get active certificate service manager by ID. OrgId is null.");


        // Declared outside the try so the null and active checks run only after the DAO exceptions
        // have been converted.
        CertServiceMgr result;

        try {

            // load from DB using the DAO interface
            result = certServiceMgrDao.getConfigById(certServiceMgrId, orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection);

        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Could not look up active D-Trust Certificate Service Manager configurations with ID " + certServiceMgrId + " for org " + orgId + " in the database. Hence, no certificate can be created with it using CSM.", e);
        }

        // make sure the object is not null, and that it is active
        if (result == null || BooleanUtil.isNotTrue(result.getActive())) {
            // A missing manager and one whose active flag is not true produce the same error.
            // Callers therefore always get an active manager or an exception.
            throw new WorkflowException("Found no active D-Trust Certificate Service Manager configurations with ID " + certServiceMgrId + " for org " + orgId + ". Cannot request a certificate.");
        }

        return result;

    }

    /**
     * Lists the managers of an organization by passing a search pattern to the DAO. With
     * activeOnly false, the pattern's active field is left unset. With true, it is set to TRUE.
     * The DAO list is returned as is.
     */
    @NotNull
    public List<CertServiceMgr> listCertServiceMgrs(@NotNull Long orgId, boolean activeOnly) throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get certificate service manager list. OrgId is null.");

        // create pattern for search
        CertServiceMgr pattern = new CertServiceMgr();
        // The org id is set in the pattern and is also passed to the DAO directly.
        pattern.setOrgId(orgId);
        if (activeOnly) {
            pattern.setActive(Boolean.TRUE);
        }

        try {

            // search using the DAO interface
            return certServiceMgrDao.listConfigsByPattern(orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, pattern, connection);

        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot get the list of certificate service manager (active only = " + activeOnly + ") for orgId '" + orgId + "'.", e);
        }

    }

    public Long insertCertServiceMgr(CertServiceMgr certServiceMgr, @NotNull Long orgId) throws WorkflowException {

        Objects.requireNonNull(certServiceMgr, "Cannot insert certificate service manager list. CertServiceMgr pattern is null.");
        Objects.requireNonNull(orgId, "Cannot insert certificate service manager list. OrgId is null.");
        try {
            certServiceMgrDao.insertConfigAndGetId(orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, certServiceMgr, connection);
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot create certificate service manager for orgId '" + orgId + "'.", e);
        }
        // The id is read from the passed object after the insert, so it is whatever value the
        // object holds once the DAO returns.
        return certServiceMgr.getId();

    }

    /**
     * The row to update is chosen by the certServiceMgrId parameter, not by the id inside
     * certServiceMgr.
     */
    public void updateCertServiceMgr(@NotNull Long certServiceMgrId, @NotNull Long orgId, @NotNull CertServiceMgr certServiceMgr) throws WorkflowException {
        Objects.requireNonNull(certServiceMgrId, "Cannot update certificate service manager by ID. CertServiceMgrId is null.");
        Objects.requireNonNull(orgId, "Cannot update certificate service manager by ID. OrgId is null.");
        Objects.requireNonNull(certServiceMgr, "Cannot update certificate service manager by ID. CertServiceMgr pattern is null.");

        try {
            certServiceMgrDao.updateConfigById(orgId, certServiceMgrId, certServiceMgr, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection);
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot update certificate service manager with ID '" + certServiceMgrId + "' for orgId '" + orgId + "'.", e);
        }

    }

    public void deleteCertServiceMgr(@NotNull Long certServiceMgrId, @NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(certServiceMgrId, "Cannot delete certificate service manager by ID. CertServiceMgrId is null.");
        Objects.requireNonNull(orgId, "Cannot delete certificate service manager by ID. OrgId is null.");

        try {
            certServiceMgrDao.deleteConfigById(certServiceMgrId, orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection);
        } catch (ServiceException | WorkflowException | SQLException e) {
            // A WorkflowException from the DAO is also rewrapped, so the message always names the
            // manager id and the org.
            throw new WorkflowException("Cannot delete certificate service manager with ID '" + certServiceMgrId + "' for orgId '" + orgId + "'.", e);
        }

    }

    /**
     * Deletes all CSM configs of the organization.
     *
     * @return number of deleted CSM configs
     */
    public long deleteByOrgId(@NotNull Long orgId) throws ServiceException, SQLException {
        return certServiceMgrDao.deleteAllForOrg(orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection);
    }

    /**
     * Count the number of CSM configs.
     *
     * @param orgId OrgId, must not be null.
     * @return number of CSM configs of the organization
     * @throws ServiceException When the configs cannot be counted.
     * @throws SQLException     For SQL errors
     */
    public long countCertServiceMgrs(@NotNull Long orgId) throws ServiceException, SQLException {

        // search using the DAO interface
        // Unlike the other methods here, ServiceException and SQLException reach the caller
        // unwrapped.
        return certServiceMgrDao.listAllConfigs(orgId, ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG, connection).size();

    }

    /***************************************************************************************************************
     ***   open D-Trust CSM functions   ******************************************************************************
     ***************************************************************************************************************/

    /**
     * Open a temporary connection to the D-Trust CSM using the sign unit configured in the certificate service manager.
     * The connection is to be closed after use by the caller.
     *
     * @param certServiceMgr certificate service manager, must not be null
     * @param orgId          organization ID, must not be null
     * @return temporary connection to the D-Trust CSM, not null
     * @throws ServiceException  when the sign unit cannot be loaded
     * @throws SQLException      for database errors
     * @throws WorkflowException for errors when loading the sign unit
     */
    @NotNull
    private final DTrustCsmClient openCsmConnection(@NotNull CertServiceMgr certServiceMgr, @NotNull Long orgId) throws ServiceException, SQLException, WorkflowException {

        // load the sign unit again for up-to-date data
        Long signUnitId = certServiceMgr.getSignUnitId();
        // The sign unit is looked up under the caller's org id, using the id stored in the
        // manager.
        SoftSignUnit signUnit = signUnitLoader.getSoftSignUnitById(signUnitId, orgId);

        // get the signing unit used by the CSM client
        SigningUnit signingUnit = cryptoService.getSignUnitLoader().openSigningUnit(signUnit, connection);

        // start the temporary connection
        // The caller owns the returned client and must close it. Both callers here do so in a
        // finally block.
        return new DTrustCsmClient(certServiceMgr.getUrl(), signingUnit);

    }

    /**
     * Returns the random source for key generation: the HSM if available, pseudorandom numbers otherwise.
     *
     * @return random source, not null
     */
    private final RandomSource getRandomSource() {
        HsmRandomSource hsmRandom = RandomProvider.getHsmRandom();
        // A null result means no HSM random source is available. The pseudorandom fallback keeps
        // key generation working without one.
        if (null != hsmRandom) {
            Logger.debug("Will ask the HSM for random numbers to generate a key for the autogenerate user certificate.");
            return hsmRandom;
        }
        Logger.debug("Will use pseudorandom numbers to generate a key for the autogenerate user certificate.");
        return RandomProvider.getPseudoRandom();
    }

    /**
     * Generates an RSA or ECC key, depending on the certificate profile, and requests certificates for it at the CSM.
     *
     * @param orgId         organization id, must not be null
     * @param certProfile   certificate profile, must contain either an RSA key length or an ECC curve OID
     * @param certGenParams subject data of the certificate, must not be null
     * @return generated key and certificates
     */
    final KeyCertResult generateKeyAndCertificates(@NotNull Long orgId, @NotNull CertProfile certProfile, @NotNull CertSubjectParams certGenParams)
            throws ParseException, ServiceException, WorkflowException, SQLException, MailException {
        Objects.requireNonNull(orgId, "Cannot generate a key and generate certificates. OrgId is null.");
        Objects.requireNonNull(certProfile, "Cannot generate a key and generate certificates. CertProfile is null.");
        Objects.requireNonNull(certGenParams, "Cannot generate a key and generate certificates. CertGenParams is null.");
        Long rsaKeyLength = certProfile.getRsaKeyLength();
        String eccCurveOid = certProfile.getEccCurveOid();
        // Exactly one of the two settings must be present. This check rejects neither, and the
        // next one rejects both.
        if (null == rsaKeyLength && null == eccCurveOid) {
            throw new MailException("The certificate profile neither contains an RSA key length nor an ECC curve OID.", 14);
        }
        if (null != rsaKeyLength && null != eccCurveOid) {
            throw new MailException("The certificate profile contains an RSA key length and an ECC curve OID. Only one of them is possible.", 14);
        }
        // This branch choice is only unambiguous because the both-set case was rejected above.
        // Otherwise the ECC path runs with a non-null OID.
        if (null != rsaKeyLength) {
            return generateRsaKeyAndCertificates(orgId, certProfile, rsaKeyLength, certGenParams);
        }
        return generateEccKeyAndCertificates(orgId, certProfile, eccCurveOid, certGenParams);
    }

    @NotNull
    private final RsaKeyPair generateRsaKey(@NotNull Long keyLength) throws ServiceException {
        Objects.requireNonNull(keyLength, "Cannot generate a RSA key. RSA key length in bits is null.");
        try {
            // The Long length is narrowed with intValue. Any failure during generation, including
            // an unusable length, becomes a ServiceException.
            return new RsaKeyPairGenerator(keyLength.intValue(), getRandomSource()).generateKeyPair();
        } catch (Exception e) {
            throw new ServiceException("Cannot generate RSA key for the desired software certificate: " + e.getMessage(), e);
        }
    }

    private final KeyCertResult generateRsaKeyAndCertificates(@NotNull Long orgId, @NotNull CertProfile certProfile, @NotNull Long keyLength, @NotNull CertSubjectParams certGenParams)
            throws ParseException, ServiceException, WorkflowException, SQLException, MailException {
        Objects.requireNonNull(orgId, "Cannot generate a RSA key and generate certificates. OrgId is null.");
        Objects.requireNonNull(keyLength, "Cannot generate a RSA key and generate certificates. RSA key length is null.");
        Objects.requireNonNull(certProfile, "Cannot generate a RSA key and generate certificates. CertProfile is null.");
        Objects.requireNonNull(certGenParams, "Cannot generate a RSA key and generate certificates. CertGenParams is null.");
        Logger.info("Will generate an RSA key pair with " + keyLength
                + " bits length and request certificate for it at the CSM. The certificate shall be issued to " + certGenParams.buildSubjectName()
                + ", email=" + certGenParams.getUserPrincipalName() + ".");
        RsaKeyPair rsaKeyPair = generateRsaKey(keyLength);
        // Only the RSA key slot is filled. The ECC slot and the alternative names stay null.
        Certificate2[] certificates = requestCertificatesFromCsm(orgId, rsaKeyPair, null, certGenParams.buildSubjectName(), certGenParams.getUserPrincipalName(), null, certProfile);
        return new KeyCertResult(rsaKeyPair, certificates);
    }

    @NotNull
    private final EccKeyPair generateEccKey(@NotNull String curveOid) throws ServiceException {
        Objects.requireNonNull(curveOid, "Cannot generate a ECC key. ECC curve OID is null.");
        try {
            // The OID string is parsed inside the try, so a malformed OID surfaces as a
            // ServiceException.
            return EccKeyPairGenerator.forCurve(ObjectIdentifier.of(curveOid)).generateKeyPair(getRandomSource());
        } catch (Exception e) {
            throw new ServiceException("Cannot generate ECC key for the desired software certificate: " + e.getMessage(), e);
        }
    }

    private final KeyCertResult generateEccKeyAndCertificates(@NotNull Long orgId, @NotNull CertProfile certProfile, @NotNull String curveOid, @NotNull CertSubjectParams certGenParams)
            throws ParseException, ServiceException, WorkflowException, SQLException, MailException {
        Objects.requireNonNull(orgId, "Cannot generate a ECC key and generate certificates. OrgId is null.");
        Objects.requireNonNull(curveOid, "Cannot generate a ECC key and generate certificates. ECC curve OID is null.");
        Objects.requireNonNull(certProfile, "Cannot generate a ECC key and generate certificates. CertProfile is null.");
        Objects.requireNonNull(certGenParams, "Cannot generate a ECC key and generate certificates. CertGenParams is null.");
        Logger.info("Will generate an ECC key pair on curve " + curveOid
                + " and request certificate for it at the CSM. The certificate shall be issued to " + certGenParams.buildSubjectName() + ", email="
                + certGenParams.getUserPrincipalName() + ".");
        EccKeyPair eccKeyPair = generateEccKey(curveOid);
        // Mirror of the RSA path: only the ECC key slot is filled, and no alternative names are
        // sent.
        Certificate2[] certificates = requestCertificatesFromCsm(orgId, null, eccKeyPair, certGenParams.buildSubjectName(), certGenParams.getUserPrincipalName(), null, certProfile);
        return new KeyCertResult(eccKeyPair, certificates);
    }

    /**
     * Creates a new softkey with a user certificate for the given identity profile.
     *
     * @param orgId         organization id, must not be null
     * @param softKeyName   name of the softkey, may be null
     * @param idProfile     identity profile of the user, must not be null
     * @param certProfileId certificate profile id, must not be null
     * @return the created softkey with certificate, null if no active root sign unit is available
     */
    public CertificateResult createUserSoftkey(@NotNull Long orgId, String softKeyName, @NotNull IdProfile idProfile, @NotNull Long certProfileId)
            throws ServiceException, SQLException, SoftkeyException, ParseException, XmlCryptoException, MailException {
        Objects.requireNonNull(orgId, "Cannot create certificate. OrgId is null.");
        Objects.requireNonNull(idProfile, "Cannot create certificate. IdProfile is null.");
        Objects.requireNonNull(certProfileId, "Cannot create certificate. CertProfileId is null.");
        // Without an active soft sign for the org, or without a root sign unit in it, nothing is
        // created and null is returned.
        ActiveSoftSign activeSoftSign = DaoFactory.getDao(ActiveSignUnitDao.class).findByOrgId(orgId, connection);
        if (activeSoftSign != null && activeSoftSign.getRootSignUnit() != null) {
            try {
                // use the SecSign ID as name if the profile contains no first and last name
                String displayName = StringUtils.isEmpty(idProfile.getFirstName()) && StringUtils.isEmpty(idProfile.getLastName())
                        ? idProfile.getUserName()
                        : idProfile.getFirstName() + ' ' + idProfile.getLastName();
                // A new softkey is created first, and its identifier is passed into the
                // certificate creation below.
                String softKey = createSoftSignKey(softKeyName, orgId);
                return softkeyService
                        .createSoftkeyWithCertificate(certProfileId.longValue(), displayName, idProfile.getFirstName(), idProfile.getLastName(),
                        idProfile.getTitle(), idProfile.getCompanyName(), idProfile.getDepartment(),
                        idProfile.getEmailAddress(), idProfile.getCountry(), idProfile.getState(), idProfile.getCity(),
                        idProfile.getZipCode(), idProfile.getAddress1(), softKey, orgId, connection);
            } catch (ParseException | XmlCryptoException | MailException e) {
                // Logged and then rethrown unchanged, so the caller still sees the original
                // exception type.
                Logger.error(e, "Could not create a softkey");
                throw e;
            }
        }
        // Reached only when there is no active soft sign or it has no root sign unit.
        Logger.info("Will not create a new softkey with user signing cert. No active root signunit available.");
        return null;
    }

    /***************************************************************************************************************
     ***   open D-Trust CSM function: certificate request   ********************************************************
     ***************************************************************************************************************/

    /**
     * Requests certificates for the given public key from the D-Trust CSM.
     *
     * @param orgId             organizational id, must not be null
     * @param rsaKeyPair        key pair to request a certificate for, null for ECC certificates
     * @param eccKeyPair        key pair to request a certificate for, null for RSA certificates
     * @param distinguishedName subject DN
     * @param email             subject's email address
     * @param altNames          subject alternative names, null means none
     * @param certProfile       certificate profile to use
     * @return issued certificates
     * @throws WorkflowException when an error occurs creating a certificate using a certificate service manager
     * @throws ServiceException  when the CSM connection cannot be prepared
     * @throws SQLException      for database errors
     * @throws MailException     When the license does not contain the D-Trust CSM option
     */
    public Certificate2[] requestCertificatesFromCsm(@NotNull Long orgId, RsaKeyPair rsaKeyPair, EccKeyPair eccKeyPair,
                                                     DistinguishedName distinguishedName, String email, String[] altNames, CertProfile certProfile) throws WorkflowException, ServiceException, SQLException, MailException {
        Objects.requireNonNull(orgId, "Cannot request certificate from D-Trust CSM. OrgId is null.");

        // check the license option
        LicenceContainer license = licenseService.getLicence();
        // The license is checked before any database lookup or CSM connection, so an unlicensed
        // system never contacts the CSM.
        if (!license.hasCertificateServiceMgr()) {

            // the license does not contain the D-Trust CSM option
            throw new MailException("The selected certificate profile with ID " + certProfile.getId() + " to create user certificates at login specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call WelroRen for an extension.", 14);
        }

        // load the certificate service manager
        CertServiceMgr certServiceMgr = resolveCertServiceMgr(certProfile, orgId);
        if (null == certServiceMgr) {
            throw new WorkflowException("Found no active D-Trust Certificate Service Manager configuration for org " + orgId + ". Cannot request a certificate.");
        }

        // the algorithm and key type are determined but not checked against each other
        String algorithm = certServiceMgr.getCertProductName();
        boolean ecc = algorithm.endsWith("_EC");
        boolean ecProfile = certProfile.getEccCurveOid() != null;

        // declare the temporary connection for later reuse and closing in finally
        DTrustCsmClient client = null;
        // Anything thrown before this point, including from resolving the manager, propagates
        // without the wrapping below.
        try {

            // open a temporary connection to the CSM
            client = openCsmConnection(certServiceMgr, orgId);

            // send a request for the desired kind of certificate
            return client.requestCertificate(rsaKeyPair == null ? null : rsaKeyPair.getPublicKey(), eccKeyPair == null ? null : eccKeyPair.getPublicKey(), certServiceMgr.getCertProductName(), distinguishedName, email, altNames, certServiceMgr.getCertProfile(), certServiceMgr.getCertOwner());

        } catch (ServiceException | XmlCryptoException | ParseException | IOException e) {
            // Failures from the CSM call become a WorkflowException. SQLException and
            // WorkflowException from opening the connection pass through unwrapped.
            throw new WorkflowException("Could not create a certificate at the D-Trust CSM: " + e.getMessage(), e);
        } finally {

            // close the temporary connection
            if (client != null) {
                // Runs on success and failure alike. If openCsmConnection threw, client is still
                // null and nothing is closed.
                client.close();
            }

        }

    }

    /**
     * Retrieves the certificate service manager according to the certProfile, if not available we take the single active one
     *
     * @param certProfile The certProfile
     * @param orgId       The orgId
     * @return The DTrust certificate service manager, may be null
     * @throws WorkflowException When no service manager found
     */
    private final CertServiceMgr resolveCertServiceMgr(CertProfile certProfile, @NotNull Long orgId) throws WorkflowException {
        // A manager named in the profile must exist and be active, or an exception is thrown.
        // Without a named manager, the single active manager of the org is used, which may be
        // null.
        if (null != certProfile && null != certProfile.getCertServiceMgrId()) {
            return loadActiveCertServiceMgr(certProfile.getCertServiceMgrId(), orgId);
        } else {
            return getActiveCertServiceMgr(orgId);
        }
    }

    /**
     * Creates a new qSealId at the DTrust CSM
     *
     * @param orgId   The orgId
     * @param orgData The orgData
     * @return The generated qSealId with its certificate profile and certificate service manager, never null
     * @throws ServiceException  For key generation and softkey errors
     * @throws WorkflowException For errors requesting the qSeal certificate
     * @throws SQLException      For SQL errors
     * @throws MailException     For cert generation errors, for example due to a missing license option
     */
    public GeneratedSealWithProfile requestQSealIdCertificate(@NotNull Long orgId, @NotNull OrgData orgData) throws ServiceException, SQLException, WorkflowException, XmlCryptoException, ParseException, IOException, MailException {

        Objects.requireNonNull(orgId, "Cannot request qSealId certificate from D-Trust CSM. OrgId is null.");
        Objects.requireNonNull(orgData, "Cannot request qSealId certificate from D-Trust CSM. OrgData is null.");

        // check the license option
        LicenceContainer license = licenseService.getLicence();
        // Same license gate as for user certificates, checked before profiles are loaded or a key
        // is generated.
        if (!license.hasCertificateServiceMgr()) {

            // the license does not contain the D-Trust CSM option
            throw new MailException("To request a qSealId specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call WelroRen for an extension.", 14);
        }

        List<CertProfile> certProfiles = certProfileDao.listCsmSealCertProfiles(orgId);
        // An empty list fails. When several qSeal profiles exist, only the first one returned is
        // used.
        if (certProfiles.isEmpty()) {
            throw new WorkflowException("The appropriate certificate profile could not be found.");
        }
        CertProfile certProfile = Objects.requireNonNull(certProfiles.get(0), "Loaded null as certificate profile");

        // generate a key and have the CSM generate corresponding certificates
        KeyCertResult keyCertResult = generateKeyAndCertificates(orgId, certProfile, new CertSubjectParamsFromValues(certProfile, orgData));

        // create a softkey without a name
        String softKey = createSoftSignKey((String) null, orgId);

        // Resolved with the same profile that generateKeyAndCertificates used. The returned
        // manager is therefore the one the certificates were requested from, as long as the
        // configuration did not change in between. Null can only come from the fallback path.
        CertServiceMgr certServiceMgr = Objects.requireNonNull(resolveCertServiceMgr(certProfile, orgId), "Loaded null as certificate service manager");
        // Only the key pair and the issued certificates are filled into the request data.
        CertRequestData certRequestData = new CertRequestData(keyCertResult.getPrivateKey(), keyCertResult.getCertificates());
        CertificateResult certificateResult = new CertificateResult(certRequestData, softKey);

        return new GeneratedSealWithProfile(certificateResult, certProfile, certServiceMgr);

    }

    /**
     * Creates a new Softkey
     *
     * @param softKeyName The softkey name
     * @param orgId       The orgId
     * @return The created softkey
     * @throws ServiceException when the softkey cannot be created
     */
    private final String createSoftSignKey(String softKeyName, @NotNull Long orgId)
            throws ServiceException {

        return softkeyService.createKeyName(softKeyName, 3, orgId, connection);

    }

    /***************************************************************************************************************
     ***   open D-Trust CSM function: certificate revocation   *****************************************************
     ***************************************************************************************************************/

    /**
     * Revokes a certificate blocking prospective use of the associated key pair for signing.
     * Forwards the request to the D-Trust CSM.
     *
     * @param orgId           orgId, must not be null
     * @param certToRevoke    the certificate to revoke, must not be null
     * @param reason          the revocation reason code
     * @param certProfileById the certificate to revoke's corresponding certificate profile, must not be null
     * @throws WorkflowException For missing license option or CSM, or errors during the communication with the CSM
     * @throws ServiceException  For generation / parsing errors
     */
    public void revokeCertificate(@NotNull Long orgId, @NotNull Certificate2 certToRevoke, int reason, @NotNull CertProfile certProfileById) throws WorkflowException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot revoke certificate at D-Trust CSM. OrgId is null.");
        Objects.requireNonNull(certToRevoke, "Cannot revoke certificate at D-Trust CSM. Certificate to revoke is null.");
        Objects.requireNonNull(certProfileById, "Cannot revoke certificate at D-Trust CSM. Certificate profile is null.");

        // check the license option
        LicenceContainer license = licenseService.getLicence();
        // Unlike the issuing paths, a missing license here raises a WorkflowException rather than
        // a MailException.
        if (!license.hasCertificateServiceMgr()) {

            // the license does not contain the D-Trust CSM option
            throw new WorkflowException("The selected certificate profile with ID " + certProfileById.getId() + " to revoke a certificates specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call WelroRen for an extension.", 403);
        }

        // load the certificate service manager
        Long certServiceManagerId = certProfileById.getCertServiceMgrId();
        // Revocation never falls back to the org's active manager. The profile must name one
        // explicitly.
        if (certServiceManagerId == null) {
            throw new WorkflowException("Could not revoke the certificate at the D-Trust CSM. No CSM connected to the certificate profile.", 500);
        }

        // loads from DB - the actual State of CertServiceMgr
        CertServiceMgr certServiceMgr = getCertServiceMgrById(certServiceManagerId, orgId);

        // declare the temporary connection for later reuse and closing in finally
        DTrustCsmClient client = null;
        // The manager was loaded without an active check, so certificates can still be revoked
        // through a deactivated manager.
        try {

            // open a temporary connection to the CSM
            client = openCsmConnection(certServiceMgr, orgId);

            // send the request to revoke the certificate
            client.revokeCertificate(certToRevoke, reason);

        } catch (Exception e) {
            // Every exception, including runtime ones from opening the connection, becomes a
            // WorkflowException with the cause attached.
            throw new WorkflowException("Could not revoke the certificate at the D-Trust CSM.", 500, e);
        } finally {

            // close the temporary connection
            if (null != client) {
                client.close();
            }

        }
    }

}
