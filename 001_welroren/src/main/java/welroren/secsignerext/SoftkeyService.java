package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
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
                filter.setLabel(label);
                if (DaoFactory.getDao(SoftSignUnitDao.class).count(filter, con) == 0) {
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
            KeyPairGenerator generator;
            if (profile.getRsaKeyLength() != null) {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(profile.getRsaKeyLength().intValue());
            } else {
                generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec(profile.getEccCurveOid()));
            }
            KeyPair keyPair = generator.generateKeyPair();

            Certificate2 caCert = ca.getCertificates()[0];
            long days = profile.getValidDays() == null ? DEFAULT_VALID_DAYS : profile.getValidDays().longValue();
            Date notBefore = new Date();
            Date notAfter = new Date(notBefore.getTime() + days * 24L * 3600L * 1000L);
            BigInteger serial = new BigInteger(1, RequestContext.getSecureRandom().randomBytes(16));
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new X509CertificateHolder(caCert.getEncoded()).getSubject(), serial, notBefore, notAfter, subject.build(), keyPair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
            PrivateKey caKey = ca.getPrivateKey();
            String algorithm = "EC".equals(caKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            byte[] issued = builder.build(new JcaContentSignerBuilder(algorithm).build(caKey)).getEncoded();

            Certificate2[] chain = new Certificate2[ca.getCertificates().length + 1];
            chain[0] = new Certificate2(issued);
            System.arraycopy(ca.getCertificates(), 0, chain, 1, ca.getCertificates().length);
            return new CertificateResult(new CertRequestData(keyPair.getPrivate(), chain), keyName);
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new XmlCryptoException("Cannot create the soft key with its certificate: " + e.getMessage(), e);
        }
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
        unit.setLabel(result.getKeyName());
        unit.setPkcs12(result.getPkcs12());
        unit.setKeyPassword(result.getPassword());
        unit.setEncrypted(Boolean.FALSE);
        unit.setPassword(SoftSignUnitDao.encryptSignaturePassword(result.getPassword()));
        unit.setCertificate(result.getCertificate());
        unit.setSerialNumber(parsed.getSerialNumber().toString(16));
        unit.setCertValidNotBefore(cert.getNotBefore());
        unit.setCertValidNotAfter(cert.getNotAfter());
        unit.setHolderName(parsed.getSubjectName().getCommonName());
        unit.setCertOwnerEmail(certOwnerEmail);
        try {
            DaoFactory.getDao(SoftSignUnitDao.class).createUnit(unit, con);
        } catch (ConfigException | ValidationException | SQLException e) {
            throw new ServiceException("Cannot store the soft key of user " + userId + ": " + e.getMessage(), e);
        }
        return unit;
    }

    /** The key and chain of the org's CA: the root sign unit of its active soft sign units. */
    @NotNull
    private static CertRequestData loadCa(@NotNull Long orgId, @NotNull Connection con)
            throws SQLException, ServiceException, SoftkeyException, ParseException, XmlCryptoException {
        ActiveSoftSign active = DaoFactory.getDao(ActiveSignUnitDao.class).findByOrgId(orgId, con);
        SoftSignUnit root = active == null || active.getRootSignUnit() == null ? null
                : DaoFactory.getDao(SoftSignUnitDao.class).findById(active.getRootSignUnit(), con);
        if (root == null || root.getPkcs12() == null) {
            throw new SoftkeyException("The org " + orgId + " has no root sign unit with a key to issue certificates.");
        }
        if (Boolean.TRUE.equals(root.isEncrypted())) {
            throw new SoftkeyException("The key password of the root sign unit " + root.getId() + " needs the master password.");
        }
        try {
            CertRequestData ca = new CertRequestData(new ByteArrayInputStream(root.getPkcs12()), root.getKeyPassword());
            if (ca.getPrivateKey() == null || ca.getCertificates().length == 0) {
                throw new SoftkeyException("The root sign unit " + root.getId() + " holds no key with a certificate.");
            }
            return ca;
        } catch (IOException e) {
            throw new XmlCryptoException("Cannot open the key of the root sign unit " + root.getId() + ": " + e.getMessage(), e);
        }
    }

    private static void addRdn(@NotNull X500NameBuilder name, @NotNull ASN1ObjectIdentifier type, @Nullable String value) {
        if (StringUtils.isNotEmpty(value)) {
            name.addRDN(type, value);
        }
    }
}
