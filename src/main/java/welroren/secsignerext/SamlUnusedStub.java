/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package welroren.secsignerext;

public class SamlUnusedStub {
}
