package welroren.secsignerext;

/**
 * Server module a bound class belongs to.
 */
public enum ModuleType {
	IDSERVER,
	SIGNATURE_PORTAL,
	/** The portal's messaging: chats, messages and their documents. */
	PORTAL
}
