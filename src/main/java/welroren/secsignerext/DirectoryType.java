package welroren.secsignerext;

/**
 * The kinds of directory an org's users and user groups can come from.
 */
public enum DirectoryType {
	/** An LDAP or Active Directory server of the org. */
	LDAP,
	/** An Azure AD tenant, reached through an OIDC identity provider of the org. */
	AZUREAD,
	/** The server's own users and generic user groups. */
	SECSIGNIDSERVER
}
