package welroren.secsignerext;

/**
 * The sources that user and group searches draw their suggestions from: the users of the tenant,
 * the users of the organisation's user contingents and the entries of the contact directories.
 */
public enum EntityType {
	TENANT,
	CONTINGENT,
	ADDRESSBOOK
}
