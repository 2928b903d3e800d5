/*
 * Reads the action options stored for a workflow action and reduces them to single type ids.
 * getActionOptions queries the store with a sample that carries only the action id. The typed
 * getters then demand exactly one distinct result and throw IllegalAccessError when there are none
 * or several. hasMultipleActionOptions counts matches instead of loading them, and
 * getActionIdsForSignerPatterns reads an org's signer patterns through the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WrkflSgnrPattern;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowActionOptionResolver
{
	/**
	 * Used only for the signer-pattern lookup; the option queries go through optionStore.
	 */
	@Injected
	private Connection connection;
	
	@Injected
	private WflActionOptionStore optionStore;
	
	/**
	 * Reduces the options with ActionTypeDao.distinctActions. Exactly one option must remain, and
	 * its action type id is returned and logged with its name.
	 */
	@NotNull
	public Long getActionTypeId(@NotNull Long workflowActionId) throws SecSignException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
		List<WflActionOption> typeIds = ActionTypeDao.distinctActions(getActionOptions(workflowActionId));
		
		if (typeIds.isEmpty())
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
		
		if (typeIds.size()!=1)
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflActionTypeIds should be called.");
		
		Long id = typeIds.get(0).getWflActionTypeId();
		
		Logger.debug("Received ActionTypeId " + ActionCodeUtil.getActionTypeName(id.intValue()) + " (" + id + ") for WorkflowActionId " + workflowActionId);
		
		return id;
	}
	
	/**
	 * Collects non-null action ids in pattern order and keeps the first occurrence of each. For
	 * example, patterns with ids 4, null, 4, 7 give [4, 7].
	 */
	final List<Long> getActionIdsForSignerPatterns(@NotNull Long orgId) throws SQLException
	{
		Objects.requireNonNull(orgId, "Cannot retrieve actionIDs for signer patterns. Given orgID must not be null.");
		List<WrkflSgnrPattern> patterns = DaoFactory.getDao(SignerPatternDao.class).findByOrg(orgId, connection);
		List<Long> actionIds = new ArrayList<>();
		
		for (WrkflSgnrPattern pattern : patterns)
		{
			Long actionId = pattern.getWorkflowActionId();
			
			if (actionId != null && !actionIds.contains(actionId))
				actionIds.add(actionId);	
		}
		
		return actionIds;
	}
	
	/**
	 * Query by example: only the action id is set, and rows are sorted by dfltAlternative
	 * descending, so higher values come first.
	 */
	@NotNull
	public List<WflActionOption> getActionOptions(@NotNull Long workflowActionId) throws SecSignException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");
		WflActionOption sample = new WflActionOption();
		sample.setWorkflowActionId(workflowActionId);
		sample.setOrderBy("dfltAlternative DESC");
		return optionStore.findMatching(sample);
	}
	
	/**
	 * Collects the distinct access type ids over all options. Two options with the same access
	 * type give one id and pass; two different ids throw. A null access type counts as one
	 * distinct value.
	 */
	@NotNull
	public Long getAccessTypeId(@NotNull Long workflowActionId) throws SecSignException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");
		List<Long> accessTypeIds = getActionOptions(workflowActionId).stream()
				.map(WflActionOption::getAccessTypeId)
				.distinct()
				.collect(Collectors.toList());
		
		if (accessTypeIds.isEmpty())
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
		
		if (accessTypeIds.size()!=1)
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflAccessTypeIds should be called.");
		
		Long id = accessTypeIds.get(0);
		
		Logger.debug("Received AccessTypeId " + ActionTypeNames.getName(id.intValue()) + " (" + id + ") for WorkflowActionId " + workflowActionId);
		
		return id;
	}
	
	@NotNull
	public Long getSigApprovalTypeId(@NotNull Long workflowActionId) throws SecSignException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");
		// Uses the same distinctActions reduction as getActionTypeId, then reads the signature
		// approval id of the single remaining option.
		List<WflActionOption> sigApprovalIds = ActionTypeDao.distinctActions(getActionOptions(workflowActionId));
		
		if (sigApprovalIds.isEmpty())
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
		
		if (sigApprovalIds.size()!=1)
			throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflSigApprovalTypes should be called.");
		
		Long id = sigApprovalIds.get(0).getSigApprovalId();
		
		// The id is unboxed for the name lookup, so a null approval id fails here.
		Logger.debug("Received SigApprovalId " + ActionTypeNames.getName(id.intValue()) + " (" + id + ") for WorkflowActionId " + workflowActionId);
		
		return id;
	}
	
	/**
	 * Counts every option of the action. Zero throws, and the result is true for two or more.
	 */
	public boolean hasMultipleActionOptions(@NotNull Long workflowActionId) throws SecSignException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");
		WflActionOption sample = new WflActionOption();
		sample.setWorkflowActionId(workflowActionId);
		
		long optionCount = optionStore.countMatches(sample);
		
		if  (optionCount == 0)
			throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
		
		return optionCount > 1;
	}
}
