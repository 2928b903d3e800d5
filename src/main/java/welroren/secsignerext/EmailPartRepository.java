/*
 * Repository contract for EmailPart entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailPart;

public interface EmailPartRepository extends EntityRepository<EmailPart> {
}
