/*
 * Checked exception that carries only a message, with no cause or status.
 */
package welroren.secsignerext;

public class ExtensionException extends Exception {
    public ExtensionException(String message) {
        super(message);
    }
}
