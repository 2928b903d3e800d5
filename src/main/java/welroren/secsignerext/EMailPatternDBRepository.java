/*
 * Keeps EMailPattern entities in InMemoryRepository and supplies only the factory for new
 * instances.
 */
package welroren.secsignerext;

import welroren.bo.EMailPattern;

public class EMailPatternDBRepository extends InMemoryRepository<EMailPattern> implements EMailPatternRepository {

    @Override
    protected EMailPattern newEntity() {
        return new EMailPattern();
    }
}
