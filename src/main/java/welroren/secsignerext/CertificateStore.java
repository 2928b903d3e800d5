package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CA certificates a chain validation may use, found by issuer name, by name and serial number
 * and by name and key identifier.
 */
public class CertificateStore {

    private final Map<IssuerSerial, List<Certificate2>> certs;

    private final Map<Long, String> trustCenterNames;

    private final Set<Long> trustedCenterIds;

    /**
     * @param certs certificates by lookup key; may be null for an empty store
     * @param trustCenterNames names of the trust centers by id; may be null
     * @param trustedCenterIds ids of the trust centers whose certificates are trust anchors; may be null
     */
    public CertificateStore(Map<IssuerSerial, List<Certificate2>> certs, Map<Long, String> trustCenterNames, Set<Long> trustedCenterIds) {
        this.certs = certs == null ? new HashMap<>() : certs;
        this.trustCenterNames = trustCenterNames == null ? new HashMap<>() : trustCenterNames;
        this.trustedCenterIds = trustedCenterIds == null ? new HashSet<>() : trustedCenterIds;
    }

    /** Adds CA certificates under their subject name, name and serial, and name and subject key identifier. */
    public synchronized void addCertificates(Certificate2[] newCerts) {
        for (Certificate2 cert : newCerts) {
            if (trustedCenterIds.contains(cert.getTrustCenterId())) {
                cert.setTrustAnchor(true);
            }
            DistinguishedName name = cert.getSubjectName();
            put(new IssuerSerial(name, null), cert);
            put(new IssuerSerial(name, cert.getSerialNumber().toByteArray()), cert);
            CertificateExtension[] ski = cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
            if (ski != null && ski[0] instanceof KeyIdentifierExtension) {
                try {
                    put(new IssuerSerial(name, ((KeyIdentifierExtension) ski[0]).getKeyIdentifier()), cert);
                } catch (java.io.IOException e) {
                    Logger.warn("Unreadable subject key identifier in " + cert.getDisplayName());
                }
            }
        }
    }

    private void put(IssuerSerial key, Certificate2 cert) {
        List<Certificate2> list = certs.computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(cert)) {
            list.add(cert);
        }
    }

    /** Returns the certificates stored under the key, or null if there are none. */
    public synchronized Certificate2[] findCertificates(IssuerSerial key) {
        List<Certificate2> found = certs.get(key);
        return found == null || found.isEmpty() ? null : found.toArray(new Certificate2[0]);
    }

    /** Returns a validator on this store; the store holds the CA certificates of all organizations, so orgId and con select nothing. */
    public CertificateChainValidator getChainValidator(Long orgId, java.sql.Connection con) {
        return new CertificateChainValidator(this);
    }

    /** Returns the name of the trust center, or its id if the name is unknown. */
    public String getTrustCenterName(Long trustCenterId) {
        return trustCenterNames.getOrDefault(trustCenterId, String.valueOf(trustCenterId));
    }
}
