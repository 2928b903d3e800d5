package welroren.secsignerext;

/**
 * Role of users who may create permalinks for documents. It grants no endpoints of its own; callers check membership of the group.
 */
public class PermalinkStarterSignatureGroup extends SignatureGroupBase {

	public PermalinkStarterSignatureGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_PERMALINK_STARTER, null, null);
	}
}
