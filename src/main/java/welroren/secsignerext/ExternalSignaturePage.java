/*
 * Serves the page an external signer reaches through a secret link. doGet checks the session, may
 * charge the creator's contingent, applies redirects and builds the signer's subtasks as named
 * attributes of an ExternalSignerSession; render then shows one of those subtasks. Control runs
 * doGet, then updateFinishedFlags, loadActionOptions and applyRedirects (editor context only),
 * then prepareSubtasks and addStepTasks; render later calls getTemplatePaths. The fields
 * workflowConf, signer, supportInfo and permalinkFields, plus the inherited responseData and the
 * session flags, carry state from doGet into render, so render depends on doGet having run first.
 * A redirect is requested by putting a URL under "sendredirect" in responseData, not by rendering
 * a page.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;
import welroren.workflow.bo.WorkflActionType.ActionKind;

/**
 * Subtasks are session attributes keyed by name. The session's flag values serve two purposes:
 * they keep state between requests, and render copies them into template placeholders.
 */
public class ExternalSignaturePage extends SignaturePortalBase2
{
	public ExternalSignaturePage()
	{
		// Created here so that render can read "supportinfo" even when loadContextSupportInfo
		// never ran; the lookup then yields null.
		this.supportInfo = new HashMap<>();
	}

	@Override
	protected void doGet(RequestContext rc, Connection conn) throws SQLException, ServiceException, WorkflowException
	{
		// Read before the base call, so a session that call sets up still counts as new. The
		// first-visit branches of the collection set-up and of applyRedirects depend on this
		// value.
		boolean isNewSession = this.session == null;
		try {
			// A WorkflowException passes through with its own status. Any other failure in the
			// base request handling is reported as 404.
			super.doGet(rc, conn);
		}
		catch (WorkflowException wex) {
			throw wex;
		}
		catch (Exception ex) {
			throw new WorkflowException("Could not read secret from url.", 404, ex);
		}
		if (!hasUsableSession())
			throw new WorkflowException("Access denied.", 403);
		// Checked here because every later step casts this.session to ExternalSignerSession.
		if (!(this.session instanceof ExternalSignerSession)) {
			throw new WorkflowException("Could not process public signature request. Session is of wrong type.", 400);
		}
		loadPortfolioSelection(rc, conn);
		// Outside the editor context a missing portfolio or step is tolerated. Later code guards
		// each use with null checks or runs only in the editor context.
		if (((this.portfolioStep == null) || (this.portfolio == null)) && isEditorContext()) {
			throw new WorkflowException("Could not find a portfolio and a step.", 404);
		}

		this.session.touch();
		UserConfig userconf = ServiceLocator.getInstance().getContactDirectoryChecker().getUserConfig(getOrgId());

		boolean enableusercontingent = (Boolean.TRUE.equals(userconf.getEnableUserContngnt()));
		// The contingent is only considered when both portfolio and step exist, and finished is
		// forced false otherwise. Example: a finished portfolio with an unfinished step gives
		// finished true, so the pre-check is skipped and only logged.
		boolean checkcontingent = (this.portfolio != null) && (this.portfolioStep != null);
		boolean finished = (((this.portfolio != null) && (PortfolioStateUtil.isFinished(this.portfolio.getPortfolioState().intValue()))) || ((this.portfolioStep != null) && (BooleanUtil.isTrue(this.portfolioStep.getFinished())))) && checkcontingent;
		if (enableusercontingent && finished)
		{
			Logger.debug("Skipping external signer contingent pre-check because the portfolio or workflow step is already finished.");
		}
		// Failures here don't abort the request. They collect localized messages and set flags in
		// responseData for the page to show.
		if (enableusercontingent && checkcontingent && !finished) {
			ActionTypeDao atDao = DaoFactory.getDao(ActionTypeDao.class);

			List errors = new ArrayList();
			boolean cantcontinueinternersign = false;
			PermalinkService pls = ServiceLocator.getInstance().getPermalinkService();
			// Charges go against the portfolio creator, as resolved by the PermalinkService from
			// createdBy, not against the external signer.
			Long creator = pls.resolveCreatorUserId(this.portfolio, this.portfolio.getCreatedBy());
			Long sid = this.portfolioStep.getWorkflowActionId();
			// aid and the two id lists all come from the step's workflow action. aid must not be
			// null, because its intValue is taken right away.
			Long aid = atDao.getActionTypeId(sid, conn);
			String actionCode = ActionUtil.getActionTypeName(aid.intValue(), getLanguage(), getOrgId());
			List atId = atDao.getSigApprovalTypeIds(sid, conn);
			List actionId = atDao.getAccessTypeIds(sid, conn);

			// type 3 needs an SMS from the creator's contingent
			if ((atId.contains(Long.valueOf(3L))) || (actionId.contains(Long.valueOf(3L)))) {
				try {
					UserContingentUpdater.consumeSms(creator, getOrgId(), conn);
				}
				catch (ContingencyException e) {
					cantcontinueinternersign = true;
					errors.add(localize("30000808"));
				}
			}
			try {
				// Runs for every action type with a count of 1, whether or not the SMS branch
				// above failed. Both failures can add a message.
				UserContingentUpdater.refundByOperation(aid.intValue(), 1, creator, getOrgId(), conn);
			}
			catch (ContingencyException e) {
				cantcontinueinternersign = true;
				errors.add(localize("30000806") + " " + actionCode);
			}

			// Messages are joined with "|". Example: both calls fail, giving "smsMsg|opMsg
			// ActionName" under contingenterrormsg.
			if (cantcontinueinternersign) {
				this.responseData.put("contingenterrormsg", String.join("|", errors));
				this.responseData.put("externalContingenterrors", "true");
				this.responseData.put("internalContingenterrors", "false");
			}
		}

		// Loaded on every request. prepareSubtasks and addStepTasks read it through the field, so
		// it has to be set before they run.
		this.workflowConf = loadWorkflowConf(getOrgId(), rc, conn);
		if (isNewSession) {
			// Only on the first visit, and only with collections enabled, the step joins a
			// collection. If that collection has more than one member, its name becomes the
			// pending token. getCollectionId returns this token, which switches templates and
			// redirect URLs to the collection variants.
			if (this.workflowConf.checkCollectionsForExternalUsers() && (this.portfolio != null) && (this.portfolioStep != null)) {
				ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().addToCollection(this.portfolio, this.portfolioStep, rc, conn);
				SigningRequirement signingRequirement = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().findCollection(this.portfolio.getId(), this.portfolioStep.getId());

				if ((signingRequirement != null) && (signingRequirement.getSize() > 1)) {
					((ExternalSignerSession)this.session).setPendingToken(signingRequirement.getName());
				}
			}
		}

		// Stays empty outside the editor context. The option-dependent parts of prepareSubtasks
		// and addStepTasks are then skipped.
		List options = Collections.emptyList();

		if (isEditorContext()) {
			updateFinishedFlags();
			options = loadActionOptions(conn);
			applyRedirects(isNewSession, options, conn);
		}

		prepareSubtasks(options, rc, conn);
	}

	/**
	 * A finished portfolio marks the step finished too; otherwise the step's own flag is used. The
	 * caller runs this only in the editor context, where doGet has already rejected a null
	 * portfolio or step.
	 */
	private final void updateFinishedFlags()
	{
		boolean portfolioFinished;
		boolean stepFinished;
		if (PortfolioStateUtil.isFinished(this.portfolio.getPortfolioState().intValue())) {
			portfolioFinished = true;
			stepFinished = true;
		}
		else
		{
			portfolioFinished = false;
			stepFinished = this.portfolioStep.getFinished();
		}
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		session.setFlagValue("SigningPortfolioFinished", Boolean.valueOf(portfolioFinished));
		session.setFlagValue("SigningStepFinished", Boolean.valueOf(stepFinished));
	}

	private final List<WflActionOption> loadActionOptions(Connection conn) throws SQLException
	{
		ActionTypeDao atDao = DaoFactory.getDao(ActionTypeDao.class);
		return atDao.getActionOptions(this.portfolioStep.getWorkflowActionId(), conn);
	}

	/**
	 * The checks run in a fixed order, and every redirect returns early, so the portfolio ids at
	 * the end go out only when no redirect was chosen. The first two branches handle a submitted
	 * choice and then send the signer back to the Sign page.
	 */
	private final void applyRedirects(boolean isNewSession, List<WflActionOption> options, Connection conn)
	throws SQLException, WorkflowException, ServiceException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;

		// The flag stays in the session, so later requests without the Delegate segment still
		// report delegationdesired. ensureDelegateTask adds the Delegate subtask from this flag.
		if ("Delegate".equalsIgnoreCase(getPathSegment(0))) {
			session.setFlagValue("delegationDesired", Boolean.TRUE);
		}
		if (session.isFlagSet("delegationDesired")) {
			this.responseData.put("delegationdesired", Boolean.valueOf(true));
		}

		if (getParameter(new String[] { "selectalternativeaccess" }) != null) {
			Long value = getLongParameter(new String[] { "selectalternativeaccess" });
			// The choice is stored only when more than one distinct access type exists. Example:
			// options with access ids [1, 1, 2] give a count of 2, so the choice is saved.
			long uniqueCount = options.stream().map(WflActionOption::getAccessTypeId).distinct().count();

			if (uniqueCount > 1L) {
				ActionTypeDao dao = DaoFactory.getDao(ActionTypeDao.class);
				dao.selectAccessType(this.portfolioStep.getWorkflowActionId(), value, conn);
			} else {
				Logger.warn("Selected Alternative Access Type ID " + value + " but there is only one option");
			}

			this.responseData.put("sendredirect", SignatureUrlBuilder.buildUrl(getOrgId(), session.getExternalSecret(), "Sign"));
			return;
		}
		if (getParameter(new String[] { "selectalternativeactionsig" }) != null) {
			// Expects "actionTypeId,optionId", for example "5,12" giving 5 and 12. A value without
			// a comma, or with non-numeric parts, throws out of this method.
			String[] values = getParameter(new String[] { "selectalternativeactionsig" }).split(",");
			Long actionTypeId = Long.valueOf(Long.parseLong(values[0]));
			Long optionId = Long.valueOf(Long.parseLong(values[1]));

			// Here the full option count is compared, not a distinct count, before the alternative
			// is stored.
			if (options.size() > 1) {
				ActionTypeDao dao = DaoFactory.getDao(ActionTypeDao.class);
				dao.setAlternative(this.portfolioStep.getWorkflowActionId(), actionTypeId, optionId, conn);
			} else {
				Logger.warn("Selected Alternative Action Type ID " + actionTypeId + " but there is only one option");
			}
			this.responseData.put("sendredirect", SignatureUrlBuilder.buildUrl(getOrgId(), session.getExternalSecret(), "Sign"));
			return;
		}
		// On a first visit to a finished step or portfolio, CheckPortfolioProgress is flagged so
		// that the Done page shows the process status. The signer is sent to Done first; once
		// there, the OTP and eID access pages can still be enforced.
		if (isNewSession) {
			boolean portfolioFinished = session.isFlagSet("SigningPortfolioFinished");
			boolean stepFinished = session.isFlagSet("SigningStepFinished");

			if ((portfolioFinished) || (stepFinished)) {
				session.setFlagValue("CheckPortfolioProgress", Boolean.TRUE);
				if (!hasPathSegment("Done")) {
					this.responseData.put("sendredirect", getBasePath() + "/" + "Done" + "/ExternSecret/" + session.getExternalSecret());
					return;
				}
				if (getOtpStore().isOtpForAccessRequired(this.portfolio, this.portfolioStep) && !isExemptPage(getPathSegment(0))) {
					this.responseData.put("sendredirect", getBasePath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getExternalSecret());
					return;
				}
				if (getOtpStore().isEidForAccessRequired(this.portfolio, this.portfolioStep) && !isExemptPage(getPathSegment(0))) {
					this.responseData.put("sendredirect", getBasePath() + "/" + "EidAccess" + "/ExternSecret/" + session.getExternalSecret());
					return;
				}
			} else if (!isKnownSubtask(getPathSegment(0))) {
				this.responseData.put("sendredirect", getBasePath() + "/" + session.getExternalSecret());
				return;
			}
		} else {
			// On later visits a named subtask segment is checked. With exactly one access type, a
			// required OTP or eID access page takes priority over non-exempt pages. A name that
			// SubTask.isAllowedName rejects is sent back to the secret root.
			String subtask = getPathSegment(0);

			if (!isKnownSubtask(subtask)) {
				ActionTypeDao dao = DaoFactory.getDao(ActionTypeDao.class);
				long totalAuthentificationOptionsCount = dao.getAccessTypeIds(this.portfolioStep.getWorkflowActionId(), conn).size();
				// With several access types the signer picks one first on the
				// AlternativeAccessOptions subtask, so no forced access redirect happens here.
				if (totalAuthentificationOptionsCount == 1L)
				{
					if (getOtpStore().isOtpForAccessRequired(this.portfolio, this.portfolioStep))
					{
						if (!isExemptPage(subtask)) {
							this.responseData.put("sendredirect", getBasePath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getExternalSecret());
							return;
						}
					}
					else if (getOtpStore().isEidForAccessRequired(this.portfolio, this.portfolioStep)) {
						if (!isExemptPage(subtask)) {
							this.responseData.put("sendredirect", getBasePath() + "/" + "EidAccess" + "/ExternSecret/" + session.getExternalSecret());
							return;
						}
					}
				}
				if (!SubTask.isAllowedName(subtask)) {
					this.responseData.put("sendredirect", getBasePath() + "/" + session.getExternalSecret());
					return;
				}
			}
		}

		this.responseData.put("portfolioid", this.portfolio.getId());
		this.responseData.put("workflowstepid", this.portfolioStep.getId());
		this.responseData.put("signercanchangesigpos", this.portfolio.getSigPosBySigner());
	}

	/**
	 * Adds subtasks in a fixed order. It returns early when there is more than one access type or
	 * more than one action; in those requests only the choice subtask is added after the earlier
	 * ones, and Done is not added.
	 */
	private final void prepareSubtasks(List<WflActionOption> options, RequestContext rc, Connection conn)
	throws SQLException, WorkflowException, ServiceException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;

		// An existing Done task is reused so that a note set in an earlier request survives.
		SubTask doneSubTask = session.hasAttribute("Done") ? session.getAttribute("Done") : new SubTask("Done");

		boolean showInfoPage = this.workflowConf.getSettingBoolean("showexterninfopage");
		if (this.portfolioStep != null) {
			// Once this signer has a processedAt time, the info page is no longer offered.
			WflPfStepSigner pfsigner = ServiceLocator.getInstance().getPortfolioStepService().findOrCreateStepSigner(this.portfolio, this.portfolioStep, true);
			if ((pfsigner != null) && (pfsigner.getProcessedAt() != null)) {
				showInfoPage = false;
			}
		}
		this.responseData.put("infopage", Boolean.valueOf(showInfoPage));

		if (this.portfolio != null) {
			session.setFlagValue("portfoliofinished", Boolean.valueOf(PortfolioStateUtil.isFinished(this.portfolio.getPortfolioState().intValue())));
		}

		// The Info task is created once per session, and only while the portfolio is not finished,
		// or when there is no portfolio.
		if ((showInfoPage) && (session.getAttribute("Info") == null) && ((!session.isFlagSet("portfoliofinished")) || (this.portfolio == null))) {
			session.addAttribute(createInfoTask(rc, conn));
		}

		if (CollectionUtil.isNotEmpty(options)) {
			// Distinct access type ids, in order of first appearance. Their JSON is always
			// published when options exist, even if there is only one.
			List accessTypeIdList = (List)options.stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());

			this.responseData.put("alternativeaccessprotectionstochoosefrom", buildAccessOptionsJson(accessTypeIdList));

			// Example: ids [1, 2] add AlternativeAccessOptions and stop here. With one id, an
			// earlier such task is marked done, so render no longer redirects back to it.
			if (accessTypeIdList.size() > 1) {
				session.addAttribute(new SubTask("AlternativeAccessOptions"));
				return;
			}
			SubTask altSigTask = session.getAttribute("AlternativeAccessOptions");
			if (altSigTask != null)
				altSigTask.setDone(true);
		}
		if (isEditorContext()) {
			updateOtpAccessTask(rc, conn);
			updateEidAccessTask(rc, conn);
		}

		PortfolioStepDataSource stepDataSource;
		if (CollectionUtil.isNotEmpty(options)) {
			// The first distinct action sets workflowactiontypeid. That value later triggers
			// addStepTasks.
			List filteredOptions = ActionTypeDao.distinctActions(options);
			Long aid = ((WflActionOption)filteredOptions.get(0)).getWflActionTypeId();
			int actionType = aid.intValue();
			this.responseData.put("workflowactiontypeid", actionType);
			this.responseData.put("wrklfactiontype", actionType);
			this.responseData.put("alternativeactionstochoosefrom", buildActionOptions(filteredOptions));

			// As with access types, several actions stop here behind an AlternativeActions
			// subtask; with one action, any earlier such task is marked done.
			if (filteredOptions.size() > 1) {
				session.addAttribute(new SubTask("AlternativeActions"));
				return;
			}
			SubTask altSigningTask = session.getAttribute("AlternativeActions");
			if (altSigningTask != null) {
				altSigningTask.setDone(true);
			}
			this.responseData.put("explicitrightsforaction", ActionCodeUtil.isAllowedForExternal(aid.intValue(), this.workflowConf));
		}
		if (isEditorContext()) {
			this.responseData.putAll(session.getFlagValues());
		}

		// A contact signer session without a portfolio starts a workflow from a permalink
		// template. Its step data comes from the template's first step, not from a portfolio.
		if ((this.session instanceof ContactSignerSession) && (!((ContactSignerSession)this.session).isPortfolioCreated())) {
			Long templateId = ((ContactSignerSession)this.session).getSignerRecordId();
			Objects.requireNonNull(templateId, "Permalink template ID was null");
			WorkflowTemplate wftmplt = ServiceLocator.getInstance().getWorkflowTemplateService().getTemplateDetails(templateId, getOrgId());

			session.addAttribute(createPermalinkTask(wftmplt, session, rc, conn));
			SubTask infoTask = session.getAttribute("Info");
			if (infoTask != null) {
				infoTask.setHeader(wftmplt.getNote());
			}
			session.setFlagValue("portfoliocreatedpermalink", Boolean.TRUE);
			WorkflStepSigner signer = null;
			WorkflowStep step = DaoFactory.getDao(WorkflowStepDao.class).getFirstStep(templateId, conn);
			List signerList = DaoFactory.getDao(WorkflStepSignerDao.class).getSigners(step, conn);
			// Only the first signer of the template's first step is looked at. A starter
			// placeholder takes that step's action type; any other signer gets the custom done
			// message instead.
			if (!signerList.isEmpty()) {
				signer = (WorkflStepSigner)signerList.get(0);
				boolean isStarterPlaceholder = signer.getSignerTypeId().intValue() == SignerType.WORKFLOW_STARTER_PLACEHOLDER.getTypeId();
				if (isStarterPlaceholder) {
					ActionTypeDao atDao = DaoFactory.getDao(ActionTypeDao.class);
					Long starterActionTypeId = atDao.getActionTypeId(step.getWorkflowActionId(), conn);
					this.responseData.put("workflowactiontypeid", starterActionTypeId.intValue());
				} else {
					session.setFlagValue("CustomDoneMessage", Boolean.TRUE);
					this.responseData.put("permalinkstarternotfirstsigner", Boolean.TRUE);
					doneSubTask.setNote(localize(new StringBuilder("82041418")).toString());
				}
			}
			// createPermalinkTask above sets this flag, so that call must come first.
			if (session.isFlagSet("permalinkhasplaceholderdocs")) {
				SubTask startWorkflowTask = new SubTask("PermalinkStartWorkflow");
				session.addAttribute(startWorkflowTask);
			}
			// Gives addStepTasks a data source built from the template step id, since no portfolio
			// step exists yet.
			stepDataSource = new NullPortfolioStepData(step.getId(), rc, conn);
		} else {
			stepDataSource = new PortfolioStepData(this.portfolio, this.portfolioStep, rc, conn);
		}

		// Defaults to false; loadContextSupportInfo switches it to true when the context has a
		// support info template.
		this.responseData.put("customsupportinfo", Boolean.valueOf(false));
		if (isEditorContext()) {
			loadContextSupportInfo(rc, conn);
			ensureDelegateTask();
		}

		// Set either from the options or on the permalink path. Without either, no step tasks are
		// added.
		Integer actionTypeId = MapUtil.getInteger(this.responseData, new String[] { "workflowactiontypeid" });
		if (actionTypeId != null) {
			addStepTasks(actionTypeId, options, stepDataSource, rc, conn);
		}

		// A note set earlier, such as the permalink message, is kept; only a missing note gets the
		// delegation text.
		if (session.isFlagSet("delegated")) {
			if (doneSubTask.getNote() == null) {
				doneSubTask.setNote(localize(new StringBuilder("80000962")).toString());
			}
			this.responseData.put("delegated", Boolean.valueOf(true));
		}

		// Added at the end of every request that did not return early.
		session.addAttribute(doneSubTask);
	}

	/**
	 * When eID access is required, the task is created once, filled with signer details and added
	 * again on each request. When it isn't required, an existing task is marked done so render
	 * doesn't redirect to it.
	 */
	private final void updateEidAccessTask(RequestContext rc, Connection conn)
	throws SQLException, WorkflowException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		boolean eidForAccessRequired = getOtpStore().isEidForAccessRequired(this.portfolio, this.portfolioStep);
		session.setFlagValue("EidForAccessRequired", Boolean.valueOf(eidForAccessRequired));
		if (eidForAccessRequired) {
			SubTask eidAccessTask = session.getAttribute("EidAccess");
			if (eidAccessTask == null) {
				eidAccessTask = new SubTask("EidAccess");
				fillSignerDetails(eidAccessTask, rc, conn);
			}
			session.addAttribute(eidAccessTask);
		} else {
			SubTask eidAccessTask = session.getAttribute("EidAccess");
			if (eidAccessTask != null)
				eidAccessTask.setDone(true);
		}
	}

	/**
	 * The OtpAccess task exists when access OTP is required or an access OTP is already stored for
	 * this portfolio step. It is required in the first case and optional in the second, and its
	 * step id carries the access type id.
	 */
	private final void updateOtpAccessTask(RequestContext rc, Connection conn) throws SQLException, WorkflowException {
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		ActionTypeDao atDao = DaoFactory.getDao(ActionTypeDao.class);
		Long otpTypeId = atDao.getAccessTypeId(this.portfolioStep.getWorkflowActionId(), conn);
		boolean otpForAccessRequired = getOtpStore().isOtpForAccessRequired(this.portfolio, this.portfolioStep);
		boolean otpForAccessProvided = getOtpStore().findAccessOtp(this.portfolio.getId(), this.portfolioStep.getId()) != null;
		session.setFlagValue("OtpForAccessRequired", Boolean.valueOf(otpForAccessRequired));
		session.setFlagValue("OtpForAccessProvided", Boolean.valueOf(otpForAccessProvided));
		this.responseData.put("otptypeforaccess", otpTypeId);
		if ((otpForAccessRequired) || (otpForAccessProvided)) {
			SubTask otpAccessTask = session.getAttribute("OtpAccess");
			if (otpAccessTask == null) {
				otpAccessTask = new SubTask("OtpAccess");
				fillSignerDetails(otpAccessTask, rc, conn);
			}
			otpAccessTask.setStepId(otpTypeId);
			otpAccessTask.setRequired(otpForAccessRequired);
			otpAccessTask.setOptional(otpForAccessProvided);
			session.addAttribute(otpAccessTask);
		}
	}

	/**
	 * Each entry maps AccessType to the id and Description to "label: description" for that access
	 * type. The list is serialized to JSON for the choice page.
	 */
	private final String buildAccessOptionsJson(List<Long> uniqueAccessTypes) {
		List sendObject = new ArrayList(uniqueAccessTypes.size());
		for (Long item : uniqueAccessTypes) {
			Map map = new HashMap();
			map.put("AccessType", item);

			String actionCaption = localize("82010018") + ": " + ActionUtil.getSigApprovalDescription(item, getLanguage(), getOrgId());
			map.put("Description", actionCaption);
			sendObject.add(map);
		}
		return JsonUtil.toJson(sendObject, false);
	}

	private final void ensureDelegateTask()
	throws WorkflowException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		boolean isDelegateTaskPresent = session.hasAttribute("Delegate");
		if ((session.isFlagSet("delegationDesired")) && (!isDelegateTaskPresent))
			session.addAttribute(new SubTask("Delegate"));
	}

	/**
	 * The context is cached in the session. It is loaded from the database only when the portfolio
	 * names a context and the session has none yet.
	 */
	private final void loadContextSupportInfo(RequestContext rc, Connection conn) throws SQLException, ServiceException, WorkflowException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		WorkflowContext wFContext = session.getWorkflowContext();

		if ((this.portfolio.getWorkflowContextId() != null) && (wFContext == null)) {
			wFContext = new WorkflowContextDao(rc, getDatabase()).load(this.portfolio.getWorkflowContextId(), getOrgId(), conn);
			if (wFContext != null) {
				session.setWorkflowContext(wFContext);
			}
		}
		if (wFContext != null) {
			this.responseData.put("contextid", wFContext.getId());
			this.responseData.put("contextname", wFContext.getName());
			this.responseData.put("supportmanual", wFContext.getSupportManual());
			this.responseData.put("supportwebsite", wFContext.getSupportWebsite());

			if (StringUtils.isNotEmpty(wFContext.getSupportInfoTemplate())) {
				this.responseData.put("customsupportinfo", Boolean.valueOf(true));
				String languageCode = getLanguage();
				StringBuilder stringBuilder = new StringBuilder(wFContext.getSupportInfoTemplate());

				// Tokens without a value become empty strings. Example: "Open from
				// {supportstarthour}" with start hour 8 becomes "Open from 8"; with no start hour
				// it becomes "Open from ".
				Map format = new HashMap();
				format.put("{supportemail}", wFContext.getSupportEmail());
				format.put("{supportwebsite}", wFContext.getSupportWebsite());
				format.put("{supportmanual}", wFContext.getSupportManual());
				format.put("{supportphonenumber}", wFContext.getSupportPhoneNumber());
				if (wFContext.getSupportStartDay() != null)
					format.put("{supportstartday}", ActionUtil.getDayName(wFContext.getSupportStartDay().intValue(), languageCode, wFContext.getLocale()));
				else {
					format.put("{supportstartday}", "");
				}
				if (wFContext.getSupportEndDay() != null)
					format.put("{supportendday}", ActionUtil.getDayName(wFContext.getSupportEndDay().intValue(), languageCode, wFContext.getLocale()));
				else {
					format.put("{supportendday}", "");
				}
				if (wFContext.getSupportStartHour() != null)
					format.put("{supportstarthour}", wFContext.getSupportStartHour().toString());
				else {
					format.put("{supportstarthour}", "");
				}
				if (wFContext.getSupportEndHour() != null)
					format.put("{supportendhour}", wFContext.getSupportEndHour().toString());
				else {
					format.put("{supportendhour}", "");
				}

				StringUtils.replaceTokens(stringBuilder, format);
				this.supportInfo.put("supportinfo", stringBuilder.toString());
			}
		} else {
			// Both branches put contextname, so render's own blanking of these placeholders
			// applies only when this method did not run.
			this.responseData.put("contextid", null);
			this.responseData.put("contextname", null);
			this.responseData.put("supportmanual", null);
			this.responseData.put("supportwebsite", null);
		}
	}

	/**
	 * The owner name is chosen in order: startedByName, then the creator's user name unless the
	 * creator is the server user, then "Server". An identity profile is loaded only for user ids
	 * of SecSignIdLookup.USER_ID_TYPE. Outside the editor context, caption and header stay null.
	 */
	private final SubTask createInfoTask(RequestContext rc, Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		String portfolioOwnerName = null;
		IdProfile profile = null;
		String stepCaption = null;

		if (isEditorContext()) {
			if (StringUtils.isNotEmpty(this.portfolio.getStartedByName())) {
				portfolioOwnerName = this.portfolio.getStartedByName();
			} else if (!Objects.equals(this.portfolio.getCreatedBy(), UserIdDao.SERVER_USER_ID)) {
				UserId userId = DaoFactory.getDao(UserIdDao.class).findById(this.portfolio.getCreatedBy(), conn);
				portfolioOwnerName = getUserName(this.portfolio.getCreatedBy(), rc, conn);

				if (userId.getUserIdTypeId().intValue() == SecSignIdLookup.USER_ID_TYPE) {
					profile = loadIdProfile(portfolioOwnerName, false, rc, conn);
				}
			} else {
				portfolioOwnerName = "Server";
			}

			stepCaption = this.portfolioStep.getNote();
		}
		SubTask task = new SubTask("Info");

		task.setCaption(portfolioOwnerName);
		task.setHeader(stepCaption);

		if (profile != null) {
			task.setHint(profile.getFirstName());
			task.setFooter(profile.getLastName());
		}

		return task;
	}

	/**
	 * Publishes the template's name, note, phone requirement and permalink name in responseData,
	 * and sets the placeholder-document flag that prepareSubtasks checks next. When the template
	 * has a permalink config, its items are published as JSON and rendered into permalinkFields.
	 */
	private final SubTask createPermalinkTask(WorkflowTemplate wftmplt, ExternalSignerSession session, RequestContext rc, Connection conn)
	throws WorkflowException, ServiceException, SQLException
	{
		Objects.requireNonNull(this.session, "Session has to be non-null for permalink sign-up");

		this.responseData.put("internal", Boolean.valueOf(false));
		this.responseData.put("templatename", wftmplt.getName());
		this.responseData.put("templatenote", wftmplt.getNote());
		boolean needPhone = DaoFactory.getDao(WorkflowTemplateDao.class).isPhoneNumberRequired(wftmplt.getId(), conn);
		this.responseData.put("needphonenumber", Boolean.valueOf(needPhone));

		String confName;
		try {
			confName = ServiceLocator.getInstance().resolve(PermalinkConfRepository.class).getPermalinkValue(wftmplt.getPermalinkConfId());
		}
		catch (WorkflowException | SecSignException e) {
			throw new WorkflowException("Error while getting permalink name. Reason: " + e.getMessage(), e);
		}
		this.responseData.put("permalink", confName);

		// True when any document template of the template has no content.
		session.setFlagValue("permalinkhasplaceholderdocs", Boolean.valueOf(DaoFactory.getDao(TemplateDao.class).findDocumentTemplates(wftmplt.getId(), false, conn).stream().anyMatch(tmplt -> !tmplt.hasContent())));

		if (wftmplt.getPermalinkConfId() != null) {
			List configItemMaps = (List)ServiceLocator.getInstance().getPermalinkService().getPermalinkWorkflowDetails(wftmplt.getPermalinkConfId()).getConfig().getItems().stream().map(TransferObject::toMap).collect(Collectors.toList());
			this.responseData.put("permalinkconfitemlist", JsonUtil.toJson(configItemMaps));
			this.permalinkFields = buildPermalinkFields(configItemMaps);
		}
		return new SubTask("PermalinkSignUp");
	}

	/** The form items as fields of the visitor's form, named as the items; mandatory ones are required and marked. */
	private final String buildPermalinkFields(List<Map<String, Object>> items)
	{
		StringBuilder fields = new StringBuilder();
		for (Map<String, Object> item : items) {
			// Only a Boolean true counts as mandatory. Example: {fieldname: "Name", mandatory:
			// true} gets " *" and " required"; a missing or false value gets empty strings.
			boolean mandatory = Boolean.TRUE.equals(item.get("mandatory"));
			Map<String, String> tokens = new HashMap<>();
			// Escaped before insertion into HTML. A missing fieldname renders as "null".
			tokens.put("%fieldname%", StringUtils.escapeHtml(String.valueOf(item.get("fieldname"))));
			tokens.put("%mandatorymark%", mandatory ? " *" : "");
			tokens.put("%required%", mandatory ? " required" : "");
			fields.append(StringUtils.replaceTokens(loadPattern("signatureportal/signatureportal_signature_external_permalink_item.html"), tokens));
		}
		return fields.toString();
	}

	/**
	 * Works out remote signing and identification options, then adds Form, Upload, CheckDocument
	 * and Sign subtasks. Form, Upload and CheckDocument are checked once per session: either the
	 * subtask or a flag of the same name records that the data source was already asked.
	 */
	private final void addStepTasks(Integer actionType, List<WflActionOption> options, PortfolioStepDataSource dataSource, RequestContext rc, Connection conn)
	throws SQLException, WorkflowException, ServiceException
	{
		ExternalSignerSession session = (ExternalSignerSession)this.session;
		boolean isRemoteSigning = ActionCodeUtil.isRemoteAction(actionType.intValue());

		// A general signature is treated as remote when at least one remote action code has an
		// available provider and is allowed for external users.
		if ((actionType.intValue() == ActionKind.GENERAL_SIGNATURE.getId()) && (session.getAttribute("Ident") == null)) {
			Map onlineIdentAvailability = loadOnlineIdentAvailability(rc, conn);
			for (Integer key : (Set<Integer>)onlineIdentAvailability.keySet()) {
				if (ActionCodeUtil.isRemoteAction(key.intValue())) {
					boolean isCheckboxActivated = this.workflowConf.isExternalUserAllowed(key.intValue());
					boolean isOnlineIdentAvailable = "available".equals(onlineIdentAvailability.get(key));

					if ((isCheckboxActivated) && (isOnlineIdentAvailable)) {
						isRemoteSigning = true;
						break;
					}
				}
			}
		}

		boolean needsRealIdent = ActionCodeUtil.needsRealIdent(actionType.intValue());
		boolean supportSimpleSignature = this.workflowConf.isExternalUserSimpleSigAllowed();
		// Example: an action that needs real identification, with simple signatures not allowed,
		// gives false. Either condition being relaxed gives true.
		boolean autoSigningAllowed = (!needsRealIdent) || (supportSimpleSignature);
		this.responseData.put("isremotewrkflactiontype", Boolean.valueOf(isRemoteSigning));
		this.responseData.put("identificationcanbeskipped", Boolean.valueOf(autoSigningAllowed));
		this.responseData.put("allowed_postalfinish", Boolean.valueOf(needsRealIdent));

		if (isRemoteSigning) {
			if (!session.hasAttribute("Preview")) {
				session.addAttribute(new SubTask("Preview"));
			}

			// Ident is created only once, and only when the session has an external user. Skipping
			// identification also becomes allowed when there are zero or several providers or
			// accounts; exactly one of each leaves the earlier value.
			if (!session.hasAttribute("Ident")) {
				autoSigningAllowed |= (!needsRealIdent) || (supportSimpleSignature);
				if (session.getExternalUser() != null) {
					List signatureProviders = ServiceLocator.getInstance().getRemoteSignatureService().getAvailableProviders();
					Logger.debug("Available remote signature provider for external user: " + signatureProviders);
					autoSigningAllowed |= ((CollectionUtil.isEmpty(signatureProviders)) || (CollectionUtil.size(signatureProviders) > 1));

					List signatureProviderAccounts = ServiceLocator.getInstance().getRemoteSignatureService().getSessionUserAccounts();
					Logger.debug("Available remote signature provider accounts for external user: " + signatureProviderAccounts);
					autoSigningAllowed |= ((CollectionUtil.isEmpty(signatureProviderAccounts)) || (CollectionUtil.size(signatureProviderAccounts) > 1));

					SubTask identTask = new SubTask("Ident");

					fillSignerDetails(identTask, rc, conn);
					session.addAttribute(identTask);
				}
			}
		}
		// Published again because the remote branch may have switched the value to true.
		this.responseData.put("identificationcanbeskipped", Boolean.valueOf(autoSigningAllowed));
		boolean formsEnabled = rc.getServerSettings().isFormsEnabled();
		List<WorkflDocument> fileDocuments = null;
		if (formsEnabled) {
			boolean hasPrimaryForm = false;

			if ((!session.hasFlag("Form")) && (session.getAttribute("Form") == null)) {
				List<FormInstance> instances;
				try {
					instances = dataSource.listForms();
					if (!instances.isEmpty()) {
						this.responseData.put("hasforminstance", Boolean.TRUE);
					}
					fileDocuments = dataSource.listDocuments();
					if (CollectionUtil.isNotEmpty(fileDocuments)) {
						hasPrimaryForm = fileDocuments.stream().anyMatch(WorkflDocument::isPrimaryForm);
						if (fileDocuments.stream().anyMatch(WorkflDocument::isDocumentForm)) {
							this.responseData.put("hasdocumentform", Boolean.TRUE);
						}
					}
				}
				catch (SQLException | ValidationException e) {
					throw new ServiceException("Error while fetching for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
				}
				boolean hasFormInstance = !instances.isEmpty();
				// The Form task needs both a form instance and a primary-form document. Its
				// message is the comma-joined instance ids, for example "4,9".
				if ((hasFormInstance) && (hasPrimaryForm)) {
					SubTask formTask = new SubTask("Form");
					formTask.setMessage(instances.stream().map(instance -> String.valueOf(instance.getId())).collect(Collectors.joining(",")));
					formTask.setOwnerId(null);
					formTask.setVisible(hasFormInstance);
					formTask.setHidden(formsEnabled);
					session.addAttribute(formTask);
				} else {
					session.addFlag("Form");
				}
			}
		}
		if ((session.getAttribute("Upload") == null) && (!session.hasFlag("Upload"))) {
			try {
				if (dataSource.hasUploadRequests())
				{
					SubTask uploadTask = new SubTask("Upload");
					// Upload is enabled only for the document-upload action type. Other action
					// types with upload requests still get the task.
					if (actionType.intValue() == ActionKind.DOCUMENT_UPLOAD.getId()) {
						uploadTask.setEnabledFlag(Boolean.TRUE);
					}
					session.addAttribute(uploadTask);
				} else {
					session.addFlag("Upload");
				}
			}
			catch (SQLException e) {
				throw new WorkflowException("Error while creating workflow subtask for upload documents for portfolio " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
			}

		}

		SubTask checkDocumentTask = session.getAttribute("CheckDocument");
		List<CheckDocumentMapper> checkRequests = null;
		if ((checkDocumentTask == null) && (!session.hasFlag("CheckDocument"))) {
			try {
				checkRequests = dataSource.listSigners();
			}
			catch (SQLException | ValidationException e) {
				throw new WorkflowException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
			}

			if (CollectionUtil.isNotEmpty(checkRequests)) {
				checkDocumentTask = new SubTask("CheckDocument");
				// Dependency ids are the document ids of the check requests.
				checkDocumentTask.setDependencyIds(checkRequests.stream().map(CheckDocumentMapper::getDocumentId).collect(Collectors.toList()));
				checkDocumentTask.setReady(true);
				session.addAttribute(checkDocumentTask);
			} else {
				session.addFlag("CheckDocument");
			}
		}
		// Runs on every request: signers are re-read when not just loaded. The task is ready while
		// any request has no checkedAt. Example: two requests, one checked, gives ready true; both
		// checked gives false.
		if (checkDocumentTask != null) {
			if (CollectionUtil.isEmpty(checkRequests))
				try {
					checkRequests = dataSource.listSigners();
				}
				catch (SQLException | ValidationException e) {
					throw new WorkflowException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
				}
			if (CollectionUtil.isNotEmpty(checkRequests)) {
				checkDocumentTask.setReady(checkRequests.stream().anyMatch(checkDoc -> checkDoc.getCheckedAt() == null));
			}
		}
		if (CollectionUtil.isNotEmpty(options)) {
			// The first option decides. Types 2 and 3 set the OTP flag and types 6 and 7 set the
			// eID flag, which getTemplatePaths uses to add a pattern to the Sign page. Neither
			// flag is cleared here.
			Long sigApprovalType = options.get(0).getSigApprovalId();
			if (sigApprovalType != null) {
				if ((sigApprovalType.intValue() == 2) || (sigApprovalType.intValue() == 3)) {
					session.setFlagValue("SigApprovalOtpRequired", Boolean.TRUE);
				} else if ((sigApprovalType.intValue() == 6) || (sigApprovalType.intValue() == 7)) {
					session.setFlagValue("SigApprovalEidRequired", Boolean.TRUE);
				}

			}

			boolean eidforsigapprovaldone = !dataSource.isEidForSigApprovalPending();
			session.setFlagValue("eidForSigApprovalDone", Boolean.valueOf(eidforsigapprovaldone));
			this.responseData.put("eidforsigapprovaldone", Boolean.valueOf(eidforsigapprovaldone));
			this.responseData.put("sigappovaltype", sigApprovalType);
		}

		// Every action type except document upload gets a Sign task. Example: documents [10, 11,
		// 12] with check dependencies [11] give Sign dependencies [10, 12].
		if (actionType.intValue() != ActionKind.DOCUMENT_UPLOAD.getId()) {
			SubTask signTask = new SubTask("Sign");
			if (checkDocumentTask != null) {
				if (CollectionUtil.isEmpty(fileDocuments)) {
					fileDocuments = dataSource.listDocuments();
				}

				List alreadySigned = checkDocumentTask.getDependencyIds();
				signTask.setDependencyIds(fileDocuments.stream().map(Entity::getId).filter(id -> !alreadySigned.contains(id)).collect(Collectors.toList()));
			}
			session.addAttribute(signTask);
		}
	}

	/** The remote action types that an available remote signature provider supports, each with the status "available". */
	private final Map<Integer, String> loadOnlineIdentAvailability(RequestContext rc, Connection conn) throws WorkflowException
	{
		Map<Integer, String> availability = new HashMap<>();
		for (RemoteSigProv provider : ServiceLocator.getInstance().getRemoteSignatureService().getAvailableProviders()) {
			// A code supported by several providers stays one entry. With no providers the map is
			// empty.
			for (int code : ActionCodeUtil.remoteActionCodes) {
				if (RemoteSigProvService2.supportsSignatureType(provider, code)) {
					availability.put(code, "available");
				}
			}
		}
		return availability;
	}

	/**
	 * A missing segment counts as exempt, so the access redirects that use this check never fire
	 * for it.
	 */
	private static boolean isExemptPage(String taskName) {
		if (taskName == null) {
			return true;
		}

		return (taskName.equals("PermalinkSignUp")) || (taskName.equals("Info")) || (taskName.equals("ExternSecret")) || (taskName.equals("OtpAccess")) || (taskName.equals("EidAccess"));
	}

	private final boolean isKnownSubtask(String testSubtask)
	{
		return isSessionSubtask(testSubtask, this.session);
	}

	/**
	 * For external sessions, a segment counts only when the session's matchesExternalSecret
	 * accepts it. Other sessions accept the V4_ and V5_ prefixes. Null never counts.
	 */
	private static boolean isSessionSubtask(String testSubtask, BaseSession session) {
		if (testSubtask == null) {
			return false;
		}

		if ((session instanceof ExternalSignerSession)) {
			return ((ExternalSignerSession)session).matchesExternalSecret(testSubtask);
		}

		return (testSubtask.startsWith("V4_")) || (testSubtask.startsWith("V5_"));
	}

	/**
	 * Returns the pending token set in doGet when the step belongs to a collection with more than
	 * one member; otherwise null.
	 */
	private final String getCollectionId()
	{
		if ((this.session instanceof ExternalSignerSession)) {
			return ((ExternalSignerSession)this.session).getPendingToken();
		}

		return null;
	}

	/**
	 * The step signer is loaded once, without creating it, and cached in the field. A failure is
	 * reported as 403. The email goes into url. A mobile number is parsed, and the "+countrycode "
	 * prefix plus the masked national number go into redirect.
	 */
	private final void fillSignerDetails(SubTask info, RequestContext rc, Connection conn) throws WorkflowException {
		if (this.signer == null) {
			try {
				this.signer = ServiceLocator.getInstance().getPortfolioStepService().findOrCreateStepSigner(this.portfolio, this.portfolioStep, false);
			} catch (Exception ex) {
				throw new WorkflowException("User '" + this.session.getUserName() + "' is not allowed to sign this workflow. (" + ex.getMessage() + ")", 403, ex);
			}
		}

		info.setUrl(this.signer.getEmailAddress());
		if (StringUtils.isNotEmpty(this.signer.getMobilePhoneNr())) {
			PhoneNumber phone = PhoneNumberParser.parse(this.signer.getMobilePhoneNr());
			String mobileShort = "+" + phone.getCountryCode() + " ";

			info.setRedirect(mobileShort + StringUtils.mask(phone.getNationalNumber(), 3, true, '*', 5));
			info.setCountryCode(phone.getCountryCode());
			info.setTarget(phone.getNationalNumber());
		}

		info.setLabel(this.signer.getLabel());
		info.setTitle(this.signer.getDisplayTitle());
		info.setDescription(this.signer.getDescription());
	}

	/**
	 * "Error" is among the names without external includes, so the page is the process list plus
	 * the error template.
	 */
	public StringBuilder renderErrorPage()
	{
		List paths = getTemplatePaths("Error");
		return buildPage((String[])paths.toArray(new String[0]));
	}

	/**
	 * Points to the given subtask; with a collection, the collection URL also carries cid and the
	 * numeric pid and sid parameters. The message code is inserted before localize runs on the
	 * whole page.
	 */
	private final StringBuilder buildRedirectPage(SubTask subTask, String msgCode)
	{
		StringBuilder layout = buildPage(new String[] { "signatureportal/signatureportal_signature_external_redirect.html" });

		String url = SignatureUrlBuilder.buildUrl(getOrgId(), ((ExternalSignerSession)this.session).getExternalSecret(), subTask.getName());
		if (getCollectionId() != null)
		{
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("cid", getCollectionId());
			parameters.put("pid", getNumericParameter("pid"));
			parameters.put("sid", getNumericParameter("sid"));
			url = SignatureUrlBuilder.buildCollectionUrl(getOrgId(), ((ExternalSignerSession)this.session).getExternalSecret(), parameters, subTask.getName(), null);
		}

		Map params = new HashMap();
		params.put("%redirecturl%", url);
		params.put("%errormsg%", msgCode);

		StringUtils.replaceTokens(layout, params, false);
		return localize(layout);
	}

	/**
	 * Returns the raw text only when it parses as a long. Example: "42" gives "42"; "4a" or
	 * "99999999999999999999" gives null.
	 */
	private final String getNumericParameter(String name)
	{
		String value = getParameter(new String[] { name });
		if (value == null) {
			return null;
		}
		try {
			Long.parseLong(value);
			return value;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * NO_SESSION is allowed here so the base class can proceed without a session; doGet then
	 * decides through hasUsableSession.
	 */
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		Set<Integer> types = new HashSet<>(PORTAL_SESSION_TYPES);
		types.add(NO_SESSION);
		return types;
	}

	/**
	 * An Error segment is handled before the session cast. Otherwise the requested subtask's
	 * fields become placeholders, unfinished required subtasks ahead of it force a redirect page,
	 * and the chosen templates are filled in two passes.
	 */
	@Override
	public StringBuilder render()
	{
		if (hasPathSegment("Error")) {
			return renderErrorPage();
		}

		ExternalSignerSession session = (ExternalSignerSession)this.session;
		String currentSubtask = resolveFirstSubtask(getPathSegment(0), this.session);
		SubTask subTask = session.getAttribute(currentSubtask);
		if (subTask == null)
			Logger.error("Did not find subtask for '" + currentSubtask + "'");
		else {
			Logger.debug("Rendering subtask '" + subTask.getName() + "'");
		}

		Map mappings = toPlaceholderMap(BooleanUtil.toMap(subTask, false));
		mappings.put("%currentpage%", StringUtils.escapeHtml(currentSubtask));

		List subTasks = session.getSortedAttributes();
		boolean needRedirect = false;
		SubTask redirectTask = null;
		// an unfinished mandatory subtask before the requested one takes precedence
		for (SubTask currSubTask : (List<SubTask>)subTasks) {
			if (currSubTask.equals(subTask)) {
				break;
			}
			if ((currSubTask.isRequired()) && (!currSubTask.isDone())) {
				needRedirect = true;
				redirectTask = currSubTask;
				break;
			}
		}
		if (needRedirect) {
			return buildRedirectPage(redirectTask, "80000884");
		}

		// Template selection depends on the subtask name and, for Sign and Done, on session flags.
		List paths = getTemplatePaths(currentSubtask);
		StringBuilder layout = buildPage((String[])paths.toArray(new String[0]));

		SubTaskList subTasksWithHints = new SubTaskList();
		subTasksWithHints.addAll(subTasks);
		Map params = new HashMap();
		params.put("%subtasklist%", subTasksWithHints.toJson());
		params.put("%supportinfo%", this.supportInfo.get("supportinfo"));
		params.put("%permalinkfields%", this.permalinkFields);
		if (!this.responseData.containsKey("contextname")) {
			// without a workflow context there are no support details
			params.put("%contextname%", "");
			params.put("%supportwebsite%", "");
			params.put("%supportmanual%", "");
		}
		StringUtils.replaceTokens(layout, params, false);

		mappings.putAll(toPlaceholderMap(session.getFlagValues()));
		// True only for session type 24.
		mappings.put("%isPermaLink%", String.valueOf(this.session.getSessionType() == 24));
		mappings.put("%collectionid%", getCollectionId());
		String pid = getNumericParameter("pid");
		String sid = getNumericParameter("sid");
		// Request parameters come first; the current portfolio and step ids fill in when a
		// parameter is missing or not numeric.
		if ((StringUtils.isEmpty(pid)) && (this.portfolio != null)) {
			pid = String.valueOf(this.portfolio.getId());
		}
		if ((StringUtils.isEmpty(sid)) && (this.portfolioStep != null)) {
			sid = String.valueOf(this.portfolioStep.getId());
		}
		mappings.put("%collectionportfolioid%", pid);
		mappings.put("%collectionstepid%", sid);

		StringUtils.replaceTokens(layout, mappings);

		// Removes these markers from the finished layout.
		StringUtils.removeMarkers(layout, List.of("%workflow-clone-mode%"));
		StringUtils.removeMarkers(layout, List.of("%workflow-resubmission-mode%"));
		StringUtils.removeMarkers(layout, List.of("%workflow-edit-mode%"));
		StringUtils.removeMarkers(layout, List.of("%next-step%", "%permalink-signup%"));

		return layout;
	}

	/**
	 * Set in doGet and read by prepareSubtasks and addStepTasks.
	 */
	private WorkflowConf workflowConf = null;

	/**
	 * Filled lazily by fillSignerDetails and reused by every later call in this instance.
	 */
	private WorkflStepSigner signer = null;

	/**
	 * Holds the filled support text under "supportinfo", which render inserts into the page.
	 */
	private Map<String, String> supportInfo = null;

	/** The visitor's form fields of the permalink's items, rendered by createPermalinkTask. */
	private String permalinkFields = null;

	// subtasks rendered without the external template includes
	private static final Collection<String> subtaskNames = new HashSet<>(Arrays.asList(new String[] { "Preview", "CheckDocument", "Sign", "Done", "Error" }));

	/**
	 * An empty segment, "ExternSecret" or a session secret leads to the first sorted subtask,
	 * falling back to "Info". Any other segment is used as the subtask name unchanged. The first
	 * branch casts the session to ExternalSignerSession.
	 */
	public static String resolveFirstSubtask(String startingPage, BaseSession session)
	{
		String nextTask;
		if ((StringUtils.isEmpty(startingPage)) || (startingPage.equals("ExternSecret")) || (isSessionSubtask(startingPage, session))) {
			nextTask = ((ExternalSignerSession)session).getSortedAttributes().stream().map(SubTask::getName).findFirst().orElse(null);

			if (nextTask == null) {
				Logger.error("Did not find first subtask. Using 'Info' as default.");
				nextTask = "Info";
			}
		} else {
			nextTask = startingPage;
		}
		return nextTask;
	}

	/**
	 * Order matters: the includes (except for the names in subtaskNames), then the process list,
	 * then the subtask's template. The collection main template replaces the normal one when a
	 * collection id exists. Unknown names get the error template.
	 */
	protected List<String> getTemplatePaths(String currentSubtask) {
		List includeList = new ArrayList();
		if (!subtaskNames.contains(currentSubtask)) {
			includeList.add("signatureportal/signatureportal_signature_external_template_includes.html");
		}
		includeList.add("signatureportal/signatureportal_signature_external_template_processlist.html");
		String mainTemplate;
		if (getCollectionId() != null) {
			mainTemplate = "signatureportal/signatureportal_signature_collection.html";
		} else {
			mainTemplate = "signatureportal/signatureportal_signature.html";
		}
		switch (currentSubtask) {
		case "Info":
			includeList.add("signatureportal/signatureportal_signature_external_info.html");
			break;
		case "Preview":
			includeList.add("signatureportal/signatureportal_signature_external_preview.html");
			break;
		case "CheckDocument":
			includeList.add(mainTemplate);
			break;
		case "Form":
			includeList.add("signatureportal/signatureportal_signature_external_form.html");
			break;
		case "Upload":
			includeList.add("signatureportal/signatureportal_signature_external_upload.html");
			break;
		case "Sign":
			includeList.add(mainTemplate);
			ExternalSignerSession session = (ExternalSignerSession)this.session;
			if (session.isFlagSet("SigApprovalOtpRequired")) {
				includeList.add("signatureportal/signatureportal_signature_otp_pattern.html");
			} else if (session.isFlagSet("SigApprovalEidRequired")) {
				includeList.add("signatureportal/signatureportal_signature_eid_pattern.html");
			}
			break;
		case "Delegate":
			includeList.add("signatureportal/signatureportal_signature_external_delegate.html");
			break;
		case "Ident":
			includeList.add("signatureportal/signatureportal_signature_external_ident.html");
			break;
		case "PermalinkSignUp":
			includeList.add("signatureportal/signatureportal_signature_external_permalink.html");
			break;
		case "PermalinkStartWorkflow":
			includeList.add("signatureportal/signatureportal_workflow.html");
			break;
		case "OtpAccess":
			includeList.add("signatureportal/signatureportal_signature_external_otpaccess.html");
			break;
		case "EidAccess":
			includeList.add("signatureportal/signatureportal_signature_external_eidaccess.html");
			break;
		case "AlternativeActions":
			includeList.add("signatureportal/signatureportal_signature_alternative_action_options.html");
			break;
		case "AlternativeAccessOptions":
			includeList.add("signatureportal/signatureportal_signature_alternative_access_options.html");
			break;
		case "Done":
			// A collection always shows the signature status. Otherwise CheckPortfolioProgress
			// with a finished flag shows process status, while delegation or a custom message
			// shows the external done page.
			if (getCollectionId() != null) {
				includeList.add("signatureportal/signatureportal_signaturestatus.html");
				break;
			}
			ExternalSignerSession externalSession = (ExternalSignerSession)this.session;
			if ((externalSession.isFlagSet("CheckPortfolioProgress")) && ((externalSession.isFlagSet("SigningPortfolioFinished")) || (externalSession.isFlagSet("SigningStepFinished"))))
				includeList.add("signatureportal/signatureportal_signatureprocess_status.html");
			else if ((externalSession.isFlagSet("delegated")) || (externalSession.isFlagSet("CustomDoneMessage")))
				includeList.add("signatureportal/signatureportal_signature_external_done.html");
			else {
				includeList.add("signatureportal/signatureportal_signaturestatus.html");
			}
			break;
		case "Error":
			includeList.add("signatureportal/signatureportal_signature_external_error.html");
			break;
		default:
			includeList.add("signatureportal/signatureportal_signature_external_error.html");
		}

		return includeList;
	}
}
