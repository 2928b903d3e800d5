/*
 * Repository contract for Email entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.secpki.bo.Email;

public interface EmailRepository extends EntityRepository<Email> {
}
