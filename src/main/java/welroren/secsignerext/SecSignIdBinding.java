/*
 * Abstract binding base that passes its group, package keys and chosen API methods unchanged to
 * ApiBindingBase. apiMethods lists two user-query methods.
 */
package welroren.secsignerext;

public abstract class SecSignIdBinding extends ApiBindingBase {

	protected final static String[] apiMethods = {
		"welroren.secsignid.rest.v1.SecSignId.getUserList",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetails"
	};
	
	SecSignIdBinding(DefaultUserGroupName userGroup, String apiPackageKey, String userPackageKey, String... apiMethodsToUse) {
		super(userGroup, apiPackageKey, userPackageKey, apiMethodsToUse);
	}
	
}
