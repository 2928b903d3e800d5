package welroren.secsignerext;

/**
 * Role of users who administer all workflow templates. It grants no endpoints of its own; callers check membership of the group.
 */
public class TemplateAdministratorSignatureGroup extends SignatureGroupBase {

	public TemplateAdministratorSignatureGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_ADMINISTRATOR, null, null);
	}
}
