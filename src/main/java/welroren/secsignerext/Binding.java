/*
 * Declares an empty generic interface with two type parameters and no methods.
 */
package welroren.secsignerext;

public interface Binding<T, P> {
}
