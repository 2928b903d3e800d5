/*
 * Builds PDF audit protocols for one workflow portfolio by appending ProtocolMessage rows to a
 * shared list and handing that list to PdfTableRenderer at the end. The static entry points either
 * return a stored sealed protocol from RevisionDocumentDao or construct a builder, whose
 * constructor loads every history entry of the portfolio in ascending creation order, groups them
 * by step and by status, and loads the portfolio steps. buildProtocol then appends, in order, a
 * heading, the portfolio table, the history section, the signer section and optional email and
 * download sections, with signer protocols narrowed through currentSigner and allowedDocIds. Rows
 * accumulate across calls until clearMessages, and every lookup runs on the caller's connection.
 * createVerificationReport stands apart and delegates to the signature verification service.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.iterators.PeekingIterator;
import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignIDUseType;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * One instance serves one portfolio: the constructor fills the history and step state, and the
 * message list only grows, so producing a second document from the same instance carries over the
 * rows of the first unless clearMessages runs in between.
 */
public class WorkflowProtocolBuilder {
    /**
     * Required; its id keys every DAO query made here and its organization id feeds orgId.
     */
    private final @NotNull WorkflPortfolio portfolio;
    /**
     * Organization used for configuration lookups, localized strings, status names and user
     * descriptions.
     */
    private final @NotNull Long orgId;
    /**
     * Rows of the protocol in output order; every add method appends here and renderProtocol
     * passes the whole list to the PDF renderer.
     */
    private final List<ProtocolMessage> messages = new ArrayList<>();
    /**
     * Language code taken from the protocol configuration's language id, used for every localized
     * text and name lookup.
     */
    private final String language;
    /**
     * Unmodifiable steps of the portfolio; feeds the selected-step count and the step lists of the
     * bulk branch in addHistorySection.
     */
    private List<WorkflPfStep> steps;
    /**
     * Every history entry of the portfolio, oldest first, because fetchHistories asks for
     * dateCreated ascending; the "first" and "last" lookups elsewhere depend on that order.
     */
    private List<WorkflowHistory> histories;
    /**
     * Set only by createSignerProtocolDoc; null for complete protocols, in which case the step
     * comparisons use -1 as its step id.
     */
    private WflPfStepSigner currentSigner;
    /**
     * Documents the current signer may see; null outside signer protocols. filterDocHistories
     * drops every document when it is null, while addDocumentEntries treats null as no
     * restriction.
     */
    private Set<Long> allowedDocIds;
    /**
     * Entries that carry a step id, grouped per step and ordered by sortHistoryGroups; entries
     * without a step id are absent here and are reached only through histories.
     */
    private Map<Long, List<WorkflowHistory>> historiesByStep;
    /**
     * The same step-bearing entries keyed by status id in first-seen order; each list keeps the
     * oldest-first order, so findHistoryByStatus returns the earliest entry with a given status.
     */
    private Map<Long, List<WorkflowHistory>> historiesByStatus;
    /**
     * Shared by all DAO calls; this class never opens, commits or closes it.
     */
    private final Connection connection;
    /**
     * Localized date pattern; each formatting site builds its own SimpleDateFormat from it rather
     * than sharing one instance.
     */
    private final String dateFormatPattern;
    /**
     * Memoizes signer pattern lookups for the lifetime of this builder, so repeated history
     * entries with the same pattern hit the DAO once per id.
     */
    private final Map<Long, WrkflSgnrPattern> signerPatternCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Memoizes document patterns by id; only successful lookups are stored, so a missing pattern
     * is queried again on the next request.
     */
    private final Map<Long, WorkflDocPattern> docPatternCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Document history lists keyed by workflow history id, filled by getDocHistories;
     * shouldShowHistoryGroup and the signer section read the same entries, so each list is loaded
     * once.
     */
    private final Map<Long, List<WorkflDocHistory>> docHistoryCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Only passed to WorkflowBuilderHelper when computing the documents visible to a signer.
     */
    private final RequestContext context;

    /**
     * Queried through the service locator on every call rather than held in a field; the add
     * methods call it once for each configuration flag they test.
     */
    private WorkflProtConf getProtConf() throws WorkflowException {
        return ServiceLocator.getInstance().getWorkflowProtConfService().getProtConf(this.orgId);
    }

    private PortfolioStepService getPortfolioStepService() throws WorkflowException {
        return ServiceLocator.getInstance().getPortfolioStepService();
    }

    private IdProfileService2 getIdProfileService() throws WorkflowException {
        return ServiceLocator.getInstance().getIdProfileService2();
    }

    private ConfigService getConfigService() throws WorkflowException {
        return ServiceLocator.getInstance().getConfigService();
    }

    /**
     * Produces the protocol for one signer. For a sealed request and an external signer type, a
     * stored sealed protocol is returned when the revision table holds one; otherwise a fresh
     * builder renders it, with the preset flag set when the portfolio has a workflow preset id.
     */
    public static UploadedFile createSignerProtocol(@NotNull WorkflPortfolio portfolio, @NotNull WflPfStepSigner signer, boolean sealed, RequestContext context, Connection connection) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolio, "Cannot generate workflow protocol for signer. Portfolio is null.");
        Objects.requireNonNull(signer, "Cannot generate workflow protocol for signer. Workflow portfolio signer is null.");
        Logger.info("Generate workflow protocol for workflow portfolio with ID '" + portfolio.getId() + "' for signer " + signer.getSignerName());
        // Unboxes signerTypeId, so a signer without a type id throws here before any lookup.
        SignerType2 signerType = new SignerType2(signer.getSignerTypeId().intValue());
        // Internal signer types always get a freshly built protocol, even when sealed is
        // requested.
        if (sealed && signerType.isExternal()) {
            RevisionDocumentDao dao = DaoFactory.getDao(RevisionDocumentDao.class);
            UploadedFile completeProtocol = dao.getSealedProtocol(portfolio, signer, connection);
            if (completeProtocol != null) {
                Logger.info("Use sealed complete workflow protocol from revision database table.");
                return completeProtocol;
            }
        }
        boolean preset = portfolio.getWorkflowPresetId() != null;
        WorkflowProtocolBuilder workflowProtocolBuilder = new WorkflowProtocolBuilder(portfolio, context, connection);
        return workflowProtocolBuilder.createSignerProtocolDoc(signer, preset);
    }

    /**
     * Produces the whole-portfolio protocol. When sealed, preset and internal are all set it
     * builds with both flags true without consulting storage; when only sealed applies it returns
     * the stored sealed protocol if there is one; every other case falls through to a fresh build.
     * The builder, and with it the full history load, is created before the stored lookup, so that
     * load happens even when the stored file is returned.
     */
    public static UploadedFile createCompleteProtocol(WorkflPortfolio portfolio, boolean sealed, boolean internal, RequestContext context, Connection connection) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolio, "Cannot generate workflow protocol. Portfolio is null.");
        Logger.info("Generate complete workflow protocol for workflow portfolio '" + portfolio.getName() + "' and with ID '" + portfolio.getId() + "'");
        boolean preset = (portfolio.getWorkflowPresetId() != null);
        WorkflowProtocolBuilder workflowProtocolBuilder = new WorkflowProtocolBuilder(portfolio, context, connection);
        if (sealed) {
            if (preset && internal) {
                return workflowProtocolBuilder.createPortfolioProtocol(true, true);
            }
            RevisionDocumentDao dao = DaoFactory.getDao(RevisionDocumentDao.class);
            UploadedFile completeProtocol = dao.getSealedProtocol(portfolio, connection);
            if (completeProtocol != null) {
                Logger.info("Use sealed complete workflow protocol from revision database table.");
                return completeProtocol;
            }
        }
        // The internal argument becomes buildProtocol's sealed flag, which drops the signer
        // section and, passed on to addHistorySection, selects the step lists.
        return workflowProtocolBuilder.createPortfolioProtocol(preset, internal);
    }

    /**
     * Order matters: orgId must be set before getProtConf can resolve the language, and language
     * and orgId must both exist before getLocalizedText resolves the date pattern; loadHistories
     * runs last so every later method finds histories, groups and steps filled.
     */
    public WorkflowProtocolBuilder(@NotNull WorkflPortfolio portfolio, RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException {
        this.portfolio = Objects.<WorkflPortfolio>requireNonNull(portfolio, "Cannot create protocol util. The workflow portfolio is null.");
        this.orgId = Objects.requireNonNull(portfolio.getOrgId(), "Cannot create protocol util. The org id is null.");
        this.language = EmailAddressUtil.getLanguageCode(getProtConf().getLanguageId().intValue());
        this.context = context;
        this.connection = connection;
        // If this pattern text is missing, getLocalizedText yields an empty string and every date
        // then formats as an empty string, since SimpleDateFormat with an empty pattern prints
        // nothing.
        this.dateFormatPattern = getLocalizedText("50012221");
        loadHistories();
    }

    /**
     * Splits the single query result into the three views the rest of the class reads; the step
     * and status maps are unmodifiable wrappers and steps is an unmodifiable list, so add methods
     * cannot reorder them.
     */
    private final void loadHistories() throws SQLException, ServiceException {
        this.histories = fetchHistories();
        Logger.debug(() -> "Loaded " + CollectionUtil.size(this.histories) + " workflow history entries for portfolio with ID '" + this.portfolio.getId() + "'.");
        // Groups entries with a step id into lists keyed by step id, then replaces the insertion
        // order by sortHistoryGroups' earliest-timestamp order; each list keeps the oldest-first
        // order of histories.
        this.historiesByStep = Collections.unmodifiableMap(sortHistoryGroups(this.histories.stream().filter(h -> (h.getWorkflPfStepId() != null)).collect(Collectors.groupingBy(WorkflowHistory::getWorkflPfStepId, LinkedHashMap::new, Collectors.toList())).entrySet()));
        Logger.debug(() -> "Grouped " + CollectionUtil.size(this.histories) + " workflow history entries into " + this.historiesByStep.size() + " lists for steps.");
        // Filters on step id as well, so a status held only by entries without a step, such as the
        // form changes handled in addSignerSection, is never found by findHistoryByStatus.
        this.historiesByStatus = Collections.unmodifiableMap(this.histories.stream().filter(h -> (h.getWorkflPfStepId() != null)).collect(Collectors.groupingBy(WorkflowHistory::getStatusId, LinkedHashMap::new, Collectors.toList())));
        Logger.debug(() -> "Grouped " + CollectionUtil.size(this.histories) + " workflow history entries into " + this.historiesByStatus.size() + " lists for portfolio status.");
        // Loaded after the histories and kept for the whole build; addCreationInfo shows the
        // selected count against its size.
        this.steps = Collections.unmodifiableList(DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(this.portfolio.getId(), this.connection));
    }

    private final WorkflowConf getWorkflowConf() throws WorkflowException {
        return ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(this.orgId);
    }

    /**
     * Only way to reset the row list; needed before building a second document with the same
     * instance.
     */
    public void clearMessages() {
        this.messages.clear();
    }

    /**
     * Title row reading "label : name" with a row background, used once per protocol for the
     * portfolio note.
     */
    private final void addHeading(String documentName) {
        String documentLabel = getLocalizedText("81000009");
        ProtocolMessage documentMessage = new ProtocolMessage(documentLabel + " : " + documentName, (String) null);
        documentMessage.setTitle(true);
        documentMessage.setRowBackground("F3F3F3");
        this.messages.add(documentMessage);
    }

    /**
     * Passes a null id to buildSignerName, so the text is the signer's label and name joined by "
     * / " when the label is non-empty. Callers reach this only for signer protocols, where
     * currentSigner is set.
     */
    private final void addStepSigner(WorkflStepSigner stepSigner) throws SQLException, WorkflowException, ServiceException {
        String label = getLocalizedText("81000123");
        String signerName = buildSignerName(stepSigner, null);
        ProtocolMessage message = new ProtocolMessage(label + ' ' + signerName, (String) null);
        this.messages.add(message);
    }

    /**
     * A null entry falls back to the portfolio's own current state, so callers can show a status
     * even when no matching history was found.
     */
    private final void addStatusEntry(WorkflowHistory historyEntry, boolean errorsOnly) {
        if (historyEntry != null) {
            addStatusLine(historyEntry.getStatusId().intValue(), errorsOnly);
        } else {
            addStatusLine(this.portfolio.getPortfolioState().intValue(), errorsOnly);
        }
    }

    /**
     * Codes that are not closed are first converted with toDisplayState, and that converted code
     * is used both for the name lookup and for the number in parentheses. The value reads "name
     * (code)" when ActionUtil knows the name, else the PortfolioStateUtil name. With errorsOnly
     * set a non-error code adds nothing, which lets addSignatureDetails show the status only when
     * it is an error.
     */
    private final void addStatusLine(int statusCode, boolean errorsOnly) {
        if (!PortfolioStateUtil.isClosed(statusCode))
            statusCode = PortfolioStateUtil.toDisplayState(statusCode);
        String statusLabel = getLocalizedText("70000405");
        String statusValue = ActionUtil.getStatusName(statusCode, this.language, this.portfolio.getOrgId());
        ProtocolMessage statusMessage = null;
        if (statusValue != null) {
            statusMessage = new ProtocolMessage(statusLabel, statusValue + " (" + statusCode + ')');
        } else {
            statusMessage = new ProtocolMessage(statusLabel, PortfolioStateUtil.getName(statusCode));
        }
        if (PortfolioStateUtil.isError(statusCode)) {
            statusMessage.setLabelBackground("FFAAAA");
        } else {
            statusMessage.setLabelBackground("F3F3F3");
        }
        statusMessage.setIndentLevel(1);
        if (errorsOnly) {
            if (PortfolioStateUtil.isError(statusCode))
                this.messages.add(statusMessage);
        } else {
            this.messages.add(statusMessage);
        }
    }

    /**
     * The person is resolved from the user id through the id profile service when present,
     * otherwise the name stored on the entry is shown as is; the label is the generic action
     * label, while addLabeledHistory lets callers choose it.
     */
    private final void addHistoryLine(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        String actionLabel = getLocalizedText("81000079");
        String userName = null;
        ProtocolMessage actionMessage = null;
        if (historyEntry.getUserId() == null) {
            userName = historyEntry.getUserName();
        } else {
            userName = getUserName(historyEntry.getUserId());
        }
        WorkflowHistory createdHistory = findHistoryByStatus(PortfolioState.PERMALINK_STARTED.getStateId());
        if (createdHistory != null) {
            Long createEntryId = createdHistory.getUserId();
            getIdProfileService().getIdProfileTo(createEntryId);
        }
        if (BooleanUtil.isTrue(getProtConf().getAddFullName())) {
            actionMessage = new ProtocolMessage(actionLabel, userName);
        } else {
            actionMessage = new ProtocolMessage(actionLabel, userName);
        }
        actionMessage.setLabelBackground("F3F3F3");
        this.messages.add(actionMessage);
    }

    /**
     * One of two fixed labels for the same user row; both history sections pick one per status
     * code.
     */
    private final void addTaggedHistoryEntry(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        addLabeledHistory(getLocalizedText("82040509"), historyEntry);
    }

    /**
     * Second label variant, used for codes 15 and 16 in both history sections.
     */
    private final void addAltTaggedHistoryEntry(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        addLabeledHistory(getLocalizedText("82040510"), historyEntry);
    }

    /**
     * Same user resolution as addHistoryLine, but with the caller's label.
     */
    private final void addLabeledHistory(String label, WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        String userName = null;
        ProtocolMessage actionMessage = null;
        if (historyEntry.getUserId() == null) {
            userName = historyEntry.getUserName();
        } else {
            userName = getUserName(historyEntry.getUserId());
        }
        if (BooleanUtil.isTrue(getProtConf().getAddFullName())) {
            actionMessage = new ProtocolMessage(label, userName);
        } else {
            actionMessage = new ProtocolMessage(label, userName);
        }
        actionMessage.setLabelBackground("F3F3F3");
        this.messages.add(actionMessage);
    }

    /**
     * The status name row is appended before the status is checked, so even the unexpected-status
     * path leaves that row next to the warning. For a delegation both the first and the second
     * signer change are listed, each with its own label; for a placeholder only the second change
     * is listed. Each change is loaded by id through SignerChangeDao.
     */
    private final void addSignerDelegationMessages(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        int statusCode = historyEntry.getStatusId().intValue();
        ProtocolMessage statusMessage = new ProtocolMessage("", ActionUtil.getStatusName(statusCode, this.language, this.orgId));
        statusMessage.setValueBackground("F3F3F3");
        this.messages.add(statusMessage);
        if (statusCode == PortfolioState.SIGNER_DELEGATED.getStateId()) {
            if (historyEntry.getFirstSignerChangeId() != null) {
                WflPfSgnrChange newSigner = DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getFirstSignerChangeId(), this.connection);
                ProtocolMessage signerMessage = new ProtocolMessage(getLocalizedText("81001138"), describeSignerChange(newSigner));
                signerMessage.setLabelBackground("F3F3F3");
                this.messages.add(signerMessage);
            }
            if (historyEntry.getSecondSignerChangeId() != null) {
                WflPfSgnrChange oldSigner = DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getSecondSignerChangeId(), this.connection);
                ProtocolMessage signerMessage = new ProtocolMessage(getLocalizedText("81001139"), describeSignerChange(oldSigner));
                signerMessage.setLabelBackground("F3F3F3");
                this.messages.add(signerMessage);
            }
        } else if (statusCode == PortfolioState.SIGNER_PLACEHOLDER_SET.getStateId()) {
            if (historyEntry.getSecondSignerChangeId() != null) {
                WflPfSgnrChange oldSigner = DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getSecondSignerChangeId(), this.connection);
                ProtocolMessage signerMessage = new ProtocolMessage(getLocalizedText("81001140"), describeSignerChange(oldSigner));
                signerMessage.setLabelBackground("F3F3F3");
                this.messages.add(signerMessage);
            }
        } else {
            Logger.warn("Called addWorkflowStepSignerDelegatedAndPlacholderMessages with wrong portfolio status '" + PortfolioStateUtil.getName(statusCode) + "'.");
        }
    }

    /**
     * Serves codes 22, 29 and 28 from addSignerSection. The status name row comes first for every
     * code; each handled case returns from inside the switch, so only other codes reach the
     * warning below it. Code 22 reads the first change ids, code 29 the second ones, and code 28
     * compares the first and second step change as before and after.
     */
    private final void addStepUpdateMessages(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        int statusCode = historyEntry.getStatusId().intValue();
        ProtocolMessage statusMessage = new ProtocolMessage("", ActionUtil.getStatusName(statusCode, this.language, this.orgId));
        statusMessage.setValueBackground("F3F3F3");
        this.messages.add(statusMessage);
        ProtocolMessage signerInfo = null;
        WrflPfStepChange oldChange = null;
        WrflPfStepChange newChange = null;
        switch (statusCode) {
            // Lists the added signer, then the action of the first step change rendered by
            // getStatusText as "name (code)".
            case 22:
                if (historyEntry.getFirstSignerChangeId() != null)
                    addSignerAddedMessage(DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getFirstSignerChangeId(), this.connection));
                if (historyEntry.getFirstStepChangeId() != null) {
                    WrflPfStepChange signerDetails = DaoFactory.getDao(StepChangeDao.class).findById(historyEntry.getFirstStepChangeId(), this.connection);
                    if (signerDetails != null) {
                        signerInfo = new ProtocolMessage(getLocalizedText("81001150"), getStatusText(signerDetails.getAction().intValue(), BooleanUtil.isTrue(historyEntry.getExternalSigner())));
                        signerInfo.setLabelBackground("F3F3F3");
                        this.messages.add(signerInfo);
                    }
                }
                return;
            // Lists the removed signer, then the action of the second step change.
            case 29:
                if (historyEntry.getSecondSignerChangeId() != null)
                    addSignerRemovedMessage(DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getSecondSignerChangeId(), this.connection));
                if (historyEntry.getSecondStepChangeId() != null) {
                    WrflPfStepChange signerDetails = DaoFactory.getDao(StepChangeDao.class).findById(historyEntry.getSecondStepChangeId(), this.connection);
                    if (signerDetails != null) {
                        signerInfo = new ProtocolMessage(getLocalizedText("81001152"), getStatusText(signerDetails.getAction().intValue(), BooleanUtil.isTrue(historyEntry.getExternalSigner())));
                        signerInfo.setLabelBackground("F3F3F3");
                        this.messages.add(signerInfo);
                    }
                }
                // The note block is shown only when note, step id and status message are all
                // present; the status message is itself treated as a localization key, and a key
                // without translation yields an empty value.
                String comment = historyEntry.getNote();
                Long stepId = historyEntry.getWorkflPfStepId();
                String description = historyEntry.getStatusMessage();
                if (comment != null && stepId != null && description != null) {
                    signerInfo = new ProtocolMessage(getLocalizedText("82040324"), getLocalizedText(description));
                    signerInfo.setLabelBackground("F3F3F3");
                    this.messages.add(signerInfo);
                    signerInfo = new ProtocolMessage(getLocalizedText("82040323"), comment);
                    signerInfo.setLabelBackground("F3F3F3");
                    this.messages.add(signerInfo);
                }
                return;
            // Without both a before and an after step change nothing beyond the status row is
            // emitted. A changed step signer wins: one row is added and the action comparison is
            // skipped. Otherwise differing non-null actions add an old and a new row; equal
            // actions add nothing.
            case 28:
                if (historyEntry.getFirstStepChangeId() != null)
                    oldChange = DaoFactory.getDao(StepChangeDao.class).findById(historyEntry.getFirstStepChangeId(), this.connection);
                if (historyEntry.getSecondStepChangeId() != null)
                    newChange = DaoFactory.getDao(StepChangeDao.class).findById(historyEntry.getSecondStepChangeId(), this.connection);
                if (oldChange == null || newChange == null) {
                    Logger.warn("Called addWorkflowStepUpdateMessages with either the before or after step change object being null and portfolio status '" + PortfolioStateUtil.getName(statusCode) + "'.");
                    return;
                }
                // A null old signer id skips this test even if the new one is set, so the change
                // is then judged only by its actions.
                if (oldChange.getStepSignerId() != null && !oldChange.getStepSignerId().equals(newChange.getStepSignerId())) {
                    signerInfo = new ProtocolMessage(getLocalizedText("81001143"), "");
                    signerInfo.setLabelBackground("F3F3F3");
                    this.messages.add(signerInfo);
                    return;
                }
                if (oldChange.getAction() != null && newChange.getAction() != null && !oldChange.getAction().equals(newChange.getAction())) {
                    signerInfo = new ProtocolMessage(getLocalizedText("81001144"), getStatusText(oldChange.getAction().intValue(), BooleanUtil.isTrue(historyEntry.getExternalSigner())));
                    signerInfo.setLabelBackground("F3F3F3");
                    this.messages.add(signerInfo);
                    signerInfo = new ProtocolMessage(getLocalizedText("81001148"), getStatusText(newChange.getAction().intValue(), BooleanUtil.isTrue(historyEntry.getExternalSigner())));
                    signerInfo.setLabelBackground("F3F3F3");
                    this.messages.add(signerInfo);
                }
                return;
        }
        Logger.warn("Called addWorkflowStepUpdateMessages with wrong portfolio status '" + PortfolioStateUtil.getName(statusCode) + "'.");
    }

    /**
     * Loads the added signer from the first change id and the removed signer from the second;
     * either may be absent, and the add methods skip null, so an entry with neither produces no
     * rows.
     */
    private final void addSignerChangeMessages(WorkflowHistory historyEntry) throws SQLException, WorkflowException, ServiceException {
        WflPfSgnrChange addedSigner = null;
        WflPfSgnrChange removedSigner = null;
        if (historyEntry.getFirstSignerChangeId() != null)
            addedSigner = DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getFirstSignerChangeId(), this.connection);
        if (historyEntry.getSecondSignerChangeId() != null)
            removedSigner = DaoFactory.getDao(SignerChangeDao.class).findById(historyEntry.getSecondSignerChangeId(), this.connection);
        addSignerAddedMessage(addedSigner);
        addSignerRemovedMessage(removedSigner);
    }

    /**
     * Null means no added signer was recorded; no row then.
     */
    private final void addSignerAddedMessage(WflPfSgnrChange addedSigner) throws SQLException, WorkflowException, ServiceException {
        if (addedSigner == null)
            return;
        ProtocolMessage signerInfo = new ProtocolMessage(getLocalizedText("81001149"), describeSignerChange(addedSigner));
        signerInfo.setLabelBackground("F3F3F3");
        this.messages.add(signerInfo);
    }

    /**
     * Null means no removed signer was recorded; no row then.
     */
    private final void addSignerRemovedMessage(WflPfSgnrChange removedSigner) throws SQLException, WorkflowException, ServiceException {
        if (removedSigner == null)
            return;
        ProtocolMessage signerInfo = new ProtocolMessage(getLocalizedText("81001151"), describeSignerChange(removedSigner));
        signerInfo.setLabelBackground("F3F3F3");
        this.messages.add(signerInfo);
    }

    /**
     * Reads either the sign-side or the view-side fields of the entry and builds one row whose
     * text depends on the auth type code. The local names differ from the getters they hold: type
     * 2 shows getSignAuthId or getViewAuthId, type 3 parses getSignAuthPhone or getViewAuthPhone,
     * and types 6 and 7 show the certificate's given name, surname, organization, serial number
     * and issuer. Callers check the relevant auth type for null first, because it is unboxed here.
     */
    private final void addSignatureStatusLine(boolean sign, WorkflowHistory historyEntry) throws WorkflowException {
        int statusCode;
        String signerName;
        String firstName;
        String emailAddress;
        String phoneNumber;
        String companyName;
        String countryCode;
        String idType;
        String idNumber;
        if (sign) {
            statusCode = historyEntry.getSignAuthType().intValue();
            signerName = historyEntry.getSignAuthName();
            firstName = historyEntry.getSignAuthId();
            emailAddress = historyEntry.getSignAuthPhone();
            companyName = historyEntry.getSignCertGivenName();
            countryCode = historyEntry.getSignCertSurname();
            idType = historyEntry.getSignCertOrganization();
            idNumber = historyEntry.getSignCertSerialNumber();
            phoneNumber = historyEntry.getSignCertIssuer();
        } else {
            statusCode = historyEntry.getViewAuthType().intValue();
            signerName = historyEntry.getViewAuthName();
            firstName = historyEntry.getViewAuthId();
            emailAddress = historyEntry.getViewAuthPhone();
            companyName = historyEntry.getViewCertGivenName();
            countryCode = historyEntry.getViewCertSurname();
            idType = historyEntry.getViewCertOrganization();
            idNumber = historyEntry.getViewCertSerialNumber();
            phoneNumber = historyEntry.getViewCertIssuer();
        }
        StringBuilder statusText = new StringBuilder(32);
        // Types 1, 4 and 5 map to one fixed text each; an unlisted code prints "unknown" and the
        // code, e.g. 9 gives "unknown 9".
        switch (statusCode) {
            case 1:
                statusText.append(getLocalizedText("81001181"));
                break;
            case 2:
                statusText.append(getLocalizedText("81000083")).append(": ");
                // With no name a fixed placeholder text replaces the quoted name.
                if (StringUtils.isEmpty(signerName)) {
                    statusText.append(getLocalizedText("81000093"));
                } else {
                    statusText.append(getLocalizedText("81000096")).append(" '").append(signerName).append('\'');
                }
                if (BooleanUtil.isTrue(getProtConf().getAddEmailAddress())) {
                    // Without a name the id goes in parentheses after the placeholder; with a name
                    // it follows a connector text and no parentheses are added.
                    if (StringUtils.isEmpty(signerName)) {
                        statusText.append(" (");
                    } else {
                        statusText.append(' ').append(getLocalizedText("81000085")).append(' ');
                    }
                    String mobileNumber = firstName;
                    // The configured email mask level drives StringUtils.mask, and its last
                    // argument is capped at 6, so a level of 9 passes 9 and 6.
                    if (getProtConf().getEmailMaskLevel() != null) {
                        int mobileMask = getProtConf().getEmailMaskLevel().intValue();
                        mobileNumber = StringUtils.mask(mobileNumber, mobileMask, true, '*', Math.min(mobileMask, 6));
                    }
                    statusText.append(mobileNumber);
                    if (StringUtils.isEmpty(signerName))
                        statusText.append(')');
                }
                break;
            case 3:
                statusText.append(getLocalizedText("81000084")).append(": ");
                if (StringUtils.isEmpty(signerName)) {
                    statusText.append(getLocalizedText("81000093"));
                } else {
                    statusText.append(getLocalizedText("81000097")).append(" '").append(signerName).append('\'');
                }
                if (BooleanUtil.isTrue(getProtConf().getAddTelefonNumber())) {
                    if (StringUtils.isEmpty(signerName)) {
                        statusText.append(" (");
                    } else {
                        statusText.append(' ').append(getLocalizedText("81000085")).append(' ');
                    }
                    // The stored phone is parsed first; an unparsable value becomes an empty
                    // string before masking, so the row then ends with the connector or with empty
                    // parentheses.
                    PhoneNumber parsedPhone = PhoneNumberParser.parse(emailAddress);
                    String phoneNumberStr = (parsedPhone == null) ? "" : parsedPhone.getNumber();
                    if (getProtConf().getTelefonMaskLevel() != null) {
                        int phoneMask = getProtConf().getTelefonMaskLevel().intValue();
                        phoneNumberStr = StringUtils.mask(phoneNumberStr, phoneMask, false, '*', Math.min(phoneMask, 6));
                    }
                    statusText.append(phoneNumberStr);
                    if (StringUtils.isEmpty(signerName))
                        statusText.append(')');
                }
                break;
            case 4:
                statusText.append(getLocalizedText("81000098"));
                break;
            case 5:
                statusText.append(getLocalizedText("81001183"));
                break;
            case 6:
            case 7:
                statusText.append(getLocalizedText("81001301"));
                StringBuilder certInfo = new StringBuilder();
                // Given name and surname only appear together; each later part is prefixed with ",
                // " once something precedes it. With given name G, surname S, no organization,
                // serial 12 and issuer I, the text ends with " (G S, 12, I)".
                if (companyName != null && countryCode != null)
                    certInfo.append(companyName).append(' ').append(countryCode);
                if (idType != null) {
                    if (certInfo.length() > 0)
                        certInfo.append(", ");
                    certInfo.append(idType);
                }
                if (idNumber != null) {
                    if (certInfo.length() > 0)
                        certInfo.append(", ");
                    certInfo.append(idNumber);
                }
                if (phoneNumber != null) {
                    if (certInfo.length() > 0)
                        certInfo.append(", ");
                    certInfo.append(phoneNumber);
                }
                // If all five certificate values are null, no parentheses are added at all.
                if (certInfo.length() > 0)
                    statusText.append(" (").append(certInfo).append(')');
                break;
            default:
                statusText.append("unknown ").append(statusCode);
                break;
        }
        // Sign rows use a certificate-specific label for types 6 and 7 and a general one
        // otherwise; view rows always use a third label.
        String label = null;
        if (sign) {
            boolean isCert = (statusCode == 6 || statusCode == 7);
            if (isCert) {
                label = getLocalizedText("81001302");
            } else {
                label = getLocalizedText("81000082");
            }
        } else {
            label = getLocalizedText("81000024");
        }
        ProtocolMessage statusMessage = new ProtocolMessage(label, statusText.toString());
        statusMessage.setLabelBackground("F3F3F3");
        this.messages.add(statusMessage);
    }

    /**
     * A null entry adds nothing; any status other than created or started throws WorkflowException
     * with code 500. The entry serves only as this check, since addPortfolioInfo reads the
     * portfolio itself.
     */
    private final void addPortfolioTable(WorkflowHistory historyEntry, boolean signerProtocol, boolean onlyFinished) throws SQLException, WorkflowException, ServiceException {
        if (historyEntry == null)
            return;
        int statusCode = historyEntry.getStatusId().intValue();
        if (statusCode != PortfolioState.PORTFOLIO_CREATED.getStateId() && statusCode != PortfolioState.PORTFOLIO_STARTED.getStateId())
            throw new WorkflowException("Cannot set workflow portfolio table in workflow protocol as the given workflow history entry does not contain the portfolio status 'created' or 'started'.", 500);
        addPortfolioInfo(signerProtocol, onlyFinished);
    }

    /**
     * Emits the portfolio table: creator with optional department, permalink user details,
     * portfolio id, optional resubmission id, transaction id, partner data, creator metadata and
     * creation info. When a permalink-started entry exists, the creator text is replaced by a
     * fixed localized text and the profile of that entry's user is listed field by field.
     */
    private final void addPortfolioInfo(boolean signerProtocol, boolean onlyFinished) throws SQLException, WorkflowException, ServiceException {
        String statusText = getUserName(this.portfolio.getCreatedBy());
        String extraText = this.portfolio.getDepartment();
        if (StringUtils.isNotEmpty(extraText))
            statusText = statusText + " (" + extraText + ')';
        WorkflowHistory createdHistory = findHistoryByStatus(PortfolioState.PERMALINK_STARTED.getStateId());
        if (createdHistory != null)
            statusText = getLocalizedText("82041419");
        ProtocolMessage portfolioMessage = new ProtocolMessage(getLocalizedText("81000066"), statusText);
        portfolioMessage.setLabelBackground("F3F3F3");
        portfolioMessage.setIndentLevel(1);
        this.messages.add(portfolioMessage);
        if (createdHistory != null) {
            Long createEntryId = createdHistory.getUserId();
            // Each non-empty string property of the profile becomes an unlabeled "Key: value" row
            // with the first letter upper-cased, e.g. key "email" with value "x" gives "Email: x";
            // non-string and empty values are skipped and the order follows the map returned by
            // TransferObject.toMap.
            Map<String, Object> createEntryMap = TransferObject.toMap(getIdProfileService().getIdProfileTo(createEntryId), true);
            for (String key : createEntryMap.keySet()) {
                Object value = createEntryMap.get(key);
                if (value instanceof String && StringUtils.isNotEmpty(value.toString())) {
                    String subLabel = key.substring(0, 1).toUpperCase() + key.substring(1);
                    String subText = subLabel + ": " + value;
                    ProtocolMessage subMessage = new ProtocolMessage("", subText);
                    subMessage.setValueBackground("F3F3F3");
                    subMessage.setIndentLevel(0);
                    this.messages.add(subMessage);
                }
            }
        }
        ProtocolMessage idMessage = new ProtocolMessage(getLocalizedText("80010142"), String.valueOf(this.portfolio.getId()));
        idMessage.setLabelBackground("F3F3F3");
        idMessage.setFontSize(10.0F);
        this.messages.add(idMessage);
        if (this.portfolio.getResubmissionID() != null) {
            idMessage = new ProtocolMessage(getLocalizedText("80010143"), String.valueOf(this.portfolio.getResubmissionID()));
            idMessage.setLabelBackground("F3F3F3");
            idMessage.setFontSize(10.0F);
            this.messages.add(idMessage);
        }
        // The transaction id row is added unconditionally, unlike the resubmission row above.
        idMessage = new ProtocolMessage(getLocalizedText("81000033"), this.portfolio.getTransactionId());
        idMessage.setLabelBackground("F3F3F3");
        idMessage.setFontSize(10.0F);
        this.messages.add(idMessage);
        addPartnerInfo();
        addPortfolioMetadata();
        // Equivalent to addCreationInfo(false, !signerProtocol || onlyFinished): the detailed step
        // and end data are left out only when signerProtocol is set and onlyFinished is not.
        // createInvalidatingReport passes (false, false) and so gets the detailed form.
        if (signerProtocol) {
            if (onlyFinished) {
                addCreationInfo(false, true);
            } else {
                addCreationInfo(false, false);
            }
        } else {
            addCreationInfo(false, true);
        }
    }

    /**
     * Appends the history section: a header, the start data, then blocks per history entry of each
     * shown step group, chosen by status code. With the sealed flag it first prints the first
     * entry of the earliest group with a "Bulk Signature - " prefix and may stop after listing
     * processed and pending steps; otherwise it walks the groups, using shouldShowHistoryGroup to
     * hide groups a signer must not see. Codes not listed in the switch appear only when
     * PortfolioStateUtil marks them as errors.
     */
    private final void addHistorySection(boolean complete, boolean signerProtocol, boolean includeDocs, boolean sealed, boolean signerOnly) throws SQLException, WorkflowException, ServiceException {
        ProtocolMessage sectionMessage = new ProtocolMessage(getLocalizedText("81000077"), (String) null);
        sectionMessage.setBold(true);
        sectionMessage.setFontSize(12.0F);
        sectionMessage.setLabelBackground("939393");
        sectionMessage.setTextColor("FFFFFF");
        this.messages.add(sectionMessage);
        addCreationInfo(true, false);
        // Starts with all groups; only the bulk path of a non-complete protocol narrows it.
        Map<Long, List<WorkflowHistory>> histories = this.historiesByStep;
        if (sealed) {
            // Needs at least one step group, since findFirst().get() throws on an empty map; the
            // first group is the one with the earliest relevant timestamp.
            addStatusWithPattern(this.historiesByStep.entrySet().stream().findFirst().get().getValue().get(0), true);
            // Collects every SIGNED_PENDING entry across all groups; addSignedStepList looks up
            // the signed time of each processed step in this list.
            List<WorkflowHistory> externalHistories = this.historiesByStep.values().stream().map(l -> l.stream().filter(h -> (h.getStatusId().longValue() == PortfolioState.SIGNED_PENDING.getStateId())).collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());
            // Keeps only the current signer's step group; complete is false only for signer
            // protocols, where currentSigner is set. Collectors.toMap gives no defined order,
            // which does not matter with a single key.
            if (!complete)
                histories = this.historiesByStep.entrySet().stream().filter(entry -> entry.getKey().equals(this.currentSigner.getWorkflPfStepId())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Bulk listing: steps that are selected and processed form the signed list; the other
            // list holds unselected unprocessed steps followed by selected unprocessed ones, so
            // unselected but processed steps appear in neither. The method returns here, so no
            // per-entry blocks follow.
            if (signerOnly) {
                // These filters unbox getSelected(), so each step needs a non-null selected flag
                // on this path.
                List<WorkflPfStep> selectedSteps = this.steps.stream().filter(step -> (step.getSelected() && step.getProcessedAt() != null)).collect(Collectors.toList());
                List<WorkflPfStep> unselectedSteps = this.steps.stream().filter(step -> (!step.getSelected() && step.getProcessedAt() == null)).collect(Collectors.toList());
                unselectedSteps.addAll(this.steps.stream().filter(step -> (step.getSelected() && step.getProcessedAt() == null)).collect(Collectors.toList()));
                addSeparator();
                addSignedStepList(selectedSteps, externalHistories);
                addSeparator();
                addStepList(unselectedSteps);
                return;
            }
        }
        addSeparator();
        // -1 stands for no current signer; comparisons with a step id then treat every group as
        // another signer's step.
        int currentSignerId = -1;
        if (this.currentSigner != null)
            currentSignerId = this.currentSigner.getWorkflPfStepId().intValue();
        for (Map.Entry<Long, List<WorkflowHistory>> entry : histories.entrySet()) {
            Long stepId = entry.getKey();
            List<WorkflowHistory> stepHistories = entry.getValue();
            if (CollectionUtil.isEmpty(stepHistories))
                continue;
            if (!shouldShowHistoryGroup(currentSignerId, stepId, stepHistories, includeDocs, signerProtocol))
                continue;
            for (WorkflowHistory historyEntry : stepHistories) {
                int statusCode = historyEntry.getStatusId().intValue();
                switch (statusCode) {
                    // Codes 1, 2 and 24 add nothing in this section.
                    case 1:
                    case 2:
                    case 24:
                        break;
                    // Codes 4 and 19 share the layout and differ only in the label of the user
                    // row.
                    case 4:
                    case 19:
                        if (statusCode == 19) {
                            addTaggedHistoryEntry(historyEntry);
                        } else {
                            addHistoryLine(historyEntry);
                        }
                        addTimestampLine(historyEntry);
                        addStatusDescription(historyEntry);
                        addSeparator();
                        break;
                    // With the sealed flag the per-entry action and pattern lines are left out,
                    // the bulk line printed above standing in for them; signature auth lines need
                    // a complete protocol, the matching configuration flag and a recorded auth
                    // type.
                    case 10:
                    case 43:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        if (statusCode == 10) {
                            addNoticeMessage();
                        } else {
                            addOptionalNotice();
                        }
                        if (!sealed)
                            addStatusWithPattern(historyEntry, false);
                        if (complete) {
                            boolean includeInternal = (BooleanUtil.isTrue(getProtConf().getAddSigApprvInfo()) && historyEntry.getSignAuthType() != null);
                            boolean includeExternal = (BooleanUtil.isTrue(getProtConf().getAddAuthInfo()) && historyEntry.getViewAuthType() != null);
                            if (includeInternal)
                                addSignatureStatusLine(true, historyEntry);
                            if (includeExternal)
                                addSignatureStatusLine(false, historyEntry);
                        }
                        addSeparator();
                        break;
                    // Code 11 adds the completed notice after the action data but no signature
                    // auth lines.
                    case 11:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        if (!sealed)
                            addStatusWithPattern(historyEntry, false);
                        addCompletedNotice();
                        addSeparator();
                        break;
                    // Codes 15 and 16 use the alternative label and addSimpleStatusEntry's
                    // one-line status text.
                    case 15:
                    case 16:
                        addAltTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addSimpleStatusEntry(historyEntry);
                        addSeparator();
                        break;
                    // Same as codes 10 and 43 without the notice, plus a closing action-type line
                    // when action info is enabled.
                    case 20:
                    case 21:
                    case 23:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        if (!sealed)
                            addStatusWithPattern(historyEntry, false);
                        if (complete) {
                            boolean includeInternal = (BooleanUtil.isTrue(getProtConf().getAddSigApprvInfo()) && historyEntry.getSignAuthType() != null);
                            boolean includeExternal = (BooleanUtil.isTrue(getProtConf().getAddAuthInfo()) && historyEntry.getViewAuthType() != null);
                            if (includeInternal)
                                addSignatureStatusLine(true, historyEntry);
                            if (includeExternal)
                                addSignatureStatusLine(false, historyEntry);
                        }
                        if (BooleanUtil.isTrue(getProtConf().getAddWflActionInfo()))
                            addStatusWithPatternLine(historyEntry);
                        addSeparator();
                        break;
                    // Any other code is shown only when it is an error, with its full status
                    // description.
                    default:
                        if (PortfolioStateUtil.isError(statusCode)) {
                            addHistoryLine(historyEntry);
                            addTimestampLine(historyEntry);
                            addStatusDescription(historyEntry);
                            addSeparator();
                        }
                        break;
                }
            }
        }
    }

    private final void addPlaceholderMessage() {
        ProtocolMessage message = new ProtocolMessage("", getLocalizedText("81001400"));
        message.setValueBackground("F3F3F3");
        this.messages.add(message);
    }

    /**
     * Decides whether a step group may appear. With documents included, the first entry that has
     * document histories supplies them and its action, and at least one document must survive
     * filterDocHistories. For a signer protocol, another signer's step is hidden as soon as any
     * entry in it has VIEWED_PENDING. Example: current step 7, group step 9, one entry
     * VIEWED_PENDING, so the group is skipped.
     */
    private final boolean shouldShowHistoryGroup(int currentSignerId, Long stepId, List<WorkflowHistory> stepHistories, boolean includeDocs, boolean signerProtocol) throws SQLException {
        if (includeDocs) {
            List<WorkflDocHistory> docHistories = Collections.emptyList();
            int docAction = -1;
            for (WorkflowHistory h : stepHistories) {
                // Loaded through getDocHistories, so later rendering of the same entries reuses
                // the cached lists.
                docHistories = getDocHistories(h);
                if (!docHistories.isEmpty()) {
                    docAction = h.getAction().intValue();
                    break;
                }
            }
            if (docHistories.isEmpty())
                return false;
            // True for every group other than the current signer's step, which makes
            // filterDocHistories apply its action and sign-permission rules there.
            boolean currentSignerRemoved = (currentSignerId != stepId.intValue());
            List<WorkflDocHistory> filteredDocHistories = filterDocHistories(docHistories, docAction, currentSignerRemoved);
            if (filteredDocHistories.isEmpty())
                return false;
        }
        if (signerProtocol && currentSignerId != stepId.intValue())
            for (WorkflowHistory history : stepHistories) {
                if (history.getStatusId().intValue() == PortfolioState.VIEWED_PENDING.getStateId())
                    return false;
            }
        return true;
    }

    /**
     * Appends the download section: a header, then either a single row for no downloads or, per
     * group id, a numbered group header and one block per distinct download date. Records without
     * a group id share the group keyed by an empty Optional. Groups are numbered from 1 in the
     * iteration order of the map from groupingBy, which is not defined; within a group dates
     * ascend because of the TreeMap.
     */
    private final void addDownloadSection() throws SQLException {
        ProtocolMessage header = new ProtocolMessage(getLocalizedText("93000029"), (String) null);
        header.setBold(true);
        header.setFontSize(12.0F);
        header.setLabelBackground("939393");
        header.setTextColor("FFFFFF");
        this.messages.add(header);
        List<PflDwnldHistory> downloadEntries = loadDownloadHistories(this.portfolio.getId());
        if (downloadEntries.isEmpty()) {
            this.messages.add(new ProtocolMessage(getLocalizedText("93000032"), (String) null));
            return;
        }
        Map<?, List<PflDwnldHistory>> groups = downloadEntries.stream().collect(Collectors.groupingBy(e -> Optional.ofNullable(e.getGroupId())));
        int groupIndex = 0;
        for (List<PflDwnldHistory> group : groups.values()) {
            groupIndex++;
            ProtocolMessage groupMessage = new ProtocolMessage(getLocalizedText("81000091") + ' ' + groupIndex, (String) null);
            groupMessage.setBold(true);
            groupMessage.setFontSize(12.0F);
            groupMessage.setIndentLevel(1);
            groupMessage.setRowBackground("F3F3F3");
            this.messages.add(groupMessage);
            // Records with the same download timestamp form one block: the first supplies the
            // person and date, and all of them are listed as files. Three records of which two
            // share a timestamp give two blocks. A null date would make the TreeMap throw.
            for (List<PflDwnldHistory> downloads : (new TreeMap<>(group.stream().collect(Collectors.groupingBy(PflDwnldHistory::getDownloadDate)))).values()) {
                PflDwnldHistory download = downloads.get(0);
                addDownloadEntry(download);
                addDownloadRecipients(downloads);
                addSeparator();
            }
        }
        addSeparator();
    }

    /**
     * Identifies the downloader by user name first, then phone, then email, each followed by a
     * fixed type row; a record with none of them shows only the date.
     */
    private final void addDownloadEntry(PflDwnldHistory download) {
        String userName = download.getUserName();
        String phone = download.getPhone();
        String email = download.getEmail();
        if (userName != null) {
            this.messages.add(new ProtocolMessage(getLocalizedText("50010093"), userName));
            this.messages.add(new ProtocolMessage(getLocalizedText("93000002"), getLocalizedText("93000033")));
        } else if (phone != null) {
            this.messages.add(new ProtocolMessage(getLocalizedText("50010092"), phone));
            this.messages.add(new ProtocolMessage(getLocalizedText("93000002"), getLocalizedText("93000034")));
        } else if (email != null) {
            this.messages.add(new ProtocolMessage(getLocalizedText("50010093"), email));
            this.messages.add(new ProtocolMessage(getLocalizedText("50010052"), getLocalizedText("93000035")));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
        this.messages.add(new ProtocolMessage(getLocalizedText("70000574"), dateFormat.format(download.getDownloadDate())));
    }

    /**
     * One file name and localized document kind pair per record of the block.
     */
    private final void addDownloadRecipients(List<PflDwnldHistory> downloads) {
        ProtocolMessage header = new ProtocolMessage(getLocalizedText("93000036"), (String) null);
        header.setBold(true);
        header.setFontSize(12.0F);
        header.setIndentLevel(1);
        header.setRowBackground("F3F3F3");
        this.messages.add(header);
        for (PflDwnldHistory download : downloads) {
            this.messages.add(new ProtocolMessage(getLocalizedText("93000006"), download.getFileName()));
            DocumentKind docKind = DocumentKind.fromCode(download.getDocumentKind());
            this.messages.add(new ProtocolMessage(getLocalizedText("93000007"), DocumentKind.getLocalizedName(docKind, this.language, this.orgId)));
        }
    }

    /**
     * Same layout as the download section, but grouped by portfolio transaction id and ordered by
     * send date. groupingBy throws on a null key, so every record needs a transaction id.
     * Recipient files are listed only when the first email of a block names a document.
     */
    private final void addEmailSection() throws SQLException {
        ProtocolMessage header = new ProtocolMessage(getLocalizedText("93000000"), (String) null);
        header.setBold(true);
        header.setFontSize(12.0F);
        header.setLabelBackground("939393");
        header.setTextColor("FFFFFF");
        this.messages.add(header);
        List<WflEmailHistory> emailEntries = loadEmailHistories(this.portfolio.getId());
        if (emailEntries.isEmpty()) {
            this.messages.add(new ProtocolMessage(getLocalizedText("93000001"), (String) null));
            return;
        }
        Map<?, List<WflEmailHistory>> groups = emailEntries.stream().collect(Collectors.groupingBy(WflEmailHistory::getWflPfTransactionId));
        int groupIndex = 0;
        for (List<WflEmailHistory> group : groups.values()) {
            groupIndex++;
            ProtocolMessage groupMessage = new ProtocolMessage(getLocalizedText("81000091") + ' ' + groupIndex, (String) null);
            groupMessage.setBold(true);
            groupMessage.setFontSize(12.0F);
            groupMessage.setIndentLevel(1);
            groupMessage.setRowBackground("F3F3F3");
            this.messages.add(groupMessage);
            for (List<WflEmailHistory> emails : (new TreeMap<>(group.stream().collect(Collectors.groupingBy(WflEmailHistory::getDateSent)))).values()) {
                WflEmailHistory email = emails.get(0);
                addEmailEntry(email);
                // addEmailRecipients ends with its own separator, so blocks that list files end
                // with two separators.
                if (email.getDocumentName() != null)
                    addEmailRecipients(emails);
                addSeparator();
            }
        }
        addSeparator();
    }

    /**
     * Rows for description, send date, notification type resolved from the reason tag and, when
     * present, the recipient address.
     */
    private final void addEmailEntry(WflEmailHistory email) {
        this.messages.add(new ProtocolMessage(getLocalizedText("93000002"), email.getDescription()));
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
        ProtocolMessage dateMessage = new ProtocolMessage(getLocalizedText("70000574"), dateFormat.format(email.getDateSent()));
        this.messages.add(dateMessage);
        NotificationType emailType = NotificationType.fromTag(email.getReason());
        String emailTypeName = NotificationType.getLocalizedText(emailType, this.language, this.orgId);
        this.messages.add(new ProtocolMessage(getLocalizedText("93000003"), emailTypeName));
        String userName = email.getEmailAddress();
        if (userName != null)
            this.messages.add(new ProtocolMessage(getLocalizedText("93000004"), userName));
    }

    private final void addEmailRecipients(List<WflEmailHistory> emails) {
        ProtocolMessage header = new ProtocolMessage(getLocalizedText("93000005"), (String) null);
        header.setBold(true);
        header.setFontSize(12.0F);
        header.setIndentLevel(1);
        header.setRowBackground("F3F3F3");
        this.messages.add(header);
        for (WflEmailHistory email : emails) {
            this.messages.add(new ProtocolMessage(getLocalizedText("93000006"), email.getDocumentName()));
            DocumentKind docKind = DocumentKind.fromCode(email.getDocumentType());
            this.messages.add(new ProtocolMessage(getLocalizedText("93000007"), DocumentKind.getLocalizedName(docKind, this.language, this.orgId)));
        }
        addSeparator();
    }

    /**
     * Query by example with only the portfolio id set; the caller regroups and sorts the result by
     * date itself.
     */
    private final List<WflEmailHistory> loadEmailHistories(Long portfolioId) throws SQLException {
        WflEmailHistory filter = new WflEmailHistory();
        filter.setWorkflPortfolioId(portfolioId);
        return DaoFactory.getDao(EmailHistoryDao.class).findByExample(filter, this.connection);
    }

    /**
     * Same query-by-example pattern for download records.
     */
    private final List<PflDwnldHistory> loadDownloadHistories(Long portfolioId) throws SQLException {
        PflDwnldHistory filter = new PflDwnldHistory();
        filter.setWorkflPortfolioId(portfolioId);
        return DaoFactory.getDao(DownloadHistoryDao.class).findByExample(filter, this.connection);
    }

    /**
     * Does nothing for non-complete protocols. Otherwise adds the sign and view auth lines when
     * configured and recorded, then recipient, contact and login lines, and finally the status
     * only if it is an error.
     */
    private final void addSignatureDetails(WorkflowHistory historyEntry, boolean complete) throws WorkflowException {
        if (complete) {
            boolean includeInternal = (BooleanUtil.isTrue(getProtConf().getAddSigApprvInfo()) && historyEntry.getSignAuthType() != null);
            boolean includeExternal = (BooleanUtil.isTrue(getProtConf().getAddAuthInfo()) && historyEntry.getViewAuthType() != null);
            if (includeInternal)
                addSignatureStatusLine(true, historyEntry);
            if (includeExternal)
                addSignatureStatusLine(false, historyEntry);
            addRecipientLine(historyEntry);
            addContactLine(historyEntry);
            addSignIdUseLine(historyEntry);
            addStatusEntry(historyEntry, true);
        }
    }

    /**
     * Runs only when portfolio metadata is enabled. The three keys are matched to the three labels
     * by position, so both arrays must keep the same length and order; absent keys add no row and
     * null values show as empty text.
     */
    private final void addPartnerInfo() throws SQLException, ServiceException, WorkflowException {
        if (BooleanUtil.isTrue(getProtConf().getAddPrtfMetaData())) {
            // Uses the organization id of the protocol configuration that getProtConf fetched for
            // orgId.
            Map<String, Object> partnerData = DaoFactory.getDao(PartnerDataDao.class).getPartnerData(this.portfolio.getId(), getProtConf().getOrgId(), this.connection);
            if (!partnerData.isEmpty()) {
                String[] keys = {"partnerNumber", "contractNumber", "infoData"};
                String[] labels = {getLocalizedText("81000033"), getLocalizedText("70001034"), getLocalizedText("70001035")};
                for (int i = 0; i < keys.length; i++) {
                    if (partnerData.containsKey(keys[i])) {
                        ProtocolMessage partnerMessage = new ProtocolMessage(labels[i], Objects.toString(partnerData.get(keys[i]), ""));
                        partnerMessage.setLabelBackground("F3F3F3");
                        partnerMessage.setFontSize(10.0F);
                        this.messages.add(partnerMessage);
                    }
                }
            }
        }
    }

    /**
     * Creator row plus creation date row. A permalink-started entry replaces the creator text with
     * the description of that entry's user, dropping the department suffix.
     */
    private final void addPortfolioMetadata() throws SQLException, WorkflowException, ServiceException {
        String creatorName = getUserName(this.portfolio.getCreatedBy());
        String organization = this.portfolio.getDepartment();
        if (StringUtils.isNotEmpty(organization))
            creatorName = creatorName + " (" + organization + ')';
        WorkflowHistory createdHistory = findHistoryByStatus(PortfolioState.PERMALINK_STARTED.getStateId());
        if (createdHistory != null) {
            Long createEntryId = createdHistory.getUserId();
            creatorName = getIdProfileService().describeUserIdWithName(createEntryId, this.orgId);
        }
        ProtocolMessage creatorMessage = new ProtocolMessage(getLocalizedText("70000577"), creatorName);
        creatorMessage.setLabelBackground("F3F3F3");
        this.messages.add(creatorMessage);
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
        ProtocolMessage dateMessage = new ProtocolMessage(getLocalizedText("70000578"), dateFormat.format(this.portfolio.getDateCreated()));
        dateMessage.setLabelBackground("F3F3F3");
        this.messages.add(dateMessage);
    }

    /**
     * Shows start data from the earliest PORTFOLIO_STARTED entry, or a single fallback row when
     * there is none. startedEntry adds who started it; detailed adds the selected-step count, an
     * end date or a label-only row, and a final status row.
     */
    private final void addCreationInfo(boolean startedEntry, boolean detailed) throws SQLException, WorkflowException, ServiceException {
        ProtocolMessage messageCreated;
        WorkflowHistory createdHistory = findHistoryByStatus(PortfolioState.PORTFOLIO_STARTED.getStateId());
        if (createdHistory == null) {
            messageCreated = new ProtocolMessage(getLocalizedText("70000403"), getLocalizedText("70000576"));
            messageCreated.setLabelBackground("F3F3F3");
            this.messages.add(messageCreated);
        } else {
            if (startedEntry) {
                String startedBy = getUserName(createdHistory.getUserId());
                String subject = this.portfolio.getDepartment();
                if (StringUtils.isNotEmpty(subject))
                    startedBy = startedBy + " (" + subject + ')';
                messageCreated = new ProtocolMessage(getLocalizedText("70000572"), startedBy);
                messageCreated.setLabelBackground("F3F3F3");
                this.messages.add(messageCreated);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
            messageCreated = new ProtocolMessage(getLocalizedText("70000403"), dateFormat.format(createdHistory.getDateCreated()));
            messageCreated.setLabelBackground("F3F3F3");
            this.messages.add(messageCreated);
            if (detailed) {
                // histories is non-empty here because the started entry came from it; its last
                // element is the newest entry.
                WorkflowHistory endEntry = this.histories.get(this.histories.size() - 1);
                int selectedSteps = countSelectedSteps();
                // Shows selected steps over all steps, e.g. 3 selected of 5 gives "3/5"; steps
                // with a null selected flag are not counted.
                ProtocolMessage stepsMessage = new ProtocolMessage(getLocalizedText("70000940"), selectedSteps + "/" + this.steps.size());
                this.messages.add(stepsMessage);
                // The end date comes from the newest entry only when that entry's status is
                // closed; otherwise a label-only row is added.
                if (PortfolioStateUtil.isClosed(endEntry.getStatusId().intValue())) {
                    dateFormat = new SimpleDateFormat(this.dateFormatPattern);
                    ProtocolMessage endedMessage = new ProtocolMessage(getLocalizedText("70000404"), dateFormat.format(endEntry.getDateCreated()));
                    endedMessage.setLabelBackground("F3F3F3");
                    this.messages.add(endedMessage);
                } else {
                    ProtocolMessage endedMessage = new ProtocolMessage(getLocalizedText("70000458"), (String) null);
                    this.messages.add(endedMessage);
                }
                // For portfolios not in SEALED state the status row shows the earliest entry with
                // code 11, 45, 46 or 33, falling back to the newest entry when none exists; sealed
                // portfolios always show code 42.
                if (this.portfolio.getPortfolioState().intValue() != PortfolioState.SEALED.getStateId()) {
                    for (WorkflowHistory completionEntry : this.histories) {
                        int compStatus = completionEntry.getStatusId().intValue();
                        if (compStatus == 11 || compStatus == 45 || compStatus == 46 || compStatus == 33) {
                            endEntry = completionEntry;
                            break;
                        }
                    }
                    addStatusEntry(endEntry, false);
                } else {
                    addStatusLine(42, false);
                }
            }
        }
    }

    /**
     * Earliest entry with the given status among entries that have a step id; callers treat a null
     * result as no such entry.
     */
    private final WorkflowHistory findHistoryByStatus(int status) {
        return CollectionUtil.getFirst(this.historiesByStatus.get(Long.valueOf(status)));
    }

    /**
     * Adds the status row, then the stored status message one line per row: blank lines are
     * dropped, the first remaining line carries the label and later lines only a value. "a\n\nb"
     * gives a labeled "a" row and an unlabeled "b" row.
     */
    private final void addStatusDescription(WorkflowHistory historyEntry) {
        addStatusEntry(historyEntry, false);
        if (historyEntry.getStatusMessage() != null) {
            String[] statusLines = historyEntry.getStatusMessage().split("\n");
            if (statusLines != null && statusLines.length > 0) {
                ProtocolMessage statusMessage;
                boolean isFirst = true;
                for (String line : statusLines) {
                    if (!StringUtils.isEmpty(line)) {
                        if (isFirst) {
                            statusMessage = new ProtocolMessage(getLocalizedText("70000573"), line);
                            statusMessage.setLabelBackground("FFAAAA");
                            isFirst = false;
                        } else {
                            statusMessage = new ProtocolMessage("", line);
                            statusMessage.setValueBackground("FFAAAA");
                        }
                        this.messages.add(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Memoizes per history id, so each history entry costs at most one DocHistoryDao query per
     * builder; the cached list itself is returned, so callers work on copies when they remove
     * items.
     */
    private final List<WorkflDocHistory> getDocHistories(WorkflowHistory history) throws SQLException {
        List<WorkflDocHistory> docHistories = this.docHistoryCache.get(history.getId());
        if (docHistories == null) {
            WorkflDocHistory docHistoryFilter = new WorkflDocHistory();
            docHistoryFilter.setWorkflowHistoryId(history.getId());
            docHistories = DaoFactory.getDao(DocHistoryDao.class).findByExample(docHistoryFilter, this.connection);
            this.docHistoryCache.put(history.getId(), docHistories);
        }
        return docHistories;
    }

    /**
     * Works on a copy, so the cached list from getDocHistories stays intact. A document survives
     * only if allowedDocIds contains it; a null set removes everything. With skipDocs set, action
     * 1 removes every remaining document, action 19 keeps them regardless of sign permission, and
     * any other action removes documents whose sign-allowed flag is false: with action 5 and two
     * allowed documents, one not signable, one remains.
     */
    private final List<WorkflDocHistory> filterDocHistories(List<WorkflDocHistory> docHistories, int action, boolean skipDocs) {
        if (CollectionUtil.isEmpty(docHistories))
            return Collections.emptyList();
        List<WorkflDocHistory> filteredDocHistories = new ArrayList<>(docHistories);
        for (Iterator<WorkflDocHistory> iterator = filteredDocHistories.iterator(); iterator.hasNext(); ) {
            WorkflDocHistory docHistory = iterator.next();
            if (this.allowedDocIds == null || !this.allowedDocIds.contains(docHistory.getDocumentId())) {
                iterator.remove();
                continue;
            }
            if (skipDocs) {
                if (action == 1) {
                    iterator.remove();
                    continue;
                }
                if (action != 19 && BooleanUtil.isFalse(docHistory.getSignAllowed()))
                    iterator.remove();
            }
        }
        return filteredDocHistories;
    }

    /**
     * Reads the action code, not the status. The value starts with one of the two texts
     * addDocumentEntries holds in its yes and no variables, chosen by whether ActionCodeUtil
     * recognises the code, followed by the action type name in parentheses.
     */
    private final void addStatusWithPatternLine(WorkflowHistory history) {
        int statusCode = history.getAction().intValue();
        StringBuilder statusBuilder = new StringBuilder();
        String label = getLocalizedText("81000081");
        if (!ActionCodeUtil.isActionCode(statusCode)) {
            statusBuilder.append(getLocalizedText("81000039"));
        } else {
            statusBuilder.append(getLocalizedText("81000040"));
        }
        statusBuilder.append(" (").append(ActionUtil.getActionTypeName(statusCode, this.language, this.orgId)).append(')');
        ProtocolMessage statusMessage = new ProtocolMessage(label, statusBuilder.toString());
        statusMessage.setLabelBackground("F3F3F3");
        this.messages.add(statusMessage);
    }

    /**
     * Only codes 16 and 15 produce a row; 16 gets the FFAAAA background that addStatusLine gives
     * error states.
     */
    private final void addSimpleStatusEntry(WorkflowHistory historyEntry) {
        StringBuilder statusBuilder = new StringBuilder();
        String color = "F3F3F3";
        int statusCode = historyEntry.getStatusId().intValue();
        if (statusCode == 16) {
            statusBuilder.append(getLocalizedText("81000117"));
            color = "FFAAAA";
        } else if (statusCode == 15) {
            statusBuilder.append(getLocalizedText("81000118"));
        } else {
            return;
        }
        ProtocolMessage statusMessage = new ProtocolMessage("", statusBuilder.toString());
        statusMessage.setValueBackground(color);
        this.messages.add(statusMessage);
    }

    /**
     * Unlabeled notice row added for code 10 in both history sections.
     */
    private final void addNoticeMessage() {
        ProtocolMessage noticeMessage = new ProtocolMessage("", getLocalizedText("81001154"));
        noticeMessage.setValueBackground("F3F3F3");
        this.messages.add(noticeMessage);
    }

    /**
     * Added after code 11 entries in both history sections.
     */
    private final void addCompletedNotice() {
        ProtocolMessage completedMessage = new ProtocolMessage("", getLocalizedText("70000575"));
        completedMessage.setValueBackground("F3F3F3");
        this.messages.add(completedMessage);
    }

    /**
     * Added for code 43 entries in both history sections.
     */
    private final void addOptionalNotice() {
        ProtocolMessage optionalMessage = new ProtocolMessage("", getLocalizedText("81100004"));
        optionalMessage.setValueBackground("F3F3F3");
        this.messages.add(optionalMessage);
    }

    /**
     * Lists the form events recorded for the entry, one row per event; event values that fromValue
     * does not recognise and event types other than the three handled add no row.
     */
    private final void addFormEntries(@NotNull WorkflowHistory history) throws SQLException, ServiceException {
        FormHistory formHistoryFilter = new FormHistory();
        formHistoryFilter.setWorkflowHistoryId(history.getId());
        List<FormHistory> formHistories = DaoFactory.getDao(FormHistoryDao2.class).findByExample(formHistoryFilter, this.connection);
        for (FormHistory formHistoryEntry : formHistories) {
            Optional<FormEvents.FormEventType> eventTypeOpt = FormEvents.FormEventType.fromValue(formHistoryEntry.getEventType());
            if (eventTypeOpt.isPresent()) {
                ProtocolMessage protocolMsg;
                switch (eventTypeOpt.get()) {
                    case FORM_FIELD_ADDED:
                        protocolMsg = new ProtocolMessage(getLocalizedText("81002002"), formHistoryEntry.getFieldName() + ": " + getLocalizedText("81002004") + " '" + formHistoryEntry.getNewValue() + '\'');
                        protocolMsg.setLabelBackground("F3F3F3");
                        this.messages.add(protocolMsg);
                        break;
                    case FORM_CREATED:
                        protocolMsg = new ProtocolMessage(getLocalizedText("81002001"), "Form ID: " + formHistoryEntry.getFormId());
                        protocolMsg.setLabelBackground("F3F3F3");
                        this.messages.add(protocolMsg);
                        break;
                    case FORM_FIELD_FILLED:
                        // With no old value only the new value part is shown; otherwise the quoted
                        // old value and a fixed connecting phrase precede it, both parts using the
                        // same localized prefix.
                        protocolMsg = new ProtocolMessage(getLocalizedText("81002003"), formHistoryEntry.getFieldName() + ": " + (
                                (formHistoryEntry.getOldValue() == null) ? "" : (getLocalizedText("81002005") + " '" + formHistoryEntry.getOldValue() + "' geändert auf ")) + getLocalizedText("81002005") + " '" + formHistoryEntry
                                .getNewValue() + '\'');
                        protocolMsg.setLabelBackground("F3F3F3");
                        this.messages.add(protocolMsg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the action code; the action row appears only when action info is enabled, prefixed
     * with "Bulk Signature - " when the sealed flag is set, and the signer pattern's short name
     * follows whenever the entry names a pattern that can be loaded.
     */
    private final void addStatusWithPattern(WorkflowHistory historyEntry, boolean sealed) throws WorkflowException {
        int statusCode = historyEntry.getAction().intValue();
        if (BooleanUtil.isTrue(getProtConf().getAddWflActionInfo())) {
            String actionText = getStatusText(statusCode, BooleanUtil.isTrue(historyEntry.getExternalSigner()));
            if (sealed)
                actionText = "Bulk Signature - " + actionText;
            ProtocolMessage statusMessage = new ProtocolMessage(getLocalizedText("81000080"), actionText);
            statusMessage.setLabelBackground("F3F3F3");
            this.messages.add(statusMessage);
        }
        Long signerPatternId = historyEntry.getSignerPatternId();
        if (signerPatternId != null) {
            WrkflSgnrPattern signerPattern = getSignerPattern(signerPatternId);
            if (signerPattern != null) {
                ProtocolMessage patternMessage = new ProtocolMessage(getLocalizedText("81000116"), signerPattern.getShortName());
                patternMessage.setLabelBackground("F3F3F3");
                this.messages.add(patternMessage);
            }
        }
    }

    /**
     * Formats the entry's creation date with the localized pattern.
     */
    private final void addTimestampLine(WorkflowHistory history) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
        ProtocolMessage timestampMessage = new ProtocolMessage(getLocalizedText("70000574"), dateFormat.format(history.getDateCreated()));
        timestampMessage.setLabelBackground("F3F3F3");
        this.messages.add(timestampMessage);
    }

    /**
     * Runs only when login info is enabled. With a recorded use date the value is the date, a
     * connector text and the method text, and a use type outside the six listed prints its numeric
     * code; without a date a fixed text is shown and the use type is not read.
     */
    private final void addSignIdUseLine(WorkflowHistory history) throws WorkflowException {
        if (BooleanUtil.isTrue(getProtConf().getAddLoginInfo())) {
            String label = getLocalizedText("81000016");
            StringBuilder usageBuilder = new StringBuilder();
            Date timeUsed = history.getIdUseDate();
            if (timeUsed != null) {
                usageBuilder.append((new SimpleDateFormat(this.dateFormatPattern)).format(timeUsed)).append(' ').append(getLocalizedText("81000018")).append(' ');
                int useTypeCode = history.getIdUseType().intValue();
                SecSignIDUseType.UseType useType = SecSignIDUseType.UseType.fromValue(useTypeCode);
                switch (useType) {
                    case USE_TYPE_PASSWORD_AUTHENTICATION:
                        usageBuilder.append(getLocalizedText("81000019"));
                        break;
                    case USE_TYPE_TOTP_AUTHENTICATION:
                        usageBuilder.append(getLocalizedText("81000021"));
                        break;
                    case USE_TYPE_FIDO_AUTHENTICATION_FINISHED:
                        usageBuilder.append(getLocalizedText("81000022"));
                        break;
                    case USE_TYPE_AUTHENTICATE_SESSION:
                        usageBuilder.append(getLocalizedText("81000020"));
                        break;
                    case USE_TYPE_EMAIL_OTP_AUTHENTICATION:
                        usageBuilder.append(getLocalizedText("81000030"));
                        break;
                    case USE_TYPE_SMS_OTP_AUTHENTICATION:
                        usageBuilder.append(getLocalizedText("81000029"));
                        break;
                    default:
                        usageBuilder.append(useTypeCode);
                        break;
                }
            } else {
                usageBuilder.append(getLocalizedText("81000017"));
            }
            ProtocolMessage usageMessage = new ProtocolMessage(label, usageBuilder.toString());
            usageMessage.setFontSize(10.0F);
            this.messages.add(usageMessage);
        }
    }

    /**
     * Builds label and value in parallel so their parts line up, e.g. with both flags "L1 / L2"
     * against "v1 / v2". Nothing is added when both flags are off. A null address or agent is
     * appended as the text "null" by StringBuilder.
     */
    private final void addContactLine(WorkflowHistory history) throws WorkflowException {
        StringBuilder labelBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        if (BooleanUtil.isTrue(getProtConf().getAddIpAddress())) {
            labelBuilder.append(getLocalizedText("81000003"));
            valueBuilder.append(history.getClientIpAddr());
        }
        if (BooleanUtil.isTrue(getProtConf().getAddBrowserUsrAgnt())) {
            if (labelBuilder.length() > 0) {
                labelBuilder.append(" / ");
                valueBuilder.append(" / ");
            }
            labelBuilder.append(getLocalizedText("81000004"));
            valueBuilder.append(history.getClientAgent());
        }
        if (labelBuilder.length() > 0) {
            ProtocolMessage contactMessage = new ProtocolMessage(labelBuilder.toString(), valueBuilder.toString());
            contactMessage.setFontSize(10.0F);
            this.messages.add(contactMessage);
        }
    }

    /**
     * Same paired label and value technique for the auth id and phone, each masked by its
     * configured level with the last mask argument capped at 6. A null value leaves its part empty
     * while its label stays, so the value can read " / x". A fixed suffix text is appended to the
     * label before the row is added.
     */
    private final void addRecipientLine(WorkflowHistory history) throws WorkflowException {
        StringBuilder labelBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        if (BooleanUtil.isTrue(getProtConf().getAddEmailAddress())) {
            String mobileNumber = history.getAuthId();
            if (getProtConf().getEmailMaskLevel() != null) {
                int mobileMask = getProtConf().getEmailMaskLevel().intValue();
                mobileNumber = StringUtils.mask(mobileNumber, mobileMask, true, '*', Math.min(mobileMask, 6));
            }
            labelBuilder.append(getLocalizedText("81000013"));
            if (mobileNumber != null)
                valueBuilder.append(mobileNumber);
        }
        if (BooleanUtil.isTrue(getProtConf().getAddTelefonNumber())) {
            if (labelBuilder.length() > 0) {
                labelBuilder.append(" / ");
                valueBuilder.append(" / ");
            }
            String phoneNumber = history.getAuthPhone();
            if (getProtConf().getTelefonMaskLevel() != null) {
                int phoneMask = getProtConf().getTelefonMaskLevel().intValue();
                phoneNumber = StringUtils.mask(phoneNumber, phoneMask, false, '*', Math.min(phoneMask, 6));
            }
            labelBuilder.append(getLocalizedText("81000014"));
            if (phoneNumber != null)
                valueBuilder.append(phoneNumber);
        }
        if (labelBuilder.length() > 0) {
            labelBuilder.append(' ').append(getLocalizedText("81000015"));
            ProtocolMessage recipientMessage = new ProtocolMessage(labelBuilder.toString(), valueBuilder.toString());
            recipientMessage.setFontSize(10.0F);
            this.messages.add(recipientMessage);
        }
    }

    /**
     * Lists uploaded files per upload group of the entry's portfolio and step, labelled with the
     * quoted group name; a null file name gets a fallback text. Any exception, including one from
     * the service locator, is only logged, so a failing lookup leaves the protocol without these
     * rows rather than aborting it.
     */
    private final void addUploadDocumentLines(WorkflowHistory history) {
        try {
            List<UploadDocGroup> uploadGroups = ServiceLocator.getInstance().getUploadDocService().findUploadGroups(history.getWorkflPortfolioId(), history.getWorkflPfStepId());
            if (CollectionUtil.isNotEmpty(uploadGroups)) {
                for (UploadDocGroup group : uploadGroups) {
                    for (WorkflPfUpDocDat document : group.getDocuments()) {
                        String documentName = document.getFileName();
                        if (documentName == null)
                            documentName = getLocalizedText("82040013");
                        ProtocolMessage uploadMessage = new ProtocolMessage(getLocalizedText("82040012") + " \"" + group
                                .getName() + "\"", documentName);
                        uploadMessage.setFontSize(10.0F);
                        this.messages.add(uploadMessage);
                    }
                }
            } else {
                Logger.warn("No upload documents found for portfolio " + history.getWorkflPortfolioId() + " and step " + history.getWorkflPfStepId() + ".");
            }
        } catch (Exception ex) {
            Logger.warn("Error while fetching upload documents for portfolio " + history.getWorkflPortfolioId() + " and step " + history.getWorkflPfStepId() + ". Reason: " + ex.getLocalizedMessage());
        }
    }

    /**
     * One row per checked document with fixed English text, the time printed through Date's own
     * string form rather than the localized pattern. Only SQLException and ValidationException are
     * caught and logged.
     */
    private final void addCheckedDocumentLines(WorkflowHistory history) {
        try {
            DocCheckDao docCheckDao = DaoFactory.getDao(DocCheckDao.class);
            List<CheckDocumentMapper> docChecks = docCheckDao.findCheckDocuments(history.getWorkflPortfolioId(), history.getWorkflPfStepId(), this.connection);
            if (CollectionUtil.isNotEmpty(docChecks)) {
                for (CheckDocumentMapper docCheck : docChecks) {
                    Date checkTime = docCheck.getCheckedAt();
                    ProtocolMessage uploadMessage = new ProtocolMessage("Document with id  \"" + docCheck
                            .getDocumentId() + "\"", "was checked at " + checkTime);
                    uploadMessage.setFontSize(10.0F);
                    this.messages.add(uploadMessage);
                }
            } else {
                Logger.warn("No upload documents found for portfolio " + history.getWorkflPortfolioId() + " and step " + history.getWorkflPfStepId() + ".");
            }
        } catch (SQLException | ValidationException ex) {
            Logger.warn("Error while fetching upload documents for portfolio " + history.getWorkflPortfolioId() + " and step " + history.getWorkflPfStepId() + ". Reason: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Appends the documents block for one history entry. Documents are sorted by name, narrowed to
     * the step signer's documents when the sealed flag is set, then walked from the end so each
     * document id is shown once. Each shown document gets name, pattern, number and id, hash,
     * algorithm, file type and size, then signature status and, when requested, view and sign
     * permissions.
     */
    private final void addDocumentEntries(List<WorkflDocHistory> docHistories, WorkflowHistory stepHistory, boolean addSignatureDetails, boolean sealed) throws ServiceException, SQLException, WorkflowException {
        ProtocolMessage documentsHeader = new ProtocolMessage(getLocalizedText("81000010"), (String) null);
        documentsHeader.setBold(true);
        documentsHeader.setLabelBackground("939393");
        documentsHeader.setTextColor("FFFFFF");
        documentsHeader.setFontSize(12.0F);
        this.messages.add(documentsHeader);
        // A null element compares equal to anything, while a null document name would throw in
        // compareTo. The sort is stable, so equal names keep the DAO order.
        docHistories = docHistories.stream().sorted((d1, d2) -> {
            if (d1 == null || d2 == null)
                return 0;
            return d1.getDocumentName().compareTo(d2.getDocumentName());
        }).collect(Collectors.toList());
        if (sealed) {
            // Uses the first step signer of the step, so at least one must exist; documents not
            // assigned to its step are dropped.
            List<WflPfStepSigner> stepSigners = DaoFactory.getDao(StepSignerDao.class).findByPortfolioAndStep(this.portfolio.getId(), stepHistory.getWorkflPfStepId(), this.connection);
            WflPfStepSigner stepSigner = stepSigners.get(0);
            List<Long> allowedDocs = getPortfolioStepService().getDocumentIds(stepSigner.getWorkflPfStepId());
            docHistories = docHistories.stream().filter(docHistory -> allowedDocs.contains(docHistory.getDocumentId())).collect(Collectors.toList());
        }
        int stepStatus = stepHistory.getStatusId().intValue();
        Set<Long> seenDocs = new HashSet<>();
        // Walking backwards with seenDocs means that for repeated document ids the entry latest in
        // the sorted list wins, and output appears in descending name order.
        for (ListIterator<WorkflDocHistory> listIterator = docHistories.listIterator(docHistories.size()); listIterator.hasPrevious(); ) {
            WorkflDocHistory docHistory = listIterator.previous();
            // A null allowedDocIds means no restriction here, unlike in filterDocHistories.
            if (!seenDocs.contains(docHistory.getDocumentId()) && (this.allowedDocIds == null || this.allowedDocIds.contains(docHistory.getDocumentId()))) {
                seenDocs.add(docHistory.getDocumentId());
                ProtocolMessage protocolMessage = new ProtocolMessage(getLocalizedText("81000000"), docHistory.getDocumentName());
                protocolMessage.setLabelBackground("F3F3F3");
                this.messages.add(protocolMessage);
                if (docHistory.getDocPatternId() != null) {
                    WorkflDocPattern docPattern = getDocPattern(docHistory.getDocPatternId());
                    if (docPattern != null) {
                        protocolMessage = new ProtocolMessage(getLocalizedText("81001147"), docPattern.getPatternName());
                        protocolMessage.setLabelBackground("F3F3F3");
                        this.messages.add(protocolMessage);
                    }
                }
                StringBuilder docInfoLabel = new StringBuilder();
                StringBuilder docInfoValue = new StringBuilder();
                if (!StringUtils.isEmpty(docHistory.getDocumentNumber())) {
                    docInfoLabel.append(getLocalizedText("81000034"));
                    docInfoValue.append(docHistory.getDocumentNumber());
                }
                // With a document number the row reads "L1 / L2" against "number / id"; without
                // one only the id label and value remain.
                if (docInfoLabel.length() > 0) {
                    docInfoLabel.append(" / ");
                    docInfoValue.append(" / ");
                }
                docInfoLabel.append(getLocalizedText("81000032"));
                docInfoValue.append(docHistory.getDocumentId());
                protocolMessage = new ProtocolMessage(docInfoLabel.toString(), docInfoValue.toString());
                protocolMessage.setFontSize(9.0F);
                protocolMessage.setTextColor("BBBBBB");
                this.messages.add(protocolMessage);
                // Missing hash, algorithm, file type or size show "-".
                protocolMessage = new ProtocolMessage(getLocalizedText("81000005"), StringUtils.defaultIfEmpty(docHistory.getHashValue(), "-"));
                protocolMessage.setFontSize(9.0F);
                protocolMessage.setTextColor("BBBBBB");
                this.messages.add(protocolMessage);
                protocolMessage = new ProtocolMessage(getLocalizedText("81000031"), StringUtils.defaultIfEmpty(docHistory.getHashAlgorithm(), "-"));
                protocolMessage.setFontSize(9.0F);
                protocolMessage.setTextColor("BBBBBB");
                this.messages.add(protocolMessage);
                protocolMessage = new ProtocolMessage(getLocalizedText("81001182"), StringUtils.defaultIfEmpty(docHistory.getFileType(), "-"));
                protocolMessage.setFontSize(9.0F);
                protocolMessage.setTextColor("BBBBBB");
                this.messages.add(protocolMessage);
                protocolMessage = new ProtocolMessage(getLocalizedText("81001153"), Objects.toString(docHistory.getFileSize(), "-"));
                protocolMessage.setFontSize(9.0F);
                protocolMessage.setTextColor("BBBBBB");
                this.messages.add(protocolMessage);
                // For statuses PortfolioStateUtil does not mark as document-related, break leaves
                // the whole loop, so only the first shown document gets its basic rows and no
                // signature data follows.
                if (!PortfolioStateUtil.isDocumentRelated(stepStatus))
                    break;
                protocolMessage = new ProtocolMessage(getLocalizedText("81000002"), docHistory.getSignatureStatus());
                protocolMessage.setLabelBackground("F3F3F3");
                this.messages.add(protocolMessage);
                if (addSignatureDetails) {
                    StringBuilder authLabel = new StringBuilder();
                    authLabel.append(getLocalizedText("81000036"));
                    authLabel.append(" / ");
                    // Code 23 uses a different second label for the permission row.
                    if (stepStatus == 23) {
                        authLabel.append(getLocalizedText("81001137"));
                    } else {
                        authLabel.append(getLocalizedText("81000037"));
                    }
                    StringBuilder authValue = new StringBuilder();
                    boolean showViewDoc = BooleanUtil.isTrue(docHistory.getViewAllowed());
                    boolean showSignDoc = BooleanUtil.isTrue(docHistory.getSignAllowed());
                    // The document pattern can only narrow the permissions, and only for external
                    // signers, detected by the entry's flag or by its signer category; the
                    // category is unboxed only when the flag is not true.
                    if (docHistory.getDocPatternId() != null) {
                        WorkflDocPattern docPattern = getDocPattern(docHistory.getDocPatternId());
                        if (docPattern != null && (BooleanUtil.isTrue(stepHistory.getExternalSigner()) || stepHistory.getSignerCategory().intValue() == SignerType.EXTERNAL_SIGNER.getTypeId())) {
                            if (!BooleanUtil.isTrue(docPattern.getSignAllowed()))
                                showSignDoc = false;
                            if (!BooleanUtil.isTrue(docPattern.getViewAllowed()))
                                showViewDoc = false;
                        }
                    }
                    String yes = getLocalizedText("81000039");
                    String no = getLocalizedText("81000040");
                    // Code 11 shows a special text for permitted signing, code 21 never shows
                    // signing as permitted, and other codes show plain yes and no texts. Example:
                    // code 20 with view allowed and sign not allowed gives the yes text, " / ",
                    // then the no text.
                    if (stepStatus == 11) {
                        authValue.append(showViewDoc ? yes : no).append(" / ").append(showSignDoc ? getLocalizedText("81001129") : no);
                    } else if (stepStatus == 21) {
                        authValue.append(showViewDoc ? yes : no).append(" / ").append(no);
                    } else {
                        authValue.append(showViewDoc ? yes : no)
                                .append(" / ")
                                .append(showSignDoc ? yes : no);
                    }
                    this.messages.add(new ProtocolMessage(authLabel.toString(), authValue.toString()));
                }
            }
        }
    }

    /**
     * The first label changes when the entry is a document removal; source and target rows follow
     * in fixed order.
     */
    private final void addReferenceLines(WorkflowHistory historyEntry) {
        ProtocolMessage refMessage;
        String refLabel = getLocalizedText("82040500");
        if (historyEntry.getStatusId().intValue() == PortfolioState.DOCUMENT_REMOVED.getStateId())
            refLabel = getLocalizedText("82040501");
        refMessage = new ProtocolMessage(refLabel, historyEntry.getReferenceValue());
        refMessage.setFontSize(10.0F);
        this.messages.add(refMessage);
        refMessage = new ProtocolMessage(getLocalizedText("82040507"), historyEntry.getReferenceSource());
        refMessage.setFontSize(10.0F);
        refMessage.setValueBackground("F3F3F3");
        this.messages.add(refMessage);
        refMessage = new ProtocolMessage(getLocalizedText("82040508"), historyEntry.getReferenceTarget());
        refMessage.setFontSize(10.0F);
        this.messages.add(refMessage);
    }

    /**
     * Shows the entry's note, used for code 40 in the signer section.
     */
    private final void addCommentLine(WorkflowHistory historyEntry) {
        ProtocolMessage commentMessage;
        String commentLabel = getLocalizedText("82040505");
        commentMessage = new ProtocolMessage(commentLabel, historyEntry.getNote());
        commentMessage.setFontSize(10.0F);
        this.messages.add(commentMessage);
    }

    /**
     * Appends the row built by ProtocolMessage's int constructor; blocks and sections end with
     * one.
     */
    private final void addSeparator() {
        this.messages.add(new ProtocolMessage(14));
    }

    /**
     * Never returns null: a missing translation is logged and replaced by an empty string, so rows
     * show an empty label instead of failing.
     */
    private final String getLocalizedText(String textIdentifier) {
        String localizedText = ActionUtil.getLocalizedString(textIdentifier, this.language, this.orgId);
        if (localizedText == null) {
            Logger.warn("Did not find a localized string for tag '" + textIdentifier + "' for language '" + this.language + "'.");
            return StringUtils.nullToEmpty(localizedText);
        }
        return localizedText;
    }

    /**
     * Delegates to the id profile service with this builder's organization.
     */
    private final String getUserName(Long userId) throws SQLException, WorkflowException, ServiceException {
        return getIdProfileService().describeUserIdWithName(userId, this.orgId);
    }

    /**
     * Produces "name (code)", e.g. code 5 named X gives "X (5)".
     */
    private final String getStatusText(int statusCode, boolean statusForSigner) {
        return ActionUtil.getActionTypeName(statusCode, this.language, this.orgId) + " (" + statusCode + ')';
    }

    /**
     * Chooses the description by priority: user id, then user group, then role, then external
     * signer type, then the raw contact; groups and roles share one prefix text. The signer type
     * is unboxed first, so every change needs a signer type id.
     */
    private final String describeSignerChange(WflPfSgnrChange signerChange) throws SQLException, WorkflowException, ServiceException {
        SignerType2 signerType = new SignerType2(signerChange.getSignerTypeId().intValue());
        if (signerChange.getUserId() != null) {
            return getUserName(signerChange.getUserId());
        } else if (signerChange.getUserGroupId() != null) {
            return getLocalizedText("81001141") + ' ' + signerChange.getContact();
        } else if (signerChange.getRoleId() != null) {
            return getLocalizedText("81001141") + ' ' + signerChange.getContact();
        } else if (signerType.isExternal()) {
            return getLocalizedText("81001142") + ' ' + signerChange.getContact();
        } else {
            return signerChange.getContact();
        }
    }

    /**
     * Cache first, then SignerPatternDao; any exception is logged and null is returned, so the
     * pattern row is just left out.
     */
    private final WrkflSgnrPattern getSignerPattern(Long patternId) {
        if (patternId == null)
            return null;
        WrkflSgnrPattern pattern = this.signerPatternCache.get(patternId);
        if (pattern == null)
            try {
                SignerPatternDao signerPatternDao = DaoFactory.getDao(SignerPatternDao.class);
                pattern = signerPatternDao.findById(patternId, this.connection);
                this.signerPatternCache.put(patternId, pattern);
            } catch (Exception ex) {
                Logger.error(ex, "Cannot get workflow signer pattern with ID '" + patternId + '\'');
            }
        return pattern;
    }

    /**
     * Stores only found patterns, under the id they report; SQL and service exceptions are logged
     * and give null.
     */
    private final WorkflDocPattern getDocPattern(Long patternId) {
        if (patternId == null)
            return null;
        WorkflDocPattern pattern = this.docPatternCache.get(patternId);
        if (pattern == null)
            try {
                DocPatternDao docPatternDao = DaoFactory.getDao(DocPatternDao.class);
                pattern = docPatternDao.findById(patternId, this.connection);
                if (pattern != null)
                    this.docPatternCache.put(pattern.getId(), pattern);
            } catch (SQLException | ServiceException ex) {
                Logger.error(ex, "Cannot get workflow document pattern with ID '" + patternId + '\'');
            }
        return pattern;
    }

    /**
     * Counts steps whose selected flag is true; null counts as not selected.
     */
    private final int countSelectedSteps() {
        int count = 0;
        for (WorkflPfStep step : this.steps) {
            if (BooleanUtil.isTrue(step.getSelected()))
                count++;
        }
        return count;
    }

    /**
     * The id is resolved as a user id and a non-empty user name wins. Otherwise the signer's label
     * and name are joined by " / " when the label is non-empty, e.g. "L / N"; with neither an id
     * nor a signer the result is empty.
     */
    private final String buildSignerName(WorkflStepSigner stepSigner, Long stepId) throws SQLException, WorkflowException, ServiceException {
        StringBuilder signerName = new StringBuilder();
        if (stepId != null) {
            String userName = getUserName(stepId);
            if (StringUtils.isNotEmpty(userName))
                signerName.append(userName);
        }
        if (signerName.length() < 1 && stepSigner != null) {
            signerName.append(stepSigner.getLabel());
            if (signerName.length() > 0)
                signerName.append(" / ");
            signerName.append(stepSigner.getSignerName());
        }
        return signerName.toString();
    }

    /**
     * Complete protocol without signer narrowing: complete set, signer and document flags cleared.
     */
    private final UploadedFile createPortfolioProtocol(boolean preset, boolean sealed) throws WorkflowException, ServiceException, SQLException {
        return buildProtocol(true, false, false, preset, sealed);
    }

    /**
     * allowedDocIds and currentSigner must be set before buildProtocol, which reads both. In
     * preset mode the visible documents are intersected with the documents of the signer's step.
     * External signers get the document-focused variant through includeDocs.
     */
    private final UploadedFile createSignerProtocolDoc(WflPfStepSigner signer, boolean preset) throws WorkflowException, ServiceException, SQLException {
        this.allowedDocIds = WorkflowBuilderHelper.getVisibleDocumentIds(this.portfolio, signer, this.context, this.connection);
        this.currentSigner = signer;
        if (preset) {
            List<Long> stepSignerAllowedDocs = getPortfolioStepService().getDocumentIds(this.currentSigner.getWorkflPfStepId());
            this.allowedDocIds = this.allowedDocIds.stream().filter(stepSignerAllowedDocs::contains).collect(Collectors.toSet());
        }
        return buildProtocol(false, true, SignerType2.isExternalSigner(signer), preset, false);
    }

    /**
     * Query by example on the portfolio id ordered by dateCreated ascending; every "first", "last"
     * and "earliest" lookup in the class relies on this order.
     */
    @NotNull
    private final List<WorkflowHistory> fetchHistories() throws SQLException {
        WorkflowHistory filter = new WorkflowHistory();
        filter.setWorkflPortfolioId(this.portfolio.getId());
        filter.setOrderBy("dateCreated ASC");
        return DaoFactory.getDao(PortfolioStateTransitioner.class).findByExample(filter, this.connection);
    }

    /**
     * Returns at once without adding rows when there is no history. Otherwise adds the heading
     * from the notes of the started, created or oldest entry and the signer line for signer
     * protocols, and stops after the portfolio table if the portfolio never started. Started
     * portfolios continue with the history section, the signer section unless sealed, and the
     * optional email and download sections.
     */
    private final UploadedFile buildProtocol(boolean complete, boolean signerProtocol, boolean includeDocs, boolean preset, boolean sealed) throws WorkflowException, ServiceException, SQLException {
        if (CollectionUtil.isEmpty(this.histories))
            return renderProtocol(complete, signerProtocol, includeDocs);
        WorkflowHistory createdHistory = findHistoryByStatus(PortfolioState.PORTFOLIO_CREATED.getStateId());
        WorkflowHistory startedHistory = findHistoryByStatus(PortfolioState.PORTFOLIO_STARTED.getStateId());
        Logger.debug(() -> "Workflow portfolio created history entry: " + createdHistory);
        Logger.debug(() -> "Workflow portfolio started history entry: " + startedHistory);
        WorkflNotesHistory notesHistory = null;
        // The notes are looked up under the history id of the started entry, else the created
        // entry, else the oldest entry; failures are logged and lead to an empty heading.
        try {
            if (startedHistory != null) {
                NotesHistoryDao notesHistoryDao = DaoFactory.getDao(NotesHistoryDao.class);
                notesHistory = notesHistoryDao.findById(startedHistory.getId(), this.connection);
            } else if (createdHistory != null) {
                NotesHistoryDao notesHistoryDao = DaoFactory.getDao(NotesHistoryDao.class);
                notesHistory = notesHistoryDao.findById(createdHistory.getId(), this.connection);
            } else {
                WorkflowHistory fHistory = this.histories.get(0);
                NotesHistoryDao notesHistoryDao = DaoFactory.getDao(NotesHistoryDao.class);
                notesHistory = notesHistoryDao.findById(fHistory.getId(), this.connection);
            }
        } catch (Exception ex) {
            String message = "Cannot get workflow notes history for workflow history entry with ID '";
            String historyIdString = (startedHistory != null) ? startedHistory.getId().toString() : "null";
            Logger.error(message + historyIdString + "': " + ex.getMessage());
        }
        if (notesHistory != null) {
            addHeading(StringUtils.nullToEmpty(notesHistory.getNote()));
        } else {
            Logger.warn("Found no workflow notes history in database for workflow history entries.");
            addHeading("");
        }
        if (signerProtocol || includeDocs)
            addStepSigner(this.currentSigner);
        addSeparator();
        if (startedHistory == null) {
            if (createdHistory == null)
                return renderProtocol(complete, signerProtocol, includeDocs);
            // The table is omitted only for a document-focused signer protocol, that is
            // includeDocs set and complete not set; the started case below uses the same rule.
            if (!includeDocs || complete) {
                addPortfolioTable(createdHistory, preset, complete);
                addSeparator();
            }
            return renderProtocol(complete, signerProtocol, includeDocs);
        }
        if (complete || !includeDocs) {
            addPortfolioTable(startedHistory, preset, complete);
            addSeparator();
        }
        // addHistorySection receives preset as its sealed flag and sealed as its signerOnly flag,
        // so preset turns on the bulk line and sealed the step lists.
        addHistorySection(complete, signerProtocol, includeDocs, preset, sealed);
        addSeparator();
        // Sealed builds have no signer section.
        if (!sealed)
            addSignerSection(complete, signerProtocol, includeDocs, preset);
        // Both builder paths set complete or signerProtocol, so the configuration flag alone
        // decides; Boolean.TRUE.equals treats a null flag as off.
        if ((complete || signerProtocol) && Boolean.TRUE.equals(this.getProtConf().getAddEmailHistory()))
            addEmailSection();
        if ((complete || signerProtocol) && Boolean.TRUE.equals(this.getProtConf().getAddDownloadHistory()))
            addDownloadSection();
        return renderProtocol(complete, signerProtocol, includeDocs);
    }

    /**
     * Orders step groups by their earliest entry that is not a start or step add, delete or
     * update; groups without such an entry sort last via Date(Long.MAX_VALUE). Example: group A
     * has a relevant entry at 10:05, group B a start at 09:00 and a relevant entry at 10:10, so A
     * comes first. List.sort is stable, so ties keep their earlier order.
     */
    private final Map<Long, List<WorkflowHistory>> sortHistoryGroups(Set<Map.Entry<Long, List<WorkflowHistory>>> historiesByStepSet) {
        List<Map.Entry<Long, List<WorkflowHistory>>> entries = new ArrayList<>(historiesByStepSet);
        entries.sort(new Comparator<Map.Entry<Long, List<WorkflowHistory>>>() {
            @Override
            public int compare(Map.Entry<Long, List<WorkflowHistory>> e1, Map.Entry<Long, List<WorkflowHistory>> e2) {
                return firstTimestamp(e1).compareTo(firstTimestamp(e2));
            }

            // earliest entry of the group, ignoring started and step change entries
            private final Date firstTimestamp(Map.Entry<Long, List<WorkflowHistory>> entry) {
                Optional<WorkflowHistory> entryOpt = entry.getValue().stream().filter(h -> !Arrays.<Long>asList(new Long[] { Long.valueOf(PortfolioState.PORTFOLIO_STARTED.getStateId()), Long.valueOf(PortfolioState.STEP_ADDED.getStateId()), Long.valueOf(PortfolioState.STEP_DELETED.getStateId()), Long.valueOf(PortfolioState.STEP_UPDATED.getStateId()) }).contains(h.getStatusId())).min(Comparator.comparing(h -> h.getDateCreated()));
                if (entryOpt.isPresent())
                    return entryOpt.get().getDateCreated();
                return new Date(Long.MAX_VALUE);
            }
        });
        Map<Long, List<WorkflowHistory>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<WorkflowHistory>> e : entries)
            result.put(e.getKey(), e.getValue());
        return result;
    }

    /**
     * Renders the collected rows into a PDF with two metadata entries keyed by portfolio id: the
     * portfolio info map as JSON and the transaction id. The file name is either the sanitized
     * portfolio name plus "-protocol.pdf" or "signatureportal-portfolio-<id>-<type>-protocol.pdf",
     * e.g. "signatureportal-portfolio-42-complt-protocol.pdf" for a complete protocol. IO, parse
     * and signer failures are wrapped in WorkflowException with code 500.
     */
    private final UploadedFile renderProtocol(boolean complete, boolean signerProtocol, boolean includeDocs) throws WorkflowException, ServiceException {
        Logger.debug(() -> "Create workflow protocol with " + this.messages.size() + " messages for workflow portfolio with ID '" + this.portfolio.getId() + ".");
        try {
            Map<String, Object> portfolioMetdata = this.portfolio.getPortfolioInfoMap();
            Map<String, String> pdfMetadata = new HashMap<>();
            pdfMetadata.put("SecSignSP-" + this.portfolio.getId(), JsonUtil.toJson(portfolioMetdata, false));
            pdfMetadata.put("SecSignSP-TAN-" + this.portfolio.getId(), this.portfolio.getTransactionId());
            PdfDocument pdfDocument = PdfTableRenderer.buildDocument(new ProtocolContent(this.messages, this.language, true), pdfMetadata, 2);
            String protocolName;
            WorkflowConf conf = getWorkflowConf();
            if (BooleanUtil.isTrue(conf.getUseWflNameAsFile())) {
                protocolName = WorkflowBuilderHelper.toFileName(this.portfolio.getName() + "-protocol.pdf");
            } else {
                // Signer and document-focused protocols take "signer" before the complete flag is
                // checked.
                String type = (signerProtocol || includeDocs) ? "signer" : (complete ? "complt" : "pub");
                protocolName = "signatureportal-portfolio-" + this.portfolio.getId() + "-" + type + "-protocol.pdf";
            }
            return new UploadedFile(pdfDocument.getRawData(), protocolName);
        } catch (IOException | ParseException | SignerException ex) {
            throw new WorkflowException("Cannot create portfolio protocol for portfolio with ID ' " + this.portfolio.getId() + '\'', 500, ex);
        }
    }

    /**
     * Signed step list, with each step's signed time looked up in the given entries.
     */
    private final void addSignedStepList(List<WorkflPfStep> stepList, List<WorkflowHistory> historyList) throws SQLException {
        addStepSignerList(stepList, "81000126", true, historyList);
    }

    /**
     * Pending step list without times.
     */
    private final void addStepList(List<WorkflPfStep> stepList) throws SQLException {
        addStepSignerList(stepList, "81000127", false, null);
    }

    /**
     * Header row, then per step the first step signer found for it, shown as name plus a
     * placeholder suffix or as name with email in parentheses. Each step needs at least one step
     * signer, and in the signed list at least one matching entry, since both lists are read with
     * get(0).
     */
    private final void addStepSignerList(List<WorkflPfStep> stepList, String listLabel, boolean includeSignedAt, List<WorkflowHistory> historyList) throws SQLException {
        ProtocolMessage listHeader = new ProtocolMessage(getLocalizedText(listLabel), (String) null);
        listHeader.setBold(true);
        listHeader.setFontSize(12.0F);
        listHeader.setLabelBackground("939393");
        listHeader.setTextColor("FFFFFF");
        this.messages.add(listHeader);
        ProtocolMessage stepMessage;
        for (WorkflPfStep step : stepList) {
            WflPfStepSigner stepSignerFilter = new WflPfStepSigner();
            stepSignerFilter.setWorkflPfStepId(step.getId());
            List<WflPfStepSigner> stepSigners = DaoFactory.getDao(StepSignerDao.class).findByExample(stepSignerFilter, this.connection);
            WflPfStepSigner stepSigner = stepSigners.get(0);
            String signerName = getLocalizedText("81000079");
            String signerType = null;
            if (SignerType2.isPlaceholderSigner(stepSigner)) {
                signerType = stepSigner.getSignerName() + ' ' + getLocalizedText("89000301");
            } else {
                signerType = stepSigner.getSignerName() + " (" + stepSigner.getEmailAddress() + ')';
            }
            stepMessage = new ProtocolMessage(signerName, signerType);
            stepMessage.setLabelBackground("F3F3F3");
            this.messages.add(stepMessage);
            if (includeSignedAt) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormatPattern);
                String myLabelSignedAt;
                // The entries come from historiesByStep, so each has a step id to compare.
                List<WorkflowHistory> signedStatus = historyList.stream().filter(c -> c.getWorkflPfStepId().equals(step.getId())).collect(Collectors.toList());
                WorkflowHistory signerHistory = signedStatus.get(0);
                myLabelSignedAt = "(" + getLocalizedText("80000182") + ") " + dateFormat.format(signerHistory.getDateCreated());
                ProtocolMessage signedAtEntry =
                        new ProtocolMessage(getLocalizedText("70000574"), myLabelSignedAt);
                signedAtEntry.setLabelBackground("F3F3F3");
                this.messages.add(signedAtEntry);
                // Only the signed list separates its steps.
                addSeparator();
            }
        }
    }

    /**
     * Appends the signer section: header, start data, portfolio-level form changes, then one
     * numbered block per shown step group with rows chosen by status code. Groups made of a single
     * start, create, lock or virus-scan-wait entry are skipped without taking a number. A
     * PeekingIterator lets code 28 look at the following entry.
     */
    private final void addSignerSection(boolean complete, boolean signerProtocol, boolean includeDocs, boolean sealed) throws SQLException, WorkflowException, ServiceException {
        ProtocolMessage sectionMessage = new ProtocolMessage(getLocalizedText("81000078"), (String) null);
        sectionMessage.setBold(true);
        sectionMessage.setFontSize(12.0F);
        sectionMessage.setLabelBackground("939393");
        sectionMessage.setTextColor("FFFFFF");
        this.messages.add(sectionMessage);
        addCreationInfo(true, false);
        addSeparator();
        int currentSignerId = -1;
        if (this.currentSigner != null)
            currentSignerId = this.currentSigner.getWorkflPfStepId().intValue();
        // Entries without a step id are missing from historiesByStep, so the form changes among
        // them are read from the full list here; all other step-less entries are skipped.
        for (WorkflowHistory historyEntry : this.histories) {
            if (historyEntry.getWorkflPfStepId() != null || historyEntry.getStatusId().intValue() != PortfolioState.FORM_CHANGED.getStateId())
                continue;
            addHistoryLine(historyEntry);
            addTimestampLine(historyEntry);
            addFormEntries(historyEntry);
            addSeparator();
        }
        int sectionIndex = 0;
        for (Map.Entry<Long, List<WorkflowHistory>> entry : this.historiesByStep.entrySet()) {
            List<WorkflowHistory> stepHistories = entry.getValue();
            if (CollectionUtil.isEmpty(stepHistories)) {
                // Empty groups advance the numbering only in complete protocols.
                if (complete)
                    sectionIndex++;
                continue;
            }
            if (stepHistories.size() == 1) {
                int statusCode = stepHistories.get(0).getStatusId().intValue();
                if (statusCode == PortfolioState.PORTFOLIO_STARTED.getStateId() || statusCode == PortfolioState.PORTFOLIO_CREATED.getStateId() || statusCode == PortfolioState.PORTFOLIO_LOCKED.getStateId() || statusCode == PortfolioState.VIRUS_SCAN_WAITING.getStateId())
                    continue;
            }
            Long stepId = entry.getKey();
            if (!shouldShowHistoryGroup(currentSignerId, stepId, stepHistories, includeDocs, signerProtocol))
                continue;
            // Numbering starts at 1 and counts the shown groups, plus empty ones in complete
            // protocols.
            ProtocolMessage stepHeader = new ProtocolMessage(getLocalizedText("81000091") + ' ' + (sectionIndex + 1), (String) null);
            stepHeader.setBold(true);
            stepHeader.setFontSize(12.0F);
            stepHeader.setIndentLevel(1);
            stepHeader.setRowBackground("F3F3F3");
            this.messages.add(stepHeader);
            sectionIndex++;
            PeekingIterator<WorkflowHistory> historyIterator = new PeekingIterator<>(stepHistories.iterator());
            while (historyIterator.hasNext()) {
                WorkflowHistory historyEntry = historyIterator.next();
                int statusCode = historyEntry.getStatusId().intValue();
                switch (statusCode) {
                    // These codes add nothing in this section.
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 24:
                    case 37:
                    case 38:
                    case 39:
                        continue;
                    case 4:
                    case 19:
                        if (statusCode == 19) {
                            addTaggedHistoryEntry(historyEntry);
                        } else {
                            addHistoryLine(historyEntry);
                        }
                        addTimestampLine(historyEntry);
                        addStatusDescription(historyEntry);
                        addSeparator();
                        continue;
                    // Code 43 gets the optional notice and code 10 the notice; unlike
                    // addHistorySection there is no sealed-flag exception for the action and
                    // pattern lines.
                    case 10:
                    case 43:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        if (statusCode == 43) {
                            addOptionalNotice();
                        } else {
                            addNoticeMessage();
                        }
                        addStatusWithPattern(historyEntry, false);
                        addSignatureDetails(historyEntry, complete);
                        addSeparator();
                        continue;
                    case 11:
                    case 20:
                    case 21:
                    case 23: {
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        addStatusWithPattern(historyEntry, false);
                        addSignatureDetails(historyEntry, complete);
                        if (statusCode == 11)
                            addCompletedNotice();
                        // In a signer protocol the document block is left out when no document
                        // survives filtering, but the block renders the unfiltered list, which
                        // addDocumentEntries narrows with allowedDocIds on its own.
                        List<WorkflDocHistory> docHistories = getDocHistories(historyEntry);
                        if (signerProtocol) {
                            boolean currentSignerRemoved = (currentSignerId != stepId.intValue());
                            List<WorkflDocHistory> filteredDocHistories = filterDocHistories(docHistories, historyEntry.getAction().intValue(), currentSignerRemoved);
                            if (filteredDocHistories.isEmpty())
                                continue;
                        }
                        addSeparator();
                        addDocumentEntries(docHistories, historyEntry, complete, sealed);
                        addSeparator();
                        continue;
                    }
                    // Codes 12 to 14 list the added and removed signer of the entry.
                    case 12:
                    case 13:
                    case 14:
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addSignerChangeMessages(historyEntry);
                        addSeparator();
                        continue;
                    case 15:
                    case 16:
                        addAltTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addSimpleStatusEntry(historyEntry);
                        addSeparator();
                        continue;
                    case 22:
                    case 29:
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addStepUpdateMessages(historyEntry);
                        addSeparator();
                        continue;
                    case 26:
                    case 27:
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addSignerDelegationMessages(historyEntry);
                        addSeparator();
                        continue;
                    case 28: {
                        // consecutive step changes are shown only once
                        WorkflowHistory nextHistory = historyIterator.peek();
                        // The entry is skipped when the next one is a step change with another
                        // code, leaving that following entry's block to stand for it; two
                        // consecutive 28 entries are both shown. Example: 28 then 22 gives only
                        // the 22 block. peek returns null at the end, so a final 28 is always
                        // shown.
                        if (nextHistory != null) {
                            int nextStatusCode = nextHistory.getStatusId().intValue();
                            if (nextStatusCode != 28 && PortfolioStateUtil.isStepChange(nextStatusCode))
                                continue;
                        }
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addStepUpdateMessages(historyEntry);
                        addSeparator();
                        continue;
                    }
                    // Code 31 adds the status name and the uploaded files of the step.
                    case 31: {
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        ProtocolMessage statusMessage = new ProtocolMessage("", ActionUtil.getStatusName(statusCode, this.language, this.orgId));
                        statusMessage.setValueBackground("F3F3F3");
                        this.messages.add(statusMessage);
                        addUploadDocumentLines(historyEntry);
                        addSeparator();
                        continue;
                    }
                    // Code 32 adds the status name and the document check rows.
                    case 32: {
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        ProtocolMessage statusMessage = new ProtocolMessage("", ActionUtil.getStatusName(statusCode, this.language, this.orgId));
                        statusMessage.setValueBackground("F3F3F3");
                        this.messages.add(statusMessage);
                        addCheckedDocumentLines(historyEntry);
                        addSeparator();
                        continue;
                    }
                    // Code 34 lists the form events of the entry.
                    case 34:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        addFormEntries(historyEntry);
                        addSeparator();
                        continue;
                    // Codes 35 and 36 add the reference value, source and target.
                    case 35:
                    case 36:
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addReferenceLines(historyEntry);
                        addSeparator();
                        continue;
                    case 40:
                        addTaggedHistoryEntry(historyEntry);
                        addTimestampLine(historyEntry);
                        addCommentLine(historyEntry);
                        addSeparator();
                        continue;
                    // Code 42 gets a group header instead of a user row, then the same document
                    // handling as codes 11 to 23.
                    case 42: {
                        ProtocolMessage groupHeader = new ProtocolMessage(getLocalizedText("81001200"), (String) null);
                        groupHeader.setBold(true);
                        groupHeader.setFontSize(12.0F);
                        groupHeader.setIndentLevel(1);
                        groupHeader.setRowBackground("F3F3F3");
                        this.messages.add(groupHeader);
                        addTimestampLine(historyEntry);
                        List<WorkflDocHistory> docHistories = getDocHistories(historyEntry);
                        if (signerProtocol) {
                            boolean currentSignerRemoved = (currentSignerId != stepId.intValue());
                            List<WorkflDocHistory> filteredDocHistories = filterDocHistories(docHistories, historyEntry.getAction().intValue(), currentSignerRemoved);
                            if (filteredDocHistories.isEmpty())
                                continue;
                        }
                        addSeparator();
                        addDocumentEntries(docHistories, historyEntry, complete, sealed);
                        addSeparator();
                        continue;
                    }
                    // Placeholder notice followed by the same action and signature data as codes
                    // 10 and 43.
                    case 44:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        addPlaceholderMessage();
                        addStatusWithPattern(historyEntry, false);
                        addSignatureDetails(historyEntry, complete);
                        addSeparator();
                        continue;
                    // Any other code shows user and time, then either the full error description
                    // or the plain status name.
                    default:
                        addHistoryLine(historyEntry);
                        addTimestampLine(historyEntry);
                        if (PortfolioStateUtil.isError(statusCode)) {
                            addStatusDescription(historyEntry);
                        } else {
                            ProtocolMessage statusMessage = new ProtocolMessage("", ActionUtil.getStatusName(statusCode, this.language, this.orgId));
                            statusMessage.setValueBackground("F3F3F3");
                            this.messages.add(statusMessage);
                        }
                        addSeparator();
                        continue;
                }
            }
        }
    }

    /**
     * Builds a separate report for an invalidated document from this builder's rows, so a fresh
     * builder yields only report rows. It adds a title, the document name, the author, API result
     * rows, the comment, the document id and the detailed portfolio table, then renders without
     * PDF metadata. The author is the user name of authorId when it resolves, otherwise the step
     * signer's label and name.
     */
    public UploadedFile createInvalidatingReport(WorkflowStep step, WorkflDocument document, WorkflStepSigner stepSigner, Long authorId, String comment, List<Map<String, Object>> apiResults) throws ServiceException, WorkflowException, SQLException {
        ProtocolMessage reportMessage = new ProtocolMessage(document.getFileName() + ' ' + getLocalizedText("81001174"), (String) null);
        reportMessage.setTitle(true);
        reportMessage.setRowBackground("FFAAAA");
        this.messages.add(reportMessage);
        addSeparator();
        reportMessage = new ProtocolMessage(getLocalizedText("81001175"), document.getFileName());
        reportMessage.setLabelBackground("FFAAAA");
        this.messages.add(reportMessage);
        ProtocolMessage byMessage = new ProtocolMessage(getLocalizedText("81001176"), buildSignerName(stepSigner, authorId));
        this.messages.add(byMessage);
        if (CollectionUtil.isNotEmpty(apiResults)) {
            for (Map<String, Object> apiEntry : apiResults) {
                // Each API result becomes one row, its label read under "label" or "key" and its
                // value under "value" through MapUtil.
                ProtocolMessage apiMessage = new ProtocolMessage(MapUtil.getString(apiEntry, new String[] { "label", "key" }), MapUtil.getString(apiEntry, new String[] { "value" }));
                this.messages.add(apiMessage);
            }
        }
        ProtocolMessage commentMessage = new ProtocolMessage(getLocalizedText("81001179"), comment);
        commentMessage.setLabelBackground("FFAAAA");
        this.messages.add(commentMessage);
        ProtocolMessage idMessage = new ProtocolMessage(getLocalizedText("81001180"), String.valueOf(document.getId()));
        this.messages.add(idMessage);
        addSeparator();
        addPortfolioInfo(false, false);
        addSeparator();
        try {
            PdfDocument pdfDocument = PdfTableRenderer.buildDocument(new ProtocolContent(this.messages, this.language, true), Collections.emptyMap(), 2);
            String protocolName;
            WorkflowConf conf = getWorkflowConf();
            if (BooleanUtil.isTrue(conf.getUseWflNameAsFile())) {
                // The suffix is appended directly to the portfolio name, e.g. name P gives the
                // sanitized form of "Pinvalidating-report.pdf".
                protocolName = WorkflowBuilderHelper.toFileName(this.portfolio.getName() + "invalidating-report.pdf");
            } else {
                protocolName = "signatureportal-portfolio-" + this.portfolio.getId() + "-invalidating-report.pdf";
            }
            return new UploadedFile(pdfDocument.getRawData(), protocolName);
        } catch (IOException | ParseException | SignerException ex) {
            throw new WorkflowException("Cannot create invalidating report for portfolio with ID ' " + this.portfolio.getId() + '\'', 500, ex);
        }
    }

    /**
     * Produces a verification report for a signed document, independent of any builder instance.
     * The signature source is the given signed bytes or, when none are given, the document itself
     * if it is a PDF containing the /Sig keyword; PDF signature bytes without the keyword are
     * dropped. Non-PDF signature bytes are verified together with the original content as a
     * separate file. The report PDF is read from the "verificationreport" key; any failure or
     * missing signature yields null.
     */
    public static UploadedFile createVerificationReport(byte[] signedDoc, SignableDocument document, WorkflowConf workflowConf, WorkflProtConf protocolConf, Connection connection) {
        byte[] certificateChain = signedDoc;
        String fileName = document.getSignatureName();
        if (certificateChain == null) {
            if (StringUtils.isPdf(document.getContentBytes()) && ByteArrays.indexOf(PdfKeywords.sigKey, document.getContentBytes()) >= 0) {
                certificateChain = document.getContentBytes();
                fileName = document.getDocumentName();
                Logger.info("Found signature dictionary keyword /Sig in pdf document '" + document.getDocumentName() + "'.");
            }
        } else {
            if (StringUtils.isPdf(certificateChain) && ByteArrays.indexOf(PdfKeywords.sigKey, certificateChain) < 0) {
                certificateChain = null;
                Logger.info("Did not find signature dictionary keyword /Sig in pdf document '" + document.getSignatureName() + "'. Skip the signature verification.");
            }
        }
        if (certificateChain != null) {
            UploadedFile signedFile = new UploadedFile(certificateChain, fileName);
            UploadedFile originalFile = null;
            // A PDF carries its signature inside, so the original file is passed only for non-PDF
            // input.
            if (!StringUtils.isPdf(certificateChain))
                originalFile = new UploadedFile(document.getContentBytes(), document.getDocumentName());
            try {
                VerificationOptions verificationOptions = VerificationOptions.create(workflowConf);
                verificationOptions.setGenerateReportPdf(true);
                // Report language follows the protocol configuration, as in the builder's
                // constructor.
                verificationOptions.setLanguage(EmailAddressUtil.getLanguageCode(protocolConf.getLanguageId().intValue()));
                Map<?, ?> result = ServiceLocator.getInstance().getSignatureVerificationService().verifyDocumentSignature(null, originalFile, signedFile, (byte[][]) null,
                        verificationOptions);
                byte[] protocol = (byte[]) result.get("verificationreport");
                // Named after the signature file, e.g. "x.p7s" gives "x.p7s-report.pdf".
                return new UploadedFile(protocol, fileName + "-report.pdf");
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }
        return null;
    }
}
