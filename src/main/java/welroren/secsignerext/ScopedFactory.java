/*
 * Declares an empty generic interface with one type parameter and no methods.
 */
package welroren.secsignerext;

public interface ScopedFactory<C> {

}
