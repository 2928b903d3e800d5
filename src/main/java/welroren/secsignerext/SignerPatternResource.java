package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Lists, creates, updates and deletes workflow signer patterns.
 */
public class SignerPatternResource extends SignaturePortalBase {
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(RequestContext req, Connection connection)
			throws SQLException, ServiceException, WorkflowException {
		Long templateId = getLongParameter("Template");
		if(getRequestType() == 0 || (getRequestType() == 2 && templateId != null)) {	// list signer patterns
			responseData = listSignerPatterns(templateId, req, connection);
		} else if(getRequestType() == 1) {	// get signer pattern details
			responseData = getPatternDetails(getPathSegmentAsLong(0), req, connection);
		} else if(getRequestType() == 4) {	// list signer patterns for workflow step
			Long portfolioId = getLongParameter("Portfolio");	// get the portfolio ID
			Long workflowStepId = getLongParameter("WorkflowStep");	// get the ID of the workflow step
			if(portfolioId != null && workflowStepId != null)
				responseData = listPatternsForWorkflowStep(portfolioId, workflowStepId, req, connection);
			else
				throw badRequest();
		} else
			throw methodNotAllowed();
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(RequestContext req, Connection connection)
			throws SQLException, ServiceException, WorkflowException {
		if(getRequestType() == 0) {	// create new signer pattern or change the order
			if(hasParameter("order"))
				updatePatternOrder(getLongListParam("order"), req, connection);
			else
				responseData = createPattern(req, connection);
		} else if(getRequestType() == 1) {	// update signer pattern
			updatePattern(getPathSegmentAsLong(0), req, connection);
		} else
			throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext req, Connection connection)
			throws SQLException, ServiceException, WorkflowException {
		if(getRequestType() == 1) {	// delete signer pattern
			deletePatterns(getIdsFromPath(0).toArray(new Long[0]), req, connection);
		} else
			throw methodNotAllowed();
		
	}
	
	/**
	 * List all patterns or get list of patterns for a call with a given context
	 *
	 * @param templateId The optional template ID
	 * @param req The request context
	 * @param connection The database connection
	 * @return A list of details about all signer patterns or a list of those which are connected to the given context
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException Thrown in case of any general api error
	 * @throws WorkflowException thrown in case of an error
	 */
	private Map<String, Object> listSignerPatterns(Long templateId, RequestContext req, Connection connection) throws SQLException, ServiceException, WorkflowException {
		getAccessChecker().checkWorkflowRights(templateId, getLongParameter(new String[]{"portfolioid"}), getLongParameter(new String[]{"workflowstepid"}), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows");
		
		if(hasParameter("context"))
			return listPatternsForContext(getParameter(new String[]{"context"}), req, connection);
		else
			return listAllSignerPatterns(req, connection);
	}
	
	
	/**
	 * Get list of signature portal signer pattern.
	 *
	 * @param req The request context
	 * @param connection The db connection
	 * @return List of signer pattern which can be used at this workflow config. Other signer pattern are filtered.
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException Thrown in case of any general api error
	 * @throws WorkflowException thrown in case of an error
	 */
	private Map<String, Object> listAllSignerPatterns(RequestContext req, Connection connection) throws SQLException, ServiceException, WorkflowException {
		Logger.info("Get list of signature portal signer pattern.");
		// find existing pattern
		SignerPatternDao dao = new SignerPatternDao(req, getDatabase());
		WrkflSgnrPattern pattern = new WrkflSgnrPattern();
		pattern.setOrderBy("workflowContextId, wrkflContextIndex ASC");
		pattern.setOrgId(getOrgId());
		List<WrkflSgnrPattern> allPatterns = dao.findByExample(pattern, connection);
		// prepare result map
		Map<String, Object> returnValue = new LinkedHashMap<>();
		if(allPatterns.isEmpty())
			return returnValue;
		WorkflowConf orgConfig = loadWorkflowConf(getOrgId(), req, connection);
		String sessionLanguage = getLanguage();
		for(WrkflSgnrPattern tempPattern : allPatterns) {	// fill detail map
			ActionTypeDao actionTypeDao = new ActionTypeDao(req, null);
			List<WflActionOption> options = actionTypeDao.getActionOptions(tempPattern.getWorkflowActionId(), connection);
			// only return patterns which use action types that are allowed by the workflow config
			if(options.stream().map(WflActionOption::getWflActionTypeId).allMatch(id -> orgConfig.isFlagEnabledFromSecond(id.intValue()))) {
				returnValue.put(tempPattern.getId().toString(), patternToMap(tempPattern, sessionLanguage, req, connection));
			} else {
				String actionTypeIdString = options.stream().map(WflActionOption::getWflActionTypeId).map(Object::toString).collect(Collectors.joining(", "));
				Logger.info("Filter out workflow signer pattern as it uses a workflow action type ("+actionTypeIdString+") which is not allowed by the workflow config.");
			}
		}
		return returnValue;
	}
	
	/**
	 * Get list of signer patterns for a call with a given context
	 *
	 * @param context The given context
	 * @param req The request context
	 * @param connection The db connection
	 * @return A list of details about all signer patterns which are connected to the given context
	 * @throws WorkflowException thrown if the context does not exist
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException thrown in case of any general api error
	 */
	private Map<String, Object> listPatternsForContext(String context, RequestContext req, Connection connection) throws WorkflowException, SQLException, ServiceException {
		// determine context ID
		if(StringUtils.isEmpty(context)) {
			Logger.info("Get list of signature portal signer pattern which are not connected to a context.");
			return listPatternsForContextId(null, req, connection);
		}
		Logger.info("Get list of signature portal signer pattern for context "+context);
		WorkflowContext wrkflContext = new WorkflowContextDao(req, getDatabase()).findByName(context, getOrgId(), connection);
		if(wrkflContext != null) {
			return listPatternsForContextId(wrkflContext.getId(), req, connection);
		} else {
			throw new WorkflowException("Could not find a context with name '"+context+"'.", 404, context);
		}
	}

	/**
	 * Get list of signature portal signer pattern for the given context
	 *
	 * @param workflowContextId The context ID.
	 * @param req The request context
	 * @param connection The db connection
	 * @return List of signer pattern which can be used at this workflow config for given context. Other signer pattern are filtered.
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException thrown in case of any general api error
	 * @throws WorkflowException thrown in case of an error
	 */
	private Map<String, Object> listPatternsForContextId(Long workflowContextId, RequestContext req, Connection connection) throws SQLException, ServiceException, WorkflowException {
		Logger.info("Get list of signature portal signer pattern");
		// prepare result map
		Map<String, Object> returnValue = new LinkedHashMap<>();
		// find existing pattern
		SignerPatternDao dao = new SignerPatternDao(req, getDatabase());
		WrkflSgnrPattern pattern = new WrkflSgnrPattern();
		pattern.setOrderBy("wrkflContextIndex ASC");
		pattern.setOrgId(getOrgId());
		if(workflowContextId == null)
			pattern.setNullColumns(new String[]{"WorkflowContextId"});
		else
			pattern.setWorkflowContextId(workflowContextId);
		List<WrkflSgnrPattern> allPatterns = dao.findByExample(pattern, connection);
		if(allPatterns.isEmpty())
			return returnValue;
		WorkflowConf orgConfig = loadWorkflowConf(getOrgId(), req, connection);
		String sessionLanguage = getLanguage();
		// load the context
		WorkflowContextDao workflowContextDao = new WorkflowContextDao(req, getDatabase());
		WorkflowContext context = workflowContextId == null ? null : workflowContextDao.load(workflowContextId, getOrgId(), connection);
		ActionTypeDao actionTypeDao = new ActionTypeDao(req, null);
		for(WrkflSgnrPattern tempPattern : allPatterns) {	// fill detail map
			if(actionTypeDao.getActionOptions(tempPattern.getWorkflowActionId(), connection).stream().map(WflActionOption::getWflActionTypeId).allMatch(id -> orgConfig.isFlagEnabledInContext(context, id.intValue()))) {
				returnValue.put(tempPattern.getId().toString(), patternToMap(tempPattern, sessionLanguage, req, connection));	// only return patterns whose action types are allowed by the context and the workflow config
			} else {
				Logger.info("Signer Pattern is filtered. ActionType used which is not allowed by context and workflow config.");
			}
		}
		return returnValue;
	}
	
	/**
	 * List possible signer pattern to select them for a workflow step.
	 * 
	 * This gives only those pattern back which will also be usable in the context of the portfolio.
	 *
	 * @param portfolioId The portfolio or folder ID.
	 * @param workflowStepId The workflow step ID.
	 * @param req The request context
	 * @param connection The db connection
	 * @return A list of details about all signer patterns which are connected to the given context
	 * @throws WorkflowException thrown in case of an error
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException thrown in case of any general api error
	 */
	private Map<String, Object> listPatternsForWorkflowStep(Long portfolioId, Long workflowStepId, RequestContext req, Connection connection) throws WorkflowException, SQLException, ServiceException {
		// check workflow step and folder
		checkPortfolioStepRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList");		
		// find matching pattern for the context of the portfolio
		return listPatternsForContextId(loadPortfolio(portfolioId, false).getWorkflowContextId(), req, connection);
	}
	
	/**
	 * Get detailed information about a certain signer pattern
	 *
	 * @param patternId The ID of the requested signer pattern
	 * @param req The request context
	 * @param connection The db connection
	 * @return Details about a signer pattern or an error
	 * @throws WorkflowException thrown in case of any signer pattern
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException thrown in case of any general API error
	 */
	private Map<String, Object> getPatternDetails(Long patternId, RequestContext req, Connection connection) throws WorkflowException, SQLException, ServiceException {
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails");
		Logger.info("Get details of signature portal signer pattern with ID '"+patternId+"'");
		SignerPatternDao dao = new SignerPatternDao(req, getDatabase());
		WrkflSgnrPattern pattern = null;
		try {
			pattern = dao.findById(patternId, connection);
		} catch(Exception ex) {
			throw newException("Cannot load WrkflSgnrPattern " + patternId, ex);
		}
		if(pattern == null)
			throw notFound("WrkflSgnrPattern", patternId);
		return patternToMap(pattern, getLanguage(), req, connection);
	}
	
	/**
	 * Create a new signer pattern
	 *
	 * @param req The request context
	 * @param connection The db connection
	 * @return Details about the newly created signer pattern or an error
	 * @throws WorkflowException thrown in case of any signer pattern
	 * @throws ServiceException thrown in case of any general API error
	 * @throws SQLException thrown in case of any SQL error
	 */
	private Map<String, Object> createPattern(RequestContext req, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern");
		Logger.info("Create new signature portal signer pattern");
		SignerPatternDao dao = null;
		WrkflSgnrPattern pattern = null;
		// create signer pattern from given parameters
		try {
			pattern = buildPattern(false, null, req, connection);
		} catch(ValidationException | ServiceException | WorkflowException | SQLException ex) {
			throw new WorkflowException(ex.getMessage(), 400, ex);
		}
		// save the pattern
		try {
			dao = DaoFactory.getDao(SignerPatternDao.class);
			dao.insert(pattern, connection);
		} catch (ValidationException e) {
			throw newException("Cannot insert workflow signer pattern", e);
		}
		// return result
		return patternToMap(pattern, getLanguage(), req, connection);
	}

	/**
	 * Update an existing signer pattern
	 *
	 * @param patternId The ID of the updated signer pattern
	 * @param req The request context
	 * @param connection The db connection
	 * @throws WorkflowException thrown in case of any signer pattern
	 * @throws ServiceException thrown in case of any general API error
	 * @throws SQLException thrown in case of any SQL error
	 */
	private void updatePattern(Long patternId, RequestContext req, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern");
		Logger.info("Update signature portal signer pattern with ID '"+patternId+"'");
		SignerPatternDao dao = null;
		WrkflSgnrPattern oldPattern = null;
		WrkflSgnrPattern pattern = null;
		// find existing pattern
		try {
			dao = DaoFactory.getDao(SignerPatternDao.class);
			oldPattern = dao.findById(patternId, connection);
		} catch(Exception ex) {
			throw newException("Cannot load WrkflSgnrPattern " + patternId, ex);
		}
		if(oldPattern == null)
			throw notFound("WrkflSgnrPattern", patternId);
		// create comparison object
		WrkflSgnrPattern oldValue = new WrkflSgnrPattern();
		oldValue.setId(patternId);
		// set new updated values
		try {
			pattern = buildPattern(true, oldPattern, req, connection);
		} catch(ValidationException | ServiceException | WorkflowException | SQLException ex) {
			throw new WorkflowException(ex.getMessage(), 400, ex);
		}
		// save the pattern
		try {
			DaoFactory.getDao(SignerPatternDao.class).update(pattern, oldValue, connection);
		} catch (ValidationException e) {
			throw newException("Cannot update workflow signer pattern", e);
		}
	}
	
	/**
	 * Update the order of signer patterns
	 *
	 * @param ids The IDs of all signer patterns in the desired order
	 * @param req The request context
	 * @param connection The db connection
	 * @throws WorkflowException thrown in case of any signer pattern
	 * @throws ServiceException thrown in case of any general API error
	 * @throws SQLException thrown in case of any SQL error
	 */
	private void updatePatternOrder(List<Long> ids, RequestContext req, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern");
		Logger.info("Update signature portal signer pattern order.");
		// check, if to do order
		if(!CollectionUtil.isNotEmpty(ids))
			return;
		// store the new order
		SignerPatternDao dao = new SignerPatternDao(req, getDatabase());
		int index = 0;
		for(Long id : ids) {
			// create comparison object
			WrkflSgnrPattern oldValue = new WrkflSgnrPattern();
			oldValue.setId(id);
			// set new updated values
			WrkflSgnrPattern newValue = new WrkflSgnrPattern();
			newValue.setWrkflContextIndex(Long.valueOf(index++));
			// save the new index
			try {
				dao.update(newValue, oldValue, connection);
			} catch (ValidationException e) {
				throw newException("Cannot update workflow signer pattern order", e);
			}
		}
	}
	
	/**
	 * Delete one or multiple signer pattern
	 *
	 * @param ids The IDs of the deleted signer patterns
	 * @param req The request context
	 * @param connection The db connection
	 * @throws WorkflowException thrown in case of an error
	 * @throws ServiceException thrown in case of any general API error
	 * @throws SQLException thrown in case of any SQL error
	 */
	private void deletePatterns(Long[] ids, RequestContext req, Connection connection) throws ServiceException, SQLException, WorkflowException {
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern");
		Logger.info("Delete signature portal signer pattern with ID '"+Arrays.toString(ids)+"'");
		// delete the signer patterns and all references
		SignerPatternDao dao = new SignerPatternDao(req, getDatabase());
		for(Long id : ids) {
			dao.deleteWithReferences(id, connection);
		}
	}
	
	/**
	 * Build a signer pattern from the request parameters.
	 *
	 * @param isUpdate true, if for update, false if for creation
	 * @param oldPattern the old pattern or null in create case
	 * @param req The request request context
	 * @param connection The db connection
	 * @return The created signer pattern
	 * @throws WorkflowException thrown in case of any signer pattern
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ValidationException Thrown in case of any missing or wrong parameter
	 * @throws ServiceException thrown in case of any general API error
	 */
	private WrkflSgnrPattern buildPattern(boolean isUpdate, WrkflSgnrPattern oldPattern, RequestContext req, Connection connection) throws WorkflowException, SQLException, ServiceException, ValidationException {
		WrkflSgnrPattern pattern = new WrkflSgnrPattern();
		pattern.setOrgId(getOrgId());
		pattern.setActive(Boolean.TRUE);	// activate
        pattern.setWrkflContextIndex(isUpdate ? oldPattern.getWrkflContextIndex() : Long.valueOf(0));
		
		pattern.setShortName(getParameter(new String[]{"signerpatternname"}));
        if (StringUtils.isEmpty(pattern.getShortName()))
            throw new WorkflowException("No name for signer pattern given.", 400);
        
        // set the context
        List<String> warnings = new ArrayList<>();
        String ctxString = getParameter("workflowcontext");
        if(!StringUtils.isEmpty(ctxString)) {
        	WorkflowContext context = new WorkflowContextDao(req, getDatabase()).load(Long.valueOf(ctxString), getOrgId(), connection);
        	if(context != null)
        		pattern.setWorkflowContextId(context.getId());
        }
        // on update, clear the context if none is given
        Long ctxIndex = pattern.getWorkflowContextId();
        if(isUpdate && ctxIndex == null)
        	warnings.add("workflowContextId");
        
        // set the context index
        String indexString = getParameter(new String[]{"wrkflcontextindex"});
        if(!StringUtils.isEmpty(indexString)) {
            pattern.setWrkflContextIndex(Long.valueOf(indexString));
        }
        
        // check the signer type
        String signerTypeId = getParameter("wflsignertype");
        if (!StringUtils.isEmpty(signerTypeId))
            pattern.setWflSignerType(Integer.valueOf(signerTypeId)); 
        else if(!hasParameter("placeholder") && !hasParameter("workflowstarterplaceholder"))
            throw new WorkflowException("The workflow signer type id is null.", 400);
        if(hasParameter("placeholderextern"))
			pattern.setPlaceHolderExtern(Boolean.valueOf(getParameter("placeholderextern")));
        if(hasParameter("placeholder")) {
			if(Boolean.parseBoolean(getParameter("placeholder")))
				pattern.setWflSignerType(Integer.valueOf(SignerType.PLACEHOLDER.getTypeId()));
        }
        if(hasParameter("workflowstarterplaceholder")) {
			if(Boolean.parseBoolean(getParameter("workflowstarterplaceholder")))
				pattern.setWflSignerType(Integer.valueOf(SignerType.WORKFLOW_STARTER_PLACEHOLDER.getTypeId()));
        }
        // set the inform type
        if(hasParameter("sgnpatinformtypeid"))
			pattern.setSgnPatInformTypeId(getLongParameter("sgnpatinformtypeid"));
        
        // only placeholders can be external
        Integer signerTypeEnum = pattern.getWflSignerType();
        if(signerTypeEnum != null && signerTypeEnum.intValue() != SignerType.PLACEHOLDER.getTypeId())
			pattern.setPlaceHolderExtern(Boolean.FALSE);
        
        ActionDao actionDao = new ActionDao(RequestContext.getCurrent(), null);
        Triple<List<Long>, List<Long>, List<Long>> actionTypesAndAccess = parseActionParameters();
		List<Long> wrkflActionAccessIds = actionTypesAndAccess.getFirst();
		List<Long> actionTypeIds = actionTypesAndAccess.getSecond();
		List<Long> sigAppIds = actionTypesAndAccess.getThird();
		Long workflowActionId;
		try {
			// create and insert a WorkflowAction
			workflowActionId = actionDao.create(wrkflActionAccessIds, actionTypeIds, sigAppIds, connection);
		} catch (ValidationException e) {
			throw new SQLException("Can't create WorkflowAction: " + e.getMessage(), e);
		}
		// on update, point the old pattern to the new workflow action so that the old workflow action can be deleted
		if(isUpdate) {
			WrkflSgnrPattern old = new WrkflSgnrPattern();
			old.setId(oldPattern.getId());
	        WrkflSgnrPattern temp = new WrkflSgnrPattern();
	        temp.setWorkflowActionId(workflowActionId);	// workflow action entry
	        SignerPatternDao oldDao = new SignerPatternDao(req, getDatabase());
	        try {
	            oldDao.update(temp, old, connection);
	        } catch (ValidationException e) {
	            throw newException("Cannot update workflow signer pattern to null the fk to workflowaction", e);
	        }
	        // delete the old workflow action
	        actionDao.deleteAction(oldPattern.getWorkflowActionId(), connection);
		}
        pattern.setWorkflowActionId(workflowActionId);
        
        // Check if the signer can select the access protection alternative
        boolean signerSelectAccess = "1".equals(getParameter("signerselectaccess"));
        pattern.setSignerSelectAccess(Boolean.valueOf(signerSelectAccess));
        // Check if the signer can select the signature approval alternative
        boolean signerSelectAction = "1".equals(getParameter("signerselectaction"));
        pattern.setSignerSelectAction(Boolean.valueOf(signerSelectAction));
        // Check if the access protection has to equal the signature approval
        boolean accessEqualsSigApp = Boolean.parseBoolean(getParameter("accessequalssigapp"));
		pattern.setAccessEqualsSigApp(Boolean.valueOf(accessEqualsSigApp));
        
		// validate access type and sig app type combination
		if(accessEqualsSigApp) {
			// make sure signature approval count matches the access alternatives
			int comboCount = wrkflActionAccessIds.size();
			int sigApprovalCount = sigAppIds.size();
			// compare access with signature approval
			if(comboCount != sigApprovalCount)
				throw new WorkflowException("The access protection method should be the same as the signature approval method, but there are "+comboCount+" access protections and "+sigApprovalCount+" signature approvals.");
			// compare access with signature approval
			for(int index = 0;index<wrkflActionAccessIds.size();index++) {
				// check ids
				if(wrkflActionAccessIds.get(index).intValue() != sigAppIds.get(index).intValue())
					throw new WorkflowException("The access protection method should be the same as the signature approval method, but the alternative "+(index + 1)+" has a access protections of type \""+ActionTypeNames.getName(wrkflActionAccessIds.get(index).intValue())+"\" and a signature approval of type  \""+ActionTypeNames.getName(sigAppIds.get(index).intValue())+"\"");
			}
			// check that it only allows the starter
			if (signerSelectAccess)
				throw new WorkflowException("The access protection method should be the same as the signature approval method, but in this case the person who selects the access protection alternative must be the starter.", 400);
			// check that it only allows the starter
			if (signerSelectAction)
				throw new WorkflowException("The access protection method should be the same as the signature approval method, but in this case the person who selects the signature approval alternative must be the starter.", 400);
			// check if all actions are equal
			if(actionTypeIds.stream().distinct().count() != 1) {
				throw new WorkflowException("The access protection method should be the same as the signature approval method, but in this case only one action type is allowed but "+actionTypeIds.stream().distinct().count()+" actions are currently selected.", 400);
			}
		}

		// check if the external signer tries to sign locally
		if(signerTypeEnum != null && (signerTypeEnum.intValue() == SignerType.EXTERNAL_SIGNER.getTypeId() || (signerTypeEnum.intValue() == SignerType.PLACEHOLDER.getTypeId() && BooleanUtil.isTrue(pattern.getPlaceHolderExtern())))) {	// either external signer or external placeholder
		    // disallow signing locally with a server certificate (action type 3)
		    if (actionTypeIds.stream().anyMatch(id -> id.intValue() == 3))
	            throw new WorkflowException("An external signer cannot sign locally at this server with a server certificate.", 493);
		}
		// users may only use access type 1
        if (signerTypeEnum != null && signerTypeEnum.intValue() == SignerType.USER.getTypeId() && wrkflActionAccessIds.stream().anyMatch(id -> id.intValue() != 1)) {
            throw new WorkflowException(localize("71000360"), 400);
        }
        
        // check if the signer must set a note
        pattern.setMustSetNote(Boolean.valueOf(getParameter("mustsetnote")));
        pattern.setNote(getParameter("note"));
        if(isUpdate && StringUtils.isEmpty(pattern.getNote()))
			warnings.add("note");
		if(isUpdate && !warnings.isEmpty())
			pattern.setNullColumns(warnings.toArray(new String[] {}));
		
		return pattern;
	}

	/**
	 * Parse the action alternative parameters.
	 *
	 * @return First list: Access alternatives. Second list: Action types. Third list: Signature approval alternatives.
	 * @throws WorkflowException thrown in case of any signer pattern
	 */
	private Triple<List<Long>, List<Long>, List<Long>> parseActionParameters() throws WorkflowException {
        List<Long> wrkflActionAccessIds = new LinkedList<>();
        List<Long> actionTypeIds = new LinkedList<>();
        List<Long> sigAppIds = new LinkedList<>();
        // load the option for the workflow action
        if(getParameter("wflactiontypeid") != null && getParameter("wrkflsigapprovalid") != null) {
            actionTypeIds.add(Long.valueOf(getParameter("wflactiontypeid")));
            sigAppIds.add(Long.valueOf(getParameter("wrkflsigapprovalid")));
        } else {
            int index = 0;
            while(getParameter("wflactiontypeid" + index) != null && getParameter("wrkflsigapprovalid" + index) != null) {
            	actionTypeIds.add(Long.valueOf(getParameter("wflactiontypeid" + index)));
            	sigAppIds.add(Long.valueOf(getParameter("wrkflsigapprovalid" + index)));
            	index++;
            }
        }
        // at least one action type and signature approval is required
        if (actionTypeIds.isEmpty() || sigAppIds.isEmpty())
            throw new WorkflowException("The workflow action type id or the sig approval type id is null.", 400);
        // load the access for the workflow action
		if(getParameter("wrkflstepaccessid") != null) {
			wrkflActionAccessIds.add(Long.valueOf(getParameter("wrkflstepaccessid")));
		} else {
			int index = 0;
            while(getParameter("wrkflstepaccessid" + index) != null) {
            	wrkflActionAccessIds.add(Long.valueOf(getParameter("wrkflstepaccessid" + index)));
            	index++;
            }
		}
		// at least one access protection is required
		if(wrkflActionAccessIds.isEmpty())
            throw new WorkflowException("The workflow access protection type id is null.", 400);
        return Triple.of(wrkflActionAccessIds, actionTypeIds, sigAppIds);
	}
	
	/**
	 * Create a map describing the signer pattern.
	 *
	 * @param pattern the pattern to describe
	 * @param sessionLanguage the preferred language
	 * @param req The request context
	 * @param connection The db connection
	 * @return a map representing the signer pattern
	 * @throws SQLException thrown in case of any SQL error
	 * @throws ServiceException thrown in case of any general API error
	 */
	private Map<String, Object> patternToMap(WrkflSgnrPattern pattern, String sessionLanguage, RequestContext req, Connection connection) throws SQLException, ServiceException {
		// basic values
		Map<String, Object> entryData = AbstractDao.toMap(pattern);
		entryData.put("name", pattern.getShortName());
		entryData.put("signerpatternname", pattern.getShortName());
		// load action map
		ActionTypeDao actionTypeDao = new ActionTypeDao(req, null);
		Long orgUnitId = getOrgId();
		List<WflActionOption> areAllActions = actionTypeDao.getActionOptions(pattern.getWorkflowActionId(), connection);
		List<WflActionOption> uniqueActions = ActionTypeDao.distinctActions(areAllActions);
		
		String actionTypeNames = uniqueActions.stream().map(WflActionOption::getWflActionTypeId).map(id -> ActionUtil.getActionTypeName(id.intValue(), sessionLanguage, orgUnitId)).collect(Collectors.joining(", "));
		String sigAppTypeNames = uniqueActions.stream().map(WflActionOption::getSigApprovalId).map(id -> ActionUtil.getSigApprovalDescription(id, sessionLanguage, orgUnitId)).collect(Collectors.joining(", "));
		String accessTypeNames = areAllActions.stream().map(WflActionOption::getAccessTypeId).distinct().map(id -> ActionUtil.getSigApprovalDescription(id, sessionLanguage, orgUnitId)).collect(Collectors.joining(", "));
		entryData.put("wflactiontypename", actionTypeNames);
		entryData.put("wrkflsigapprovalname", sigAppTypeNames);
		entryData.put("wrkflstepaccessname", accessTypeNames);
		
		String actionTypeIdString = uniqueActions.stream().map(WflActionOption::getWflActionTypeId).map(Object::toString).collect(Collectors.joining(", "));
		String sigAppTypeIdString = uniqueActions.stream().map(WflActionOption::getSigApprovalId).map(Object::toString).collect(Collectors.joining(", "));
		String accessIdString = areAllActions.stream().map(WflActionOption::getAccessTypeId).distinct().map(Object::toString).collect(Collectors.joining(", "));
		entryData.put("wflactiontypeid", actionTypeIdString);
        entryData.put("wrkflsigapprovalid", sigAppTypeIdString);
        entryData.put("wrkflstepaccessid", accessIdString);
        
		// signer type
		entryData.put("wflsignertypename", ActionUtil.getSignerTypeName(pattern.getWflSignerType(), sessionLanguage, orgUnitId));
		// context
		WorkflowContext wflCtx = null;
		if(pattern.getWorkflowContextId() != null) {
			WorkflowContextDao contextDao = new WorkflowContextDao(req, getDatabase());
			wflCtx = contextDao.load(pattern.getWorkflowContextId(), orgUnitId, connection);
		}
		// informtypeid
		entryData.put("sgnpatinformtypeid", pattern.getSgnPatInformTypeId());
		if (wflCtx != null) {
			entryData.put("contextname", wflCtx.getName());
			entryData.put("contextid", wflCtx.getId());
		} else {
			entryData.put("contextname", null);
			entryData.put("contextid", null);
		}		
		
		return entryData;
	}

    @Override
    public String getResourceUrl(RequestContext req, Connection connection) {
        return super.getResourceUrl(req, connection);
    }

    @Override
    public StringBuilder render() {
        StringBuilder content = new StringBuilder(loadPattern("pattern/pattern_workflow_signer_pattern_create_update_dialog.html"));
        if(getRequestType() == 1) {
	        content.append(loadPattern("pattern/pattern_workflow_signer_pattern_details.html"));
	        StringUtils.replaceTokens(content, toPlaceholderMap(responseData), true);
        } else {
	        content.append(renderList(responseData, "workflow_signer_pattern", true));
        }
        return content;
    }
    
}
