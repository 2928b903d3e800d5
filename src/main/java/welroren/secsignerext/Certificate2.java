package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An X.509 certificate read from its DER encoding, with the revocation and trust data the
 * server keeps for it.
 */
public class Certificate2 extends ASN1Object implements ASN1Encodable {

    private final byte[] encoded;

    private final BigInteger serialNumber;

    private final AlgorithmIdentifier signatureAlgorithm;

    private final DistinguishedName issuerName;

    private final DistinguishedName subjectName;

    private final Date notBefore;

    private final Date notAfter;

    private final PublicKeyInfo publicKeyInfo;

    private final List<CertificateExtension> extensions = new ArrayList<>();

    private boolean trustAnchor;

    private Long trustCenterId;

    private Date revocationDate;

    private Long revocationReason;

    public Certificate2(byte[] encoded) throws ParseException {
        this((ASN1Sequence) AsnReader.read(encoded));
    }

    /**
     * @param encoded the DER encoding
     * @param trustAnchor true if the certificate is trusted without an issuer
     */
    public Certificate2(byte[] encoded, boolean trustAnchor) throws ParseException {
        this(encoded);
        this.trustAnchor = trustAnchor;
    }

    public Certificate2(ASN1Sequence seq) throws ParseException {
        this.encoded = seq.getEncoded();
        try {
            ASN1Sequence tbs = (ASN1Sequence) seq.get(0);
            int i = tbs.get(0) instanceof ASN1TaggedObject ? 1 : 0;
            serialNumber = ((ASN1Integer) tbs.get(i)).getValue();
            signatureAlgorithm = new AlgorithmIdentifier((ASN1Sequence) tbs.get(i + 1));
            issuerName = new DistinguishedName((ASN1Sequence) tbs.get(i + 2));
            ASN1Sequence validity = (ASN1Sequence) tbs.get(i + 3);
            notBefore = ((Asn1Time) validity.get(0)).getDate();
            notAfter = ((Asn1Time) validity.get(1)).getDate();
            subjectName = new DistinguishedName((ASN1Sequence) tbs.get(i + 4));
            publicKeyInfo = new PublicKeyInfo((ASN1Sequence) tbs.get(i + 5));
            for (int j = i + 6; j < tbs.size(); j++) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) tbs.get(j);
                if (tagged.getTagNo() == 3) {
                    ASN1Sequence exts = (ASN1Sequence) tagged.getObject();
                    for (int k = 0; k < exts.size(); k++) {
                        extensions.add(CertificateExtension.parse((ASN1Sequence) exts.get(k)));
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Not an X.509 certificate: " + e, 0);
        }
    }

    /** Sets the fields of a certificate of another structure, read by a subclass; it has no public key. */
    protected Certificate2(byte[] encoded, BigInteger serialNumber, AlgorithmIdentifier signatureAlgorithm, DistinguishedName issuerName,
            DistinguishedName subjectName, Date notBefore, Date notAfter, List<CertificateExtension> extensions) {
        this.encoded = encoded;
        this.serialNumber = serialNumber;
        this.signatureAlgorithm = signatureAlgorithm;
        this.issuerName = issuerName;
        this.subjectName = subjectName;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.publicKeyInfo = null;
        this.extensions.addAll(extensions);
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public DistinguishedName getIssuerName() {
        return issuerName;
    }

    public DistinguishedName getSubjectName() {
        return subjectName;
    }

    /** Returns the display name of the subject. */
    public String getDisplayName() {
        return subjectName.getDisplayName();
    }

    /** Returns a file name (without extension) for the certificate: its common name, or its serial number. */
    public String getFileBaseName() {
        String cn = subjectName.getCommonName();
        return (cn != null && !cn.isBlank() ? cn : serialNumber.toString(16)).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public Date getNotBefore() {
        return new Date(notBefore.getTime());
    }

    public Date getNotAfter() {
        return new Date(notAfter.getTime());
    }

    /** Returns the validity period (not before, not after) if it covers the current time, else null. */
    @Nullable
    public Date[] getValidity() {
        Date now = new Date();
        return now.before(notBefore) || now.after(notAfter) ? null : new Date[] { getNotBefore(), getNotAfter() };
    }

    public PublicKeyInfo getPublicKeyInfo() {
        return publicKeyInfo;
    }

    /** Returns the content of the subjectPublicKey bit string. */
    public byte[] getPublicKeyBytes() {
        return publicKeyInfo.getKeyBits();
    }

    /** Returns the subject's key as a JCA key. */
    public PublicKey getPublicKey() throws GeneralSecurityException {
        return publicKeyInfo.getPublicKey();
    }

    /** Returns the RSA modulus as unsigned big-endian bytes, or null for other keys. */
    public byte[] getModulus() {
        RSAPublicKey key = rsaKey();
        return key == null ? null : unsigned(key.getModulus());
    }

    /** Returns the length of the RSA modulus in bytes, or 0 for other keys. */
    public int getModulusLength() {
        byte[] modulus = getModulus();
        return modulus == null ? 0 : modulus.length;
    }

    /** Returns the RSA public exponent as unsigned big-endian bytes, or null for other keys. */
    public byte[] getPublicExponent() {
        RSAPublicKey key = rsaKey();
        return key == null ? null : unsigned(key.getPublicExponent());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private RSAPublicKey rsaKey() {
        try {
            PublicKey key = getPublicKey();
            return key instanceof RSAPublicKey ? (RSAPublicKey) key : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Returns the EC key with its named curve, or null for other keys. */
    public CertificateProfile getEcProfile() {
        ASN1Object params = publicKeyInfo.getAlgorithm().getParameters();
        try {
            if (params instanceof ObjectIdentifier && getPublicKey() instanceof ECPublicKey) {
                ECPoint w = ((ECPublicKey) getPublicKey()).getW();
                return new CertificateProfile(new EcCurve(((ObjectIdentifier) params).getOidString()), w.getAffineX(), w.getAffineY());
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.warn("Unsupported EC key in " + getDisplayName() + ": " + e.getMessage());
        }
        return null;
    }

    /** Returns all extensions of the certificate. */
    public CertificateExtension[] getExtensions() {
        return extensions.toArray(new CertificateExtension[0]);
    }

    /** Returns the DNS names of the subject alternative names, or the common name if there are none. */
    public String[] getDnsNames() {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alt = toX509().getSubjectAlternativeNames();
            if (alt != null) {
                alt.stream().filter(n -> Integer.valueOf(2).equals(n.get(0))).forEach(n -> names.add(n.get(1).toString().toLowerCase()));
            }
        } catch (GeneralSecurityException e) {
            Logger.warn("Unreadable subject alternative names in " + getDisplayName());
        }
        if (names.isEmpty() && subjectName.getCommonName() != null) {
            names.add(subjectName.getCommonName().toLowerCase());
        }
        return names.toArray(new String[0]);
    }

    /** Returns the extensions with the given identifier, or null if there is none. */
    @Nullable
    public CertificateExtension[] getExtensions(ObjectIdentifier oid) {
        CertificateExtension[] found = extensions.stream().filter(e -> oid.equals(e.getOid())).toArray(CertificateExtension[]::new);
        return found.length == 0 ? null : found;
    }

    /**
     * Returns the number of CA certificates that may follow this one: -1 if the certificate is no
     * CA, Integer.MAX_VALUE if the CA has no length constraint.
     *
     * @throws InvalidClassException if the basic constraints extension is of an unexpected kind
     */
    public int getPathLengthConstraint() throws InvalidClassException {
        CertificateExtension[] bc = getExtensions(ObjectIdentifier.of(ObjectIdentifier.BASIC_CONSTRAINTS));
        if (bc == null) {
            return -1;
        }
        if (!(bc[0] instanceof BasicConstraintsExt)) {
            throw new InvalidClassException("Basic constraints of " + subjectName.getDisplayName() + " cannot be read");
        }
        BasicConstraintsExt constraints = (BasicConstraintsExt) bc[0];
        CertificateExtension[] ku = getExtensions(ObjectIdentifier.of(ObjectIdentifier.KEY_USAGE));
        if (!constraints.isCa() || (ku != null && ku[0] instanceof KeyUsageExtension && !((KeyUsageExtension) ku[0]).getKeyCertSign())) {
            return -1;
        }
        return constraints.getPathLenConstraint() == null ? Integer.MAX_VALUE : constraints.getPathLenConstraint();
    }

    /** Returns true if the signature of this certificate verifies with the key of the given certificate. */
    public boolean isSignedBy(Certificate2 issuer) {
        if (!issuerName.equals(issuer.getSubjectName())) {
            return false;
        }
        try {
            toX509().verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Returns the certificate as a JCA certificate. */
    public X509Certificate toX509() throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** Returns true if the certificate states that it is qualified (QcCompliance statement). */
    public boolean isQualified() {
        return hasQcStatement(ObjectIdentifier.QC_COMPLIANCE);
    }

    /** Returns true if the certificate states that its key is on a secure signature creation device. */
    public boolean isKeyOnSecureDevice() {
        return hasQcStatement(ObjectIdentifier.QC_SSCD);
    }

    /** Returns true if the key usage allows non-repudiation (content commitment). */
    public boolean isNonRepudiation() {
        CertificateExtension[] ku = getExtensions(ObjectIdentifier.of(ObjectIdentifier.KEY_USAGE));
        return ku != null && ku[0] instanceof KeyUsageExtension && ((KeyUsageExtension) ku[0]).getNonRepudiation();
    }

    /** Returns true if the certificate is a seal of a legal person (QC type eSeal or legal person statement). */
    public boolean isSeal() {
        CertificateExtension[] qc = getExtensions(ObjectIdentifier.of(ObjectIdentifier.QC_STATEMENTS));
        if (qc == null || !(qc[0] instanceof QcStatements)) {
            return false;
        }
        QcStatements statements = (QcStatements) qc[0];
        return statements.hasLegalQcType() || (statements.getQcTypes() != null && statements.getQcTypes().isElectronicSeals());
    }

    /** Returns true if the certificate is a seal whose QC statements identify the legal person (legal person semantics id). */
    public boolean isSealIdCertificate() {
        CertificateExtension[] qc = getExtensions(ObjectIdentifier.of(ObjectIdentifier.QC_STATEMENTS));
        return qc != null && qc[0] instanceof QcStatements && ((QcStatements) qc[0]).hasLegalQcType();
    }

    private boolean hasQcStatement(byte[] statementOid) {
        CertificateExtension[] qc = getExtensions(ObjectIdentifier.of(ObjectIdentifier.QC_STATEMENTS));
        if (qc == null) {
            return false;
        }
        ASN1Sequence statements = (ASN1Sequence) qc[0].value;
        for (int i = 0; i < statements.size(); i++) {
            if (((ObjectIdentifier) ((ASN1Sequence) statements.get(i)).get(0)).matches(statementOid)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the Common PKI restriction extension, or null if the certificate has none. */
    @Nullable
    public CertificateExtension getPolicyRestriction() {
        CertificateExtension[] restriction = getExtensions(ObjectIdentifier.of(ObjectIdentifier.TEXT_EXTENSION));
        return restriction == null ? null : restriction[0];
    }

    /** Returns true if the certificate is on hold (revocation reason certificateHold). */
    public boolean isSuspended() {
        return revocationDate != null && revocationReason != null && revocationReason == 6L;
    }

    public boolean isTrustAnchor() {
        return trustAnchor;
    }

    public void setTrustAnchor(boolean trustAnchor) {
        this.trustAnchor = trustAnchor;
    }

    /** Returns the id of the trust center the certificate was registered under, or null. */
    public Long getTrustCenterId() {
        return trustCenterId;
    }

    public void setTrustCenterId(Long trustCenterId) {
        this.trustCenterId = trustCenterId;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /** Returns the CRL reason code of the revocation, or null. */
    public Long getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(Long revocationReason) {
        this.revocationReason = revocationReason;
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write(encoded);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Certificate2 && Arrays.equals(encoded, ((Certificate2) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + subjectName.getDisplayName() + ", SN=0x" + serialNumber.toString(16)
                + ", issuer " + issuerName.getDisplayName();
    }
}
