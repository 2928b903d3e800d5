/*
 * Lists the four scopes a contact directory entry query can select.
 */
package welroren.secsignerext;

public enum ContactDirEntryCollectorMode {
    ENTRY,
    GROUP,
    DIRECTORY,
    ALL
}
