package welroren.secsignerext;

/**
 * Role of a tenant's administrators. It grants no endpoints of its own; callers check membership of the group.
 */
public class TenantAdministratorGroup extends ApiBindingBase {

	public TenantAdministratorGroup() {
		super(DefaultUserGroupName.GROUP_TENANT_ADMIN, null, null);
	}
}
