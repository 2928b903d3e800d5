package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserId;

/**
 * Creates soft keys (keys the server keeps, with their certificate) for users: the key is made
 * here as the certificate profile says (RSA key length or ECC curve), and the certificate is
 * issued by the org's CA, the root sign unit of its active soft sign units.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SoftkeyService {

    /** Validity of a certificate whose profile sets no number of days. */
    private static final long DEFAULT_VALID_DAYS = 365;

    /**
     * @return a label for a new key of the type that no soft sign unit of the org has yet: the
     *         name (default "Softkey"), with " (2)", " (3)", ... added when it is taken
     */
    @NotNull
    public String createKeyName(@Nullable String name, int keyType, @NotNull Long orgId, @NotNull Connection con) throws ServiceException {
        String base = StringUtils.isEmpty(name) ? "Softkey" : name;
        SoftSignUnit filter = new SoftSignUnit();
        filter.setOrgId(orgId);
        filter.setKeyType(keyType);
        try {
            String label = base;
            for (int n = 2; ; n++) {
                filter.setUnitName(label);
                if (new SoftSignUnitDao(RequestContext.getCurrent(), null).count(filter, con) == 0) {
                    return label;
                }
                label = base + " (" + n + ")";
            }
        } catch (SQLException e) {
            throw new ServiceException("Cannot look up the soft keys of org " + orgId + ": " + e.getMessage(), e);
        }
    }

    /** @return a random initial password that follows the org's PIN rules of the type */
    @NotNull
    public String generateInitPassword(int pinTanType, @NotNull Long orgId, @NotNull Connection con) throws ServiceException {
        try {
            return EmailValidator.generatePin(DaoFactory.getDao(PinTanAdminDao.class).findByType(con, pinTanType, orgId));
        } catch (SQLException e) {
            throw new ServiceException("Cannot load the PIN rules of org " + orgId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Makes a key as the certificate profile says and has the org's CA issue a certificate for it
     * to the given subject, valid for the profile's number of days.
     *
     * @return the key with its chain (new certificate first, then the CA's chain) under the key name
     * @throws MailException       (code 14) if the profile names neither or both of RSA key length and ECC curve
     * @throws SoftkeyException    if the org has no CA (root sign unit) or its key cannot be used
     * @throws XmlCryptoException  if the key or certificate cannot be made or encoded
     */
    @NotNull
    public CertificateResult createSoftkeyWithCertificate(long certProfileId, @Nullable String commonName, @Nullable String givenName,
            @Nullable String surname, @Nullable String title, @Nullable String organization, @Nullable String orgUnit,
            @Nullable String email, @Nullable String country, @Nullable String state, @Nullable String locality,
            @Nullable String postalCode, @Nullable String street, @NotNull String keyName, @NotNull Long orgId, @NotNull Connection con)
            throws ServiceException, SQLException, SoftkeyException, ParseException, XmlCryptoException, MailException {
        CertProfile profile;
        try {
            profile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(Long.valueOf(certProfileId), orgId);
        } catch (RestException e) {
            throw new ServiceException("Cannot reach the certificate profiles: " + e.getMessage(), e);
        }
        if (profile == null) {
            throw new MailException("The certificate profile " + certProfileId + " does not exist.", 14);
        }
        if ((profile.getRsaKeyLength() == null) == (profile.getEccCurveOid() == null)) {
            throw new MailException("The certificate profile must contain either an RSA key length or an ECC curve OID.", 14);
        }
        CertRequestData ca = loadCa(orgId, con);

        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(subject, BCStyle.C, country);
        addRdn(subject, BCStyle.ST, state);
        addRdn(subject, BCStyle.L, locality);
        addRdn(subject, BCStyle.POSTAL_CODE, postalCode);
        addRdn(subject, BCStyle.STREET, street);
        addRdn(subject, BCStyle.O, organization);
        addRdn(subject, BCStyle.OU, orgUnit);
        addRdn(subject, BCStyle.T, title);
        addRdn(subject, BCStyle.GIVENNAME, givenName);
        addRdn(subject, BCStyle.SURNAME, surname);
        addRdn(subject, BCStyle.CN, commonName);
        addRdn(subject, BCStyle.EmailAddress, email);

        try {
            KeyPair keyPair = generateKeyPair(profile);
            JcaX509v3CertificateBuilder builder = newCertificateBuilder(ca, profile, new Date(), subject, keyPair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
            return new CertificateResult(new CertRequestData(keyPair.getPrivate(), signWithCa(builder, ca)), keyName);
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new XmlCryptoException("Cannot create the soft key with its certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Has a CA issue a certificate as the certificate profile says: for the key of the PKCS#10
     * request if one is given, else for a key made here, which is returned with the chain as a
     * PKCS#12 file. The subject is made of the given parts; DNS names, e-mail and UPN go into the
     * subject alternative names, the OCSP URL and CRL distribution point into their extensions.
     *
     * @param serialNumber          the subject's serial number attribute, or null
     * @param csr                   the DER request, or null to make a key
     * @param caCertificate         true to issue a CA certificate
     * @param pkcs12AndPemCsr       not supported, must be null
     * @param validFrom             the start of validity, null for now
     * @param restriction           a restriction text (Common PKI restriction extension), or null
     * @param pkcs12Password        the password of the PKCS#12 file of a made key, null for a random one
     * @param rootPkcs12            the PKCS#12 file of the issuing CA, null for the org's CA
     * @param overrideCsrLimits     true to accept a request key shorter than the profile's
     * @throws MailException (code 14) if the profile or the request doesn't fit
     */
    @NotNull
    public CertificateResult createCertificate(long certProfileId, @Nullable String serialNumber, @Nullable byte[] csr, boolean caCertificate,
            @Nullable String commonName, @Nullable String givenName, @Nullable String surname, @Nullable String title, @Nullable String organization,
            @Nullable String orgUnit, @Nullable String email, @Nullable String country, @Nullable String state, @Nullable String locality,
            @Nullable String postalCode, @Nullable String street, @Nullable String upn, @Nullable String[] dnsNames, @Nullable byte[][] pkcs12AndPemCsr,
            @Nullable Date validFrom, @Nullable String ocspUrl, @Nullable String crlDistPoint, @Nullable String restriction,
            @Nullable String pkcs12Password, @Nullable byte[] rootPkcs12, @Nullable String rootPassword, boolean overrideCsrLimits,
            @NotNull Long orgId, @NotNull Connection con)
            throws ServiceException, SQLException, SoftkeyException, ParseException, XmlCryptoException, MailException {
        if (pkcs12AndPemCsr != null) {
            throw new ServiceException("A client-made PKCS#12 file with PEM request is not supported.");
        }
        CertProfile profile;
        try {
            profile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(Long.valueOf(certProfileId), orgId);
        } catch (RestException e) {
            throw new ServiceException("Cannot reach the certificate profiles: " + e.getMessage(), e);
        }
        if (profile == null) {
            throw new MailException("The certificate profile " + certProfileId + " does not exist.", 14);
        }
        CertRequestData ca;
        if (rootPkcs12 != null) {
            try {
                ca = new CertRequestData(new ByteArrayInputStream(rootPkcs12), rootPassword);
            } catch (IOException e) {
                throw new SoftkeyException("Cannot open the uploaded CA key: " + e.getMessage());
            }
            if (ca.getPrivateKey() == null || ca.getCertificates().length == 0) {
                throw new SoftkeyException("The uploaded CA key file holds no key with a certificate.");
            }
        } else {
            ca = loadCa(orgId, con);
        }

        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(subject, BCStyle.C, country);
        addRdn(subject, BCStyle.ST, state);
        addRdn(subject, BCStyle.L, locality);
        addRdn(subject, BCStyle.POSTAL_CODE, postalCode);
        addRdn(subject, BCStyle.STREET, street);
        addRdn(subject, BCStyle.O, organization);
        addRdn(subject, BCStyle.OU, orgUnit);
        addRdn(subject, BCStyle.T, title);
        addRdn(subject, BCStyle.GIVENNAME, givenName);
        addRdn(subject, BCStyle.SURNAME, surname);
        addRdn(subject, BCStyle.SERIALNUMBER, serialNumber);
        addRdn(subject, BCStyle.CN, commonName);

        try {
            PublicKey publicKey;
            KeyPair keyPair = null;
            if (csr != null) {
                CertificationRequest request = new CertificationRequest(csr);
                if (!request.isSignatureValid() || request.getPublicKey() == null) {
                    throw new MailException("The signature of the certification request is not valid.", 14);
                }
                if (!overrideCsrLimits && profile.getRsaKeyLength() != null && request.getPublicKey() instanceof java.security.interfaces.RSAPublicKey
                        && request.getKeySize() < profile.getRsaKeyLength().intValue()) {
                    throw new MailException("The key of the certification request has " + request.getKeySize() + " bits, fewer than the "
                            + profile.getRsaKeyLength() + " the certificate profile asks for.", 14);
                }
                publicKey = request.getPublicKey();
            } else {
                if ((profile.getRsaKeyLength() == null) == (profile.getEccCurveOid() == null)) {
                    throw new MailException("The certificate profile must contain either an RSA key length or an ECC curve OID.", 14);
                }
                keyPair = generateKeyPair(profile);
                publicKey = keyPair.getPublic();
            }

            JcaX509v3CertificateBuilder builder = newCertificateBuilder(ca, profile, validFrom == null ? new Date() : validFrom, subject, publicKey);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(caCertificate));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(caCertificate ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
            List<GeneralName> altNames = new ArrayList<>();
            if (dnsNames != null) {
                for (String dns : dnsNames) {
                    if (StringUtils.isNotEmpty(dns)) {
                        altNames.add(new GeneralName(GeneralName.dNSName, dns));
                    }
                }
            }
            if (StringUtils.isNotEmpty(email)) {
                altNames.add(new GeneralName(GeneralName.rfc822Name, email));
            }
            if (StringUtils.isNotEmpty(upn)) {
                altNames.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                        new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String(upn)) })));
            }
            if (!altNames.isEmpty()) {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames.toArray(new GeneralName[0])));
            }
            if (StringUtils.isNotEmpty(ocspUrl)) {
                builder.addExtension(Extension.authorityInfoAccess, false,
                        new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            if (StringUtils.isNotEmpty(crlDistPoint)) {
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                        new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlDistPoint))), null, null) }));
            }
            if (StringUtils.isNotEmpty(restriction)) {
                builder.addExtension(new ASN1ObjectIdentifier("1.3.36.8.3.8"), false, new DERUTF8String(restriction));
            }
            String keyName = StringUtils.isEmpty(commonName) ? "Softkey" : commonName;
            return new CertificateResult(new CertRequestData(keyPair == null ? null : keyPair.getPrivate(), signWithCa(builder, ca)), keyName, pkcs12Password);
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new XmlCryptoException("Cannot create the certificate: " + e.getMessage(), e);
        }
    }

    /** A key as the certificate profile says: RSA of its key length, else EC on its curve. */
    private static KeyPair generateKeyPair(@NotNull CertProfile profile) throws GeneralSecurityException {
        KeyPairGenerator generator;
        if (profile.getRsaKeyLength() != null) {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(profile.getRsaKeyLength().intValue());
        } else {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(profile.getEccCurveOid()));
        }
        return generator.generateKeyPair();
    }

    /** A certificate for the subject's key, issued by the CA, with a random serial, valid for the profile's days from notBefore. */
    private static JcaX509v3CertificateBuilder newCertificateBuilder(@NotNull CertRequestData ca, @NotNull CertProfile profile, @NotNull Date notBefore,
            @NotNull X500NameBuilder subject, @NotNull PublicKey publicKey) throws IOException {
        long days = profile.getValidDays() == null ? DEFAULT_VALID_DAYS : profile.getValidDays().longValue();
        Date notAfter = new Date(notBefore.getTime() + days * 24L * 3600L * 1000L);
        BigInteger serial = new BigInteger(1, RequestContext.getSecureRandom().randomBytes(16));
        return new JcaX509v3CertificateBuilder(new X509CertificateHolder(ca.getCertificates()[0].getEncoded()).getSubject(), serial, notBefore,
                notAfter, subject.build(), publicKey);
    }

    /** Signs the certificate with the CA's key; the chain is the new certificate, then the CA's chain. */
    private static Certificate2[] signWithCa(@NotNull JcaX509v3CertificateBuilder builder, @NotNull CertRequestData ca)
            throws OperatorCreationException, IOException, ParseException {
        PrivateKey caKey = ca.getPrivateKey();
        String algorithm = "EC".equals(caKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        byte[] issued = builder.build(new JcaContentSignerBuilder(algorithm).build(caKey)).getEncoded();
        Certificate2[] chain = new Certificate2[ca.getCertificates().length + 1];
        chain[0] = new Certificate2(issued);
        System.arraycopy(ca.getCertificates(), 0, chain, 1, ca.getCertificates().length);
        return chain;
    }

    /**
     * Sets the unit's key password, encrypted under the master password once that is entered,
     * and flags it accordingly.
     */
    static void setKeyPassword(@NotNull SoftSignUnit unit, String password, String owner) throws ServiceException {
        boolean encrypt = MasterPassword.isEntered();
        try {
            unit.setPassword(encrypt ? MasterPassword.encrypt(password) : password);
        } catch (Exception e) {
            throw new ServiceException("Cannot encrypt the key password of " + owner + ": " + e.getMessage(), e);
        }
        unit.setEncrypted(encrypt);
    }

    /**
     * Stores the soft key as an active soft sign unit of the user in the org: its PKCS#12 file
     * with the key password, the password as signature password (hashed), the certificate with
     * its serial number, validity and subject's common name, under the key name as label.
     *
     * @return the stored unit, with its ID
     */
    public SoftSignUnit addSoftSignUnit(@NotNull Long certProfileId, @Nullable Integer certType, @NotNull CertificateResult result,
            @NotNull Long orgId, @Nullable Long userId, boolean seal, @Nullable String certOwnerEmail, @NotNull Connection con)
            throws ServiceException, IOException, ParseException, XmlCryptoException {
        X509CertificateHolder cert = new X509CertificateHolder(result.getCertificate());
        Certificate2 parsed = new Certificate2(result.getCertificate());
        SoftSignUnit unit = new SoftSignUnit();
        unit.setOrgId(orgId);
        unit.setUserIdId(userId);
        unit.setCertProfileId(certProfileId);
        unit.setKeyType(certType);
        unit.setSeal(seal);
        unit.setActive(Boolean.TRUE);
        unit.setActivationDate(new Date());
        unit.setUnitName(result.getKeyName());
        unit.setPkcs12(result.getPkcs12());
        setKeyPassword(unit, result.getPassword(), "user " + userId);
        unit.setEncryptedPassword(SoftSignUnitDao.encryptSignaturePassword(result.getPassword()));
        unit.setCertificate(result.getCertificate());
        unit.setSerialNumber(parsed.getSerialNumber().toString(10));
        unit.setOcspCertIdIssuerId(lookUpIssuerId(parsed, result.getPkcs12().length == 0 ? null : result.getPkcs12(), result.getPassword(), orgId, con));
        unit.setCertValidNotBefore(cert.getNotBefore());
        unit.setCertValidNotAfter(cert.getNotAfter());
        unit.setHolderName(parsed.getSubjectName().getCommonName());
        unit.setCertOwnerEmail(certOwnerEmail);
        try {
            new SoftSignUnitDao(RequestContext.getCurrent(), null).createUnit(unit, con);
        } catch (ConfigException | ValidationException | SQLException e) {
            throw new ServiceException("Cannot store the soft key of user " + userId + ": " + e.getMessage(), e);
        }
        return unit;
    }

    /**
     * Stores an active soft sign unit for the certificate: with its PKCS#12 file (key password
     * encrypted under the master password when one is entered), or an HSM key, or neither when the
     * requester holds the key. Prepares the mail of the initial password when the profile sends one.
     *
     * @param pkcs12          the PKCS#12 file, or null
     * @param initialSecret   the initial secret for the owner, or null
     * @param keyPassword     the password of the PKCS#12 file, or null
     * @param label           the unit's label, null for the certificate's common name
     * @param certificate     the DER certificate, null to take it from the PKCS#12 file
     * @param ownerUserIdId   the owner's user ID id, or null
     * @param sendMail        whether the initial password is mailed to the certificate owner
     * @param validateCert    false to skip the check that the certificate is currently valid
     * @param keyLocation     the key location of the profile, stored as the unit's key type
     * @param externAccounts  external directory accounts (GUIDs) of the owner, logged
     * @param initialPassword the initial password, mailed in preference to secret and PIN
     * @param identifiedById  the user ID id of who confirmed the owner's identity, or null
     * @return the stored unit and the mail to send, or null for none
     */
    @NotNull
    public Pair<SoftSignUnit, InitialPasswordMail> createSoftSignUnit(@NotNull Long certProfileId, @NotNull Long profileOrgId, @Nullable byte[] pkcs12,
            @Nullable String initialSecret, @Nullable String keyPassword, @Nullable String label, @Nullable byte[] certificate, @NotNull Long orgId,
            @Nullable Long ownerUserIdId, boolean sendMail, @Nullable Boolean validateCert, int keyLocation, @Nullable String hsmKeyAlias,
            @Nullable Long hsmKeySpec, @Nullable List<String> externAccounts, @Nullable String extCustomerId, @Nullable String certOwnerEmail,
            @Nullable String submitterEmail, @Nullable String initialPassword, @Nullable String initialPin, @Nullable Long identifiedById,
            @Nullable String procedureName, @NotNull Connection con) throws ServiceException, SQLException {
        try {
            byte[] certBytes = certificate;
            if (certBytes == null) {
                if (pkcs12 == null) {
                    throw new ServiceException("A soft sign unit needs a certificate or a PKCS#12 file.");
                }
                certBytes = new CertRequestData(new ByteArrayInputStream(pkcs12), keyPassword).getCertificates()[0].getEncoded();
            }
            Certificate2 parsed = new Certificate2(certBytes);
            if (!Boolean.FALSE.equals(validateCert) && (parsed.getNotAfter().before(new Date()) || parsed.getNotBefore().after(new Date()))) {
                throw new ServiceException("The certificate of " + parsed.getDisplayName() + " is not valid now.");
            }
            SoftSignUnit unit = new SoftSignUnit();
            unit.setOrgId(orgId);
            unit.setUserIdId(ownerUserIdId);
            unit.setCertProfileId(certProfileId);
            unit.setKeyType(keyLocation);
            unit.setActive(Boolean.TRUE);
            unit.setActivationDate(new Date());
            unit.setUnitName(label != null ? label : parsed.getSubjectName().getCommonName());
            unit.setPkcs12(pkcs12);
            if (keyPassword != null) {
                boolean encrypt = MasterPassword.isEntered();
                unit.setPassword(encrypt ? MasterPassword.encrypt(keyPassword) : keyPassword);
                unit.setEncrypted(encrypt);
                unit.setEncryptedPassword(SoftSignUnitDao.encryptSignaturePassword(keyPassword));
            } else {
                unit.setEncrypted(Boolean.FALSE);
            }
            unit.setHsmKeyAlias(hsmKeyAlias);
            unit.setHsmKeySpec(hsmKeySpec == null ? null : hsmKeySpec.toString());
            unit.setCertificate(certBytes);
            unit.setSerialNumber(parsed.getSerialNumber().toString(10));
            unit.setOcspCertIdIssuerId(lookUpIssuerId(parsed, pkcs12, keyPassword, orgId, con));
            unit.setCertValidNotBefore(parsed.getNotBefore());
            unit.setCertValidNotAfter(parsed.getNotAfter());
            unit.setHolderName(parsed.getSubjectName().getCommonName());
            unit.setCertOwnerEmail(certOwnerEmail);
            unit.setProcedureName(procedureName);
            unit.setById(identifiedById);
            new SoftSignUnitDao(RequestContext.getCurrent(), null).createUnit(unit, con);
            if (externAccounts != null && !externAccounts.isEmpty()) {
                Logger.info("Soft sign unit " + unit.getId() + " of customer " + extCustomerId + " belongs to the external accounts " + externAccounts
                        + (submitterEmail == null ? "" : ", submitted by " + submitterEmail) + ".");
            }

            InitialPasswordMail mail = null;
            String password = initialPassword != null ? initialPassword : initialSecret != null ? initialSecret : initialPin;
            if (sendMail && certOwnerEmail != null && password != null) {
                CertProfile profile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(certProfileId, profileOrgId);
                UserId owner = ownerUserIdId == null ? null : new UserIdDao(RequestContext.getCurrent(), null).findById(ownerUserIdId, con);
                mail = new InitialPasswordMail(certOwnerEmail, owner, password, RequestContext.getCurrent().getOrgDirectory().getOrg(orgId),
                        profile == null ? null : profile.getName(), certProfileId, orgId);
            }
            return new Pair<>(unit, mail);
        } catch (ServiceException | SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Cannot store the soft sign unit: " + e.getMessage(), e);
        }
    }

    /** The key and chain of the org's CA: the root sign unit of its active soft sign units. */
    @NotNull
    private static CertRequestData loadCa(@NotNull Long orgId, @NotNull Connection con)
            throws SQLException, ServiceException, SoftkeyException, ParseException, XmlCryptoException {
        ActiveSoftSign active = DaoFactory.getDao(ActiveSignUnitDao.class).findByOrgId(orgId, con);
        SoftSignUnit root = active == null || active.getRootSignUnit() == null ? null
                : new SoftSignUnitDao(RequestContext.getCurrent(), null).findById(active.getRootSignUnit(), con);
        if (root == null || root.getPkcs12() == null) {
            throw new SoftkeyException("The org " + orgId + " has no root sign unit with a key to issue certificates.");
        }
        try {
            CertRequestData ca = new CertRequestData(new ByteArrayInputStream(root.getPkcs12()), SignUnitLoader.openKeyPassword(root));
            if (ca.getPrivateKey() == null || ca.getCertificates().length == 0) {
                throw new SoftkeyException("The root sign unit " + root.getId() + " holds no key with a certificate.");
            }
            return ca;
        } catch (IOException e) {
            throw new XmlCryptoException("Cannot open the key of the root sign unit " + root.getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The id under which the OCSP responder finds the issuer of the certificate (table
     * OcspCertIDIssuer, made on first use): the issuer is looked for in the chain of the PKCS#12
     * file, then in the org's CA (its root sign unit), and is the certificate itself when it is
     * self-signed.
     *
     * @return the id, or null if the issuer is none of these
     */
    @Nullable
    private static Long lookUpIssuerId(@NotNull Certificate2 certificate, @Nullable byte[] pkcs12, @Nullable String password, @NotNull Long orgId,
            @NotNull Connection con) throws ServiceException {
        List<Certificate2> candidates = new ArrayList<>();
        try {
            if (pkcs12 != null) {
                candidates.addAll(List.of(new CertRequestData(new ByteArrayInputStream(pkcs12), password).getCertificates()));
            }
            ActiveSoftSign active = DaoFactory.getDao(ActiveSignUnitDao.class).findByOrgId(orgId, con);
            SoftSignUnit root = active == null || active.getRootSignUnit() == null ? null
                    : new SoftSignUnitDao(RequestContext.getCurrent(), null).findById(active.getRootSignUnit(), con);
            if (root != null && root.getCertificate() != null) {
                candidates.add(new Certificate2(root.getCertificate()));
            }
        } catch (IOException | ParseException | SQLException e) {
            throw new ServiceException("Cannot read the certificates to find the issuer of " + certificate.getDisplayName() + ": " + e.getMessage(), e);
        }
        candidates.add(certificate);
        for (Certificate2 candidate : candidates) {
            if (certificate.isSignedBy(candidate)) {
                try {
                    return DaoFactory.getDao(OcspCertIdIssuerDao.class).getOrCreateIssuerId(candidate, con);
                } catch (ValidationException | SQLException e) {
                    throw new ServiceException("Cannot store the issuer of " + certificate.getDisplayName() + " for the OCSP responder: " + e.getMessage(), e);
                }
            }
        }
        Logger.warn("The issuer of " + certificate.getDisplayName() + " is unknown, so the OCSP responder will not find its soft sign unit.");
        return null;
    }

    private static void addRdn(@NotNull X500NameBuilder name, @NotNull ASN1ObjectIdentifier type, @Nullable String value) {
        if (StringUtils.isNotEmpty(value)) {
            name.addRDN(type, value);
        }
    }
}
