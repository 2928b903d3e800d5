/*
 * Repository type for Text entities with only EntityRepository's inherited methods.
 */
package welroren.secsignerext;

import welroren.bo.Text;

public interface TextDao extends EntityRepository<Text> {


}
