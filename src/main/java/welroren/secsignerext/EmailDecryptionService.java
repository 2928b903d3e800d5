/*
 * Decrypts a mail whose top-level part is S/MIME-encrypted, using the recipients' stored key
 * material. decrypt first checks the content type with isEncrypted. For each recipient address it
 * then resolves exactly one IdProfile and that user's first soft sign unit in the organization.
 * Each unit's certificate, key password and PKCS#12 private key go to a MailDecryptor, and the
 * decrypted bytes are parsed back into a MimePart. Both DAO lookups run on the injected
 * request-scoped connection, and checked failures surface as ServiceException.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.security.Key;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * This class is responsible for providing methods to decrypt encrypted mails.
 *
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailDecryptionService {

    /**
     * JDBC connection handed to both DAO lookups in getSoftSignUnitsForRecipients; it is not
     * opened or closed here.
     */
    @Injected
    private Connection connection;

    /**
     * A pkcs7-mime content type is the only one treated as encrypted, and decrypt applies the same
     * check.
     */
    public boolean isEncrypted(@NotNull MimePart rootBodyPart) {
        // The check is a plain suffix test on the whole content-type string, so
        // "application/pkcs7-mime" returns true and a multipart type returns false.
        Objects.requireNonNull(rootBodyPart, "EmailDecryptionService.isEncrypted: rootBodyPart must not be null");
        // if entire mail is encrypted
        return rootBodyPart.getContentType().endsWith("/pkcs7-mime");
    }

    public MimePart decrypt(@NotNull Long organizationId, @NotNull String[] toMailAddrs, @NotNull MimePart mimeBodyPart) throws ServiceException {
        Objects.requireNonNull(organizationId, "EmailDecryptionService.decrypt: orgId must not be null");
        Objects.requireNonNull(toMailAddrs, "EmailDecryptionService.decrypt: recipients must not be null");
        Objects.requireNonNull(mimeBodyPart, "EmailDecryptionService.decrypt: mimeBodyPart must not be null");

        // Non-encrypted input is rejected with an exception instead of being returned unchanged,
        // so callers should test isEncrypted first when plain mails are expected.
        if (isEncrypted(mimeBodyPart)) {
            // if entire mail is encrypted
            Logger.info("Incoming mail is of type " + mimeBodyPart.getContentType() + " and is encrypted.");
            try {
                // Only the body bytes of the encrypted part are decrypted, and the plaintext is
                // parsed into a new MimePart that replaces the encrypted one.
                return MimePart.parse(null, decryptMail(organizationId, mimeBodyPart.getBodyBytes(), toMailAddrs));
            } catch (SQLException | IOException | XmlCryptoException | ParseException e) {
                throw new ServiceException("Cannot decrypt mail", e);
            }
        } else {
            throw new ServiceException("Cannot decrypt mail: Mail is not encrypted");
        }
    }

    /**
     * Builds one certificate list plus two tables keyed by the same certificate object (private
     * key and password), so the three stay aligned per recipient.
     */
    private byte[] decryptMail(@NotNull Long organizationId, byte[] mailContent, @NotNull String[] toMailAddrs) throws SQLException, ServiceException, ParseException, IOException, XmlCryptoException {
        Objects.requireNonNull(organizationId, "EmailDecryptionService.decryptMail: orgId must not be null");
        Objects.requireNonNull(toMailAddrs, "EmailDecryptionService.decryptMail: recipients must not be null");

        // Yields one unit per recipient, in recipient order. A single unknown recipient aborts
        // decryption for all of them.
        List<SoftSignUnit> softSignUnits = getSoftSignUnitsForRecipients(organizationId, toMailAddrs);
        Hashtable<Certificate2, Key> privateKeys = new Hashtable<>();

        Hashtable<Certificate2, char[]> pwds = new Hashtable<>();
        List<Certificate2> recipientCertificates = new ArrayList<>();
        for (SoftSignUnit anEncryptedUnit : softSignUnits) {

            // get recipient cert
            Certificate2 recipientCert = new Certificate2(anEncryptedUnit.getCertificate());
            recipientCertificates.add(recipientCert);

            // get key password
            char[] password = anEncryptedUnit.getKeyPassword() == null ? new char[0] : anEncryptedUnit.getKeyPassword().toCharArray();
            pwds.put(recipientCert, password);

            // get private key
            Key privateKey = MailDecryptor.loadPrivateKey(anEncryptedUnit.getPkcs12(), password);
            privateKeys.put(recipientCert, privateKey);
        }
        // The presized array is filled in list order, giving the certificates in recipient order.
        Certificate2[] recipientCertificateArray = new Certificate2[recipientCertificates.size()];
        recipientCertificateArray = recipientCertificates.toArray(recipientCertificateArray);
        MailDecryptor decryptor = new MailDecryptor(recipientCertificateArray, privateKeys, pwds);
        return decryptor.decrypt(mailContent);
    }

    @NotNull
    private List<SoftSignUnit> getSoftSignUnitsForRecipients(@NotNull Long orgId, @NotNull String[] recipients) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "EmailDecryptionService.getSoftSignUnitsForRecipients: orgId must not be null");
        Objects.requireNonNull(recipients, "EmailDecryptionService.getSoftSignUnitsForRecipients: recipients must not be null");

        List<SoftSignUnit> encryptedUnitList = new ArrayList<>();
        for (String toEmail : recipients) {
            List<IdProfile> idProfileList;

            IdProfile profile = new IdProfile();
            profile.setEmailAddress(toEmail);
            // The example profile carries only the email address, so the lookup matches profiles
            // by that address alone.
            idProfileList = DaoFactory.getDao(IdProfileUpdater.class).findByExample(profile, connection);

            String errorMsgSuffix = " for email address " + toEmail;
            // Exactly one profile per address is required; zero or several matches both abort with
            // a message naming the address.
            if (idProfileList.isEmpty()) {
                throw new ServiceException("Cannot decrypt mail: Did not found a suitable idProfile" + errorMsgSuffix);
            } else if (idProfileList.size() > 1) {
                throw new ServiceException("Cannot decrypt mail: Found more than one idProfile for email address: " + toEmail);
            }

            // If the user owns several soft sign units in this organization, only the first one
            // returned is used.
            List<SoftSignUnit> ssuList = DaoFactory.getDao(SoftSignUnitDao.class).findByUserIdAndOrg(idProfileList.get(0).getUserIdId() ,orgId ,connection);
            if (ssuList.isEmpty()) {
                throw new ServiceException("Cannot decrypt mail: User " + toEmail + " has no suitable soft sign unit to decrypt");
            }
            encryptedUnitList.add(ssuList.get(0));
        }
        return encryptedUnitList;
    }
}
