/*
 * Lets a visitor start a workflow from a template reached by its permalink, which is the
 * SPPermalink path segment. Every GET and POST first requires the permalink feature
 * (getAllowDelegates) in the workflow config. A GET opens a session if the visitor has none or an
 * invalid one. A contact signer session gets the template ID and is redirected to the signature
 * URL, while an external user session gets the template data for the start form. POSTs then run
 * the sign-up steps: create and verify a mail OTP, register the contact, and finally create, fill
 * and start the portfolio.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Permalink pattern controller.
 */

public class PermalinkPage extends SignaturePortalBase2 {
	
	/**
	 * The session types of a permalink visitor: none yet (she gets a permalink session, type 24),
	 * or one of the portal's.
	 */
	private static final Set<Integer> permalinkStates = new java.util.HashSet<>(PORTAL_SESSION_TYPES);
	static {
		// NO_SESSION is allowed so that a first visit without any session reaches doGet, which
		// then creates one.
		permalinkStates.add(NO_SESSION);
	}

	/**
	 * Workflow states in which this page may be used.
	 */
	
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return permalinkStates;
	}
	
	/**
	 * Loads the requested document template.
	 *
	 */
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		// Without the permalink feature the GET stops with 403 before any session is created.
		if (!getWorkflowConf().getAllowDelegates()) {
			throw new WorkflowException("Permalink feature needs to be active to start permalink templates", 403);
		}
		
		// A new secret is built on each GET. It keys the session created just below and the
		// redirect URL built from it.
		String permalink = "V5_" + ExternalSignerSession.generateSecret();
		// Both a missing session and one with an invalid user are replaced by a new permalink
		// session.
		if ((this.session == null) || BaseSession.isInvalidUser(this.session)) {
			this.session = createSession(null, permalink, 24, true);
		}
		if (session != null) {
			// The session is registered for the request so that services called later in this
			// request can find it.
			ServiceLocator.getInstance().registerRequestScoped(BaseSession.class, session);
		}
		
		String sftid = requestUrl.getPathParam("SPPermalink");
		WorkflowTemplate template = DaoFactory.getDao(WorkflowTemplateDao.class).findByPermalink(sftid, connection);
		
		List<WorkflDocTmplt> templates = DaoFactory.getDao(TemplateDao.class).findDocumentTemplates(template.getId(), false, connection);
		// The flag is true if any document template has no content. For example, two templates
		// with one empty gives true, and no templates at all gives false, because anyMatch on an
		// empty stream is false.
		boolean oneRequired = templates.stream()
			    .anyMatch(tmplt -> !tmplt.hasContent());		
		responseData.put("permalinkhasplaceholderdocs", oneRequired);
		
		// The template ID is stored as the signer record, where createExternalUser reads it back.
		// The 303 redirect carries the session cookie so the browser keeps this session at the
		// signature URL.
		if (this.session instanceof ContactSignerSession) {
			((ContactSignerSession) this.session).setSignerRecordId(template.getId());
			redirect(SignatureUrlBuilder.buildUrl(getOrgId(), permalink, null), 303, Arrays.asList(this.session.getCookie()));
		} else if (this.session instanceof ExternalUserSession) {
			responseData.put("internal", Boolean.TRUE);
			responseData.put("permalink", sftid);
			responseData.put("tid", template.getId());
			responseData.put("templatename", template.getName());
			responseData.put("templatenote", template.getNote());
			putFeatureFlags(responseData, requestContext, connection);
			responseData.put("needphonenumber", DaoFactory.getDao(WorkflowTemplateDao.class).isPhoneNumberRequired(template.getId(), connection));
		} else {
			// Any other session type is rejected with 400.
			throw new WorkflowException("Session type unsupported for permalink template: " + this.session.getClass().getSimpleName(), 400);
		}
	}
	
	/**
	 * Starts the workflow or executes specific actions required for this
	 * pattern.
	 * 
	 * Expects one of the following parameters set to true:
	 * <ul>
	 * <li><b>StartWorkflow</b>: Creates the portfolio and starts the workflow.</li>
	 * <li><b>CreateExternalUser</b>: Registers the external user.</li>
	 * <li><b>CreateOtp</b>: Creates an OTP.</li>
	 * <li><b>VerifyOtp</b>: Verifies OTP.</li>
	 * </ul>
	 *
	 */
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException {
		// A failure to read the config is reported as 500 rather than passed on as a
		// RestException.
		WorkflowConf wc;
		try {
			wc = getWorkflowConf();
		} catch (RestException e) {
			throw new WorkflowException("Error using workflow config service", 500, e);
		}
		if (!wc.getAllowDelegates()) {
			throw new WorkflowException("Permalink feature needs to be active to start permalink templates", 403);
		}
		
		// The parameters are checked in this order and only the first one present is handled; if
		// none is present the request is a bad request.
		if (hasParameter("StartWorkflow")) {
			startWorkflow(getParameters(), requestContext, connection);
			return;
		}
		
		if (hasParameter("CreateExternalUser")) {
			createExternalUser(getParameters(), requestContext, connection);
			return;
		}

		if (hasParameter("CreateOtp")) {
			String eMailAddress = getParameter("emailaddress");
			
			// Creates an OTP for the given mail address without touching the session.
			MailOtpService.createOtp(eMailAddress, getLocale(), getOrgId(), requestContext, connection);
			return;
		}
		
		if (hasParameter("VerifyOtp")) {
			String emailAddress = getParameter("emailaddress");
			
			String code = getParameter("otp");
			MailOtpService.VerificationResult result = MailOtpService.verifyOtp(
				emailAddress,
				code,
				getLocale(),
				getOrgId(),
				requestContext,
				connection);
			
			// Only the verification result is reported; neither the session nor the contact
			// changes here.
			responseData.put("valid", result.isValid());
			responseData.put("exists", result.exists());
			
			return;
		}
		
		throw badRequest();
	}
	
	/**
	 * Performs registration of external user.
	 */
	
	private final void createExternalUser(Map<String, Object> params, RequestContext requestContext, Connection connection) throws WorkflowException {
		// Only a contact signer session is registered; for any other session this does nothing.
		if (session instanceof ContactSignerSession) {
			try {
				// The template comes from the signer record ID that doGet stored in the session.
				WorkflowTemplate template = ServiceLocator.getInstance().getWorkflowTemplateService().getTemplateDetails(((ContactSignerSession) session).getSignerRecordId(), getOrgId());
				AuthContext result = verifyPermalinkOtp(template, params, requestContext, connection);
				// A null result means the code was invalid; errormsg is then already in the
				// response and the session stays unchanged.
				if (result != null) {
					if (result.isNewContact()) {
						((ExternalSignerSession)session).loadSigner(requestContext, connection);
					}
					((ContactSignerSession) this.session).setContact(result);
				}
			} catch (SQLException | ServiceException e) {
				throw new WorkflowException("Error while creating external user for Permalink page. Reason: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates the portfolio from the permalink template and starts the
	 * workflow.
	 */

	private final void startWorkflow(Map<String, Object> params, RequestContext requestContext, Connection connection) throws WorkflowException {
		// The template is looked up again from the path, because a POST carries no state from the
		// GET.
		String sftid = requestUrl.getPathParam("SPPermalink");
		WorkflowTemplate template = DaoFactory.getDao(WorkflowTemplateDao.class).findByPermalink(sftid, connection);
		
		if (session == null) {
			// Without a session, a new one is created and keyed by the current time in
			// milliseconds.
			String permalink = "V4_" + new Date().getTime();
			this.session = (ExternalSignerSession)createSession(null, permalink, 6, true);
		}

		
		try {
			AuthContext result = null;
			// A visitor with an invalid user must prove the mail address by OTP, while a valid
			// user starts the workflow as herself.
			if (BaseSession.isInvalidUser(this.session)) {
				result = verifyPermalinkOtp(template, params, requestContext, connection);
				// An invalid code ends the request with only errormsg in the response.
				if (result == null) {
					return;
				}
			} else {
				result = new AuthContext(getCurrentContact());
			}
			
			Long portfolioId = createPortfolio(template.getId(), result, params, requestContext, connection);
			// The response is replaced by the data of the new portfolio.
			responseData = loadPortfolioData(portfolioId, requestContext, connection);
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException("Error while loading Permalink page. Reason: " + e.getMessage(), e);
		}
	}
	
	/** The contact of the session's user: a record holding its user ID. */
	private ContactRecord getCurrentContact() {
		// The record holds only the user ID; no other contact fields are filled.
		ContactRecord record = new ContactRecord();
		record.setUserId(getUserId().getId());
		return record;
	}

	/**
	 * Verifies the permalink OTP.
	 */
	
	private final AuthContext verifyPermalinkOtp(WorkflowTemplate template, Map<String, Object> params, RequestContext requestContext, Connection connection) throws WorkflowException {
		try {
			// Email and code are read from the nested permalinkform map, which also holds the form
			// items mapped to the contact below.
			Map<String, Object> data = MapUtil.getPath(params, "permalinkform");
			String email = MapUtil.getPath(data, "email");
			String code = MapUtil.getPath(data, "code");
			MailOtpService.VerificationResult result = MailOtpService.verifyOtp(email, code, getLocale(), getOrgId(), requestContext, connection);
			
			// An invalid or expired code returns null; both callers treat null as "stop without
			// error".
			if (!result.isValid()) {
				responseData.put("errormsg", "The Mail OTP code is not valid or expired");
				return null;
			}
			// The contact is built from the form data under the template's permalink config. The
			// user ID is looked up by the mail address and the template's owner, and the contact
			// is assigned to that user.
			ContactRecord contact = ServiceLocator.getInstance().getPermalinkService().mapPermalinkFormData(data, result.isValid(), template.getPermalinkConfId());
			UserIdTO user = ServiceLocator.getInstance().getExternalUserService().findUserId(email, template.getOwnerId());
			ExternalUser externalUser = ServiceLocator.getInstance().getExternalUserService().findExternalUser(email, template.getOwnerId());
			ServiceLocator.getInstance().getExternalUserService().assignContact(user.getUserId(), contact);
			contact.setUserId(user.getUserId());
			
			// The session must be an external signer session here; its secret goes into the
			// returned AuthContext.
			String externSecret = ((ExternalSignerSession) this.session).getExternalSecret();
			
			AuthContext authContext = new AuthContext(contact, externSecret);
			// A contact signer session also keeps the contact and the external user for the
			// following steps.
			if (session instanceof ContactSignerSession) {
				((ContactSignerSession) session).setContact(authContext);
				((ContactSignerSession)session).setExternalUser(externalUser);
			}			
			return authContext;
		} catch (ServiceException e) {
			// Service failures are rethrown as WorkflowException with the same message.
			throw new WorkflowException(e.getMessage(), e);
		}
	}
	
	/**
	 * Creates a portfolio for the given template.
	 */

	private final Long createPortfolio(Long tid, AuthContext contact, Map<String, Object> params, RequestContext requestContext, Connection connection) throws SQLException, WorkflowException, ServiceException {
		Long portfolioId = null;
		// Both document template IDs stay null, so the portfolio is resolved and filled from the
		// workflow template ID alone.
		Long bdoctemplateidToCreatePortfolio = null;
		Long bdoctemplatefileidToCreatePortfolio = null;
		/* Create new portfolio */
		portfolioId = resolvePortfolioId(tid,
				bdoctemplateidToCreatePortfolio,
				bdoctemplatefileidToCreatePortfolio,
				null,
				Boolean.FALSE,
				params,
				requestContext,
				connection);

		/* Complete step */
		createPortfolioFromTemplate(tid, portfolioId, bdoctemplateidToCreatePortfolio, bdoctemplatefileidToCreatePortfolio, contact, params, requestContext, connection);

		
		/* Start the workflow */
		startPortfolio(portfolioId, Collections.emptyList(), requestContext, connection);
		
		// The portfolio and its step are loaded after the start, so the history entry goes to the
		// step the portfolio points at then.
		HistoryEntry entry = HistoryEntry.forCode(PortfolioState.PERMALINK_STARTED.getStateId());
		WorkflPortfolio portfolio = loadPortfolio(portfolioId);
		WorkflPfStep portfolioStep = loadStep(portfolio.getWorkflPfStepId());
		
		ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(portfolio, portfolioStep, entry, null, null);
		
		return portfolioId;
	}
	
	/**
	 * Nothing to do for this pattern.
	 */
	
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
	}
	
	
	@Override
	public StringBuilder render() {
		List<String> templatesToInclude = new ArrayList<>();
		
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_includes.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_template_processlist.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_external_permalink.html");

		// The page is assembled by hand: config and licence info first, then the three templates
		// in list order.
		StringBuilder page = loadPattern("signatureportal/signatureportal_signature_spconfig.html");
		page.append(loadPattern("signatureportal/signatureportal_signature_licenceinfo.html"));

		for (String templateToInclude : templatesToInclude) {
			if (templateToInclude != null) {
				page.append(loadPattern(templateToInclude));
			}
		}
		// ID placeholders are filled from the response data before the fixed replacements below.
		StringUtils.replaceTokens(page, buildIdParams(responseData, ID_PARAMS));

		Map<String, String> replacements = new HashMap<>();
		// The subtask list is an empty list's JSON, since no portfolio exists yet.
		replacements.put("%subtasklist%", new SubTaskList().toJson());
		replacements.put("%supportinfo%", "");
		replacements.put("%permalinkfields%", "");
		// no portfolio, so no workflow context with support details, and no subtask in the list
		replacements.put("%customsupportinfo%", "false");
		replacements.put("%contextname%", "");
		replacements.put("%supportwebsite%", "");
		replacements.put("%supportmanual%", "");
		replacements.put("%currentpage%", "");
		// the link to the next step needs the secret of an external signer's session; the sign-up
		// (form items, mailed code, registration) is hers, a logged-in user starts as herself
		if (session instanceof ExternalSignerSession) {
			replacements.put("%externalsessionsecret%", ((ExternalSignerSession) session).getExternalSecret());
			StringUtils.removeMarkers(page, List.of("%next-step%", "%permalink-signup%"));
		} else {
			StringUtils.removeSection(page, "%next-step%");
			StringUtils.removeSection(page, "%permalink-signup%");
		}
		// The fixed placeholders are replaced only after the sign-up sections have been kept or
		// cut.
		StringUtils.replaceTokens(page, replacements, false);
		
		return page;
	}


	@Override
	public PatternPage createPage(Connection connection) {
		// The page is shown without the menu; the cast relies on the base class returning a
		// BasePage.
		BasePage page = (BasePage) super.createPage(connection);
		page.setShowMenu(false);
		return page;
	}
}
