package welroren.secsignerext;

/**
 * Role of identification service workers, who may check users' identities. It grants no endpoints of its own; callers check membership of the group.
 */
public class IdentificationServiceGroup extends ApiBindingBase {

	public IdentificationServiceGroup() {
		super(DefaultUserGroupName.GROUP_IDENT_SERVICE_WORKER, null, null);
	}
}
