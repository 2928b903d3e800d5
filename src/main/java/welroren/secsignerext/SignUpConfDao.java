/*
 * Backs the SignUpConf repository with InMemoryRepository, supplying only the factory for empty
 * SignUpConf entities.
 */
package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

public class SignUpConfDao extends InMemoryRepository<SignUpConf> implements SignUpConfRepository {

    @Override
    protected SignUpConf newEntity() {
        return new SignUpConf();
    }

}
