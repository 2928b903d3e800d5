package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Repository for objects of type {@code SmtpInboxClient}.
 */
public interface SmtpInboxClientRepository extends EntityRepository<SmtpInboxClient> {
}
