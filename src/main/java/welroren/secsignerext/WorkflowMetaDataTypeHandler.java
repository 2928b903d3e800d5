/*
 * Serves reading, creating, updating and deleting of workflow meta data types for dashboard
 * sessions, choosing the action by HTTP method and path segment count. GET lists the types with
 * values for a portfolio, returns a single type by id, or merges the types of several portfolios
 * keyed by type id. POST creates a type when there is no path segment and updates the type whose
 * id is the single segment; both build the type from request parameters in
 * buildMetaDataTypeFromRequest. DELETE takes its ids from the single segment. Each action checks a
 * permission or workflow right before calling the service, and render switches between a details
 * template and a list.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflMetaDataType;

/**
 * Loads, creates, updates and deletes workflow meta data types.
 */
public class WorkflowMetaDataTypeHandler extends SignaturePortalBase {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn)
			throws SQLException, ServiceException, WorkflowException {

		Long workflowId = getLongParameter("Template");
		// Branch order matters: with two segments, a non-null Template parameter selects the list
		// even if Portfolios is also present, so the Portfolios branch is reached only when
		// Template is missing.
		if (getPathSegmentCount() == 0
				|| (getPathSegmentCount() == 2 && workflowId != null)) {

			// With zero segments the Template parameter may be absent, and a null workflow id is
			// passed on to the rights check.
			responseData = loadWorkflowMetaDataTypes(workflowId, context, conn);
		} else if (getPathSegmentCount() == 1) {
			responseData = loadMetaDataTypeDetails(getPathSegmentAsLong(0), context, conn);
		} else if (getPathSegmentCount() == 2
				&& hasParameter("Portfolios")) {

			// The second path segment is parsed into the portfolio ids.
			responseData = loadMetaDataTypesForPortfolios(getIdsFromPath(1).toArray(new Long[0]));
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn)
			throws SQLException, ServiceException, WorkflowException {

		if (getPathSegmentCount() == 0) {
			responseData = createMetaDataTypeEntry(context, conn);
		} else if (getPathSegmentCount() == 1) {
			responseData = updateMetaDataTypeEntry(getPathSegmentAsLong(0), context, conn);
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn)
			throws SQLException, ServiceException, WorkflowException {

		if (getPathSegmentCount() == 1) {
			deleteMetaDataTypes(getIdsFromPath(0).toArray(new Long[0]), context, conn);
		} else {
			throw badRequest();
		}
	}

	/**
	 * The workflow id is used only for the rights check; the result is built from the portfolioid
	 * parameter and the location parameter.
	 */
	private final Map<String, Object> loadWorkflowMetaDataTypes(Long workflowId,
			RequestContext context, Connection conn)
			throws WorkflowException, SQLException, ServiceException {

	    Long portfolioId = getLongParameter("portfolioid");
	    Long stepId = getLongParameter("workflowstepid");

	    getAccessChecker().checkWorkflowRights(workflowId, portfolioId, stepId,
	            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
	            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows");

		String locationType = getParameter("location");

		return ServiceLocator.getInstance().getPortfolioMetadataService().getMetadataTypesWithValues(
				locationType, portfolioId);
	}

	/**
	 * Load the meta data types for the portfolios. If a meta data type is used
	 * for more than one portfolio, it is returned only once.
	 * @param portfolioIds The portfolio ids.
	 * @return The meta data types.
	 * @throws WorkflowException
	 * @throws SQLException
	 * @throws ServiceException
	 */
	private final Map<String, Object> loadMetaDataTypesForPortfolios(
			Long[] portfolioIds)
				throws WorkflowException, SQLException, ServiceException {

		// A null or empty id array returns an empty map without any rights check.
		if (portfolioIds == null || portfolioIds.length < 1) {
			return Collections.emptyMap();
		}

		Map<String, Object> metaDataMap = new HashMap<String, Object>();
		Long orgId = getOrgId();
		for (Long portfolioId : portfolioIds) {
			getAccessChecker().checkWorkflowRights(null, portfolioId, null,
					"welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
					"welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows");

			List<WflMetaDataType> metaDataTypes = ServiceLocator.getInstance()
					.getPortfolioMetadataService().getMetadataTypesForPortfolio(portfolioId, orgId);

			if (CollectionUtil.isNotEmpty(metaDataTypes)) {
				for (WflMetaDataType metaDataType : metaDataTypes) {
					Map<String, Object> typeMap =
							WflMetaDataTypeService.toMetaDataTypeMap(metaDataType);
					// Keys are type ids, so a type shared by several portfolios ends up as one
					// entry; for example, types 5 and 7 for portfolio 1 and type 7 for portfolio 2
					// give the keys "5" and "7".
					metaDataMap.put(String.valueOf(metaDataType.getId()), typeMap);
				}
			}
		}

		return metaDataMap;
	}

	private final Map<String, Object> loadMetaDataTypeDetails(Long metaDataTypeId,
			RequestContext context, Connection conn)
			throws WorkflowException, SQLException, ServiceException {

		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails");

		return WflMetaDataTypeService.toMetaDataTypeMap(
				ServiceLocator.getInstance().getWflMetaDataTypeService().getMetaDataTypeById(
						metaDataTypeId, getOrgId()));
	}

	private final Map<String, Object> updateMetaDataTypeEntry(Long metaDataTypeId,
			RequestContext context, Connection conn)
			throws WorkflowException, SQLException, ServiceException {

		checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType");

		WflMetaDataType metaDataType = null;
		try {
			// Validation and service errors from reading the request become HTTP 400, keeping the
			// original exception as cause.
			metaDataType = buildMetaDataTypeFromRequest(true);
		} catch (ServiceException | ValidationException e) {
			throw new WorkflowException(e.getMessage(),
					HttpURLConnection.HTTP_BAD_REQUEST, e);
		}
		// After the update the type is read back, so the response shows what was stored rather
		// than the partial object built from the request.
		ServiceLocator.getInstance().getWflMetaDataTypeService().update(
				metaDataTypeId, metaDataType, getOrgId());

		return WflMetaDataTypeService.toMetaDataTypeMap(
				ServiceLocator.getInstance().getWflMetaDataTypeService().getMetaDataTypeById(
				metaDataTypeId, getOrgId()));
	}

	private final Map<String, Object> createMetaDataTypeEntry(
			RequestContext context, Connection conn)
			throws WorkflowException, SQLException, ServiceException {

		checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType");

		WflMetaDataType metaDataType = null;
		try {
			metaDataType = buildMetaDataTypeFromRequest(false);
		} catch (ServiceException | ValidationException e) {
			throw new WorkflowException(e.getMessage(),
					HttpURLConnection.HTTP_BAD_REQUEST, e);
		}
		ServiceLocator.getInstance().getWflMetaDataTypeService().create(
				metaDataType, getOrgId());

		// The response is built from the object that was passed to create; it is not read back.
		return WflMetaDataTypeService.toMetaDataTypeMap(metaDataType);
	}

	private final void deleteMetaDataTypes(Long[] metaDataTypeIds,
			RequestContext context, Connection conn)
			throws SQLException, ServiceException, WorkflowException {

		checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType");

		// In this case the call ends after logging, with nothing deleted and no error returned.
		if (ByteArrays.isEmpty(metaDataTypeIds)) {
			Logger.info("Cannot delete signature portal metadata types. " +
					"Array of metadata type ids is null or empty.");
			return;
		}

		Logger.info("Delete signature portal metadata types with ID '" +
				Arrays.toString(metaDataTypeIds) + "'");

		Long orgId = getOrgId();
		WflMetaDataTypeService metaDataTypeService =
				ServiceLocator.getInstance().getWflMetaDataTypeService();

		// Ids are deleted one at a time, in the order they appeared in the path.
		for (Long metaDataTypeId : metaDataTypeIds) {
			metaDataTypeService.deleteMetaDataType(metaDataTypeId, orgId);
		}
	}

	/**
	 * For an update a bare object holds only the request values, while a create starts from the
	 * service's defaults for the short name. Empty value, name or note are collected as required
	 * fields only when updating, and a missing or non-numeric inputlocationtype is collected in
	 * both modes. The list is applied as null columns only for updates: an update with an empty
	 * name and no inputlocationtype yields at least "name" and "InputLocationType".
	 */
	private final WflMetaDataType buildMetaDataTypeFromRequest(boolean updatingExisting)
			throws ServiceException, ValidationException {

		String shortName = getParameter("shortname");

		WflMetaDataType metaDataType = null;
		if (updatingExisting) {
			metaDataType = new WflMetaDataType();
			metaDataType.setShortName(shortName);
		} else {
			metaDataType = WflMetaDataTypeService.createDefaultMetaDataType(shortName,
					getOrgId());
		}

		List<String> requiredFields = new ArrayList<String>();
		metaDataType.setValue(getParameter("value"));
		if (updatingExisting && StringUtils.isEmpty(metaDataType.getValue())) {
			requiredFields.add("value");
		}
		metaDataType.setName(getParameter("name"));
		if (updatingExisting && StringUtils.isEmpty(metaDataType.getName())) {
			requiredFields.add("name");
		}
		metaDataType.setNote(getParameter("note"));
		if (updatingExisting && StringUtils.isEmpty(metaDataType.getNote())) {
			requiredFields.add("note");
		}

		String dataTypeId = getParameter("datatypeid");
		// A non-numeric or missing datatypeid leaves the data type id as it was, the default on
		// create and unset on update.
		if (StringUtils.isNumeric(dataTypeId)) {
			metaDataType.setDataTypeId(Integer.valueOf(dataTypeId));
		}

		String inputLocationTypeId = getParameter("inputlocationtype");
		if (StringUtils.isNumeric(inputLocationTypeId)) {
			metaDataType.setInputLocationType(Long.valueOf(inputLocationTypeId));
		} else {
			requiredFields.add("InputLocationType");
		}

		metaDataType.setActive(Boolean.TRUE);
		// Boolean.valueOf gives true only for "true" in any letter case; a missing parameter gives
		// false.
		metaDataType.setIsRequired(Boolean.valueOf(getParameter("isrequired")));
		metaDataType.setIsRequiredInAPI(Boolean.valueOf(getParameter("isrequiredinapi")));
		metaDataType.setIsFreeForm(Boolean.valueOf(getParameter("isfreeform")));

		String metaDataTypeIndex = getParameter("metadatatypeindex");
		if (StringUtils.isNumeric(metaDataTypeIndex)) {
			metaDataType.setMetaDataTypeIndex(Integer.valueOf(metaDataTypeIndex));
		}

		if (updatingExisting && CollectionUtil.isNotEmpty(requiredFields)) {
			metaDataType.setNullColumns(requiredFields.toArray(new String[0]));
		}

		return metaDataType;
	}

	@Override
	public StringBuilder render() {
		StringBuilder sb = new StringBuilder(
				loadPattern("pattern/pattern_workflow_metadatatype_create_update_dialog.html"));
		// One segment means a single type was loaded, so its data is appended as JSON after the
		// details template; otherwise the map is rendered as a list.
		if (getPathSegmentCount() == 1) {
			sb.append(loadPattern("pattern/pattern_workflow_metadatatype_details.html"));
			StringUtils.appendBlock(sb, JsonUtil.toJson(responseData));
		} else {
			sb.append(PatternRenderer.buildDetailsList(this, responseData, "workflow_metadatatype", true));
		}

		return sb;
	}
}
