/*
 * Serves workflow contexts over REST and renders them as HTML. The path segment count, together
 * with the Template parameter, chooses between listing, per-portfolio listing and details on GET,
 * and between update, reorder and create on POST; DELETE takes ids from the path. Request
 * parameters become a WorkflowContext in buildWorkflowContext, and every response passes through
 * contextToMap. render then fills HTML patterns from responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.workflow.bo.WorkflowContext;

/**
 * Manages workflow contexts. The org id is stored with each context and is used as the owner
 * condition for lookups, updates, reordering and deletes.
 */
public class WorkflowContextService extends SignaturePortalBase
{
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		return PORTAL_SESSION_TYPES;
	}

	@Override
	public String getResourceUrl(RequestContext requestContext, Connection connection)
	{
		// Delegates to the base class unchanged.
		return super.getResourceUrl(requestContext, connection);
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		Long templateId = getLongParameter("Template");

		// Two segments, or four with Template, list contexts for a portfolio step. One segment, or
		// three with Template, returns details of the context whose id is in segment 0. Zero
		// segments list every context of the org. Anything else, for example four segments without
		// Template, gives a bad request.
		if ((getPathSegmentCount() == 2 || (getPathSegmentCount() == 4 && templateId != null))) {
			Long userId = resolveUserId(true, requestContext, connection);

			responseData = listWorkflowContextsForPortfolio(userId, templateId, requestContext, connection);
		} else if ((getPathSegmentCount() == 1 || (getPathSegmentCount() == 3 && templateId != null)))
		{
			responseData = getWorkflowContextDetails(getPathSegmentAsLong(0), templateId, requestContext, connection);
		}
		else if (getPathSegmentCount() == 0)
		{
			responseData = listWorkflowContexts(requestContext, connection);
		}
		else
		{
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		if (getPathSegmentCount() == 1)
		{
			responseData = updateWorkflowContext(this.getPathSegmentAsLong(0), requestContext, connection);
		}
		else if (this.getPathSegmentCount() == 0)
		{
			// With no path segment, an "order" parameter selects reordering instead of creation;
			// reordering leaves responseData unset.
			if (this.hasParameter("order"))
			{
				this.reorderWorkflowContexts(this.getIdList("order"), requestContext, connection);
			}
			else
			{
				responseData = createWorkflowContext(requestContext, connection);
			}
		}
		else
			throw this.badRequest();

		// A single commit covers every POST branch, including the several row updates of a reorder
		// and the delete-then-insert of generic groups. An exception before this point skips the
		// commit.
		requestContext.commit(connection);
	}


	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		// The ids come from the first path segment. Unlike POST, the commit happens inside
		// deleteWorkflowContexts.
		if (getPathSegmentCount() == 1)
			deleteWorkflowContexts(getIdsFromPath(0).toArray(new Long[0]), requestContext, connection);
		else
			throw this.badRequest();
	}


	private final Map<String, Object> listWorkflowContexts(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList");

		Map<String, Object> contextListMap = new LinkedHashMap<>();

		// The result is a LinkedHashMap keyed by the id as text, so the DAO's row order is kept in
		// the response.
		List<WorkflowContext> contextList = DaoFactory.getDao(WorkflowContextDao.class).findByUser(getOrgId(),
				connection);
		for (WorkflowContext context : contextList) {
			Map m = contextToMap(context);
			contextListMap.put(context.getId().toString(), m);
		}
		return contextListMap;
	}

	private final Map<String, Object> listWorkflowContextsForPortfolio(Long userId,  Long templateId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		// Access is checked against the template, the portfolioid and workflowstepid parameters,
		// and either of two permission names before any context is read.
		checkStepDataAccess(templateId, getLongParameter(new String[] {"portfolioid"}), getLongParameter(new String[] {"workflowstepid"}),
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows");

		Map<String, Object> contexListtMap = new LinkedHashMap<>();
		try
		{
			List<WorkflowContext> contextList = DaoFactory.getDao(WorkflowContextDao.class).findByUserForPortfolio(userId, getOrgId(), this.session,
					connection);
			for (WorkflowContext context : contextList) {
				Map m = contextToMap(context);
				contexListtMap.put(context.getId().toString(), m);
			}
			return contexListtMap;
		}
		catch (ValidationException ex)
		{
			// Validation failures from the DAO are rewrapped as a service error.
			throw newException("Could not load workflow context list for useridid", ex);
		}
	}

	private final Map<String, Object> getWorkflowContextDetails(Long contextId, Long templateId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
	{
		checkStepDataAccess(templateId, getLongParameter(new String[] {"portfolioid"}), getLongParameter(new String[] {"workflowstepid"}),
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails");

		// The load is scoped to the org, so an id from another org gives 404 like a missing one.
		WorkflowContext workflowContext = DaoFactory.getDao(WorkflowContextDao.class).load(contextId, getOrgId(), connection);
		if (workflowContext == null) {
			throw notFound("WorkflowContext", contextId);
		}
		Map m = contextToMap(workflowContext);
		// The e-mail group keys are always present in the result, set to null when the context has
		// no group.
		if (workflowContext.getEMailGroupId() != null)
		{
			EMailGroup emailGroup = ServiceLocator.getInstance().getEMailGroupService().getEmailGroup(
					workflowContext.getEMailGroupId(), getOrgId());

			m.put("emailgroupname", emailGroup.getName());
			m.put("emailgroupshortname", emailGroup.getShortName());
			m.put("emailgroupdescription", emailGroup.getDescription());
		} else {
			m.put("emailgroupname", null);
			m.put("emailgroupshortname", null);
			m.put("emailgroupdescription", null);
		}
		List genericGroups = DaoFactory.getDao(GenericGroupDao.class).findByContext(contextId, connection);
		if (!genericGroups.isEmpty())
		{
			m.put("genericgroups", ServiceLocator.getInstance().getGenericUserGroupDetails().getMappingDetails(genericGroups, getOrgId()));
		} else {
			m.put("genericgroups", null);
		}
		return m;
	}

	private final Map<String, Object> createWorkflowContext(RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext");
		WorkflowContext context;
		try
		{
			// Any parameter problem found while building the context becomes a 400 that keeps the
			// original message.
			context = buildWorkflowContext(false, requestContext, connection);
		}
		catch (WorkflowException | ValidationException e)
		{
			throw new WorkflowException(e.getMessage(), 400, e);
		}

		try
		{
			DaoFactory.getDao(WorkflowContextDao.class).insert(context, connection);
		} catch (ValidationException ex) {
			throw newException("Cannot insert workflow context", ex);
		}
		return contextToMap(context);
	}

	private final Map<String, Object> updateWorkflowContext(Long contextId, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext");
		// Existence is checked first, so a missing context gives 404 even when only generic groups
		// are being replaced.
		WorkflowContext currentContext = DaoFactory.getDao(WorkflowContextDao.class).load(contextId, getOrgId(), connection);
		if (currentContext == null) {
			throw notFound("WorkflowContext", contextId);
		}
		// When genericgroupids is sent, only the group assignments are replaced; the other context
		// fields are not touched, and the refreshed details are returned.
		if (this.hasParameter("genericgroupids"))
		{
			return updateGenericGroups(contextId, requestContext, connection);
		}
		WorkflowContext context;
		try {
			context = buildWorkflowContext(true, requestContext, connection);
		}
		catch (WorkflowException | ValidationException e)
		{
			throw new WorkflowException(e.getMessage(), 400, e);
		}

		// A blank index keeps the stored sort order; otherwise the default 0 set in
		// buildWorkflowContext would overwrite it.
		if (StringUtils.isBlank(getParameter(new String[] {"wrkflcontextindex"}))) {
			context.setSortOrder(currentContext.getSortOrder());
		}

		// Only the id and org form the update condition, so the update cannot reach a row of
		// another org.
		WorkflowContext whereContext = new WorkflowContext();
		whereContext.setId(contextId);
		whereContext.setOrgId(getOrgId());

		try
		{
			DaoFactory.getDao(WorkflowContextDao.class).update(context, whereContext, connection);
		}
		catch (ValidationException ex)
		{
			throw newException("Cannot update workflow context", ex);
		}
		// The built context carries no id, so it is set here for the returned map.
		context.setId(contextId);

		return contextToMap(context);
	}

	private final void reorderWorkflowContexts(List<Long> orderTokens, RequestContext requestContext, Connection connection)
			throws WorkflowException, ServiceException, SQLException
	{
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext");
		Logger.debug("Update signature portal workflow context order.");
		if (CollectionUtil.isNotEmpty(orderTokens))
		{
			WorkflowContextDao workflowContextDao = DaoFactory.getDao(WorkflowContextDao.class);
			// Positions in the list become sort orders starting at 0. Example: order "7,3,9"
			// stores 0 for 7, 1 for 3 and 2 for 9. An empty list changes nothing.
			long sortOrder = 0L;
			for (Long orderToken : orderTokens)
			{
				WorkflowContext whereConditionSet = new WorkflowContext();
				whereConditionSet.setId(orderToken);
				whereConditionSet.setOrgId(getOrgId());

				WorkflowContext saveFieldSet = new WorkflowContext();
				saveFieldSet.setSortOrder(Long.valueOf(sortOrder++));
				try
				{
					long count = workflowContextDao.update(saveFieldSet, whereConditionSet, connection);
					// Each update must hit exactly one row: none gives not found, more than one
					// gives an error.
					if (count == 0L)
						throw notFound("WorkflowContext", orderToken);
					if (count > 1L)
						throw newException("Updated " + count + " entries in WorkflowContext with ID '" + orderToken + "'. " +
								"Must be exactly 1!");
				} catch (ValidationException ex) {
					throw newException("Cannot update workflow context order", ex);
				}
			}
		}
	}

	private final Map<String, Object> updateGenericGroups(Long contextId, RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException
	{
		List<Long> genericGroupIds = getIdList("genericgroupids");
		GenericGroupDao genericGroupDao = DaoFactory.getDao(GenericGroupDao.class);

		// All existing assignments are deleted before the new ones are inserted, so an empty or
		// absent id list clears them.
		genericGroupDao.deleteByContext(contextId, connection);
		if (CollectionUtil.isNotEmpty(genericGroupIds)) {
			for (Long genericGroupId : genericGroupIds)
			{
				try
				{
					genericGroupDao.insert(contextId, genericGroupId, connection);
				}
				catch (ValidationException ex)
				{
					throw newException("Cannot assign generic group to workflow context", ex);
				}
			}
		}
		return getWorkflowContextDetails(contextId, null, requestContext, connection);
	}

	private final void deleteWorkflowContexts(Long[] entryIds, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext");
		// A null or empty id array does nothing and skips the commit.
		if ((entryIds != null) && (entryIds.length >= 1)) {
			WorkflowContextDao contextDao = DaoFactory.getDao(WorkflowContextDao.class);
			for (Long contextId : entryIds)
			{
				contextDao.deleteContext(contextId, getOrgId(), connection);
			}
			requestContext.commit(connection);
		}
	}

	/**
	 * The IDs of a parameter given as JSON array or as comma-separated text.
	 */
	private final List<Long> getIdList(String name) throws WorkflowException
	{
		// Each value is trimmed before parsing. Example: "4, 7" gives 4 and 7, while "4, x" fails
		// with a bad request naming "x".
		List<Long> ids = new ArrayList<>();
		for (String id : getListParameter(name))
		{
			try
			{
				ids.add(Long.valueOf(id.trim()));
			}
			catch (NumberFormatException e)
			{
				throw badRequest("Invalid ID '" + id + "' in parameter '" + name + "'.");
			}
		}
		return ids;
	}

	/**
	 * Copies request parameters into a new context for the caller's org, with sort order 0 unless
	 * an index is given. On update, blank text fields and a missing e-mail group id are recorded
	 * as fields not to set, so the stored values stay. The flags and support days and hours are
	 * never recorded that way and are always written.
	 */
	@NotNull
	private final WorkflowContext buildWorkflowContext(boolean isUpdate, RequestContext requestContext, Connection connection) throws WorkflowException, ValidationException
	{
		WorkflowContext workflowContext = new WorkflowContext();
		workflowContext.setOrgId(getOrgId());
		workflowContext.setSortOrder(0L);

		String contextName = getParameter(new String[] {"contextname", "shortname"});
		if (StringUtils.isBlank(contextName)) {
			throw new WorkflowException("No name for workflow context given.", 400);
		}
		// Example: "HR/Legal" is stored as "HR-Legal".
		workflowContext.setName(contextName.replaceAll("/", "-")); // Do not allow '/' in context name.

		List<String> missingFields = new ArrayList<>();
		workflowContext.setNote(getParameter(new String[] {"note"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getNote()))) {
			missingFields.add("note");
		}
		workflowContext.setDescription(getParameter(new String[] {"description"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getDescription()))) {
			missingFields.add("description");
		}
		String sortOrderString = getParameter(new String[] {"wrkflcontextindex"});
		if (!StringUtils.isBlank(sortOrderString)) {
			// A non-numeric index is rejected as a bad request.
			try {
				workflowContext.setSortOrder(Long.valueOf(sortOrderString));
			} catch (NumberFormatException e) {
				throw new WorkflowException("Invalid workflow context index.", 400, e);
			}
		}
		// Boolean.valueOf gives true only for "true" ignoring case, so a missing flag is written
		// as false even on update.
		workflowContext.setAllowUser(Boolean.valueOf(getParameter(new String[] {"allowuser"})));
		workflowContext.setAllowExternalUser(Boolean.valueOf(getParameter(new String[] {"allowexternaluser"})));
		workflowContext.setAllowUserGroups(Boolean.valueOf(getParameter(new String[] {"allowusergroups"})));
		workflowContext.setAllowPlaceholder(Boolean.valueOf(getParameter(new String[] {"allowplaceholder"})));
		workflowContext.setAddMenuItem(Boolean.valueOf(getParameter(new String[] {"addmenuitem"})));
		workflowContext.setMenuItemLabel(getParameter(new String[] {"menuitemlabel"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getMenuItemLabel()))) {
			missingFields.add("menuItemLabel");
		}
		workflowContext.setSelectItemLabel(getParameter(new String[] {"selectitemlabel"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSelectItemLabel()))) {
			missingFields.add("selectItemLabel");
		}
		Long emailGroupId = getLongParameter(new String[] {"emailgroupid"});
		workflowContext.setEMailGroupId(emailGroupId);
		if ((isUpdate) && (emailGroupId == null)) {
			missingFields.add("eMailGroupId");
		}
		workflowContext.setSupportPhoneNumber(getParameter(new String[] {"supportphonenumber"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSupportPhoneNumber()))) {
			missingFields.add("supportphonenumber");
		}
		workflowContext.setSupportEmail(getParameter(new String[] {"supportemailaddres"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSupportEmail()))) {
			missingFields.add("supportemailaddres");
		}
		workflowContext.setSupportWebsite(getParameter(new String[] {"supportwebsite"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSupportWebsite()))) {
			missingFields.add("supportwebsite");
		}
		workflowContext.setSupportManual(getParameter(new String[] {"supportmanual"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSupportManual()))) {
			missingFields.add("supportmanual");
		}
		workflowContext.setSupportMsg(getParameter(new String[] {"supportmsg"}));
		if ((isUpdate) && (StringUtils.isBlank(workflowContext.getSupportMsg()))) {
			missingFields.add("supportmsg");
		}
		workflowContext.setSupportStartDay(getLongParameter(new String[] {"supportstartday"}));
		workflowContext.setSupportEndDay(getLongParameter(new String[] {"supportendday"}));
		workflowContext.setSupportStartHour(getLongParameter(new String[] {"supportstarthour"}));
		workflowContext.setSupportEndHour(getLongParameter(new String[] {"supportendhour"}));
		if ((isUpdate) && (!missingFields.isEmpty())) {
			AbstractDao.setFieldsNotToSet(workflowContext, missingFields);
		}
		return workflowContext;
	}

	private static Map<String, Object> contextToMap(WorkflowContext context)
	{
		// The name is exposed under both "name" and "contextname", and the id as "contextid", in
		// addition to the DAO's own field map.
		Map m = AbstractDao.toMap(context);
		m.put("name", context.getName());
		m.put("contextname", context.getName());
		m.put("contextid", context.getId());
		m.put("emailgroupid", context.getEMailGroupId());
		return m;
	}

	@Override
	public StringBuilder render()
	{
		// The create/update dialog is always included. With one path segment, the detail pattern
		// is filled from responseData and the generic groups list is built, localized and placed
		// at %genericgroupsitem%; otherwise a details list is appended.
		StringBuilder html = new StringBuilder(loadPattern("pattern/pattern_workflow_context_create_update_dialog.html"));
		if (getPathSegmentCount() == 1)
		{
			html.append(loadPattern("pattern/pattern_workflow_context_details.html"));
			StringUtils.replaceTokens(html, toPlaceholderMap(responseData), true);
			StringBuilder genericGroupsHtml = PatternRenderer.buildGenericGroupsList(this, (Map)responseData.get("genericgroups"));
			Map<String, String> replacementMap = new HashMap<>();
			replacementMap.put("%genUserGroupListHeader%", localize("50011875"));
			replacementMap.put("%assignGenUserGroupHeader%", localize("50010799"));
			StringUtils.replaceTokens(genericGroupsHtml, replacementMap, false);
			StringUtils.replaceTokens(html, Collections.singletonMap("%genericgroupsitem%", genericGroupsHtml.toString()), false);
		} else {
			html.append(PatternRenderer.buildDetailsList(this, responseData, "workflow_context", true));
		}
		return html;
	}
}
