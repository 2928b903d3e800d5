package welroren.secsignerext;

/**
 * Role of users who may start workflows in the signature portal. It grants no endpoints of its own; callers check membership of the group.
 */
public class WorkflowStarterSignatureGroup extends SignatureGroupBase {

	public WorkflowStarterSignatureGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_STARTER, null, null);
	}
}
