package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * Delegates one step of a portfolio to a new signer. Checks on the request data run before the
 * signer is added; the group visibility and action permission checks need the created signer, so
 * they run after addStepSigner.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowStepDelegator
{
	@Injected
	private WorkflowConfigService2 workflowConfigService;
	
	@Injected
	private Connection connection;
	
	@Injected
	private WorkflowStepSignerManager stepSignerService;
	
	@Injected
	private WorkflowHistoryUpdater historyUpdater;
	
	@Injected
	private ServerConfig session;
	
	@Injected
	private SameSignerChecker sameSignerChecker;
	
	@Injected
	private PortfolioStatusChecker portfolioPermissionChecker;
	
	@Injected
	private WorkflowAccessChecker accessChecker;
	
	@Injected
	private SignerStepDispatcher signerOptionServiceByMode;
	
	@Injected
	private SignerOptionsService signerOptionServiceByConfig;
	
	@Injected
	private PortfolioStepService stepSignerRepository;
	
	@Injected
	private WorkflowMailer notificationService;
	
	/**
	 * Passed as the only allowed list to the portfolio status check in delegateUser, so delegation
	 * stops there unless that check accepts the portfolio against these two values.
	 */
	public static final int[] permittedRoles = new int[] { 6, 7 };
	
	/**
	 * Convenience overload for a DelegateRequest. No remote host data is available here, so the
	 * history entry gets null host and address.
	 */
	public void delegateUser(Long orgId, Long delegatorId, WorkflPortfolio portfolio, WorkflPfStep step, DelegateRequest request, String actionLang)
			throws ServiceException, WorkflowException, SQLException {
		delegateUser(orgId, delegatorId, portfolio, step, toSignerMap(request), actionLang, null, null);
	}
	
	public void delegateUser(Long orgId, Long delegatorId, WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> valueList, String actionLang, @Nullable String remoteHost, @Nullable InetAddress remoteHostAddress)
			throws ServiceException, WorkflowException, SQLException
	{
		// validate portfolio status and delegating signer
		portfolioPermissionChecker.checkStatusAllowedByLists(portfolio, permittedRoles, null);
		
		//validate step access/sigApproval method
		validateStepAccess(orgId, step, valueList);
		
		// The new signer is built only from these keys. The email address follows the fallback
		// order of getSignerEmail.
		Map<String, Object> signerSettings = new HashMap<>();
		signerSettings.put("signer_type", valueList.get("signer_type"));
		signerSettings.put("name", valueList.get("name"));
		signerSettings.put("emailaddress", getSignerEmail(valueList));
		signerSettings.put("title", valueList.get("title"));
		signerSettings.put("firstname", valueList.get("firstname"));
		signerSettings.put("lastname", valueList.get("lastname"));
		// the mobile number is taken only from the auth phone fields
		signerSettings.put("mobilephonenr", valueList.get("authphonenumber"));
		signerSettings.put("mobilephonenrcountrycode", valueList.get("authphonenumbercountrycode"));
		signerSettings.put("mobilephonenrtrailing", valueList.get("authphonenumbertrailing"));
		// Marks the added signer as a delegate rather than a regular step signer.
		signerSettings.put("isdelegate", true);
		
		Long contactDirGroupId = MapUtil.getLong(valueList, "contactdirgroupid");
		
		// The key is left out entirely when no group id is given. It is never stored as null.
		if (contactDirGroupId != null)
			signerSettings.put("contactdirgroupid", contactDirGroupId);
		
		List<WflPfStepSigner> stepSigners = stepSignerRepository.listStepSignersByIds(step.getId(), portfolio.getId());
		
		// A step with no signers has nobody to replace, so this fails with status 500.
		if (stepSigners.isEmpty())
			throw new WorkflowException("Cannot delegate user for wiorkflow step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'. The workflow step does not have any signer.", 500);
		
		WorkflStepSigner originalSigner = null;
		
		// There is no break, so the last signer matching both conditions wins. If none matches,
		// the first listed signer is used. A signer type id and an access flag count as set above 0.
		for (WorkflStepSigner x : stepSigners) {
			if (BooleanUtil.isGreaterThan(x.getSignerTypeId(), 0) && BooleanUtil.isGreaterThan(x.getAccessFlag(), 0))
				originalSigner = x;
		}
		
		if (originalSigner == null)
			originalSigner = stepSigners.get(0);
		
		WorkflStepSigner newSigner =  stepSignerService.addStepSigner(orgId, delegatorId, step, portfolio.getId(), signerSettings, originalSigner, actionLang, null);
		
		// checking if a user can add a group as a signer to a worflow step of type "delegate"
		if (SignerType.isGroupSigner(newSigner) 
		    && OrgManager.isTenantCached(orgId) 
		    && !OrgTenantHelper.isNotReservedUsername(newSigner.getUserName())) {
			Logger.warn("Group '" + newSigner.getUserName() + "' is invisible to user");
			throw new WorkflowException("Group '" + newSigner.getUserName() + "' either does not exist or you"
					+ " do not have permission to use this group.", 400);
		}
		
		// Action permission checks run only when this server setting is enabled for the
		// organisation. Otherwise any added signer is accepted.
		if (workflowConfigService.isPermissionCheckEnabled(orgId))
		{
			Long actionId = step.getWorkflowActionId();

			// stepActionTypeId must be non-null, because every branch below unboxes it with
			// intValue().
			Long stepActionTypeId = DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(actionId, connection);

			// The name is used only to build the translated error messages.
			String actionTypeName = ActionUtil.getActionTypeName(stepActionTypeId.intValue(), actionLang, orgId);
			
			// Only the first matching branch applies. A signer with a contact group id is checked
			// as a contact directory group, even if it is also a group signer.
			if (SignerType.isUserSigner(newSigner))
			{
				if (!accessChecker.checkUserDataAccess(stepActionTypeId.intValue(), newSigner.getUserName(), orgId))
					throw new WorkflowException("Cannot delegate a workflow-step, because user '" + newSigner.getUserName() + "' is not allowed to perform the chosen action '" + actionTypeName + "'", 400);
			}
			
			else if (newSigner.getContactDirGroupId() != null)
			{
				// getFirst() tells whether access is allowed. getSecond() is the user inside the
				// group who failed, and is used in the message.
				Pair<Boolean, String> contactCheckResult = accessChecker.checkContactDirectoryGroupAccess(stepActionTypeId.intValue(), newSigner.getContactDirGroupId(), orgId);
				
				if (!contactCheckResult.getFirst())
					throw new WorkflowException("Cannot delegate a workflow-step, because user '" + contactCheckResult.getSecond() + "' in contact directory group '" + newSigner.getUserName() + "' is not allowed to perform the chosen action '" + actionTypeName + "'", 400);
			}
			
			else if (SignerType.isGroupSigner(newSigner))
			{
				if (!accessChecker.checkGroupDataAccess(stepActionTypeId.intValue(), newSigner.getUserName(), orgId))
					throw new WorkflowException("Cannot delegate a workflow-step, because group '" + newSigner.getUserName() + "' is not allowed to perform the chosen action '" + actionTypeName + "'", 400);
			}
		}
		
		//validate if newSigner is already in portfolio
		sameSignerChecker.checkSameSignerInPortfolio(portfolio.getId(), step.getId(), orgId);
		
		// Only step signers of this type get option processing. The manager role is checked before
		// the observer role, so it takes precedence when both are set.
		if (newSigner instanceof WflPfStepSigner)
		{
			WflPfStepSigner signer = (WflPfStepSigner)newSigner;
			
			WorkflowConf config = workflowConfigService.getWorkflowConf(orgId);
			
			if (config.isSignerRoleWorkflowManager())
				signerOptionServiceByConfig.process(signer, portfolio.getId());
			else if (config.isSignerRoleWorkflowObserver())
				signerOptionServiceByMode.dispatch(signer, portfolio.getId());
		}
		
		SignerStepChange signerChange = new SignerStepChange(); 
		// Both signers must be WflPfStepSigner instances at this point, or the casts throw
		// ClassCastException before any history is written.
		signerChange.setOldSigner((WflPfStepSigner)originalSigner);
		signerChange.setNewSigner((WflPfStepSigner)newSigner);
		
		HistoryEntry historyEntry = HistoryEntry.forCode(PortfolioState.SIGNER_DELEGATED.getStateId());
		
		// History is written before notifications are sent, so a failure while sending mail leaves
		// the history entry in place.
		historyUpdater.updateHistoryForEvent(portfolio, step, signerChange, historyEntry, null, remoteHost, remoteHostAddress);
		
		List<StepSignerNotification> notifications = new ArrayList<>();
		
		// With note editing set, the two notifications go out only when this step is the
		// portfolio's current step. Without it, they are always sent.
		if (portfolio.getNoteEdit()) {
			if (portfolio.getWorkflPfStepId().equals(step.getId())) {
				notifications.add(new StepSignerNotification(newSigner, portfolio));
				notifications.add(new CheckStepEntry(originalSigner, portfolio, signerChange));
			}
		}
		else {
			notifications.add(new StepSignerNotification(newSigner, portfolio));
			notifications.add(new CheckStepEntry(originalSigner, portfolio, signerChange));
		}
		
		notificationService.sendSignerNotifications(notifications);
	}
	
	
	/**
	 * Validates the access type and signature approval type of a workflow step against other requirements, e.g. from workflow configuration.
	 * 
	 * @param orgId organisation whose workflow configuration is used
	 * @param step step whose action is checked
	 * @param valueList signer data
	 * @throws WorkflowException if a validation against other requirements failed
	 * @throws SQLException if the action types of the step could not be read
	 */
	public void validateStepAccess(Long orgId, WorkflowStep step, Map<String, Object> valueList) throws WorkflowException, SQLException, ServiceException {
		// An empty value map skips every check, including the seal approval rule further down.
		if (CollectionUtil.isEmpty(valueList))
			return; //we cant process any value
		
		// May be null. It is used only in the exception messages.
		String signerName = MapUtil.getString(valueList, "name");//for error and exception messaes
		WorkflowConf wflConfig = workflowConfigService.getWorkflowConf(orgId);
		SignerType2 signerType = new SignerType2(MapUtil.getString(valueList, "signer_type"));
		
		ActionTypeDao dao = DaoFactory.getDao(ActionTypeDao.class);
		
		// Both may be null. A null type skips its own phone check below.
		Long accessType = dao.getAccessTypeId(step.getWorkflowActionId(), connection);
		Long sigApprovalType = dao.getSigApprovalTypeId(step.getWorkflowActionId(), connection);
		
		String emailAddress = getSignerEmail(valueList);
		String phoneNumber = getSignerPhone(valueList);
		
		// external signer requires an email address if the workflow config requires email OTP
		if (StringUtils.isBlank(emailAddress) && signerType.isExternal() && wflConfig.getMailDefaultLangId())
			throw new WorkflowException("Cannot update step access or sig approval for '" + signerName
										+ "' as email OTP is required for access by workflow config but no email address is provided for external signer.", 400);
		// All three phone rules apply only when none of the phone keys yields a parsable number.
		if (StringUtils.isBlank(phoneNumber))
		{
			if (accessType != null && accessType.intValue() == 3)
				throw new WorkflowException("Cannot update step access for '" + signerName
											+ "' as SMS OTP is required for access but no telephone number is provided.", 400);
			
			if (sigApprovalType != null && sigApprovalType.intValue() == 3)
				throw new WorkflowException("Cannot update sig approval for '" + signerName
											+ "' as SMS OTP is required for signature approval but no telephone number is provided.", 400);
			
			// external signer requires a telephone number if the workflow config requires SMS OTP
			if (signerType.isExternal() && wflConfig.getExtMailLanguageId())
				throw new WorkflowException("Cannot update step access or sig approval for '" + signerName
											+ "' as SMS OTP is required for access by workflow config but no telephone number is provided.", 400);
		}
		
		// The source of this id depends on session. In either case it is unboxed for the seal
		// check, so it must be non-null when the config flag is set.
		Long actionTypeId = session.isSupported() ? stepSignerRepository.getActionTypeId(step.getWorkflowActionId()) : DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(step.getWorkflowActionId(), connection);
		
		// seal actions must use the signature approval type configured for seals
		if (wflConfig.isSealApprovalNotTypeOne() && ActionCodeUtil.isSealAction(actionTypeId.intValue()) 
				&& (sigApprovalType == null || sigApprovalType.intValue() != wflConfig.getSettingInt("sig_approval_for_seal")))
		{
			throw new WorkflowException("Workflow signer must approve seal action with "
					+ ActionTypeNames.getName(wflConfig.getSettingInt("sig_approval_for_seal")) + " but "
					+ (sigApprovalType == null ? "no signature approval type" : ActionTypeNames.getName(sigApprovalType.intValue())) + " is configured.", 412);
		}
	}
	
	/**
	 * Extracts the email address of a signer from the given step data. <code>null</code> is possible.
	 */
	@Nullable
	private static String getSignerEmail(Map<String, Object> valueList)
	{
		// Keys are tried in this order, so "emailaddress" takes precedence over "authmail" and
		// then "mail".
		return MapUtil.getString(valueList, "emailaddress", "authmail", "mail");
	}
	
	/**
	 * Extracts the phone number of a signer from the given step data. <code>null</code> is possible.
	 */
	@Nullable
	private static String getSignerPhone(Map<String, Object> valueList)
	{
		// Keys are tried in this order. The result is null when the parser finds no number.
		PhoneNumber phone = PhoneNumberParser.parse(valueList, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
		return phone == null ? null : phone.getNumber();
	}
	
	/**
	 * A request with a user id becomes a "user" signer named by its user name. Otherwise it
	 * becomes an "external" signer named by its email, and only then are the split phone fields
	 * set. Email, phone and name parts are always copied.
	 */
	@NotNull
	public static Map<String, Object> toSignerMap(@NotNull DelegateRequest delegate)
	{
		Map<String, Object> values = new HashMap<>();
		
		if (delegate.getDelegateUserId() != null)
		{
			values.put("signer_type", "user");
			values.put("name", delegate.getDelegateName());
		}
		
		else
		{
			values.put("signer_type", "external");
			values.put("name", delegate.getEmail());
			values.put("authphonenumbercountrycode", delegate.getPhoneCountryCode());
			values.put("authphonenumbertrailing", delegate.getPhoneTrailing());
		}
		
		values.put("emailaddress", delegate.getEmail());
		values.put("authphonenumber", delegate.getPhoneNumber());
		values.put("firstname", delegate.getFirstName());
		values.put("lastname", delegate.getLastName());
		values.put("title", delegate.getTitle());
		
		return values;
	}
}
