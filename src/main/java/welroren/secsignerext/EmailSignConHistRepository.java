/*
 * Repository contract for EmailSignConHist entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignConHist;

public interface EmailSignConHistRepository extends EntityRepository<EmailSignConHist> {
}
