package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;

/**
 * Utilities to work with collected certificates.
 */

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class CollectedCertStore {

    /***************************************************************************************************************
     ***   local instance variables   **********************************************************************************
     ***************************************************************************************************************/

    @Injected
    private CollectedCertDao collectedCertDao;

    @Injected
    private Connection connection;

    /***************************************************************************************************************
     ***   use   ********************************************************************************************
     ***************************************************************************************************************/

    /**
     * Adds a newly issued certificate to the database as collected certificate,
     * unless it is already a user certificate or already collected.
     *
     * @param certificate the certificate (X.509-v3), not null
     * @param orgId       org Id, not null
     * @throws SQLException     for database errors
     * @throws ServiceException for missing email or errors while storing
     */
    public void storeCertificate(@NotNull Certificate2 certificate, @NotNull Long orgId) throws SQLException, ServiceException {
        // Both arguments are checked before any lookup.
        Objects.requireNonNull(orgId, "Cannot store certificate for null orgId");
        Objects.requireNonNull(certificate, "Cannot store null certificate");

        // look up whether this certificate is already in the table of user certificates
        String issuerName = certificate.getIssuerName().getStringForm();
        // Issuer and serial number name the certificate in the lookup's log.
        String serialNumber = String.valueOf(certificate.getSerialNumber());
        // A user ID of the org holding a user certificate with the same serial number and encoding
        // means it is already stored as a user certificate and is not collected again.
        Long[] userIdIds = DaoFactory.getDao(UserCertificateDao.class).findUserIdIds(certificate, issuerName + ' ' + serialNumber, orgId, connection);
        if (userIdIds.length > 0) {
            // this certificate is already a user certificate - do not add it to the list of collected certificates
            return;
        }

        // take the email from the subject, else from the subject alternative names
        String email = certificate.getSubjectName().getEmailAddress();
        // The first subject alternative name value of the expected type wins. If there is none, a
        // ServiceException is thrown, so a certificate without any email address is never stored.
        if (email == null) {
            email = Arrays.stream(Objects.requireNonNullElse(certificate.getExtensions(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_ALT_NAME)), new CertificateExtension[0]))
                    .filter(CertificateAttributes.class::isInstance)
                    .map(value -> ((CertificateAttributes) value).getFourthText()).filter(Objects::nonNull).findFirst()
                    .orElseThrow(() -> new ServiceException("Could not add certificate for " + certificate.getSubjectName().getStringForm() + ": No email address found in subject or subject name alternative"));
        }

        // add the certificate into the table of collected certificates
        CollectedCert collectedCert = new CollectedCert();
        collectedCert.setOrgId(orgId);
        collectedCert.setEmail(email);
        collectedCert.setValidFrom(certificate.getNotBefore());
        collectedCert.setValidUntil(certificate.getNotAfter());
        collectedCert.setActive(Boolean.TRUE);
        try {
            // The encoded certificate is set only after the count, so it is not part of the
            // counted pattern. A second certificate with the same email and validity period is
            // therefore skipped.
            if (collectedCertDao.countMatches(collectedCert) == 0L) {
                // store the encoded certificate only if no matching entry exists yet
                collectedCert.setCertificate(certificate.getEncoded());
                collectedCertDao.insert(collectedCert);
            }
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to store CollectedCert for email " + email, e);
        }
    }

    /**
     * Returns the first collected certificate for the email in the org, or null if there is none.
     * When several match, the DAO's order decides.
     */
    @Nullable
    public CollectedCert findCollectedCert(@NotNull String email, @NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get certificate: orgId is null");
        Objects.requireNonNull(email, "Cannot get certificate: recipient is null");
        List<CollectedCert> results;
        try {
            // DAO failures are wrapped so callers see a ServiceException naming the email address.
            results = collectedCertDao.findByEmail(orgId, email);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get CollectedCert for email address " + email, e);
        }
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

}
