package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Repository for objects of type {@code SmtpInboxConfig}.
 */
public interface SmtpInboxConfigRepository extends EntityRepository<SmtpInboxConfig> {
}
