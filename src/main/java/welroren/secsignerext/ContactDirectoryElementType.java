/*
 * Kinds of contact-directory element that a ContactDirectoryException can name as its target.
 */
package welroren.secsignerext;

public enum ContactDirectoryElementType {
	CONTACT_DIRECTORY, CONTACT_DIRECTORY_ENTRY, CONTACT_DIRECTORY_GROUP, CONTACT_DIRECTORY_GROUP_ENTRY, CONTACT_DIRECTORY_SHARE;
}
