package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * Controller for external download page accessed by URL parameter retrieved
 * when starting signature process.
 *
 */

public class ExternalSignatureDownloadPage extends SignaturePortalBase2 {

	private WorkflowConf workflowConf;

	/**
	 * Flag for OTP enabled document access.
	 */

	private boolean otpRequired;

	/**
	 * Flag for OTP already verified document access.
	 */

	private boolean otpProvided;

	/**
	 * Flag for eID enabled document access.
	 */

	private boolean eidRequired;

	/**
	 * Output parameters for support info displayed.
	 */

	private Map<String, String> supportInfo = new HashMap<>();

	/**
	 * Initializes the signature session and sets the following session flags:
	 * <ul>
	 * <li><b>OtpForAccessRequired</b>: Flag for OTP enabled document access.</li>
	 * <li><b>OtpForAccessProvided</b>: Flag for OTP already verified document
	 * access.</li>
	 * <li><b>EidForAccessRequired</b>: Flag for eID enabled document access.</li>
	 * </ul>
	 * If OTP or eID access applies, the corresponding subtask is stored in the
	 * session together with the download subtask:
	 * <ul>
	 * <li>OtpAccess</li>
	 * <li>EidAccess</li>
	 * </ul>
	 */
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		boolean sendRedirect = (this.session == null);
		try {
			super.doGet(requestContext, connection);
		} catch (WorkflowException wfe) {
			throw wfe;
		} catch (Exception e) {
			throw new WorkflowException("Could not read secret from url.", 404, e);
		}
		if (this.session != null) {
			this.session.touch();
		}
		
		if (!(session instanceof ExternalSignerSession)) {
			throw new WorkflowException("Could not process request. Session is of wrong type.", 400);
		}
		
		ExternalSignerSession session = (ExternalSignerSession) this.session;
		
		if (!hasUsableSession()) {
			throw new WorkflowException("Access denied.", 403);
		}
		
		loadPortfolioSelection(requestContext, connection);
		
		if (portfolioStep == null || portfolio == null) {
			throw new WorkflowException("Could not find portfolio or step.", 404);
		}
		
		
		responseData.put("signaturedownload", Boolean.TRUE);
		
		/* check document access settings */
		ActionTypeDao actionDao = new ActionTypeDao(requestContext, null);		
		
		Long otpTypeForAccess = actionDao.getAccessTypeIds(this.portfolioStep.getWorkflowActionId(), connection).get(0);
		this.otpRequired = getOtpStore().isOtpForAccessRequired(portfolio, portfolioStep);
		this.otpProvided = (null != getOtpStore().findAccessOtp(portfolio.getId(), portfolioStep.getId()));
		this.eidRequired = getOtpStore().isEidForAccessRequired(portfolio, portfolioStep);
		
		if (sendRedirect) {
			if (otpRequired) {
				responseData.put("sendredirect", getBasePath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getExternalSecret());
			} else if (eidRequired) {
				responseData.put("sendredirect", getBasePath() + "/" + "EidAccess" + "/ExternSecret/" + session.getExternalSecret());
			}
		}
		
		session.setFlagValue("OtpForAccessRequired", otpRequired);
		session.setFlagValue("OtpForAccessProvided", this.otpProvided);
		
		responseData.put("otptypeforaccess", otpTypeForAccess);
		
		SubTask subTaskAccess = null;
		SubTask subTaskDownload = null;
		if (otpRequired || otpProvided) {
			subTaskAccess = session.getAttribute("OtpAccess");
			if (subTaskAccess == null) {
				subTaskAccess = new SubTask("OtpAccess");
				fillSignerDetails(subTaskAccess, requestContext, connection);
			}
			
			Long otpAccessAction = otpTypeForAccess;
			subTaskAccess.setStepId(otpAccessAction);
			subTaskAccess.setRequired(this.otpRequired);
			subTaskAccess.setOptional(this.otpProvided);
			
			subTaskDownload = new SubTask("Download");

			session.addAttribute(subTaskAccess);
			session.addAttribute(subTaskDownload);
		}

		session.setFlagValue("EidForAccessRequired", this.eidRequired);
		
		if (eidRequired) {
			subTaskAccess = session.getAttribute("EidAccess");
			
			if (subTaskAccess == null) {
				subTaskAccess = new SubTask("EidAccess");
				fillSignerDetails(subTaskAccess, requestContext, connection);
			}

			subTaskDownload = new SubTask("Download");
			
			session.addAttribute(subTaskAccess);
			session.addAttribute(subTaskDownload);
		} else {
			subTaskAccess = session.getAttribute("EidAccess");
			
			if (subTaskAccess != null) {
				subTaskAccess.setDone(true);
			}
		}
		
		
		workflowConf = getWorkflowConf();
		
		responseData.put("portfolioid", portfolio.getId());
		responseData.put("workflowstepid", portfolioStep.getId());
		responseData.put("signercanchangesigpos", portfolio.getSigPosBySigner());
		
		
		
		Long actionCode = new ActionTypeDao(requestContext, null).getActionTypeId(this.portfolioStep.getWorkflowActionId(), connection);

		responseData.put("explicitrightsforaction", ActionCodeUtil.isAllowedForExternal(actionCode.intValue(), workflowConf));
		responseData.put("customsupportinfo", Boolean.FALSE);
		
		WorkflowContext context = session.getWorkflowContext();
		
		if (portfolio.getWorkflowContextId() != null) {
			if (context == null) {
				context = new WorkflowContextDao(requestContext, getDatabase()).load(portfolio.getWorkflowContextId(), getOrgId(), connection);
				if (context != null) {
					session.setWorkflowContext(context);
				}
			}
		}

		if (context != null) {
			responseData.put("contextname", context.getName());
			responseData.put("supportmanual", context.getSupportManual());
			responseData.put("supportwebsite", context.getSupportWebsite());
			
			if (StringUtils.isNotEmpty(context.getSupportInfoTemplate())) {
				responseData.put("customsupportinfo", Boolean.TRUE);
				
				String lang = getLanguage();
				StringBuilder supportInfoStr = new StringBuilder(context.getSupportInfoTemplate());
				Map<String, String> supportInfoMap = new HashMap<>();
				supportInfoMap.put("{supportemail}", context.getSupportEmail());
				supportInfoMap.put("{supportwebsite}", context.getSupportWebsite());
				supportInfoMap.put("{supportmanual}", context.getSupportManual());
				supportInfoMap.put("{supportphonenumber}", context.getSupportPhoneNumber());
				
				if (context.getSupportStartDay() != null) {
					supportInfoMap.put("{supportstartday}", ActionUtil.getDayName(context.getSupportStartDay().intValue(), lang, context.getLocale()));
				} else {
					supportInfoMap.put("{supportstartday}", "");
				}
				
				if (context.getSupportEndDay() != null) {
					supportInfoMap.put("{supportendday}", ActionUtil.getDayName(context.getSupportEndDay().intValue(), lang, context.getLocale()));
				} else {
					supportInfoMap.put("{supportendday}", "");
				}
				
				if (context.getSupportStartHour() != null) {
					supportInfoMap.put("{supportstarthour}", context.getSupportStartHour().toString());
				} else {
					supportInfoMap.put("{supportstarthour}", "");
				}
				
				if (context.getSupportEndHour() != null) {
					supportInfoMap.put("{supportendhour}", context.getSupportEndHour().toString());
				} else {
					supportInfoMap.put("{supportendhour}", "");
				}

				StringUtils.replaceTokens(supportInfoStr, supportInfoMap);
				supportInfo.put("supportinfo", supportInfoStr.toString());
			}
		} else {
			responseData.put("contextname", null);
			responseData.put("supportmanual", null);
			responseData.put("supportwebsite", null);
		}
		if (isEditorContext()) {
			responseData.putAll(session.getFlagValues());
		}
		boolean identificationBtn = workflowConf.getShowExtDwnlSignBtn();

		responseData.put("identificationcanbeskipped", identificationBtn);		
	}
	
	/** Also reached without a session: the secret in the path opens the external signer's session. */
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		Set<Integer> types = new HashSet<>(PORTAL_SESSION_TYPES);
		types.add(NO_SESSION);
		return types;
	}

	/**
	 * Renders the OTP or eID access page while that access is still required,
	 * otherwise the signature download page. An invalid session renders the
	 * error page.
	 */
	
	@Override
	public StringBuilder render() {
		String currentStep = requestUrl.getPathParam("SignatureDownload");
		ExternalSignerSession session = (ExternalSignerSession) this.session;
		if (!session.isActive()) {
			return buildPage("signatureportal/signatureportal_signature_external_error.html");
		}
		if (isOtpAccess(currentStep) || isEidAccess(currentStep)) {
			if (isOtpAccess(currentStep)) {
				StringBuilder page = otpTemplate();
				
				renderDownloadPage(page, currentStep, session, "OtpAccess");
				return page;
			} else {
				StringBuilder page = eidTemplate();
				
				renderDownloadPage(page, currentStep, session, "EidAccess");
				return page;
			}
		}
		
		return buildPage("signatureportal/signatureportal_signature_external_download.html");
		
	}

	/**
	 * Fills the subtask with the signer details for OTP or eID access.
	 * <h6>Details:</h6>
	 * <ol>
	 * <li>e-mail address</li>
	 * <li>mobile phone number as country code and masked number</li>
	 * <li>label</li>
	 * <li>title</li>
	 * <li>description</li>
	 * </ol>
	 * 
	 */

	private void fillSignerDetails(SubTask subTask, RequestContext requestContext, Connection connection) throws WorkflowException {
			WorkflStepSigner signer;
		try {
			
			/* load the signer of current portfolio step */
			signer = ServiceLocator.getInstance().getPortfolioStepService().findOrCreateStepSigner(portfolio, portfolioStep, false);			
		} catch (Exception e) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
		}

		subTask.setUrl(signer.getEmailAddress());
		if (StringUtils.isNotEmpty(signer.getMobilePhoneNr())) {
			PhoneNumber phoneNumber = PhoneNumberParser.parse(signer.getMobilePhoneNr());
			if (phoneNumber != null) {
				String redirect = "+" + phoneNumber.getCountryCode() + " ";
				redirect += StringUtils.mask(phoneNumber.getNumber(), 3, true, '*', 5);
				subTask.setRedirect(redirect);
				subTask.setCountryCode(phoneNumber.getCountryCode());
				subTask.setTarget(phoneNumber.getNumber());
			} else {
				Logger.warn("Formatting of phone number failed.");
			}
		}
		
		subTask.setLabel(signer.getLabel());
		subTask.setTitle(signer.getTitle());
		subTask.setDescription(signer.getDescription());
	}

	/**
	 * Checks if the current step is {@code OtpAccess}.
	 * <h6>Checks:</h6>
	 * <ol>
	 * <li>Is document protection required</li>
	 * <li>Was the protection provided before ({@link #otpProvided})</li>
	 * <li>Manipulated url parameter</li>
	 * </ol>
	 *
	 */

	private final boolean isOtpAccess(String currentStep) {
		if (!this.otpRequired) {
			return false;
		}
		if (this.otpProvided) {
			return false;
		}
		if (!currentStep.equals("OtpAccess")) {
			// This branch should be reachable only if external user manipulated the url parameter
			Logger.error("URL parameter manually changed. Possible penetration attempt.");
		}
		return true;
	}
	/**
	 * Checks if the current step is {@code EidAccess}.
	 * <h6>Checks:</h6>
	 * <ol>
	 * <li>Is document protection required</li>
	 * <li>Manipulated url parameter</li>
	 * </ol>
	 */

	private final boolean isEidAccess(String currentStep) {
		if (!this.eidRequired) {
			return false;
		}
		if (!currentStep.equals("EidAccess")) {
			// This branch should be reachable only if external user manipulated the url parameter
			Logger.error("URL parameter manually changed. Possible penetration attempt.");
		}
		return true;
	}
	/**
	 * @return template used to render the OTP access page
	 * 
	 */
	
	private final StringBuilder otpTemplate() {
		List<String> templatesToInclude = new ArrayList<>();
		
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_includes.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_processlist.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_otpaccess.html");

		return buildPage(templatesToInclude.toArray(new String[] {}));
	}

	/**
	 * @return template used to render the eID access page
	 * 
	 */
	private final StringBuilder eidTemplate() {
		List<String> templatesToInclude = new ArrayList<>();
		
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_includes.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_processlist.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_eidaccess.html");

		return buildPage(templatesToInclude.toArray(new String[] {}));
	}
	

	/**
	 * Renders both OTP/eID and download tiles.
	 * <h6>Rendered items:</h6>
	 * <ol>
	 * <li>Subtask list with the access step and the download step</li>
	 * <li>Support info</li>
	 * <li>Parameters of the current subtask and the session</li>
	 * </ol>
	 */
	
	private final void renderDownloadPage(StringBuilder page, String currentStep, ExternalSignerSession session, String previousStep) {
		Map<String, String> pageReplacements = toPlaceholderMap(BooleanUtil.toMap(session.getAttribute(currentStep), false));
		pageReplacements.put("%currentpage%", currentStep);
		StringBuilder subTaskList = new StringBuilder();

		Map<String, String> subTaskParams1 = new HashMap<>();
		Map<String, String> subTaskParams2 = new HashMap<>();

		subTaskParams1.put("name", previousStep);
		subTaskList.append(JsonUtil.toJson(subTaskParams1));
		subTaskList.append(",\n");
		subTaskParams2.put("name", "Download");
		subTaskList.append(JsonUtil.toJson(subTaskParams2));
		
		Map<String, String> replacements = new HashMap<>();
		replacements.put("%subtasklist%", subTaskList.toString());
		replacements.put("%supportinfo%", supportInfo.get("supportinfo"));

		StringUtils.replaceTokens(page, replacements, false);
		pageReplacements.putAll(toPlaceholderMap(session.getFlagValues()));
		StringUtils.replaceTokens(page, pageReplacements);

	}
}
