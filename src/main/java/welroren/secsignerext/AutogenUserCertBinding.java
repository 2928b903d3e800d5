package welroren.secsignerext;

/**
 * API binding for the signature group with auto-generated user certificates.
 */
public class AutogenUserCertBinding extends ApiBindingBase {
	/**
	 * Arguments are the user group, API package key and user package key, as for SecSignIdBinding.
	 */
	public AutogenUserCertBinding() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT, "69000200", "69000201");
	}
}
