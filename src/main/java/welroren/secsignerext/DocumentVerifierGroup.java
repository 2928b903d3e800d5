package welroren.secsignerext;

/**
 * Role of users who may verify documents in the signature portal. It grants no endpoints of its own; callers check membership of the group.
 */
public class DocumentVerifierGroup extends SignatureGroupBase {

	public DocumentVerifierGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_DOCUMENT_VERIFIER, null, null);
	}
}
