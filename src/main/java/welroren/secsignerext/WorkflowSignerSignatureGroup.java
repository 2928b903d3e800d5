package welroren.secsignerext;

/**
 * Role of users who may sign workflow steps. It grants no endpoints of its own; callers check membership of the group.
 */
public class WorkflowSignerSignatureGroup extends SignatureGroupBase {

	public WorkflowSignerSignatureGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_SIGNER, null, null);
	}
}
