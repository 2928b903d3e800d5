/*
 * Builds the signature editor page for a selected portfolio and step. doGet lets the base class
 * handle the request, loads the portfolio selection, and writes default expiry placeholders before
 * the archive and step checks overwrite them and may transition the portfolio to EXPIRED. With a
 * portfolio and step, it may redirect to a collection view or store an alternative action choice
 * and stop. Otherwise it derives action flags, rights, signer, LDAP and contingent data into
 * responseData. Those fields and the expiry flags decide which templates render() combines. doPost
 * saves or restores UI state in a SessionStore session.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class SignatureEditor extends SignaturePortalBase2 {

    /** Indicates if the action configuration requires an OTP as second authentication factor.
     * @see #getOtpStore() */
    private boolean otpRequired;
	/**
	 * Set in doGet when any action option of the step is a sign action. SingleSignAction
	 * overwrites it from the preset's action type.
	 */
	protected boolean signAction;
	/**
	 * True when any option has action type id 1. render shows the validator template only when
	 * both this flag and singleSignPage are set.
	 */
	protected boolean validatorAction;
	/**
	 * True when any option has action type id 21.
	 */
	protected boolean mobileAction;
    /**
     * Lets render skip the missing-step error and choose the validator template. SingleSignAction
     * publishes it as singlesignpage.
     */
    protected boolean singleSignPage;

    /**
     * Approval id of the first action option, set only when some option has an approval id other
     * than 1. render chooses the approval pattern template from it; null means no pattern.
     */
    private Long sigApprovalType;

    /**
     * Set when the step offers more than one action option. render then shows the alternative
     * action choice before any other screen.
     */
    private boolean hasAlternatives;

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Order matters here. The expiry defaults are written before addArchiveInfo and
        // checkStepExpiry, which overwrite only what applies, so render can always read the expiry
        // flags.
        super.doGet(requestContext, conn);

        this.loadPortfolioSelection(requestContext, conn);
        this.setPortfolioDefaults();
        this.addArchiveInfo(requestContext, conn);
        this.setStepDefaults();
        this.checkStepExpiry(requestContext, conn);

        if (portfolioStep != null && portfolio != null) {
            final WorkflowConf conf = getWorkflowConf();
            /* redirect to the collection view if requested by parameter and there is a
               signature requirement for this portfolio step */
            final boolean redirectToCollectionView = Boolean.parseBoolean(getParameter("redirectToCollectionView"));
            // If the first lookup finds no requirement, the portfolios are refreshed and the
            // lookup is repeated once. Only a found requirement leads to a 303 redirect carrying
            // the session cookie; otherwise the normal editor page is built.
            if (redirectToCollectionView && conf.checkClusteredWorkflowsInSigRequestList()) {
                SigningRequirement sigRequirement = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().findCollection(this.portfolio.getId(), this.portfolioStep.getId());
                if (sigRequirement == null) {
                    ServiceLocator.getInstance().getPortfolioService().refreshPortfolios();
                    sigRequirement = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().findCollection(this.portfolio.getId(), this.portfolioStep.getId());
                }
                if (sigRequirement != null) {
                    final String collectionViewUrl = SignatureUrlBuilder.buildUrl(sigRequirement, portfolio, portfolioStep.getId());
                    redirect(collectionViewUrl, 303, Arrays.asList(this.session.getCookie()));
                    return;
                }
            }
            final ActionTypeDao actionTypeDao = new ActionTypeDao(requestContext, null);
            final List<WflActionOption> possibleActions = actionTypeDao.getActionOptions(portfolioStep.getWorkflowActionId(), conn);
            final String alternativeActionTypeId = getParameter("selectalternativeactionsig");
            // The value is an action id and an alternative id separated by a comma; for example
            // "12,34" gives actionId 12 and alternativeActionId 34. A value without a comma or
            // with non-numeric parts throws here. The choice is stored, and the request ends, only
            // when more than one option exists. With a single option it is logged and processing
            // continues.
            if (alternativeActionTypeId != null) { // two comma-separated ids
                final String[] alternativeActionInfo = alternativeActionTypeId.split(",");
                final Long actionId = Long.valueOf(alternativeActionInfo[0]);
                final Long alternativeActionId = Long.valueOf(alternativeActionInfo[1]);
                if (possibleActions.size() > 1) {
                    actionTypeDao.setAlternative(portfolioStep.getWorkflowActionId(), actionId, alternativeActionId, conn);
                    return;
                }
                else {
                    Logger.warn("Selected Alternative Action Type ID " + actionId + " but there is only one option");
                }
            }
            // Each of these flags looks at all options of the step, not only the first, and is
            // true when any option matches.
            otpRequired = getOtpStore().isOtpRequired(this.portfolio, this.portfolioStep);
            signAction = possibleActions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(aTypeId -> ActionCodeUtil.isSignAction(aTypeId.intValue()));
            validatorAction = possibleActions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(aTypeId -> 1 == aTypeId.intValue());
            mobileAction = possibleActions.stream().map(WflActionOption::getWflActionTypeId).anyMatch(aTypeId -> 21 == aTypeId.intValue());

            responseData.put("portfolioid", portfolio.getId());
            responseData.put("presetid", portfolio.getWorkflowPresetId());
            responseData.put("contextid", portfolio.getWorkflowContextId());
            responseData.put("workflowstepid", portfolioStep.getId());
            // the first action option is used for the requirements
            responseData.put("wrklfactiontype", possibleActions.get(0).getWflActionTypeId());
            responseData.put("accesstype", null);
            responseData.put("sigappovaltype", null);
            responseData.put("signercanchangesigpos", portfolio.getSigPosBySigner());
            // For external sessions, each option is checked against the workflow configuration. A
            // ServiceException for one option is logged and counts as not allowed, which makes
            // explicitrightsforaction false.
            if (this.session instanceof ExternalSignerSession) {
                // the user is external, so the action rights are checked against the workflow configuration
                responseData.put("explicitrightsforaction", possibleActions.stream().map(WflActionOption::getWflActionTypeId).allMatch(actionTypeId -> {
                    try {
                        return ActionCodeUtil.isAllowedForExternal(actionTypeId.intValue(), conf);
                    }
                    catch (ServiceException e) {
                        Logger.error(e, "Can't check if action is allowed for external");
                    }
                    return false;
                }));
            }
            else {
                // Internal users need the data permission of every option that names one. Options
                // without a permission name pass.
                responseData.put("explicitrightsforaction", possibleActions.stream().map(WflActionOption::getWflActionTypeId).allMatch(actionTypeId -> {
                    final String rightAccess = ActionCodeUtil.getDataPermissionName(actionTypeId.intValue());
                    if (rightAccess != null) {
                        return this.hasPermission(rightAccess);
                    }
                    return true;
                }));
            }

            final Long userId = getCurrentUserId();
            final WflPfStepSigner portfolioStepSigner;
            // Any failure to find or create the step signer becomes a 403 that names the current
            // user and includes the cause's message.
            try {
                portfolioStepSigner = ServiceLocator.getInstance()
                                                     .getPortfolioStepService()
                                                     .findOrCreateStepSigner(portfolio, portfolioStep, false);
            }
            catch (final Exception e) {
                throw new WorkflowException("User '" + getUserName(userId, requestContext, conn) + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
            }
            putSignerFields(portfolioStepSigner, responseData);

            final List<Long> accessTypes = actionTypeDao.getAccessTypeIds(portfolioStep.getWorkflowActionId(), conn);
            // accesstype is published only when there is a single access type other than 1.
            // Several types, or type 1, leave it null.
            if (accessTypes.size() == 1 && accessTypes.get(0).intValue() != 1 ) {
                responseData.put("accesstype", accessTypes.get(0));
            }
            String extLdapDirServName = resolveLdapDir(getStarterUserId(),  conn);
            // True when any option's approval id differs from 1. In that case the first option's
            // approval id is published and kept for render. If some option has approval id 5 and
            // the session holds LDAP credentials, their name replaces the directory name resolved
            // from the starter.
            final boolean containsAnyLDAPCertificate =  possibleActions.stream().map(WflActionOption::getSigApprovalId).anyMatch(approvalId -> 1 != approvalId.intValue());
            if (containsAnyLDAPCertificate) {
                responseData.put("sigappovaltype", possibleActions.get(0).getSigApprovalId());
                this.sigApprovalType = possibleActions.get(0).getSigApprovalId();
                final boolean apalVersionFiveLdapAuthorized = possibleActions.stream().map(WflActionOption::getSigApprovalId).anyMatch(approvalId -> 5 == approvalId.intValue());
                if (apalVersionFiveLdapAuthorized && this.session.getLdapCredentials() != null) {
                    extLdapDirServName = this.session.getLdapCredentials().getName();
                }
            }
            responseData.put("extldapdirorservicename", extLdapDirServName);
            boolean eidsigapprovaldone = true;
            // With several options eidforsigapprovaldone stays true. With exactly one option it is
            // the negation of the OTP store's approval-done check.
            if (possibleActions.size() == 1) {
                eidsigapprovaldone = !this.getOtpStore().isApprovalDone(this.portfolio, this.portfolioStep);
            }
            responseData.put("eidforsigapprovaldone", eidsigapprovaldone);
            responseData.put("alternativeactionstochoosefrom", buildActionOptions(possibleActions));
            if (possibleActions.size() > 1) {
                hasAlternatives = true;
            }
            /* Contingent check for portfolio step */
            final UserConfig uConfig = this.loadUserConfig(getStarterUserId(), requestContext);
            final List<String> errorMessages = new ArrayList<>();
            boolean hasError = false;
            boolean contingentExternalUser = false;
            // The contingent is charged only when the starter's user config enables it. A null
            // current user, or one that uses the starter contingent, charges the workflow starter
            // instead and marks any errors as external.
            if (Boolean.TRUE.equals(uConfig.getEnableUserContngnt())) {
                Long contingentHolderId = userId;
                contingentExternalUser = contingentHolderId == null || ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(contingentHolderId, getOrgId());
                if(contingentExternalUser) {
                    contingentHolderId = portfolio.getEffectiveStarter(); // the ID of the starterUser
                    Logger.info("Using the contingent of the workflow starter with useridid " +
                            contingentHolderId);
                }
                final Long contingentId = contingentHolderId;
                final Long actionTypeId = portfolioStep.getWorkflowActionId();
                final Long aTypeId = actionTypeDao.getActionTypeId(actionTypeId, conn);
                final String errorMsgKey = ActionCodeUtil.getActionTexts().get(aTypeId);
                final List<Long> sigApprovalIds = actionTypeDao.getSigApprovalTypeIds(actionTypeId, conn);
                // Each charge is tried on its own: SMS when the approval ids include 3,
                // identification when the action type requires it, and the refund-by-operation
                // call with count 1 every time. Each ContingencyException sets hasError and adds
                // one localized message, so up to three messages can collect.
                if (sigApprovalIds.contains(3L)) {
                    try {
                        UserContingentUpdater.consumeSms(contingentId, getOrgId(), conn);
                    } catch (ContingencyException av) {
                        hasError = true;
                        errorMessages.add(localize("30000808"));
                    }
                }
                if (ActionCodeUtil.requiresIdentification(aTypeId.intValue())){
                    try {
                        UserContingentUpdater.consumeIdentification(contingentId, getOrgId(), conn);
                    }
                    catch (ContingencyException av){
                        hasError = true;
                        errorMessages.add(localize("30000807") + " " + localize(errorMsgKey));
                    }
                }
                try {
                    UserContingentUpdater.refundByOperation(aTypeId.intValue(), 1, contingentId, getOrgId(), conn);
                } catch (ContingencyException av) {
                    hasError = true;
                    errorMessages.add(localize("30000806") + " " + localize(errorMsgKey));
                }
            }
            if(hasError){
                // Messages are joined with a pipe, so two failures give "first|second". The
                // external and internal flags are exclusive and depend on whose contingent was
                // charged.
                responseData.put("contingenterrormsg", String.join("|", errorMessages));
                responseData.put("externalContingenterrors", "false");
                responseData.put("internalContingenterrors", "true");
                if (contingentExternalUser) {
                    responseData.put("externalContingenterrors", "true");
                    responseData.put("internalContingenterrors", "false");
                }
            }
        }
        /* load default data */
        responseData.put("skiprestorestate", Boolean.TRUE);
        if (this.session instanceof SessionStore) {
            final SessionStore sessionStore = (SessionStore) this.session;
            if ((this.portfolio != null) && (sessionStore.load(new AttributeKey("SignatureEditor",
                                                                                this.portfolio.getId(),
                                                                                (this.portfolioStep != null) ? this.portfolioStep.getId() : null)) != null)) {
                // override default
                responseData.put("skiprestorestate", Boolean.FALSE);
            }
        }
    }

    /**
     * Starter name and email for the expiry notice; either may be null.
     */
    private static class ExpiryContact {
        @Nullable
        private final String name;
        @Nullable
        private final String email;

        private ExpiryContact(@Nullable final String name, @Nullable final String email) {
            this.name = name;
            this.email = email;
        }
    }

    /**
     * Default expiry flags and texts on portfolio level (may be overridden later).
     */
    private final void setPortfolioDefaults() {
        // Empty strings rather than null keep every placeholder defined when addArchiveInfo
        // returns early.
        this.responseData.put("portfolioisexpired", Boolean.FALSE);
        this.responseData.put("portfolioexpirationwarning", Boolean.FALSE);
        this.responseData.put("portfolioexpirationdisplay", "");
        this.responseData.put("portfoliostartercontact", "");
        this.responseData.put("portfoliostartercontactemail", "");
        this.responseData.put("workflowexpirationnoticedetail", "");
        this.responseData.put("workflowexpirationcontacttext", "");
    }


    /**
     * Resolves and exposes the archive (expiry) status of the selected portfolio as template placeholders.
     * <li>No-op when no portfolio is selected, or when no expiry date can be resolved.
     * <p/>Template placeholders:
     * <li>- portfolioisexpired             boolean : portfolio expiration date is in the past
     * <li>- portfolioexpirationwarning     boolean : portfolio is close to expiration (within the notice period in days)
     * <li>- portfolioexpirationdisplay     string  : formatted expiry date
     * <li>- portfoliostartercontact        string  : workflow starter name
     * <li>- portfoliostartercontactemail   string  : workflow starter email address
     * <li>- workflowexpirationnoticedetail string  : notice line shown in the signature view
     * <li>- workflowexpirationcontacttext  string  : localized text line describing the workflow starter
     */
    private final void addArchiveInfo(@NotNull final RequestContext requestContext,
                                      @NotNull final Connection conn) throws WorkflowException {
        if (this.portfolio == null) {
            return;
        }
        final WorkflowConf conf = this.getWorkflowConf();
        // The expiry date comes from a static call, while the notice days come from the located
        // calculator instance.
        final ExpirationCalculator expirationCalc = ServiceLocator.getInstance().getExpirationCalculator();
        final Optional<Date> expirationDate = ExpirationCalculator.getExpirationDate(this.portfolio, conf);
        if (!expirationDate.isPresent()) {
            return; // no expiry configured at all
        }
        final Date now = new Date();
        final boolean expired = expirationDate.get().before(now);
        // warning is true only for a portfolio that has not yet expired and is inside the notice
        // window. Example: with expiry on the 20th and 5 notice days, the window starts on the
        // 15th; on the 17th warning is true, on the 14th false, and once the date has passed
        // expired wins. Zero or missing notice days never warn.
        final int noticeDays = expirationCalc.getExpirationDays(this.portfolio, conf).orElse(0);
        final boolean warning = !expired && noticeDays > 0
                && now.after(DateUtil.addDays(expirationDate.get(), -noticeDays));
        // an expired portfolio is transitioned on access
        if (expired) {
            // The transition runs before the state is published. expirePortfolio skips terminal
            // states and only logs failures, so the page still shows the expiry.
            this.expirePortfolio(requestContext, conn, conf, "on-demand");
        }
        this.putExpiryState(expirationDate.get(), expired, warning);
        // Contact details are resolved only when a notice line is shown, so the user lookups
        // happen only then.
        if (expired || warning) {
            this.putExpiryContact(requestContext, conn);
        }
    }


    /**
     * Writes the (localized) expiry template placeholders.<p/>
     * - portfolioexpirationdisplay is always set. The expiration notice lines are only filled in
     * - for an expired or near-expiry portfolio and stay empty otherwise.
     */
    private final void putExpiryState(@NotNull final Date expirationDate,
                                      final boolean expired,
                                      final boolean warning) {
        this.responseData.put("portfolioisexpired", expired);
        this.responseData.put("portfolioexpirationwarning", warning);
        // Medium date with short time in the request locale. The same string fills the notice text
        // through String.format, so each localized pattern takes one string argument.
        final String displayDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                                  DateFormat.SHORT,
                                                                  this.getLocale()).format(expirationDate);
        this.responseData.put("portfolioexpirationdisplay", displayDate);
        // When neither flag is set, the notice detail keeps the empty default from
        // setPortfolioDefaults.
        if (expired) {
            this.responseData.put("workflowexpirationnoticedetail", String.format(this.localize("80002479"), displayDate));
        }
        else if (warning) {
            this.responseData.put("workflowexpirationnoticedetail", String.format(this.localize("80002481"), displayDate));
        }
    }


    /**
     * Resolves the workflow starter's contact info and writes the localized contact line.<p/>
     * The contact's name and email are published as plain parameters (verbatim, not localized) and the
     * localized text line is pre-composed from the same values.
     */
    private final void putExpiryContact(@NotNull final RequestContext requestContext,
                                        @NotNull final Connection conn) {
        final ExpiryContact contact = this.resolveExpiryContact(requestContext, conn);
        final String starterName = contact.name;
        final String starterEmail = contact.email;
        this.responseData.put("portfoliostartercontact", (starterName != null) ? starterName : "");
        this.responseData.put("portfoliostartercontactemail", (starterEmail != null) ? starterEmail : "");
        // resolve the localized contact line from the resolved values
        if (!TextUtil.isBlank(starterEmail) && !TextUtil.isBlank(starterName)) {
            this.responseData.put("workflowexpirationcontacttext", String.format(this.localize("80002482"), starterName, starterEmail));
        }
        else if (!TextUtil.isBlank(starterEmail)) {
            this.responseData.put("workflowexpirationcontacttext", String.format(this.localize("80002483"), starterEmail));
        }
        else if (!TextUtil.isBlank(starterName)) {
            this.responseData.put("workflowexpirationcontacttext", String.format(this.localize("80002483"), starterName));
        }
    }

    /**
     * Resolves the workflow starter's display name and email address (may be {@code null}).
     * Falls back to the portfolio's own fields; if missing, user name is resolved via the user service
     * and email via the user account.
     */
    @NotNull
    private final ExpiryContact resolveExpiryContact(@NotNull final RequestContext requestContext,
                                                     @NotNull final Connection conn) {
        final Long userId = this.portfolio.getEffectiveStarter();
        String starterName = this.portfolio.getStartedByName();
        // Without an effective starter there is no account to query, so only the portfolio's
        // stored name is returned.
        if (userId == null) {
            return new ExpiryContact(starterName, null);
        }
        try {
            // name: prefer the portfolio's own field, otherwise resolve through the user service
            if (TextUtil.isBlank(starterName)) {
                starterName = this.getUserName(userId, requestContext, conn);
            }
            // The account map is read under key emailaddress. A blank address is returned as null
            // so putExpiryContact treats it as missing.
            final Map<String, Object> account = ServiceLocator.getInstance()
                                                               .getUserAccountRepository()
                                                               .findById(userId);
            final String email = MapUtil.getString(account, "emailaddress");
            return new ExpiryContact(starterName, TextUtil.isNotBlank(email) ? email : null);
        }
        catch (final SQLException | ServiceException | WorkflowException e) {
            Logger.warn("Could not resolve expiration contact info for portfolio " + this.portfolio.getId() + ": " + e.getMessage());
            return new ExpiryContact(starterName, null);
        }
    }


    /**
     * Default expiry flags and texts on step level (may be overridden later).
     */
    private final void setStepDefaults() {
        // Same role as setPortfolioDefaults, for the step placeholders that checkStepExpiry fills
        // only when the step has an expiry date.
        this.responseData.put("stepexpirationdisplay", "");
        this.responseData.put("stephasexpiration", Boolean.FALSE);
        this.responseData.put("stepexpired", Boolean.FALSE);
        this.responseData.put("stepexpirationwarningtitle", "");
        this.responseData.put("stepexpirationwarningdetail", "");
        this.responseData.put("stepexpiredoverlaydetail", "");
    }


    /**
     * Checks the selected step for expiration and, if expired, transitions the portfolio to the EXPIRED state.
     * <li>The expiry date, overlay and warning texts are exposed as placeholders.
     */
    private final void checkStepExpiry(@NotNull final RequestContext requestContext,
                                        @NotNull final Connection conn) throws WorkflowException {
        if (this.portfolioStep == null) {
            return;
        }
        final Date stepExpirationDate = this.portfolioStep.getStepExpirationDate();
        if (stepExpirationDate == null) {
            return;
        }
        // Unlike the portfolio check there is no warning window. The step is either past its date
        // or not, and every display text below is filled whenever a date exists, expired or not.
        final boolean stepExpired = stepExpirationDate.before(new Date());
        this.responseData.put("stepexpired", stepExpired);
        if (stepExpired) {
            /* If the step is expired, set the portfolio to EXPIRED*/
            this.expirePortfolio(requestContext, conn, this.getWorkflowConf(), "on step-expiry");
        }
        this.responseData.put("stephasexpiration", Boolean.TRUE);
        final String displayDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, this.getLocale())
                                             .format(stepExpirationDate);
        this.responseData.put("stepexpirationdisplay", displayDate);
        // localized overlay describing that the step is expired
        this.responseData.put("stepexpiredoverlaydetail", String.format(this.localize("80002485"), displayDate));
        // format message with step-message template
        final String stepName = this.getStepName();
        final Long userId = this.getStarterUserId();
        // Title and detail are resolved through ActionUtil with the step name and the starter user
        // id. The detail result is then formatted again with the display date.
        this.responseData.put("stepexpirationwarningtitle", ActionUtil.getLocalizedMessage("80002472", stepName, userId));
        this.responseData.put("stepexpirationwarningdetail", String.format(ActionUtil.getLocalizedMessage("80002473", stepName, userId), displayDate));
    }


     /**
     * Transitions the current portfolio to the EXPIRED state and updates its state.<p/>
     * Transition failures are logged and swallowed.
     */
    private final void expirePortfolio(@NotNull final RequestContext requestContext,
                                       @NotNull final Connection conn,
                                       @NotNull final WorkflowConf conf,
                                       @NotNull final String moment) {
        // moment only labels the log message.
        if (this.portfolio == null || this.isTerminalState()) {
            return; // no portfolio selected, or it is already expired or in an end state
        }
        try {
            new WorkflowPortfolioService2(requestContext, null).transitionToExpired(this.portfolio, conn);
            // The state updater runs synchronously unless the configuration asks for batch state
            // updates. A null setting counts as not batched, so it also syncs.
            final boolean forceSync = !Boolean.TRUE.equals(conf.getBatchStateUpdate());
            ServiceLocator.getInstance().getPortfolioStateUpdater().apply(Collections.singletonList(this.portfolio), forceSync);
        }
        catch (final ValidationException | ServiceException | SQLException | WorkflowException e) {
            Logger.warn("Could not transition portfolio " + this.portfolio.getId() + " to EXPIRED state " + moment + ": " + e.getMessage());
        }
    }


    /** An already expired or concluded portfolio is not transitioned to EXPIRED again. */
    private final boolean isTerminalState() {
        // A null state counts as 0 and is then tested only by the closed-state check. Callers
        // check that a portfolio is selected before calling this.
        final int stateId = (this.portfolio.getPortfolioState() != null) ? this.portfolio.getPortfolioState().intValue() : 0;
        // EXPIRED (54) or an end state
        return stateId == 54 || PortfolioStateUtil.isClosed(stateId);
    }


    @Override
    protected void doPost(final RequestContext requestContext, final Connection conn) throws WorkflowException {
        // Both blocks can run in one request; a save followed by a restore with the same key
        // returns what was just stored. Without a SessionStore session both are ignored.
        if(this.hasParameter("SaveState") && this.session instanceof SessionStore) {
            final SessionStore sessionStore = (SessionStore)this.session;
            final Map<String, Object> uiState = MapUtil.getMap(getParameters(), "state");
            final Map<String, Object> stateInfo = MapUtil.getMap(getParameters(), "key");
            try {
                final EntryListTO entries = this.buildUiState(uiState, requestContext, conn);
                sessionStore.store(this.buildStateKey(stateInfo), entries);
            }
            catch (WorkflowException | SQLException | ServiceException ex) {
                // Failures while building or storing the state are rethrown as one
                // WorkflowException that names the key map.
                throw new WorkflowException("Error while saving ui state for key " + stateInfo, ex);
            }
        }
        if(this.hasParameter("RestoreState") && this.session instanceof SessionStore) {
            final SessionStore sessionStore = (SessionStore) this.session;
            final AbstractTO transferObject = sessionStore.load(this.buildStateKey(MapUtil.getMap(getParameters(), "key")));
            // The restore uses only the key map, so module, portfolio id and step id must match
            // the values given at save time. The loaded object is converted to a map for the
            // response.
            this.responseData.put("state", TransferObject.toMap(transferObject, true, AccessorUtils.IGNORED_GETTERS, null));
        }
    }

    private final AttributeKey buildStateKey(final Map<String, Object> parameters) {
        // Missing entries in the key map give null parts in the key.
        final String module = MapUtil.getString(parameters, "module");
        final Long portfolioId = MapUtil.getLong(parameters, "workflportfolioid");
        final Long stepId = MapUtil.getLong(parameters, "workflpfstepid");
        return new AttributeKey(module, portfolioId, stepId);
    }

    /** Builds the ui state (signature positions and selected signature method) from the request map. */
    private final EntryListTO buildUiState(final Map<String, Object> state,
                                           final RequestContext requestContext,
                                           final Connection conn) throws WorkflowException, SQLException, ServiceException {
        // sigpos is a list of maps. Each map becomes a signature position with no document id or
        // field name override and without the field-name requirement.
        final List<Map<String, Object>> entries = MapUtil.getList(state, "sigpos");
        final EntryListTO result = new EntryListTO();
        final EntryHeader header = TransferObject.fillFromMap(MapUtil.getMap(state, "sigmethod"), new EntryHeader());
        final List<DocSigAnnotData> signaturePositions = new ArrayList<>();
        final Map<String, Object> step = MapUtil.getMap(state, "step");
        final Map<String, Object> theStep;
        // Without a step map, a step is built from the selected method's action, so the
        // recommendation is selected exactly when the header names an action.
        if(step == null) {
            theStep = new HashMap<>();
            theStep.put("action", header.getAction());
        }
        else {
            theStep = step;
        }
        // The position is null here, so buildSignaturePos never labels these positions from the
        // recommendation.
        final AnnotationSelection recommendations = this.buildAnnotationSelection(theStep, (Long)null);
        for(final Map<String, Object> pos : entries) {
            signaturePositions.add(this.buildSignaturePos(recommendations, pos, null, null, false, requestContext, conn));
        }
        result.setEntries(signaturePositions);
        result.setSelectedEntry(header);
        return result;
    }

    /**
     * The annotation selection the step map recommends: selected when the step names an action,
     * at the given place in the list of annotations (none when null).
     */
    private AnnotationSelection buildAnnotationSelection(final Map<String, Object> step, @Nullable final Long position) {
        final AnnotationSelection selection = new AnnotationSelection();
        selection.setSelected(step.get("action") != null);
        selection.setPosition(position);
        return selection;
    }

    /**
     * The signature position the map describes. A given document id or field name replaces the
     * map's; with required a position without field name is refused (400). An unnamed position
     * takes the recommended annotation's place in the list as its label.
     */
    private DocSigAnnotData buildSignaturePos(final AnnotationSelection selection, final Map<String, Object> pos,
                                              @Nullable final Long documentId, @Nullable final String fieldName, final boolean required,
                                              final RequestContext requestContext, final Connection conn) throws WorkflowException {
        final DocSigAnnotData data = TransferObject.fillFromMap(pos, new DocSigAnnotData());
        if (documentId != null) {
            data.setDocumentId(documentId);
        }
        if (fieldName != null) {
            data.setFieldName(fieldName);
        }
        if (required && data.getFieldName() == null) {
            throw new WorkflowException("The signature position has no field name.", 400);
        }
        // Labelling needs three things: no label in the map, a selected recommendation and a known
        // position. For example, position 2 gives label "2".
        if (data.getLabel() == null && Boolean.TRUE.equals(selection.getSelected()) && selection.getPosition() != null) {
            data.setLabel(String.valueOf(selection.getPosition()));
        }
        return data;
    }

	@Override
    public StringBuilder render() {
        // the signature editor must not be rendered when an expiry condition is present
        final boolean portfolioExpired = Boolean.TRUE.equals(this.responseData.get("portfolioisexpired"));
        final boolean stepExpired = Boolean.TRUE.equals(this.responseData.get("stepexpired"));
        // Evaluates as: a portfolio is selected but there is neither a step nor a single sign
        // page, or either expiry flag is set. Either expiry flag alone shows the error page, even
        // with no portfolio.
        if ((this.portfolio != null) && (this.portfolioStep == null && !singleSignPage) || portfolioExpired || stepExpired) {
            final String heading;
            final String message;
            // Portfolio expiry is checked before step expiry, so when both hold the portfolio
            // message is shown.
            if (portfolioExpired) {
                // portfolioexpirationdisplay is already localized
                heading = this.localize("80002478");
                final String display = (String) this.responseData.getOrDefault("portfolioexpirationdisplay", "");
                // A present display date fills the localized pattern; a blank one falls back to a
                // text without a date.
                message = TextUtil.isBlank(display)
                        ? this.localize("80002486")
                        : String.format(this.localize("80002487"), display);
            }
            else if (stepExpired) {
                // stepexpirationdisplay is already localized
                heading = this.localize("80002484");
                final String display = (String) this.responseData.getOrDefault("stepexpirationdisplay", "");
                message = TextUtil.isBlank(display)
                        ? this.localize("80002488")
                        : String.format(this.localize("80002485"), display);
            }
            else {
                heading = this.localize("80002489");

                message = this.localize("80002490");
            }
            this.responseData.put("errorheading", heading);
            this.responseData.put("errormsg", message);
            this.responseData.put("errorentity", "");
            this.responseData.put("errorcode", "");
            Logger.debug("SignatureEditor: no active step available for portfolio " + this.responseData.get("portfolioid")
                    + ", rendering error page. heading=" + heading);
            return buildPage("signatureportal/signatureportal_error.html");
        }
        final List<String> preparedPaths = new ArrayList<>(5);
        // Exactly one screen is chosen, in this priority: alternative actions, then OTP, then the
        // validator on a single sign page, then the signature page with an optional approval
        // pattern.
        if (this.hasAlternatives) {
            // Show alternative action option screen
            Logger.debug("Rendering Alternative Action Options HTML Template");
            preparedPaths.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
            preparedPaths.add("signatureportal/signatureportal_signature_alternative_action_options.html");
        }
        else if (this.otpRequired) {
            // show otp screen
            preparedPaths.add("signatureportal/signatureportal_signature_otp.html");
            preparedPaths.add("signatureportal/signatureportal_signature_otp_pattern.html");
        } else if (this.validatorAction && this.singleSignPage) {
            preparedPaths.add("signatureportal/signatureportal_signaturevalidator.html");
        } else {
            preparedPaths.add("signatureportal/signatureportal_signature.html");
            // Approval ids 2 and 3 add the OTP pattern and 6 and 7 add the eID pattern. Any other
            // non-null id is logged, and the signature page renders without a pattern.
            if (this.sigApprovalType == null){
                // no approval needed single signature
            }
            else if (this.sigApprovalType.intValue() == 2 || this.sigApprovalType.intValue() == 3) {
                // show otp screen
                preparedPaths.add("signatureportal/signatureportal_signature_otp_pattern.html");

            }
            else if (this.sigApprovalType.intValue() == 6 || this.sigApprovalType.intValue() == 7) {
                // show eID pattern
                preparedPaths.add("signatureportal/signatureportal_signature_eid_pattern.html");
            }
            else {
                Logger.error("Can't add pattern for sig approval in SignatureEditor because the workflSigApprovalTypeId is "  + this.sigApprovalType);
            }
        }
        return buildPage(preparedPaths.toArray(new String[0]));
	}
}
