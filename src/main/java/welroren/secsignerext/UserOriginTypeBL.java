package welroren.secsignerext;

import welroren.mobile.bo.UserOriginType;

/**
 * Business Logic Process for this Object Type.
 */
public class UserOriginTypeBL extends AbstractDao<UserOriginType> {

    @Override
    protected UserOriginType newEntity() {
        // Supplies a fresh UserOriginType instance to the generic DAO base class.
        return new UserOriginType();
    }
}
