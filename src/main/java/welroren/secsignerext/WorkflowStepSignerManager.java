package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflActionOption;
import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowStepSignerManager
{
	@Injected
	private ServerConfig session;
	
	@Injected
	private WorkflowConfigService2 workflowConfigs;

	@Injected
	private UserLookupService userLookupService;

	@Injected
	private Connection connection;
	
	@Injected
	private SecSignIdService2 secSignIdLookup;
	
	@Injected
	private IdProfileService2 signerNameResolver;
	
	@Injected
	private IdProfileService userLookup;
	
	@Injected
	private WorkflowPortfolioService workflowPortfolioService;

	@Injected
	private WorkflowStepService workflowStepService;
	
	@Injected
	private IdProfileSourceFlags idProfileSourceFlags;
	
	@Injected
	private RequestContext systemConfig;
	
	@Injected
	private ContactDirectoryService portfolioSignerSaver;
	
	@Injected
	private ContactDirectoryGroupService contactDirGroupLookup;
	
	@Injected
	private ContactLookup contactLookup;

	@Injected
	private SecSignIdService remoteUsergroupLookup;
	
	@Injected
	private WflPfStepSignerQueries signerRepository;
	
	/**
	 * Adds a workflow signer to a workflow step.
	 * 
	 * @param orgId ID of the org. Must not be null.
	 * @param portfolioId ID of portfolio. May be null.
	 * @param workflowStep the workflow step to add this signer to
	 * @param processStepId Process step ID to use for signer.
	 * @param params the signer parameters
	 * @param additionalStepParams signer whose ID is referenced by the new signer. If set, the active signers of the step are deactivated. May be null.
	 * @param flowLabel the workflow label
	 * @throws SQLException database error occurred
	 * @throws ServiceException service error occurred
	 * @throws WorkflowException an error occurred
	 */
	public WorkflStepSigner addStepSigner(@NotNull Long orgId, @Nullable Long portfolioId, WorkflowStep workflowStep, Long processStepId, Map<String, Object> params,
			WorkflStepSigner additionalStepParams, String flowLabel, AuthContext authContext) throws SQLException, ServiceException, WorkflowException
	{
		// Passing true makes any inform override by the caller subject to the workflow config.
		WorkflStepSigner signer = createSigner(orgId, portfolioId, workflowStep, params, null, true, authContext);
		WorkflowConf flowConfig = workflowConfigs.getWorkflowConf(orgId);
		boolean isExternal = SignerType2.isExternalSigner(signer);
		// throw an exception if external users are not allowed and the signer is an external user
		if(flowConfig.getAllowExternalUser() == null || flowConfig.getAllowExternalUser() == false)
			if(isExternal)
				throw new WorkflowException("External users have been disabled as signer but '" + signer.getSignerName() + "' is an external user with email address'" + signer.getEmailAddress() + "'.", 400);
		
		// do not allow groups if disabled
		if(signer.getSignerTypeId() == SignerType.GROUP.getTypeId() || signer.getUserGroupId() != null || signer.getContactDirGroupId() != null)
		{
			// A contact dir group ID is checked only against "allowcontactdirgroups". The
			// usergroup setting applies only to signers without one.
			if(signer.getContactDirGroupId() != null)
			{
				if(!flowConfig.getSettingBoolean("allowcontactdirgroups"))
				{
					Logger.error("Contact dir user groups have been disabled as signer but '" + signer.getSignerName() + "' is contact dir user group with ID '" + signer.getContactDirGroupId() + "'.");
					throw new WorkflowException("Cannot add group " + signer.getSignerName() + " as signer");
				}
			}
			else if(flowConfig.getAllowUserGroups() == null || !flowConfig.getAllowUserGroups())
			{
				Logger.error("Usergroups have been disabled as signer but '" + signer.getSignerName() + "' is usergroup with ID '" + signer.getUserGroupId() + "'.");
				throw new WorkflowException("Cannot add group " + signer.getSignerName() + " as signer");
			}
		}
		
		// do not allow placeholder if disabled
		if(flowConfig.getAllowPlaceHolder() == null || flowConfig.getAllowPlaceHolder() == false)
			if(SignerType2.isPlaceholderSigner(signer))
				throw new WorkflowException("Placeholder users have been disabled as signer but '" + signer + "' is a palceholder.");
		
		// do not allow signers substitutes and delegates
		if(BooleanUtil.isNotTrue(flowConfig.getArchiveVrfyReport()) && BooleanUtil.isTrue(signer.getIsSubstitute()))
			throw new WorkflowException("Signer substitutes have been disabled but '" + signer.getSignerName() + "' is set a substitute.");
		
		// Delegates are rejected only when neither delegates nor external delegates are allowed.
		// If either flag is true, a delegate passes.
		if(BooleanUtil.isNotTrue(flowConfig.getMailAddressOnError())) 
			if(BooleanUtil.isNotTrue(flowConfig.getAllowsignerdelegat()) && BooleanUtil.isTrue(signer.getIsDelegate()))
				throw new WorkflowException("Signer delegates have been disabled but '" + signer.getSignerName() + "' is set a delegate.");

		// The signing types of the step's action list, used by the OTP checks below.
		var actionRequestDao = DaoFactory.getDao(ActionTypeDao.class);
		List<Long> actionSigningTypes = actionRequestDao.getAccessTypeIds(workflowStep.getWorkflowActionId(), connection);

		// checks for signers that are neither placeholders nor delegates
		if(BooleanUtil.isNotTrue(signer.getIsPlaceholder()) && BooleanUtil.isNotTrue(signer.getIsDelegate())) 
		{
			if(isExternal)
			{
				if(BooleanUtil.isTrue(flowConfig.getShowOthSigAnsOnSig()))
				{
					// With SMS OTP required, every signing type of the step's action list must be
					// 3 and any other value rejects the signer. An empty list passes.
					if(actionSigningTypes.stream().anyMatch(type -> type.intValue() != 3))
						throw new WorkflowException("The SMS OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via SMS OTP.");
				}
				else if(BooleanUtil.isTrue(flowConfig.getAllowTemplOverride()))
				{
					// The same rule for mail OTP: every signing type must be 2. SMS OTP takes
					// precedence, so this is only checked when SMS OTP is not required.
					if(actionSigningTypes.stream().anyMatch(type -> type.intValue() != 2))
						throw new WorkflowException("The Mail OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via Mail OTP.");
				}
			}
			
			List<WflActionOption> keys = actionRequestDao.getActionOptions(workflowStep.getWorkflowActionId(), connection);
			for(WflActionOption key : keys)
			{
				Long actionType = key.getWflActionTypeId();
				Long signingType = key.getSigApprovalId();
				if(flowConfig.isSealApprovalNotTypeOne() && ActionCodeUtil.isSealAction(actionType.intValue()))
				{
					// A missing signing type or type 1 is never accepted for seal actions. Any
					// other type must equal the configured "sig_approval_for_seal".
					if(signingType == null || signingType.equals(1L))
						throw new WorkflowException("Workflow signer must approve seal action with " + ActionTypeNames.getName(flowConfig.getSettingInt("sig_approval_for_seal")), 412);
					else if(signingType.intValue() != flowConfig.getSettingInt("sig_approval_for_seal"))
						throw new WorkflowException("Workflow signer must approve seal action with " + ActionTypeNames.getName(flowConfig.getSettingInt("sig_approval_for_seal")) + " but " + ActionTypeNames.getName(signingType.intValue()) + " is configured.", 412);
				}
			}
		}
		
		// Only portfolio step signers get a process ID, an active flag and, for external users, a
		// secret. Template signers get only the step ID.
		if(signer instanceof WflPfStepSigner)
		{
			WflPfStepSigner pfSigner = (WflPfStepSigner)signer;
			pfSigner.setWorkflPfStepId(workflowStep.getId());
			pfSigner.setWorkflPortfolioId(processStepId);
			pfSigner.setActive(Boolean.TRUE);
			
			if(isExternal)
				pfSigner.setExternalSecret(ExternalSignerSession.generateSecret());
			
			if(additionalStepParams != null)
			{
				pfSigner.setReplacedSignerId(additionalStepParams.getId());
				
				// deactivate active step signer
				WflPfStepSigner signerKeysOld  = new WflPfStepSigner();
				// The key row carries only the step ID, so every signer of this step is set
				// inactive, not just the replaced one. This runs before the insert below, so the
				// new signer keeps its active flag.
				signerKeysOld.setWorkflPfStepId(workflowStep.getId());
				
				WflPfStepSigner signerKeysNew  = new WflPfStepSigner();
				signerKeysNew.setActive(Boolean.FALSE);
				
				try
				{
					StepSignerDao pfSignerDao = DaoFactory.getDao(StepSignerDao.class);
					pfSignerDao.update(signerKeysNew, signerKeysOld, connection);
				}
				catch(ValidationException | ServiceException | SQLException ex)
				{
					throw LoginStepBase.newException("Cannot set workflow portfolio step signer inactive in step " + workflowStep.getId(), ex);
				}
			}
		}
		else
		{
			signer.setWorkflowStepId(workflowStep.getId());
		}
	
		String email = signer.getEmailAddress();
		String mobilePhoneNr = signer.getMobilePhoneNr();
		
		if(isExternal)
		{
			// verify anonymous signer if phone or mail auth is enabled
			if(flowConfig.getShowOthSigAnsOnSig() && StringUtils.isEmpty(mobilePhoneNr))
				throw new WorkflowException("The mobile phone number for the external user '" + signer.getEmailAddress() + "' is empty. But it is required via config, that the external user must authenticate via SMS OTP.", 400);

			if(flowConfig.getAllowTemplOverride() && StringUtils.isEmpty(email))
				throw new WorkflowException("The email address for the external user is empty. But it is required via config, that the external user must authenticate via email OTP.", 400);

			if(!StringUtils.isEmpty(email))
			{
				if (BooleanUtil.isNotTrue(signer.getIsSubstitute()) && StringUtils.isNotEmpty(signer.getAuthEmailAddress()) && !signer.getAuthEmailAddress().equalsIgnoreCase(email))
					throw new WorkflowException("The email address for mail OTP differs from the email address of the external user.", 400);
			}
			else
			{
				if(signer.getIsDelegate() && signer.getSignerName() != null && !signer.getSignerName().equalsIgnoreCase(signer.getEmailAddress()))
					throw new WorkflowException("The email address for mail OTP differs from the email address of the delegated external user.", 400);
			}
		}

		if(isExternal)
		{
			// The hashing flag is passed to the registration so the stored mail address follows
			// the workflow config (setting "anonymize_externaluser").
			boolean externalUserMailHashingEnabled = flowConfig.checkAnonymizeExternalUser();
			
			ExternalUserCounter externalUserCounter = DaoFactory.getDao(ExternalUserCounter.class);
			externalUserCounter.registerExternalUser(
					signer.getSignerName(),
					signer.getMobilePhoneNr(),
					signer.getAuthEmailAddress(),
					signer.getSalutation(),
					signer.getAcademicDegree(),
					signer.getExternalUserId(),
					externalUserMailHashingEnabled,
					orgId,
					connection);
			
			long maxUsers = systemConfig.getLicence().getMaxExternalUsers();
			// A limit of zero or below means the number of external users is not checked.
			if(maxUsers > 0)
			{
				long users = externalUserCounter.count(new ExternalUser(), connection);
				// The count is taken after this signer was registered, so it already includes
				// them. With a limit of 10, the eleventh external user is rejected.
				if(users > maxUsers)
					throw new WorkflowException("Cannot create workflow step signer for external user '" + signer.getSignerName() + "'. Maximum number of allowed external users is exceeded.", 500);
			}
		}

		// insert signer
		try
		{
			if(workflowStep.isTemplateStep())
			{
				WorkflStepSignerDao wflowPfStepSignerDao = DaoFactory.getDao(WorkflStepSignerDao.class);
				wflowPfStepSignerDao.insert(signer, connection);
			}
			else
			{
				StepSignerDao pfSignerDao = DaoFactory.getDao(StepSignerDao.class);
				// For non-template steps, createSigner builds a WflPfStepSigner, so this cast
				// holds.
				pfSignerDao.insert((WflPfStepSigner)signer, connection);
			}

			if(signer.getSignerTypeId() == SignerType.USER.getTypeId() || signer.getSignerTypeId() == SignerType.EXTERNAL_SIGNER.getTypeId())
			{
				// Internal users without an inbox portfolio return here, so no contact data is
				// saved for them.
				if(signer.getSignerTypeId() == SignerType.USER.getTypeId() && signer.getInboxPortfolioId() == null)
					return signer;
				
				// try to save contact data for mobile phone nr, etc.
				try
				{
					if(portfolioId != null)
					{
						ExternalSignerData signerData = new ExternalSignerData();
						signerData.setSignerName(signer.getSignerName());
						signerData.setEmailAddress(signer.getEmailAddress());
						signerData.setTitle(signer.getTitle());
						signerData.setFirstName(signer.getFirstName());
						signerData.setLastName(signer.getLastName());
						signerData.setMobilePhoneNr(signer.getMobilePhoneNr());
						signerData.setCompanyName(signer.getCompanyName());
						signerData.setDepartment(signer.getDepartment());
						signerData.setLocale(signer.getLocale());
						signerData.setPhoneNr(signer.getPhoneNr());
						signerData.setAddress(signer.getAddress());
				
						// No contact is saved into portfolio 1 or into the signer's own inbox
						// portfolio.
						if(!portfolioId.equals(1L))
							if(!portfolioId.equals(signer.getInboxPortfolioId()))
								portfolioSignerSaver.ensureContactCollectedInDefaultAddressbook(signerData, portfolioId, orgId, flowLabel);
					}
				}
				catch(WorkflowException e)
				{
					// A failed contact save is only logged; the signer stays inserted and is
					// returned.
					Logger.error(e.getMessage());
				}
			}
		}
		catch(ValidationException ex)
		{
			throw LoginStepBase.newException("Cannot save the signer for workflow step", ex);
		}
		
		return signer;
	}
	
	
	/**
	 * Creates a workflow signer without writing it into the database.
	 * 
	 * @param orgId ID of the org. Must not be null.
	 * @param portfolioId ID of portfolio. May be null.
	 * @param workflowStep workflow step
	 * @param signerParams signer parameters to use
	 * @param additionalSignerParams additional signer parameters
	 * @param copyInternalUserOnAuthorizeAll whether overriding the inform settings must be allowed by the workflow config
	 * @return the created signer
	 * @throws WorkflowException an error occurred
	 * @throws SQLException database error occurred
	 * @throws ServiceException service error occurred
	 */
	public WorkflStepSigner createSigner(@NotNull Long orgId, @Nullable Long portfolioId, WorkflowStep workflowStep,
			Map<String, Object> signerParams, Map<String, Object> additionalSignerParams,
			boolean copyInternalUserOnAuthorizeAll, AuthContext authContext) throws WorkflowException, SQLException, ServiceException
	{
		WorkflowConf flowConfig = this.workflowConfigs.getWorkflowConf(orgId);
		
		String signerIdOverride = null;
		// When the template or step portfolio requests name replacement, the resolved user ID
		// replaces the name given in the parameters.
		if(workflowStep.isTemplateStep())
		{
			var pf = workflowPortfolioService.findTemplate(workflowStep.getWorkflowTemplateId(), orgId, session.getLifetime());
			
			if(BooleanUtil.isTrue(pf.getReplaceSignerName()))
				signerIdOverride = signerNameResolver.describeUserId(portfolioId, orgId);
		}
		else
		{
			var pf = workflowStepService.findPortfolio(orgId, ((WorkflPfStep)workflowStep).getWorkflPortfolioId(), false, session);
			
			if(BooleanUtil.isTrue(pf.getReplaceSignerName()))
				signerIdOverride = signerNameResolver.describeUserId(portfolioId, orgId);
		}


		//=== CHECK INPUT
		if(signerParams.get("signer_type") == null)
			throw new WorkflowException("No signer_type is specified for signer " + signerParams + ".");
		
		WrkflSgnrPattern pattern = null;
		Long signerWrkflsgnrpatternid = MapUtil.getLong(signerParams, "wrkflsgnrpatternid");
		if(signerWrkflsgnrpatternid != null)
			pattern = DaoFactory.getDao(SignerPatternDao.class).findById(signerWrkflsgnrpatternid, connection);

		SignerType2 customSignerType;
		// A signer pattern given by ID takes precedence over the "signer_type" string.
		if(pattern != null)
		{
			customSignerType = new SignerType2(pattern);
		}
		else
		{
			String signerType = MapUtil.getString(signerParams, "signer_type");
			customSignerType = new SignerType2(signerType);
		}
		
		String singerNameInit = MapUtil.getString(signerParams, "name", "signername");
		// use the user of the authentication context as signer
		if(customSignerType.isCurrentUserSigner() && authContext != null && authContext.getUserId() != null)
		{
			singerNameInit = secSignIdLookup.findSecSignId(authContext.getUserId(), orgId).getSecSignId();
			signerParams.put("emailaddress", userLookup.getMergedIdProfile(singerNameInit, orgId, false).getEmailAddress());
			customSignerType.setSignerType(SignerType.USER.getTypeId());
		}

		// A name is only optional when a name override was resolved above.
		if(singerNameInit == null && signerIdOverride == null)
			throw new WorkflowException("No name is specified for signer " + signerParams + ".", 400);
		
		String singerName = signerIdOverride != null ? signerIdOverride : singerNameInit;


		WorkflStepSigner signer;
		if(workflowStep.isTemplateStep())
		{
			signer = new WorkflStepSigner();
		}
		else
		{
			WflPfStepSigner pfSigner = new WflPfStepSigner();
			pfSigner.setWorkflPortfolioId(((WorkflPfStep)workflowStep).getWorkflPortfolioId());
			signer = pfSigner;
		}
		
		signer.setSignerName(singerName);
		if(signerParams.get("signerid") != null)
			signer.setId(MapUtil.getLong(signerParams, "signerid"));
		
		
		// procuration
		String procurationValue = MapUtil.getString(signerParams, "procuration");
		// A procuration given by name takes precedence over "procurationid". Only the ID path runs
		// an explicit access check.
		if(!StringUtils.isEmpty(procurationValue))
		{
			var procuration = DaoFactory.getDao(ProcurationDao.class).findByName(procurationValue, orgId, connection);
			signer.setProcurationId(procuration.getId());
		}
		else if(signerParams.get("procurationid") != null)
		{
			Long procurationid = MapUtil.getLong(signerParams, "procurationid");
			DaoFactory.getDao(ProcurationDao.class).checkAccess(procurationid, orgId, connection);
			signer.setProcurationId(procurationid);
		}
		
		// check mail values for illegal characters
		try
		{
			InputValidator.checkCharacters(signerParams, "mailsubject", "mailsender", "mailtext", "maillanguage");
		}
		catch(ValidationException ex)
		{
			throw new WorkflowException("Signer values contain illegal characters: " + ex.getMessage(), 400, ex);
		}

		signer.setIsSubstitute(MapUtil.getBoolean(signerParams, "issubstitute"));
		signer.setIsDelegate(MapUtil.getBoolean(signerParams, "isdelegate"));
		signer.setExternal(customSignerType.isExternal());
		signer.setSignerTypeId(Long.valueOf(customSignerType.getSignerType()));
		signer.setMailSender(MapUtil.getString(signerParams, "mailsender"));
		signer.setMailSubject(MapUtil.getString(signerParams, "mailsubject"));
		signer.setMailText(MapUtil.getString(signerParams, "mailtext"));
		
		String authentificationLanguage = MapUtil.getString(signerParams, "maillanguage");
		// The mail language is only set when a non-empty value is given.
		if(!StringUtils.isEmpty(authentificationLanguage))
			signer.setMailLanguage(authentificationLanguage);
		
		// Either the signer type or the "isplaceholder" parameter makes the signer a placeholder.
		signer.setIsPlaceholder(customSignerType.isPlaceholder() || BooleanUtil.isTrue(MapUtil.getBoolean(signerParams, "isplaceholder")));
		
		Long wrkflsgnrpatternid = MapUtil.getLong(signerParams, "wrkflsgnrpatternid");
		if(wrkflsgnrpatternid != null)
			signer.setSignerPatternId(wrkflsgnrpatternid);
		
		// fetch possibly overridden signer settings
		{
			// When "originalState" is present, an override the config does not allow is dropped
			// silently instead of failing the request.
			boolean overriddenSettings = signerParams.containsKey("originalState");
			
			Boolean signerSpecificInformedSetting = MapUtil.getBoolean(signerParams, "signerspecificinformsetting");
			Boolean informForSigning = MapUtil.getBoolean(signerParams, "informsignertosign");
			// An explicit false for "signerspecificinformsetting" clears the inform flag whatever
			// "informsignertosign" holds. Line 486 does the same for the at-end flag.
			if(signerSpecificInformedSetting != null && !signerSpecificInformedSetting)
				informForSigning = null;
			
			if(informForSigning != null)
			{	
				// Without this flag, the inform overrides are taken as given and no workflow
				// config check applies.
				if(copyInternalUserOnAuthorizeAll)
				{
					// API sessions are checked against their own config key, separate from the one
					// for the template editor and workflow starter.
					if(idProfileSourceFlags.isProfileSkipped())
					{
						if(!flowConfig.getSettingBoolean("signature_portal_api_overrides_signer_mail_config"))
						{
							// Do not allow override via API session.
							if(overriddenSettings)
								informForSigning = null;
							else
								throw new WorkflowException("Cannot set value 'informsignertosign' in API session. This must be allowed in the workflow config.", 412);
						}
					}
					else
					{
						if(!flowConfig.getSettingBoolean("workflow_starter_overrides_signer_mail_config"))
						{
							// Do not allow override via template editor.
							if(overriddenSettings)
								informForSigning = null;
							else
								throw new WorkflowException("Cannot set value 'informsignertosign' by template editor or workflow starter. This must be allowed in the workflow config.", 412);
						}
					}
				}
				signer.setInformSignerToSign(informForSigning);
			}
			else
			{
				// Null means the signer has no specific setting for this flag.
				signer.setInformSignerToSign((Boolean)null);
			}
			
			Boolean informWhenFinished = MapUtil.getBoolean(signerParams, "informsigneratend");
			if(signerSpecificInformedSetting != null && !signerSpecificInformedSetting)
				informWhenFinished = null;
			
			if(informWhenFinished != null)
			{	
				if(copyInternalUserOnAuthorizeAll)
				{
					if(idProfileSourceFlags.isProfileSkipped())
					{
						if(!flowConfig.getSettingBoolean("signature_portal_api_overrides_signer_mail_config"))
						{
							// Do not allow override via API session.
							if(overriddenSettings)
								informWhenFinished = null;
							else
								throw new WorkflowException("Cannot set value 'informsigneratend' in API session. This must be allowed in the workflow config.");
						}
					}
					else
					{
						if(!flowConfig.getSettingBoolean("workflow_starter_overrides_signer_mail_config"))
						{
							// Do not allow override via template editor.
							if(overriddenSettings)
								informWhenFinished = null;
							else
								throw new WorkflowException("Cannot set value 'informsigneratend' by template editor or workflow starter. This must be allowed in the workflow config.");
						}
					}
				}
				signer.setInformSignerAtEnd(informWhenFinished);
			}
			else
			{
				signer.setInformSignerAtEnd((Boolean)null);
			}
		}
		
		
		//=== FIND NAME IN DATABASE OR OTHER DATA SOURCES
		if(customSignerType.isSecSignIdUser() || customSignerType.isRemoteUser())
		{
			SecSignID secSignId = secSignIdLookup.findSecSignId(singerName, orgId, false);
			// Without a SecSign ID, the name must be found in Azure AD or in an LDAP directory, or
			// creation fails.
			if(secSignId == null)
			{
				Logger.info("No SecSign ID found with username '" + singerName + "'. Check external systems connected to the SecSign ID Server.");
				boolean existsUser = false;
				
				if(session instanceof AzureAdSession)
				{
					Logger.info("Search for user '" + singerName + "' in Azure AD since the current user has logged in via Azure.");
					
					AzureAdSession azureSession = (AzureAdSession)session;
					// Azure AD is only searched when the session came through Azure and its user
					// search is enabled, i.e. the login attached a Graph client. One or more matching
					// names count as found.
					if(azureSession.getUserSearch() != null)
					{
						AzureAdUserSearch azureAdRespository = azureSession.getUserSearch();
						String[] azureUserNames;
						try
						{
							azureUserNames = azureAdRespository.findUserNames(singerName);
						}
						catch(ServiceException | ParseException ex)
						{
							throw new WorkflowException("Cannot search for user with name '" + singerName + '\'', ex);
						}
						if(azureUserNames != null && azureUserNames.length >= 1)
						{
							existsUser = true;
						}
						else
						{
							Logger.info("Found no user for '" + singerName + "' in Azure AD.");
						}
					}
				}
				else
				{
					Logger.info("No identity broker session. Cannot check Azure AD whether username '" + singerName + "' exists.");
				}
				
				// check for Active Directory
				if(!existsUser)
				{
					List<LdapAccount> ad = DaoFactory.getDao(ExtLdapDirSqlDao.class).findDirectories(3, orgId, connection);
					if(!CollectionUtil.isEmpty(ad))
					{
						for(LdapAccount ldapRemoteMappingElement : ad)
						{
							// Only directories with use case 14 or 3 are asked. Other directories
							// are logged and skipped.
							if(userLookupService.checkRole(ldapRemoteMappingElement.getUsage(), 14) ||
									userLookupService.checkRole(ldapRemoteMappingElement.getUsage(), 3))
							{
								// A match in any one directory is enough; the loop still visits
								// the rest and logs misses.
								if(ldapRemoteMappingElement.containsUser(singerName))
									existsUser = true;
								else
									Logger.info("Found no user for '" + singerName + "' in Active Directory/LDAP " + ldapRemoteMappingElement.getName() + ".");
							}
							else
								Logger.info("Cannot check username in Active Directory/LDAP " + ldapRemoteMappingElement.getName() + " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or 'signature portal search'.");
						}
					}
				}
				
				if(!existsUser)
					throw new WorkflowException("Did not find a SecSign ID nor a remote user for user name '" + singerName + '\'');
				
				// Users found only externally are stored by lower-case username. Users with a
				// SecSign ID are stored by its identifier.
				signer.setUserName(singerName.toLowerCase());
			}
			else
			{
				signer.setSecSignIdName(secSignId.getSecSignId());
				signer.setUserIdId(secSignId.getUserIdId());
			}
		}
		else if(customSignerType.isContact() || customSignerType.isGroup())
		{
			// Resolution order: a contact by name, then a contact dir group by
			// "contactdirgroupid", then a remote usergroup by name.
			Long contactId = contactLookup.findContactId(singerName, true, orgId);
			if(contactId == null)
			{
				ContactDirGroup contactDirGroup = null;
				
				Long contactDirGroupId = MapUtil.getLong(signerParams, "contactdirgroupid");
				if(contactDirGroupId != null)
				{
					contactDirGroup = contactDirGroupLookup.getContactDirGroup(orgId, portfolioId, contactDirGroupId);
				}
				
				if(contactDirGroup != null)
				{
					signer.setContactDirGroupId(contactDirGroup.getGroupId());
					
					// if there is an emailaddress for the group, set it
					String emailaddress = MapUtil.getString(signerParams, "contactemailaddress");
					if(!StringUtils.isEmpty(emailaddress))
					{
						signer.setEmailAddress(emailaddress);
					}
				}
				else
				{
					// look up remote usergroup
					ExternalGroup groupName = remoteUsergroupLookup.findSigner(orgId, singerName);
					if(groupName == null)
					{
						Logger.error("Did not find a remote usergroup for usergroup name '" + singerName + '\'');
						throw new WorkflowException("Group '" + singerName + "' either does not exist or you do not have permission to use this group.");
					}
					
					signer.setUserGroupName(singerName);
					signer.setUserGroupId(groupName.getGenericUserGroupId(connection));
				}
			}
			else
			{
				signer.setContactId(contactId);
				
				String emailaddress = MapUtil.getString(signerParams, "contactemailaddress");
				if(!StringUtils.isEmpty(emailaddress))
				{
					signer.setEmailAddress(emailaddress);
				}
			}
		}
		else if(customSignerType.isExternal()) // external user
		{
			// For external signers the name is the email address. Line 661 keeps it from being
			// replaced by the "emailaddress" parameter.
			signer.setEmailAddress(singerName);
			if(customSignerType.isEmailCheckEnabled())
			{
				boolean isValidEmailAddress = InputValidator.isValidEmailAddress(singerName);
				if(!isValidEmailAddress)
					throw new WorkflowException("The given email address '" + singerName + "' for the external signer is not a valid email address.");
			}
				
		}
		
		PhoneNumber phoneNr = PhoneNumberParser.parse(signerParams, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
		signer.setMobilePhoneNr(phoneNr != null ? phoneNr.getNumber() : null);
		if(!(customSignerType.isExternal()))
			signer.setEmailAddress(MapUtil.getString(signerParams, "emailaddress", "authmail", "mail"));
		
		// Additional parameters only fill an empty phone number or email; they never override
		// values already set.
		if(additionalSignerParams != null)
		{
			if(StringUtils.isEmpty(signer.getMobilePhoneNr()))
			{
				PhoneNumber phoneNrNew = PhoneNumberParser.parse(additionalSignerParams, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
				signer.setMobilePhoneNr(phoneNrNew != null ? phoneNrNew.getNumber() : null);
			}
			if(StringUtils.isEmpty(signer.getEmailAddress()))
				signer.setEmailAddress(MapUtil.getString(additionalSignerParams, "emailaddress", "authmail", "mail"));
		}
		
		// The signer returned by applySignerParams is the result, not necessarily the object built
		// here.
		return WorkflStepSignerDao.applySignerParams(signerParams, signer);
	}
	
	
	/**
	 * Returns the currently active step signers.
	 * 
	 * @param stepId ID of workflow portfolio step
	 * @param portfolioId ID of workflow portfolio
	 * @return List of workflow step signers.
	 */
	@NotNull
	public List<WflPfStepSigner> getActiveStepSigners(@NotNull Long stepId, @NotNull Long portfolioId)
	{
		Objects.requireNonNull(stepId, "Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio step id is null.");
		Objects.requireNonNull(portfolioId, "Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio id is null.");
		
		EntityKey entityKey = EntityKey.of(portfolioId, stepId);
		// Results are cached per session under (portfolioId, stepId). The loader runs only
		// on a cache miss.
		var entityPrototype = CacheManager.getInstance().getCache(WorkflowStepSignerManager.class, session, EntityKey.class, SignerListWrapper.class);
		
		return (List) entityPrototype.getOrCompute(entityKey, () -> {
			try
			{
				var stepSigner = signerRepository.findActiveByStepAndPortfolio(stepId, portfolioId);
				return SignerListWrapper.of(stepSigner);
			}
			catch(SecSignException ex)
			{
				// The loader cannot throw checked exceptions, so the lookup error is wrapped
				// unchecked.
				throw new RuntimeException("Could not load the active workflow portfolio step signers: " + ex.getMessage(), ex);
			}
		});
	}
	
	
	/**
	 * Lookup list of all active signers of open process steps.
	 * Actual values are not cached here.
	 * 
	 * @param workflowId ID of workflow
	 * @return a list of active workflow step signers
	 * @throws WorkflowException an error occurred
	 */
	public List<WflPfStepSigner> findStepSigners(Long workflowId) throws WorkflowException
	{
		// Open steps only, and only signer entries marked active.
		return queryStepSigners(workflowId, false, Boolean.TRUE);
	}

	/**
	 * Lookup list of all signers of open process steps.
	 * Actual values are not cached here.
	 * 
	 * @param flowId ID of workflow
	 * @return a list of workflow step signers
	 * @throws WorkflowException an error occurred
	 */
	@NotNull
	public List<WflPfStepSigner> findOpenStepSigners(Long flowId) throws WorkflowException
	{
		return queryStepSigners(flowId, false, null);
	}

	/**
	 * Lookup list of all signers of finished process steps.
	 * Actual values are not cached here.
	 * 
	 * @param flowId ID of workflow
	 * @return a list of workflow step signers
	 * @throws WorkflowException an error occurred
	 */
	@NotNull
	public List<WflPfStepSigner> findFinishedStepSigners(Long flowId) throws WorkflowException
	{
		return queryStepSigners(flowId, true, null);
	}

	/**
	 * Lookup list of all signers of process steps of given state.
	 * Actual values are not cached here.
	 * 
	 * @param flowId ID of workflow
	 * @param finished whether process step is finished or not
	 * @param signerActive whether signer entry is active or not. May be null for no check.
	 * @return a list of workflow step signers
	 * @throws WorkflowException an error occurred
	 */
	@NotNull
	private final List<WflPfStepSigner> queryStepSigners(Long flowId, boolean finished, Boolean signerActive) throws WorkflowException
	{
		WorkflPfStep processPrototype = new WorkflPfStep();
		processPrototype.setId(Long.valueOf(1L));
		
		WorkflPfStep stepParams = new WorkflPfStep();
		stepParams.setWorkflPortfolioId(flowId);
		stepParams.setFinished(finished);
		// Deleted steps are excluded, and results follow step order by workflowIndex.
		stepParams.setDeleted(Boolean.FALSE);
		stepParams.setSelectListPattern(processPrototype);
		stepParams.setTableName("WorkflPfStep");
		stepParams.setOrderBy("workflowIndex ASC");

		WflPfStepSigner signerParams = new WflPfStepSigner();
		// A null value leaves the active flag unfiltered, so active and inactive signers are both
		// returned.
		if(signerActive != null)
			signerParams.setActive(signerActive);
		
		try
		{
			// The step criteria are attached as a sub-pattern on the workflPfStepId column.
			signerParams.addCondition("workflPfStepId", Entity.IN, stepParams);
		}
		catch(ValidationException ex)
		{
			throw new WorkflowException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", ex);
		}
		
		try
		{
			return signerRepository.findMatching(signerParams);
		}
		catch(SecSignException ex)
		{
			throw new WorkflowException("Cannot load workflow portfolio step signer of processed or unprocessed steps in workflow.", ex);
		}
	}


	/**
	 * Update external user secret
	 * 
	 * @param newSecret New value for external signer authentication method secret
	 * @param signerId ID of signer
	 * @throws WorkflowException an error occurred
	 */
	public void updateExternalSecret(@NotNull String newSecret, @NotNull Long signerId) throws WorkflowException
	{
		Objects.requireNonNull(newSecret, "Cannot update the external secret for workflow portfolio step signer. The external secret is null.");
		Objects.requireNonNull(signerId, "Cannot update the external secret for workflow portfolio step signer. The workflow step signer id is null.");
		
		WflPfStepSigner newParams = new WflPfStepSigner();
		newParams.setExternalSecret(newSecret);
		
		WflPfStepSigner keyParams = new WflPfStepSigner();
		keyParams.setId(signerId);
		
		long cnt;
		
		try
		{
			StepSignerDao pfSignerDao = DaoFactory.getDao(StepSignerDao.class);
			cnt = pfSignerDao.update(newParams, keyParams, connection);
		}
		catch(ValidationException | ServiceException | SQLException ex)
		{
			throw new WorkflowException("Cannot update signer with ID '" + signerId + " to migrate to information less secret: " + ex.getMessage(), ex);
		}
		
		// Exactly one row must change. Zero means no signer has this ID.
		if(cnt != 1)
			throw new WorkflowException("Updated " + cnt + " entries in database with signer ID '" + signerId + " to migrate to information less secret. Must be exactly 1!");
	}
}
