/*
 * EntityRepository for Field that re-declares insert with the same contract and checked
 * SecSignException.
 */
package welroren.secsignerext;

import welroren.forms.bo.Field;

public interface FieldRepository extends EntityRepository<Field> {

    @Override
    void insert(Field field) throws SecSignException;
}
