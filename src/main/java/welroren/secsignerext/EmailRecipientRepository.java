/*
 * Repository contract for EmailRecipient entities, with a default lookup of all recipients of one
 * email.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailRecipient;

public interface EmailRecipientRepository extends EntityRepository<EmailRecipient> {

    default List<EmailRecipient> findAllByEmailId(@NotNull Long emailId) throws SecSignException {
        Objects.requireNonNull(emailId, "EmailRecipientRepository.getRecipients: emailId must not be null");

        // The example passed to findMatching has only emailId set; a null id has already failed
        // above with NullPointerException.
        EmailRecipient pattern = new EmailRecipient();
        pattern.setEmailId(emailId);
        return findMatching(pattern);
    }
}
