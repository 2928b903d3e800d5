/*
 * Holds a single private static StringBuilder, shared across all instances of the class.
 */
package welroren.secsignerext;

public class SamlBufferHolder {

	private static StringBuilder buffer = new StringBuilder();
}
