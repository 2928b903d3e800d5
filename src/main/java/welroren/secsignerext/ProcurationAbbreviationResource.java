package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflowConf;

/**
 * This class provides REST specific representations of procuration abbreviations
 * i.e. procuration supplement pattern, also qualified as pattern procurations
 * or patterns.<br>
 * It supports the following operations on procurations:
 * <ul>
 * <li>Listing the patterns, optionally restricted by template, portfolio,
 * workflow step or user.</li>
 * <li>Reading the details of one pattern including its generic groups.</li>
 * <li>Creating a pattern from the parameters shortname and displayname.</li>
 * <li>Updating a pattern, its generic group assignments (genericgroupids) or
 * the order of all patterns (order).</li>
 * <li>Deleting one or more patterns together with their generic group
 * assignments.</li>
 * </ul>
 */
public class ProcurationAbbreviationResource extends SignaturePortalBase {

    /**
     * All actions are allowed here; each operation method decides by request type what is actually
     * served.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Loads the procuration patterns or the pattern with the ID in the URL.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     * @throws WorkflowException if anything goes wrong concerning the workflow process.
     */
    @Override
    protected void doGet(RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        // Get the template id, if any.
        Long templateId = getLongParameter("Template");
        // Every request type of 2 or more is resolved inside this branch, whether or not a
        // template id is present.
        if (getRequestType() >= 2) {
            // Get the portfolio id, if any.
            Long portfolioId = getLongParameter("Portfolio");
            // Get the workflstep id, if any.
            Long workflowStepId = getLongParameter("WorkflowStep");
            // Only a portfolio-restricted session that supplies both a portfolio id and a step id
            // takes the portfolio pattern path. Other sessions with the same ids are resolved by
            // user below.
            if (portfolioId != null && workflowStepId != null &&
                BaseSession.isExternalSession(session)) {
                // Retrieve procurations for portfolio.
                responseData =
                        loadPortfolioPattern(portfolioId, workflowStepId,
                                                                   reqContext,
                                                                   conn);
            } else {
                // Get the current user ID.
                Long userId = resolveUserId(false, reqContext,
                                                                 conn);
                // If we have a portfolio ID, we need to check the access.
                if (portfolioId != null) {
                    // Portfolio check takes place below.
                    responseData =
                            loadWithDetails(templateId, portfolioId,
                                                              workflowStepId,
                                                              userId, reqContext,
                                                              conn);
                } else if (templateId != null) {
                    // Template check takes place below.
                    responseData =
                            loadWithDetails(templateId, portfolioId,
                                                              workflowStepId,
                                                              userId, reqContext,
                                                              conn);
                } else {
                    // Check the procuration abbreviations for the given user.
                    if (userId == null) {
                        // When there is no template, no portfolio and no user, nothing identifies
                        // which patterns to return, so the request is rejected.
                        throw badRequest(
                                "Cannot get procuration suplement " +
                                "pattern. userIdId is null or was not found.");
                    }
                    responseData =
                            getPatternForUser(userId, reqContext, conn);
                }
            }
        } else if (getRequestType() == 1) {
            // Get the procuration abbreviation id from the URL and execute the
            // pattern search.
            Long patternId = getPathSegmentAsLong(0);
            // The pattern id is read from the resource's own name in the URL.
            responseData =
                    getPatternDetails(patternId, reqContext, conn);
        } else if (getRequestType() == 0 ||
                   (getRequestType() == 2 && templateId != null)) {
            // Template id may be null here when the request type is 0.
            responseData =
                    listAbbreviations(templateId, reqContext, conn);
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Provides for POST, PUT or PATCH methods on this procuration abbreviation
     * resource.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     * @throws WorkflowException if anything goes wrong concerning the workflow process.
     */
    @Override
    protected void doPost(RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        // Request type 1 updates the single pattern addressed in the URL. Request type 0 either
        // reorders all patterns or creates a new one.
        if (getRequestType() == 1) {
            // Update the procuration abbreviation pattern.
            // Get the procuration abbreviation id from the URL and execute the
            // pattern search.
            Long procurationAbbreviationId = getPathSegmentAsLong(0);
            // Update procuration.
            responseData =
                    updatePattern(procurationAbbreviationId,
                                                      reqContext, conn);
        } else if (getRequestType() == 0) {
            // A reorder sets no responseData; only creation returns the new pattern.
            if (hasParameter("order")) {
                // Update procuration abbrv pattern order.
                reorderPatterns(getLongListParam("order"), reqContext,
                                                          conn);
            } else {
                // No order-array is passed. Create procuration.
                responseData = createPattern(reqContext, conn);
            }
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Deletes the procuration patterns with the IDs in the URL.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     * @throws WorkflowException if anything goes wrong concerning the workflow process.
     */
    @Override
    protected void doDelete(RequestContext reqContext,
                                                    Connection conn) throws SQLException,
                                                                            ServiceException,
                                                                            WorkflowException {
        if (getRequestType() == 1) {
            // Several pattern ids may be given in the first path segment; all of them are deleted.
            deletePatterns(getIdsFromPath(0).toArray(new Long[0]), reqContext, conn);
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Checks template access, then lists all patterns of the current organization. The template id
     * only takes part in the access check, not in the list query.
     */
    private final Map<String, Object> listAbbreviations(Long templateId,
                                                                  RequestContext reqContext,
                                                                  Connection conn)
            throws WorkflowException, SQLException {
        // Get request URL ids, if any.
        Long portfolioId = getLongParameter(new String[]{"portfolioid"});
        // Unlike loadRecord, the portfolio and step ids here come from request parameters, not
        // from resource path ids.
        Long workflowStepId = getLongParameter(new String[]{"workflowstepid"});
        // Check client access.
        getAccessChecker().checkWorkflowRights(templateId, portfolioId, workflowStepId,
                   "welroren.secsignid.rest.signatureportal.v1." +
                   "SPProcuration.getProcurationAbbreviationList",
                   "welroren.secsignid.rest.signatureportal.v1." +
                   "SPProcuration.getProcurationAbbreviationListForWorkflows");
        // Fetch and return procuration abbreviations for template.
        return listPatterns(reqContext, conn);
    }

    /**
     * Reads all procuration supplement patterns of the current organization.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a list of all pattern procurations available to the organization
     *         of the current requests.
     * @throws SQLException if anything goes wrong with the database.
     */
    private final Map<String, Object> listPatterns(RequestContext reqContext,
                                                             Connection conn)
            throws SQLException {
        // Lists the patterns of the current organization, keyed by pattern id as a string.
        Map<String, Object> response = null;
        WflProcurePttrn qry = new WflProcurePttrn();
        // The organization filter keeps patterns of other organizations out of the list.
        qry.setOrgId(getOrgId());
        // Set order for list.
        qry.setOrderBy("procurePttrnIndex ASC");
        List<WflProcurePttrn> patterns =
                new ProcurationDao(reqContext,
                                                           getDatabase()).findByExample(qry, conn);
        // A LinkedHashMap keeps the procurePttrnIndex ASC order of the query in the response. A
        // HashMap would lose it. The map is empty when the organization has no patterns.
        response = new LinkedHashMap<String, Object>();
        for (WflProcurePttrn pattern : patterns) {
            response.put(pattern.getId().toString(), AbstractDao.toMap(pattern));
        }
        return response;
    }

    /**
     * Returns the user details of the given user. Reading one's own details needs no extra
     * permission.
     */
    private final Map<String, Object> getPatternForUser(Long userId,
                                                                  RequestContext reqContext,
                                                                  Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        // Loading the procuration supplements of another user requires the
        // permission to list procuration abbreviations.
        if (!getUserId().equals(userId)) {
            requirePermission(
                    "welroren.secsignid.rest.signatureportal.v1." +
                    "SPProcuration.getProcurationAbbreviationList");
        }
        // Fetch procuration supplement abbreviations for user.
        return fetchDetails(userId, reqContext, conn);
    }

    /**
     * The access check runs before either branch, so it also applies when no user id is present.
     */
    private final Map<String, Object> loadWithDetails(Long templateId,
                                                                Long portfolioId,
                                                                Long workflowStepId,
                                                                Long userId,
                                                                RequestContext reqContext,
                                                                Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        Map<String, Object> response = null;
        // Check access to the template, portfolio or workflow step.
        getAccessChecker().checkWorkflowRights(templateId, portfolioId, workflowStepId, new String[]{"welroren.secsignid.rest.signatureportal.v1." +
                                   "SPPortfolio.getPortfolioDetails"});
        // Without a user id, the whole organization's pattern list is returned instead of user
        // details.
        if (userId == null) {
            // If there is no user ID assigned, return a list of
            // procuration abbreviations.
            response =
                    listPatterns(reqContext, conn);
        } else {
            // Check the procuration abbreviations for the given user.
            response =
                    fetchDetails(userId, reqContext, conn);
        }
        return response;
    }

    /**
     * Returns the organization's pattern list only when the externprocurabbrv preference is
     * enabled in the workflow configuration.
     */
    private final Map<String, Object> loadPortfolioPattern(Long portfolioId,
                                                                     Long workflStepId,
                                                                     RequestContext reqContext,
                                                                     Connection conn)
            throws WorkflowException, SQLException {
        // Check the access to the portfolio.
        checkPortfolioStepRight(portfolioId,
                                    workflStepId,
                                    "welroren.secsignid.rest.signatureportal.v1." +
                                    "SPPortfolio.getPortfolioDetails");
        // Get the sign config and check, if
        // external procuration abbreviations
        // should be shown.
        WorkflowConf signConf =
                loadWorkflowConf(getOrgId(),
                                                           reqContext, conn);
        if (!signConf.getSettingBoolean(
                "externprocurabbrv")) {
            // With the preference off, the value already held in responseData is returned, and no
            // pattern list is loaded.
            return responseData;
        } else {
            // Return the list of all procuration
            // abbreviations of the organization.
            return listPatterns(reqContext, conn);
        }
    }

    /**
     * Retrieves the procuration supplement details of a user.
     *
     * @param userId     the ID of the user.
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a result map suitable to be processed by the REST library such
     *         that it provides for XML or JSON representation.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final Map<String, Object> fetchDetails(Long userId,
                                                    RequestContext reqContext,
                                                    Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        // The result comes from the signer data source; reqContext and conn are not used.
        return ServiceLocator.getInstance().getSignerDataSource().getProcurePatterns(userId);
    }

    /**
     * Gets the details of the pattern given with the id.
     *
     * @param patternId  the ID of the pattern to be retrieved.
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a map including the pattern data ready to be transformed to XML or
     *         JSON.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final Map<String, Object> getPatternDetails(Long patternId,
                                                                  RequestContext reqContext,
                                                                  Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        // Check permissions.
        requirePermission(
                "welroren.secsignid.rest.signatureportal.v1." +
                "SPProcuration.getProcurationAbbreviationDetails");
        // Fetch pattern procuration data.
        WflProcurePttrn pattern =
                findPattern(patternId, reqContext, conn);
        // Create response.
        Map<String, Object> response = AbstractDao.toMap(pattern);
        // Get genericgroups.
        GenericGroupRefDao ggDao =
                DaoFactory.getDao(GenericGroupRefDao.class);
        // Generic group assignments are looked up by the id from the request, not by the id of the
        // loaded pattern.
        List groups = ggDao.findByPatternId(patternId, conn);
        // Fetch group data and prepare response if there are results available.
        if (!groups.isEmpty()) {
            response.put("genericgroups",
                    ServiceLocator.getInstance().getGenericUserGroupDetails().getMappingDetails(groups, getOrgId()));
        } else {
            // The "genericgroups" key is always present. It is null when the pattern has no group
            // assignment, and buildDetailsHtml reads it either way.
            response.put("genericgroups", null);
        }
        return response;
    }

    /**
     * Creates a pattern once the user is allowed to do this.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a result map suitable to be processed by the REST library such
     *         that it provides for XML or JSON representation.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final Map<String, Object> createPattern(RequestContext reqContext,
                                                                Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        // The permission is checked before any parameter is read, so an unpermitted call fails
        // with 403 even if its input is invalid.
        if (!hasPermission(
                "welroren.secsignid.rest.signatureportal.v1." +
                "SPProcuration.createProcurationAbbreviation")) {
            throw new WorkflowException(
                    "User '" + session.getUserName() + "' is not allowed to create " +
                    "procuration supplement.",
                    403);
        }
        // Build data object.
        WflProcurePttrn pattern = buildPattern(false);
        // Get DAO.
        ProcurationDao dao = new ProcurationDao(reqContext,
                                                                            getDatabase());
        // Insert data object.
        try {
            // A validation failure is reported as an internal error, with the exception text
            // appended to the message.
            dao.insert(pattern, conn);
        } catch (ValidationException e) {
            throw newException(
                    "Could not insert procuration supplement" + e);
        }
        // Create response.
        return AbstractDao.toMap(pattern);
    }

    /**
     * Updates a pattern once the user is allowed to do this.
     *
     * @param patternId  the database record ID of the one pattern to be updated.
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a result map suitable to be processed by the REST library such
     *         that it provides for XML or JSON representation.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final Map<String, Object> updatePattern(Long patternId,
                                                                RequestContext reqContext,
                                                                Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        if (!hasPermission(
                "welroren.secsignid.rest.signatureportal.v1." +
                "SPProcuration.updateProcurationAbbreviation")) {
            throw new WorkflowException(
                    "User '" + session.getUserName() + "' is not allowed to update " +
                    "procuration supplement.",
                    403);
        }
        // Either the genericgroupids parameter or update=genericgroups turns the request into a
        // group reassignment. Shortname and displayname are then ignored.
        String action =
                 getParameter(new String[]{"update"});
        // Update the pattern genericgroups.
        if (hasParameter("genericgroupids") ||
            "genericgroups".equals(action)) {
            return updateGroups(patternId, reqContext,
                                                      conn);
        }
        // Fetch pattern procuration data.
        WflProcurePttrn oldPattern =
                findPattern(patternId, reqContext, conn);
        // Build data object.
        WflProcurePttrn pattern = buildPattern(true);
        // Build DB query for the record to be changed.
        WflProcurePttrn query = new WflProcurePttrn();
        // The update is keyed by the id of the pattern loaded for the current organization, not
        // directly by the id from the URL.
        query.setId(oldPattern.getId());
        ProcurationDao dao = new ProcurationDao(reqContext,
                                                                            getDatabase());
        // Update object in DB
        try {
            // buildPattern also sets the index to 0 and requires a shortname on update. Every
            // update therefore moves the pattern to index 0.
            dao.update(pattern, query, conn);
        } catch (ValidationException e) {
            throw newException(
                    "Could not update procuration supplement" + e);
        }
        // Create response.
        return AbstractDao.toMap(pattern);
    }

    /**
     * Stores the position of each pattern in the given list as its index.
     *
     * @param order      the pattern IDs in the new order.
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws ServiceException  if anything goes wrong with the service.
     * @throws SQLException      if anything goes wrong with the database.
     */
    private final void reorderPatterns(List<Long> order,
                                        RequestContext reqContext,
                                        Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        // Reordering needs the same permission as updating a single pattern.
        requirePermission(
                "welroren.secsignid.rest.signatureportal.v1." +
                "SPProcuration.updateProcurationAbbreviation");
    	
    	Logger.debug("Update signature portal procuration abbreviation pattern order.");

    	// A missing or empty order list changes nothing.
    	if (CollectionUtil.isNotEmpty(order)) {
    		ProcurationDao dao = new ProcurationDao(reqContext, getDatabase());

    		// The first id in the list gets index 0, the next 1, and so on. For example, order
    		// [12, 5, 9] stores 12→0, 5→1, 9→2.
    		Long index = new Integer(0).longValue();

    		for (Long procurationId : order) {
    			// Each row is matched by id within the current organization. Patterns not in the
    			// list keep their previous index.
    			WflProcurePttrn where = new WflProcurePttrn();
    			where.setId(procurationId);
    			where.setOrgId(getOrgId());
    			WflProcurePttrn what = new WflProcurePttrn();
    			what.setProcurePttrnIndex(index++);

    			try {
    				dao.update(what, where, conn);
    			} catch (ValidationException e) {
    				// A failing update ends the loop; ids after it are not updated.
    				throw newException("Cannot update procuration abbreviation pattern order", e);
    			}
    		}
    	}
    }
    
    /**
     * Replaces the generic group assignments of a pattern.
     *
     * @param patternId  the database record ID of the one pattern to be updated.
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @return a result map suitable to be processed by the REST library such
     *         that it provides for XML or JSON representation.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final Map<String, Object> updateGroups(Long patternId,
                                                                RequestContext reqContext,
                                                                Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        // A missing or empty genericgroupids list removes all assignments and adds none.
        List<Long> groupIds =
                 getLongListParam("genericgroupids");
        // Fetch the pattern of the current organization.
        WflProcurePttrn pattern =
                findPattern(patternId, reqContext, conn);
        // The loaded pattern's id is used for the delete and the inserts, so a pattern that
        // findPattern cannot load for the current organization is not reassigned.
        Long orgPatternId = pattern.getId();
        GenericGroupRefDao dao = new GenericGroupRefDao(reqContext,
                                                                          getDatabase());
        // Delete existing assignments.
        dao.deleteByPatternId(orgPatternId, conn);
        // Add new assignments.
        if (CollectionUtil.isNotEmpty(groupIds)) {
            for (Long groupId : groupIds) {
                dao.insert(orgPatternId, groupId, conn);
            }
        }
        // The pattern is reloaded after the reassignment, and the response is built from the
        // stored state.
        return AbstractDao.toMap(findPattern(patternId, reqContext, conn));
    }

    /**
     * Deletes patterns once the user is allowed to do this.
     *
     * @param patternIdList the database record IDs of the patterns to be deleted.
     * @param reqContext    the current <tt>RequestContext</tt> object.
     * @param conn          the current database connection.
     * @throws WorkflowException if anything goes wrong with the workflow.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    private final void deletePatterns(Long[] patternIdList,
                                       RequestContext reqContext,
                                       Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        // The permission check comes first, so an unpermitted caller gets 403 even for an empty id
        // list.
        if (!hasPermission(
                "welroren.secsignid.rest.signatureportal.v1." +
                "SPProcuration.deleteProcurationAbbreviation")) {
            throw new WorkflowException(
                    "User '" + session.getUserName() + "' is not allowed to delete " +
                    "procuration supplement.",
                    403);
        }
        // A null or empty id list deletes nothing.
        if (patternIdList == null || patternIdList.length < 1) {
            return;
        }
        // Get DAO.
        ProcurationDao pdao = new ProcurationDao(reqContext,
                                                                             getDatabase());
        GenericGroupRefDao ggdao =
                new GenericGroupRefDao(reqContext, getDatabase());
        // Patterns are handled one at a time. An exception stops the loop, and patterns processed
        // before it stay deleted.
        for (Long patternId : patternIdList) {
            // Fetch pattern procuration data.
            WflProcurePttrn pattern =
                    findPattern(patternId, reqContext, conn);
            // Remove associated generic group assignments.
            ggdao.deleteByPatternId(patternId, conn);
            // Delete pattern.
            pdao.delete(pattern, conn);
        }
    }

    /**
     * Loads a pattern by id within the current organization. A null id is rejected with status 400
     * before the DAO is used.
     */
    private final WflProcurePttrn findPattern(Long pattId,
                                               RequestContext reqContext,
                                               Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        if (pattId == null) {
            throw badRequest(
                    "Cannot get procuration suplement " +
                    "pattern. procAbbrvId is null.");
        }
        Long orgId = getOrgId();
        ProcurationDao dao = new ProcurationDao(reqContext,
                                                                            getDatabase());
        return dao.load(pattId, orgId, conn);
    }

    /**
     * Builds a pattern from the request parameters for the current organization. A shortname is
     * always required; the optional flag only relaxes the display name.
     */
    private final WflProcurePttrn buildPattern(boolean optional)
            throws WorkflowException {
        String shortname =
                 getParameter(
                        new String[]{"shortname"});
        if (StringUtils.isEmpty(shortname)) {
            throw badRequest(
                    "Shortname for procuration supplement is null.");
        }
        WflProcurePttrn pattern =
                new WflProcurePttrn();
        pattern.setOrgId(getOrgId());
        pattern.setShortName(shortname);
        String displayName =
                 getParameter(
                        new String[]{"displayname"});
        // On update, an empty display name leaves the stored one unchanged.
        if (optional && StringUtils.isEmpty(displayName)) {
            // Marking the field unchanged keeps the stored display name on update. Setting an
            // empty value would overwrite it.
            AbstractDao.setFieldsNotToSet(pattern, List.of("displayName"));
        } else {
            pattern.setDisplayName(displayName);
        }
        // Set the index to 0, so the pattern appears at the top of the list.
        pattern.setProcurePttrnIndex(0L);
        return pattern;
    }

    /**
     * This resource uses the base page name.
     */
    @Override
    public String getResourceUrl(RequestContext reqContext,
                               Connection conn) {
        return super.getResourceUrl(reqContext, conn);
    }

    @Override
    public StringBuilder render() {
        // Pre-check HTML format.
        if (getRequestType() == 1) {
            return buildDetailsHtml();
        } else {
            return buildListHtml();
        }
    }

    /**
     * Builds the HTML details of one pattern including its generic groups.
     *
     * @return HTML output for one pattern.
     */
    private final StringBuilder buildDetailsHtml() {
        StringBuilder html = loadPattern(
                "pattern/pattern_procuresppl_details.html");
        // Replace header placeholders.
        StringUtils.replaceTokens(html, toPlaceholderMap(responseData));
        // The group list is rendered from the "genericgroups" entry, which is null when the
        // pattern has no groups.
        StringBuilder items =
                PatternRenderer.buildGenericGroupsList(this,
                                                                (Map)
                                       responseData.get("genericgroups"));
        Map<String, String> repPlchMap = new HashMap<String, String>();
        repPlchMap.put("%genUserGroupListHeader%",
                        localize("50011875"));
        repPlchMap.put("%assignGenUserGroupHeader%",
                        localize("50010799"));
        // The group-list placeholders are replaced in the list itself before it is put into the
        // page. The earlier pass over the page with the response data never sees them.
        StringUtils.replaceEverywhere(items, repPlchMap, false);
        // Replace list placeholder.
        repPlchMap =
                Collections.singletonMap("%genericgroupsitem%",
                                          items.toString());
        return StringUtils.replaceEverywhere(html, repPlchMap, false);
    }

    /**
     * Builds a table with a list of pattern supplements.
     *
     * @return list of pattern supplements as table.
     */
    private final StringBuilder buildListHtml() {
        // The list is rendered from responseData, keyed by pattern id, under the name
        // "procuresppl".
        return renderList(responseData, "procuresppl", true);
    }

}
