/*
 * Serves contact directory groups over REST: GET returns one group, or all groups of a directory
 * with their entry ids, POST creates or updates a group, and DELETE removes one or more groups by
 * id. doGet fills the shared responseData, and render turns the per-directory result, one map per
 * group id, into an HTML list, reading the contactdirgroupid and contactdirentryids keys that
 * doGet adds to each group. getResourceUrl sends requests on a directory's groups back to that
 * directory's entry list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import welroren.secpki.bo.ContactDirGroup;

public class ContactDirGroupResource extends LoginStepBase {

	/**
	 * Pattern.matches() needs the whole path, so this accepts only the bare group path, the one
	 * path doPost serves.
	 */
	private final static Pattern groupPattern = Pattern.compile("/rest/v1/ContactDirGroup");
	private final static Pattern contactDirectoryGroupPattern = Pattern.compile("/rest/v1/ContactDirGroup/ContactDirectory/(\\d+)");
	/**
	 * Unlike the list pattern below, this accepts exactly one id.
	 */
	private final static Pattern groupIdPattern = Pattern.compile("/rest/v1/ContactDirGroup/(\\d+)");
	/**
	 * Matches one id or a comma-separated list such as /rest/v1/ContactDirGroup/3,5,8. The
	 * possessive quantifier stops the regex from backtracking into the list.
	 */
	private final static Pattern groupIdListPattern = Pattern.compile("/rest/v1/ContactDirGroup/(\\d+)(?:,(\\d+))*+");

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(RequestContext ctx, Connection connection) throws WorkflowException, SQLException, ServiceException {
		String path = getPath();
		// groupIdPattern accepts only a single id, so a list path such as /3,5 falls through to
		// the refusal below.
		if (groupIdPattern.matcher(path).matches()) {
			Long id = getLongParameter("ContactDirGroup");
			ContactDirGroup group = ServiceLocator.getInstance()
				.getContactDirectoryGroupService()
				.getContactDirGroup(getOrgId(), getUserId().getId(), id);
			// The group is copied into a SelectableItem transfer object before being turned into
			// the response map.
			responseData = TransferObject.toMap(TransferObject.copyBOToTO(group, new SelectableItem(), SelectableItem.CONTACT_DIR_GROUP));
		} else if (contactDirectoryGroupPattern.matcher(path).matches()) {
			Long contactDirectoryId = getLongParameter("ContactDirectory");
			List<SelectableItem> groups = ServiceLocator.getInstance()
				.getContactDirectoryGroupService()
				.getAllGroupsWithEntries(getOrgId(), getUserId().getId(), contactDirectoryId);
			// One map per group, keyed by the group's item id, so a group with item id 12 sits
			// under the key "12". The two keys added below are what render reads for the entry
			// count and the details link.
			Map<String, Object> responseMap = new HashMap<>();
			for (SelectableItem group : groups) {
				Map<String, Object> groupMap = TransferObject.toMap(group);
				groupMap.put("contactdirgroupid", group.getItemId());
				groupMap.put("contactdirentryids", group.getItemIds());
				responseMap.put(String.valueOf(group.getItemId()), groupMap);
			}
			responseData = responseMap;
		} else {
			// Any GET path matching neither pattern is refused, the bare group path included.
			throw methodNotAllowed();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(RequestContext ctx, Connection connection) throws
		SQLException, ServiceException, WorkflowException, AccessDeniedException, ElementNotFoundException {
		String path = getPath();
		if (groupPattern.matcher(path).matches()) {
			Map<String, Object> params = getParameters();
			try {
				EmailAddressValidator.validate(params);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 406, e);
			}
			// The presence of a contactdirectoryid key alone decides which bean is filled and
			// passed to addToGroup.
			if (params.containsKey("contactdirectoryid")) {
				// With a directory id the group is created; without one, an existing group is
				// updated from the same parameters.
				DocumentSummary documentSummary = TransferObject.fillFromMap(params, new DocumentSummary(), DocumentSummary.CONTACT_DIR_GROUP_FORM);
				ServiceLocator.getInstance()
						.getContactDirectoryGroupService()
						.createGroup(getOrgId(), getUserId().getId(), documentSummary);
			} else {
				SignatureSummary signatureSummary = TransferObject.fillFromMap(params, new SignatureSummary(), SignatureSummary.CONTACT_DIR_GROUP_FORM);
				ServiceLocator.getInstance()
						.getContactDirectoryGroupService()
						.updateGroup(getOrgId(), getUserId().getId(), signatureSummary);
			}
			return;
		}
		// Only the bare group path accepts POST, so a path carrying ids is refused.
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection connection) throws
		WorkflowException, ElementNotFoundException, AccessDeniedException {
		String path = getPath();
		if (groupIdListPattern.matcher(path).matches()) {
			List<Long> groupIds = getIdsFromPath(0);
			LicenceContainer licenceContainer = ctx.getLicence();
			// With the signature portal licensed, deletion goes through that portal's service
			// instead of the group service.
			if (licenceContainer.hasSecsignidSignaturePortal()) {
				ServiceLocator.getInstance()
					.resolve(SignaturePortalContactDirectoryService.class)
					.deleteContactDirGroups(getOrgId(), getUserId().getId(), groupIds);
			} else {
				ServiceLocator.getInstance()
					.getContactDirectoryGroupService()
					.deleteGroups(getOrgId(), getUserId().getId(), groupIds);
			}
			return;
		}
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder render() {
		if (hasPathSegments()) {
			return buildGroupListHtml();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private StringBuilder buildGroupListHtml() {
		StringBuilder html = openListView("contactdirgroup");
		StringBuilder itemTemplate = loadPattern("pattern/pattern_contactdirgroup_listitem.html");
		html.append(loadPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));
		// Removing the update section leaves the dialog in its create form.
		StringUtils.removeSection(html, "%update-group-contactdirentry%");

		Map<String, String> createGroupMailParams = new HashMap<>();
		// The directory id comes from the request parameter, not from responseData, so the create
		// dialog targets the directory being listed.
		createGroupMailParams.put("%contactdirectoryid%", getParameter("ContactDirectory"));

		buildTranslationMap(createGroupMailParams, responseData);
		StringUtils.replaceTokens(html, createGroupMailParams);
		for (String id : sortKeys(responseData, "id")) {
			Map<String, Object> contactDirGroup = (Map<String, Object>)responseData.get(id);
			Map<String, String> params = toPlaceholderMap(contactDirGroup);
			// allmustsign counts as false when it is absent.
			params.put("%workflow_action_icon%", (Boolean)contactDirGroup.getOrDefault("allmustsign", Boolean.FALSE) ? "icon-check" : "icon-cancel");
			// contactdirentryids must be present and be an ArrayList; a missing key fails here.
			params.put("%count%", String.valueOf(((ArrayList<String>)contactDirGroup.get("contactdirentryids")).size()));
			params.put("%details_url%", "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + contactDirGroup.get("contactdirgroupid"));

			// Each item works on a fresh copy, so the template keeps its placeholders for the next
			// group.
			StringBuilder groupHtml = new StringBuilder(itemTemplate);
			StringUtils.replaceTokens(groupHtml, params);

			html.append(groupHtml);
		}

		// The licence section is removed only after the whole list is built, so it is stripped
		// from the dialog and from every item alike.
		html.append(loadPattern("pattern/pattern_listview_end.html"));

		// The licence is read from the current request context, not from a passed-in context.
		LicenceContainer licence = RequestContext.getCurrent().getLicence();
		if (!licence.hasSecsignidSignaturePortal()) {
			StringUtils.removeSection(html, "%signatureportal-licence%");
		}

		return html;
	}

	@Override
	public String getResourceUrl(RequestContext ctx, Connection connection) {
		String path = getPath();
		// Requests on a directory's groups lead back to that directory's entry list.
		if (contactDirectoryGroupPattern.matcher(path).matches()) {
			String contactDirectoryId = getParameter("ContactDirectory");
			return "/rest/v1/ContactDirEntry/ContactDirectory/" + contactDirectoryId;
		}
		return super.getResourceUrl(ctx, connection);
	}

}
