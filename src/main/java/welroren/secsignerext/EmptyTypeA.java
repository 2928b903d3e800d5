/*
 * Declares an empty class with no members beyond the implicit default constructor.
 */
package welroren.secsignerext;

public class EmptyTypeA
{
}
