/*
 * Declares no members of its own; it adds nothing to Object.
 */
package welroren.secsignerext;

public class ArchiveUtilities {
}
