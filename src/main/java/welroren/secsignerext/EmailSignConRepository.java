package welroren.secsignerext;

import welroren.secpki.bo.EmailSignCon;

/**
 * Repository of the mail signing conditions.
 */
@RepositoryMarker
public interface EmailSignConRepository extends EntityRepository<EmailSignCon> {
}
