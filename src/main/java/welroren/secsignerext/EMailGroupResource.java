package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;

import welroren.bo.EMailGroup;

/**
 * The e-mail groups of the organization: the list of its groups, and a group's page with the
 * group's e-mail templates, one row for each kind, which lead to the templates' pages.
 */
public class EMailGroupResource extends LoginStepBase {

	/** The address of the list; a group's page is the address followed by the group's id. */
	public static final String PATH = "/rest/v1/EMailTemplateGroup";

	/** Loads and renders the templates of a group's page. */
	private EMailTemplateResource templates;

	@Override
	protected void doGet(RequestContext context, Connection connection) throws Exception {
		OrgThemeService service = ServiceLocator.getInstance().getOrgThemeService();
		if (!hasPathSegments()) {
			requirePermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList");
			responseData = AbstractDao.mapById(service.getEMailGroups(getOrgId(), null), AbstractDao::toMap);
			return;
		}
		requirePermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails");
		Long groupId = getPathSegmentAsLong(0);
		if (groupId == null) {
			throw missingParam("id");
		}
		EMailGroup group = service.getEMailGroup(groupId, getOrgId());
		templates = resolve(EMailTemplateResource.class, this);
		responseData = AbstractDao.toMap(group);
		responseData.put("emailtemplates", templates.loadAllTemplates(groupId, null, context, connection));
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder render() {
		if (!hasPathSegments()) {
			return renderList(responseData, "emailgroup", true);
		}
		StringBuilder page = loadPattern("pattern/pattern_emailgroup_details.html");
		Map<String, Object> groupTemplates = (Map<String, Object>) responseData.get("emailtemplates");
		return page.append(templates.buildTemplateTable(groupTemplates.values(), true));
	}
}
