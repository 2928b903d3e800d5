package welroren.secsignerext;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Base of the signature portal's resources and pages: they accept the sessions of dashboard
 * users and of the portal's external, validation and contact signers.
 */
public abstract class AbstractWorkflowPortfolioPreparer extends RemoteSigProcessBase {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	/** Whether the request has an active session. */
	protected boolean hasUsableSession() {
		return session != null && session.isActive();
	}

	/**
	 * Starts the portfolio (status 2) at its first step, where its history records the start. A
	 * portfolio without steps gets a first step of the action type "actiontypeid" (default 2,
	 * simple signature) with the session's user as its only signer. The forms of the request are
	 * not stored at the start: the signers fill them in their steps.
	 */
	protected final void startPortfolio(Long portfolioId, List<Object> forms, RequestContext requestContext, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		final PortfolioService service = ServiceLocator.getInstance().getPortfolioService();
		final WorkflPortfolio portfolio = service.findPortfolioById(portfolioId);
		final List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolioId, conn);
		WorkflPfStep first = steps.stream().filter(step -> step.getWorkflowIndex() != null)
				.min(Comparator.comparing(WorkflPfStep::getWorkflowIndex)).orElse(steps.isEmpty() ? null : steps.get(0));
		if (first == null) {
			final Long actionTypeId = getLongParameter("actiontypeid");
			first = insertStep(portfolio, 0L, actionTypeId == null ? 2L : actionTypeId, null, conn);
			final WflPfStepSigner signer = new WflPfStepSigner();
			signer.setWorkflPfStepId(first.getId());
			signer.setWorkflPortfolioId(portfolioId);
			signer.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeId()));
			signer.setUserName(session.getUserName());
			signer.setUserIdId(getCurrentUserId());
			signer.setSigned(Boolean.FALSE);
			signer.setRejected(Boolean.FALSE);
			signer.setDelegated(Boolean.FALSE);
			signer.setNotified(Boolean.FALSE);
			signer.setReminded(Boolean.FALSE);
			signer.setOptional(Boolean.FALSE);
			signer.setActive(Boolean.TRUE);
			try {
				DaoFactory.getDao(StepSignerDao.class).insert(signer, conn);
			} catch (ValidationException e) {
				throw new WorkflowException("Cannot insert the signer of the first step of portfolio " + portfolioId, e);
			}
		}
		final WorkflPortfolio started = service.updatePortfolioState(portfolio, first.getId(), HistoryEntry.forCode(PortfolioState.PORTFOLIO_STARTED.getStateId()));
		ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(started, first, HistoryEntry.forCode(PortfolioState.PORTFOLIO_STARTED.getStateId()), null, null);
	}

	/**
	 * Inserts a step of the portfolio at the index, with a copy of the template step's action if
	 * given, else a new action of the action type.
	 */
	@NotNull
	private WorkflPfStep insertStep(@NotNull WorkflPortfolio portfolio, long index, @Nullable Long actionTypeId, @Nullable Long templateActionId,
			Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		final WorkflPfStep step = new WorkflPfStep();
		step.setWorkflPortfolioId(portfolio.getId());
		step.setEntityOrgId(portfolio.getOrgId());
		step.setWorkflowIndex(index);
		step.setActive(Boolean.TRUE);
		step.setSkipped(Boolean.FALSE);
		step.setFinished(Boolean.FALSE);
		step.setCanceled(Boolean.FALSE);
		step.setReminderCount(0L);
		try {
			final ActionDao actions = DaoFactory.getDao(ActionDao.class);
			step.setWorkflowActionId(templateActionId != null ? actions.deriveAction(templateActionId, null, null, null, conn) : actions.insert(actionTypeId, 1L, conn));
			DaoFactory.getDao(WorkflPfStepDao.class).insert(step, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Cannot insert a step of portfolio " + portfolio.getId(), e);
		}
		return step;
	}

	/**
	 * Unlocks the portfolio, which is pending again (status 6). With checkOwner, only the user
	 * holding the lock may unlock it (409); a check-in unlocks without that check.
	 */
	protected final void unlockPortfolio(WorkflPortfolio pf, Long stepId, boolean checkOwner, RequestContext reqContext,
			Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (checkOwner && pf.getLockedBy() != null && !pf.getLockedBy().equals(getCurrentUserId())) {
			throw new WorkflowException("The portfolio with ID '" + pf.getId() + "' is locked by another user.", 409);
		}
		writeLock(pf, null, 6, reqContext, conn);
	}

	/** Stores the lock owner (null: none) and the status of the portfolio, in the row and the object. */
	protected final void writeLock(WorkflPortfolio pf, Long lockedBy, int statusId, RequestContext reqContext, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		WorkflPortfolio values = new WorkflPortfolio();
		values.setLockedBy(lockedBy);
		values.setWorkflPfStatusId(statusId);
		if (lockedBy == null) {
			values.setNullColumns("lockedBy");
		}
		WorkflPortfolio filter = new WorkflPortfolio();
		filter.setId(pf.getId());
		try {
			new WorkflowPortfolioService2(reqContext, getDatabase()).update(values, filter, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Cannot change the lock of portfolio " + pf.getId(), e);
		}
		pf.setLockedBy(lockedBy);
		pf.setWorkflPfStatusId(statusId);
	}

	/** The text of a refusal by the user contingent: its reason key and, if any, what was asked for. */
	@NotNull
	protected static String buildLicenceErrorMessage(@NotNull String key, @Nullable String detail) {
		return "The user contingent does not allow the action (" + key + ")" + (detail == null ? "." : ": " + detail);
	}

	/** The id of the session's user, or null when the session has none (external signers). */
	@Nullable
	protected Long getCurrentUserId() {
		UserId userId = getUserId();
		return userId == null ? null : userId.getId();
	}

	/** Whether the request names one of the operations: as its first path segment or as a parameter. */
	protected boolean isOperationRequested(@NotNull String[] operations) {
		for (String operation : operations) {
			if (operation.equals(getPathSegment(0)) || hasParameter(operation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number an operation carries: the path segment after it, else the parameter of its name;
	 * null without one.
	 */
	@Nullable
	protected Long getLongValue(@NotNull String operation) throws WorkflowException {
		if (operation.equals(getPathSegment(0)) && getPathSegmentCount() > 1) {
			return getPathSegmentAsLong(1);
		}
		return getLongParameter(operation);
	}

	/** Checks that the user holds the permission on the portfolio, or on its step when a step id is given. */
	protected void checkAuthorization(@Nullable Long portfolioId, @Nullable Long stepId, @NotNull String permission) throws WorkflowException {
		ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, stepId, permission);
	}

	/** The portfolio with the id; answers 404 when there is none. */
	@NotNull
	protected WorkflPortfolio loadPortfolio(@Nullable Long portfolioId) throws WorkflowException {
		WorkflPortfolio portfolio = portfolioId == null ? null : ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
		if (portfolio == null) {
			throw notFound("SPPortfolio", portfolioId);
		}
		return portfolio;
	}

	/** The portfolio with the id, or null; removed portfolios only when includeRemoved is set. */
	@Nullable
	protected WorkflPortfolio loadPortfolio(@NotNull Long portfolioId, boolean includeRemoved) throws SQLException, WorkflowException {
		return ServiceLocator.getInstance().getPortfolioService().loadPortfolio(portfolioId, includeRemoved);
	}

	/** The portfolio step with the id; answers 404 when there is none. */
	@NotNull
	protected WorkflPfStep loadStep(@Nullable Long stepId) throws WorkflowException {
		WorkflPfStep step = stepId == null ? null : ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(stepId);
		if (step == null) {
			throw notFound("WorkflowStep", stepId);
		}
		return step;
	}

	/** The portfolio step with the id, with its signer resolved when resolveSigner is set. */
	protected WorkflPfStep loadStep(@NotNull Long stepId, boolean resolveSigner) throws WorkflowException {
		return ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(stepId, resolveSigner);
	}

	/**
	 * The signer a request acts for when no portfolio step names one: an external signer's own
	 * signer entry, else the session's user with the e-mail address and mobile number of its ID
	 * profile.
	 */
	@NotNull
	protected WorkflStepSigner resolveStepSigner(RequestContext context, Connection conn) throws SQLException, WorkflowException {
		if (session instanceof ExternalSignerSession && ((ExternalSignerSession) session).getSigner() != null) {
			return ((ExternalSignerSession) session).getSigner();
		}
		WorkflStepSigner signer = new WorkflStepSigner();
		String name = session.getUserName();
		signer.setSecSignIdName(name);
		signer.setUserName(name);
		if (getUserId() != null) {
			signer.setUserIdId(getUserId().getId());
		}
		IdProfile profile = name == null ? null : loadIdProfile(name, false, context, conn);
		if (profile != null) {
			signer.setEmailAddress(profile.getEmailAddress());
			signer.setMobilePhoneNr(profile.getMobilePhoneNr());
		}
		return signer;
	}

	/**
	 * The portfolio the request works on: the one it names, else a new portfolio of the template
	 * (an ad-hoc one without template) named by the "name" parameter, with the preset if given;
	 * uniqueName turns the name into the next free one of the org. The session's user creates it;
	 * without one (a permalink's visitor), the creator of the template's permalink portfolios.
	 */
	protected final Long resolvePortfolioId(Long templateId, Long expectedPortfolioId, Long expectedStepId, Long presetId,
			Boolean uniqueName, Map<String, Object> params, RequestContext requestContext,
			Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (expectedPortfolioId != null) {
			return expectedPortfolioId;
		}
		final PortfolioService service = ServiceLocator.getInstance().getPortfolioService();
		String name = params.get("name") != null ? params.get("name").toString() : null;
		if (Boolean.TRUE.equals(uniqueName)) {
			name = service.getNameByUser(name, getOrgId());
		}
		Long creatorId = getCurrentUserId();
		if (creatorId == null && templateId != null) {
			final WorkflPortfolio permalinkPortfolio = new WorkflPortfolio();
			permalinkPortfolio.setWorkflowTemplateId(templateId);
			permalinkPortfolio.setOrgId(getOrgId());
			creatorId = ServiceLocator.getInstance().getPermalinkService().resolveCreatorUserId(permalinkPortfolio, null);
		}
		final ClientInfoTO clientInfo = new ClientInfoTO(null, creatorId, getClientAddress(), null);
		return service.createPortfolio(name, presetId, null, clientInfo, getOrgId(), templateId).getId();
	}

	/** The data of the portfolio, as the portfolio list answers it. */
	@NotNull
	protected final Map<String, Object> loadPortfolioData(@NotNull Long portfolioId, RequestContext requestContext, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		return ServiceLocator.getInstance().getPortfolioService().getPortfoliosByIds(Set.of(portfolioId));
	}

	/**
	 * Completes the ad-hoc portfolio with the request's documents (its uploaded files, after the
	 * documents it has) and steps ("steps": each with its "signers", its "actiontypeid", default
	 * 2, and its "docrestrictions", default every document), then checks its steps with their
	 * documents; with an expected step, only that step is checked. The signers are added as the
	 * acting user, in whose address book they are collected.
	 */
	protected final void createAdhocPortfolio(Long portfolioId, Long expectedPortfolioId, Long expectedStepId, boolean resubmission,
			Map<String, Object> params, AuthContext user, RequestContext requestContext,
			Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (expectedPortfolioId != null && !expectedPortfolioId.equals(portfolioId)) {
			throw new WorkflowException("The portfolio with ID " + portfolioId + " is not the expected one.", 409);
		}
		final WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
		final DocumentDao documentDao = DaoFactory.getDao(DocumentDao.class);
		int documentIndex = documentDao.findByPortfolio(portfolioId, false, conn).size();
		for (UploadedFile file : request.getUploadedFiles()) {
			insertDocument(portfolioId, documentIndex++, file.getFileName(), file.getContentType(), file.getContent(), conn);
		}
		final List<Map<String, Object>> stepDataList = MapUtil.getList(params, "steps");
		if (stepDataList != null) {
			long stepIndex = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolioId, conn).size();
			final WorkflowStepSignerManager signers = ServiceLocator.getInstance().resolve(WorkflowStepSignerManager.class);
			for (Map<String, Object> stepData : stepDataList) {
				final Long actionTypeId = MapUtil.getLong(stepData, "actiontypeid");
				final WorkflPfStep step = insertStep(portfolio, stepIndex++, actionTypeId == null ? 2L : actionTypeId, null, conn);
				final List<Map<String, Object>> signerDataList = MapUtil.getList(stepData, "signers");
				if (signerDataList != null) {
					for (Map<String, Object> signerData : signerDataList) {
						signers.addStepSigner(getOrgId(), getCurrentUserId(), step, portfolioId, signerData, null, getLanguage(), user);
					}
				}
				insertDocumentAccess(step, MapUtil.getList(stepData, "docrestrictions"), documentDao.findByPortfolio(portfolioId, false, conn), conn);
			}
		}
		final List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolioId, conn);
		if (expectedStepId != null) {
			steps.removeIf(step -> !expectedStepId.equals(step.getId()));
		}
		final List<WorkflDocument> documents = documentDao.findByPortfolio(portfolioId, false, conn);
		ServiceLocator.getInstance().getPortfolioService().savePortfolioSteps(portfolioId, steps, documents);
	}

	/** Stores a document of the portfolio at the index. @return its id */
	private Long insertDocument(@NotNull Long portfolioId, int index, String fileName, String mimeType, byte[] content, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		final WorkflDocument document = new WorkflDocument();
		document.setWorkflPortfolioId(portfolioId);
		document.setDocumentIndex(index);
		document.setFileName(fileName);
		document.setMimeType(mimeType);
		document.setDocumentType(String.valueOf(DocumentKind.DOCUMENT.code));
		document.setContent(content);
		document.setFileSize((long) content.length);
		document.setActive(Boolean.TRUE);
		try {
			DaoFactory.getDao(DocumentDao.class).insert(document, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Cannot store the document '" + fileName + "' of portfolio " + portfolioId, e);
		}
		return document.getId();
	}

	/**
	 * Gives the new step access to the documents of its restrictions ("workfldocumentid" with
	 * "visible" and "signable"); without restrictions the step sees and signs every document.
	 */
	private void insertDocumentAccess(@NotNull WorkflPfStep step, @Nullable List<Map<String, Object>> restrictions,
			@NotNull List<WorkflDocument> documents, Connection conn) throws SQLException, ServiceException, WorkflowException {
		final DocAccessDeleter accessDao = DaoFactory.getDao(DocAccessDeleter.class);
		final List<Map<String, Object>> entries = restrictions != null ? restrictions
				: documents.stream().map(document -> Map.<String, Object>of("workfldocumentid", document.getId())).toList();
		for (Map<String, Object> entry : entries) {
			final WorkflPfDocAccess access = new WorkflPfDocAccess();
			access.setWorkflPortfolioId(step.getWorkflPortfolioId());
			access.setWorkflPfStepId(step.getId());
			access.setWorkflDocumentId(MapUtil.getLong(entry, "workfldocumentid"));
			access.setVisible(!Boolean.FALSE.equals(MapUtil.getBoolean(entry, "visible")));
			access.setSignable(!Boolean.FALSE.equals(MapUtil.getBoolean(entry, "signable")));
			try {
				accessDao.insert(access, conn);
			} catch (ValidationException e) {
				throw new WorkflowException("Cannot store the document access of step " + step.getId(), e);
			}
		}
	}

	/**
	 * Checks the right to use the template (a permalink's own session starts it), then completes
	 * the portfolio: a new one with the template's steps in their order, each with a copy of its
	 * action and with its signers, and with the template's documents; then like an ad-hoc one.
	 */
	protected final void createPortfolioFromTemplate(Long templateId, Long portfolioId, Long expectedPortfolioId, Long expectedStepId,
			AuthContext user, Map<String, Object> params, RequestContext requestContext,
			Connection conn) throws SQLException, ServiceException, WorkflowException {
		ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRights(templateId,
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", UserRole2.PERMALINK_STARTER.getDefinitionName());
		if (expectedPortfolioId == null) {
			copyTemplate(templateId, portfolioId, user, conn);
		}
		createAdhocPortfolio(portfolioId, expectedPortfolioId, expectedStepId, false, params, user, requestContext, conn);
	}

	/**
	 * Gives the portfolio the template's documents and steps, each step with the template's access
	 * to the documents. The signers are added as the acting user, for whom the workflow starter's
	 * placeholder stands: a contact without account (SecSign ID) signs as an external signer with her
	 * e-mail address, which is also the address she authenticates with, her names and the secret of
	 * her session, and is marked as the signer of her step; a contact's session signing the first
	 * step signs it automatically.
	 */
	private void copyTemplate(@NotNull Long templateId, @NotNull Long portfolioId, @Nullable AuthContext user, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		final WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
		final Map<Long, Long> documentIds = new HashMap<>();
		for (WorkflDocTmplt document : DaoFactory.getDao(TemplateDao.class).findDocumentTemplates(templateId, false, conn)) {
			if (document.hasContent()) {
				final String fileName = Paths.get(document.getFilePath()).getFileName().toString();
				documentIds.put(document.getId(), insertDocument(portfolioId, documentIds.size(), fileName, MimeTypes.getContentType(fileName), document.getContent(), conn));
			}
		}
		final WorkflowStepSignerManager signers = ServiceLocator.getInstance().resolve(WorkflowStepSignerManager.class);
		final List<WorkflowStep> templateSteps = DaoFactory.getDao(WorkflowStepDao.class).findByTemplateId(templateId, conn);
		templateSteps.sort(Comparator.comparing(WorkflowStep::getId));
		long stepIndex = 0;
		for (WorkflowStep templateStep : templateSteps) {
			final boolean firstStep = stepIndex == 0;
			final WorkflPfStep step = insertStep(portfolio, stepIndex++, null, templateStep.getWorkflowActionId(), conn);
			final WorkflDocAccess accessFilter = new WorkflDocAccess();
			accessFilter.setWorkflowStepId(templateStep.getId());
			for (WorkflDocAccess templateAccess : DaoFactory.getDao(DocRestrictionDao.class).findByExample(accessFilter, conn)) {
				if (documentIds.containsKey(templateAccess.getWorkflDocTmpltId())) {
					final WorkflPfDocAccess access = new WorkflPfDocAccess();
					access.setWorkflPortfolioId(portfolioId);
					access.setWorkflPfStepId(step.getId());
					access.setWorkflDocumentId(documentIds.get(templateAccess.getWorkflDocTmpltId()));
					access.setVisible(templateAccess.getWorkflowDocAccess());
					access.setSignable(templateAccess.getWorkflowDocSign());
					try {
						DaoFactory.getDao(DocAccessDeleter.class).insert(access, conn);
					} catch (ValidationException e) {
						throw new WorkflowException("Cannot store the document access of step " + step.getId(), e);
					}
				}
			}
			for (WorkflStepSigner templateSigner : DaoFactory.getDao(WorkflStepSignerDao.class).getSigners(templateStep, conn)) {
				final Map<String, Object> signerData = AbstractDao.toAttributeMap(templateSigner, templateSigner.getAttributeNames(), true, true, false);
				signerData.put("signer_type", String.valueOf(templateSigner.getSignerTypeId()));
				signerData.put("name", templateSigner.getSecSignIdName() != null ? templateSigner.getSecSignIdName() : templateSigner.getSignerName());
				final boolean starter = user != null && new SignerType2(templateSigner).isCurrentUserSigner();
				final boolean external = starter && (user.getUserId() == null || DaoFactory.getDao(SecSignIdLookup.class).findByUserIdId(user.getUserId(), conn) == null);
				if (external) {
					signerData.put("signer_type", String.valueOf(SignerType.EXTERNAL_SIGNER.getTypeId()));
					signerData.put("name", user.getContactRecord().getEmail());
					signerData.put("externalsignername", user.getContactRecord().getEmail());
					signerData.put("authemailaddress", user.getContactRecord().getEmail());
					signerData.put("firstname", user.getContactRecord().getFirstName());
					signerData.put("lastname", user.getContactRecord().getLastName());
				}
				final WorkflStepSigner signer = signers.addStepSigner(getOrgId(), getCurrentUserId(), step, portfolioId, signerData, null, getLanguage(), user);
				if (external && session instanceof ExternalSignerSession) {
					signers.updateExternalSecret(((ExternalSignerSession) session).getRawSecret(), signer.getId());
				}
				if (starter) {
					user.setStepSigner(external);
					if (firstStep && session instanceof ContactSignerSession) {
						((ContactSignerSession) session).setAutoSign(true);
					}
				}
			}
		}
	}
}
