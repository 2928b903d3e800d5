/*
 * Adds no members to Cache and only carries its K and V type parameters.
 */
package welroren.secsignerext;

public class TypedCache<K, V> extends Cache<K, V> {

}
