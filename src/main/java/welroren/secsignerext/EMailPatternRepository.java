/*
 * Repository contract for EMailPattern entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.bo.EMailPattern;

public interface EMailPatternRepository extends EntityRepository<EMailPattern> {
}
