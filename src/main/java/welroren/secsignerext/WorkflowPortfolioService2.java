package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfMailPattrn;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * DAO for WorkflPortfolio rows. Besides lookups and the static state checks, it removes a
 * portfolio together with its dependent rows in other tables, in a fixed order.
 */
public class WorkflowPortfolioService2 extends AbstractDao<WorkflPortfolio>
{

    /**
     * Instantiates a new db command.
     * @param requestContext the request context
     * @param dbSessionConfig the db session config
     */
    public WorkflowPortfolioService2(RequestContext requestContext, DbSessionConfig dbSessionConfig)
    {
        super(requestContext, dbSessionConfig);
    }
    @Override
    protected WorkflPortfolio newEntity()
    {
        return new WorkflPortfolio();
    }

    /**
     * Runs two independent passes for one organization: expiry by lifespan, then expiry by
     * inactivity. Each pass can also remind starters ahead of deletion. Portfolios deleted in the
     * first pass are gone from the database before the second pass queries.
     */
    public void deleteExpiredPortfolios(@NotNull OrgSchedule sch, Connection con) throws ServiceException, SQLException, ValidationException, WorkflowException {
        Objects.requireNonNull(sch, "Cannot delete expired portfolios. Given OrgSchedule must not be null.");

        final WorkflowConfigService2 workflowService2 = ServiceLocator.getInstance().getWorkflowConfigService();

        Long orgId = sch.getOrgId();
        WorkflowConf workflowConf = workflowService2.getWorkflowConf(orgId);

        // delete workflows expired by means of workflow lifespan
        final PortfolioStateTransitioner transitioner = DaoFactory.getDao(PortfolioStateTransitioner.class);

        // The name is cut to 10 characters to keep the log lines short.
        final Function<WorkflPortfolio, String> toNiceDescription = (portfolio) ->
            "(ID: " + portfolio.getId() + " TXID:" + portfolio.getTransactionId() + " name: " +
                    StringUtils.truncate(portfolio.getName(), 10);

        final Integer portfolioLifespan = workflowConf.getMaxSizeMailAttach();
        // The lifespan pass runs only for a positive lifespan, in days.
        if (BooleanUtil.isGreaterThan(portfolioLifespan, 0L))
        {
            // For example, a lifespan of 30 gives a cut-off 30 days before now, compared against
            // dateChanged.
            Date deleteDate = DateUtils.addDays(-portfolioLifespan.intValue());
            Logger.info("Checking signature portal portfolios of org '" + orgId +
                    "' if portfolio is older than " + deleteDate);
            WorkflPortfolio portfolioFilter = new WorkflPortfolio();
            portfolioFilter.setOrgId(orgId);
            portfolioFilter.addCondition("dateChanged", Entity.LESS_EQUAL, deleteDate);
            ArrayList<WorkflPortfolio> allPortfolios2Delete = new ArrayList<>(findByExample(portfolioFilter, con));
            if (!CollectionUtil.isEmpty(allPortfolios2Delete))
            {
                // Perform deletion
                Set<String> deletedPortfolios = new HashSet<>();
                Logger.info("Found " + allPortfolios2Delete.size() + " signature portal portfolios in org with ID '" +
                        orgId + "' which are older than " + deleteDate + ".");
                Iterator<WorkflPortfolio> allPortfolios2DeleteIter = allPortfolios2Delete.iterator();
                while (allPortfolios2DeleteIter.hasNext())
                {
                    WorkflPortfolio portfolio2Delete = allPortfolios2DeleteIter.next();
                    // Do not delete, if a portfolio is running and not completed yet (ending states are OK)
                    int state = portfolio2Delete.getPortfolioState();
                    if (PortfolioStateUtil.isClosed(state))
                    {
                        Logger.info("Remove signature portfolio '" + toNiceDescription.apply(portfolio2Delete) + "' in org with ID '" +
                                orgId + "' and in state '" + PortfolioStateUtil.getName(state) + "'.");

                        // Expiry messages go out only for end-state portfolios, and only when
                        // workflow messages are enabled. The other two branches never send them.
                        if (workflowConf.getAllowWorkflowMsgs())
                        {
                            // The participants get the expired-workflow mail; a null SMS-OTP setting
                            // counts as not allowed, as in PortfolioExpiryChecker.
                            final WorkflowMailer workflowMessageService2 =
                                ServiceLocator.getInstance().getWorkflowMailer();
                            workflowMessageService2.sendWorkflowExpiredMails(List.of(portfolio2Delete),
                                    !Boolean.TRUE.equals(workflowConf.getAllowAccessSmsOtpFlag()));
                        } // if - workflow messages enabled
                        // All branches, and the inactivity pass, move the portfolio to the same
                        // target state 41. The transition and the webhook run while the portfolio
                        // rows still exist, and the deletion comes last.
                        transitioner.transition(portfolio2Delete, PortfolioState.DELETED_FROM_DB.getStateId(), con);
                        triggerExpiryWebhook(portfolio2Delete, "workflow_lifespan_exceeded");
                        deletePortfolio(portfolio2Delete.getId(), con);
                        allPortfolios2DeleteIter.remove();
                        deletedPortfolios.add(portfolio2Delete.getName());
                    }
                    else if (state == 1)
                    {
                        /**do not send messages for signature portfolios not yet started
                         */
                        Logger.info("Remove signature portfolio '" + toNiceDescription.apply(portfolio2Delete) + "' in org with ID '" +
                                orgId + "' and in state '" + PortfolioStateUtil.getName(state) + "' which is not yet started.");
                        transitioner.transition(portfolio2Delete, PortfolioState.DELETED_FROM_DB.getStateId(), con);
                        triggerExpiryWebhook(portfolio2Delete, "workflow_lifespan_exceeded");
                        deletePortfolio(portfolio2Delete.getId(), con);
                        allPortfolios2DeleteIter.remove();
                        deletedPortfolios.add(portfolio2Delete.getName());
                    }
                    else if (BooleanUtil.isTrue(portfolio2Delete.getSignerAreOrdered()))
                    {
                        /**do not send messages for direct signature portfolios
                         */
                        Logger.info("Remove signature portfolio '" + toNiceDescription.apply(portfolio2Delete) + "' in org with ID '" +
                                orgId + "' and in state '" + PortfolioStateUtil.getName(state) + "' which is a direct signature portfiolio.");
                        transitioner.transition(portfolio2Delete, PortfolioState.DELETED_FROM_DB.getStateId(), con);
                        triggerExpiryWebhook(portfolio2Delete, "workflow_lifespan_exceeded");
                        deletePortfolio(portfolio2Delete.getId(), con);
                        allPortfolios2DeleteIter.remove();
                        deletedPortfolios.add(portfolio2Delete.getName());
                    }

                }
                // Each deleted portfolio was removed through the iterator, so the list now holds
                // only the skipped ones and its size is the number left undeleted.
                Logger.info(allPortfolios2Delete.size() + " signature portfolios have not been deleted in org with ID '" +
                        orgId + "' as the signature portfolios are not in an end state.");

                // inform receiver about deletions
                if (deletedPortfolios.isEmpty() == false)
                {
                    String infoMail = workflowConf.getSetting("delete_expired_portfolios_inform_emailaddr");
                    if (StringUtils.isNotEmpty(infoMail))
                    {
                        final String informOperationName = workflowConf.getSetting("delete_expired_portfolios_name");
                        final Date deletionDate = new Date();
                        sendDeletionNotification(workflowConf,
                                                 infoMail,
                                                 informOperationName,
                                                 deletionDate,
                                                 deletedPortfolios,
                                                 EMailPatternKind.SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_EXPIRED_WORKFLOWS_PORTFOLIOS,
                                                 con);
                    }
                }
            } // if - are there any portfolios to delete
            // perform the info handling to inform the workflow starter
            final int infrmWflStDaysTBDel =
                    workflowConf.getSettingInt("inform_workflow_starter_days_before_portfolio_deletion");
            if (infrmWflStDaysTBDel > 0)
            {
                // The inform cut-off lies informDays after the deletion cut-off. For example, a
                // lifespan of 30 and an inform value of 5 give addDays(-25), so portfolios
                // unchanged for 25 days or more are reminded about 5 days before they reach the
                // 30-day limit.
                Date starterInformDate = DateUtils.addDays(-1 * portfolioLifespan.intValue() + infrmWflStDaysTBDel);
                WorkflPortfolio portfolioFilterStarter = new WorkflPortfolio();
                portfolioFilterStarter.setOrgId(orgId);
                portfolioFilterStarter.addCondition("workflPfStatusId", Entity.IN,
                                             Arrays.asList(
                                                     new Integer[]{Integer.valueOf(3), Integer.valueOf(11)}));
                portfolioFilterStarter.addCondition("dateChanged", Entity.LESS_EQUAL, starterInformDate);
                ArrayList<WorkflPortfolio> portfolios2Inform = new ArrayList<>(findByExample(portfolioFilterStarter, con));
                PortfolioReminderFilter rh = ServiceLocator.getInstance().getPortfolioReminderFilter();
                rh.filterAlreadyReminded(portfolios2Inform, ReminderType.INFORM, con);
                // The follow-up is scheduled informDays from now, which is the point at which the
                // reminded portfolios reach the deletion cut-off.
                ServiceLocator.getInstance().getWorkflowMailer().informStartersOfDeletion(portfolios2Inform, DateUtils.addDays(infrmWflStDaysTBDel));
            }
        } // if - is the general check for expiry of workflow enabled

        // delete workflows expired by means of inactivity timeout (only if configured)
        final Integer maxInactiveDays = workflowConf.getFormReadOnly();
        // The inactivity pass is independent of the lifespan pass and runs only for a positive
        // number of days.
        if (BooleanUtil.isGreaterThan(maxInactiveDays, 0L))
        {
            Date deleteDate = DateUtils.addDays(-1 * maxInactiveDays.intValue());
            Logger.info("Checking signature portal portfolios of org '" + orgId +
                    "' if portfolio is inactive since " + deleteDate);

            final WorkflPortfolio portfolioFilter = new WorkflPortfolio();
            portfolioFilter.setOrgId(orgId);
            portfolioFilter.addCondition("dateChanged", Entity.LESS_EQUAL, deleteDate);
            // Only portfolios in the inactive states are selected, so every portfolio found is
            // deleted with no further state check.
            portfolioFilter.addCondition("portfolioState", Entity.IN,
                    Arrays.asList(PortfolioStateUtil.CLOSED_STATES));

            final List<WorkflPortfolio> portfolios2Delete =
                new ArrayList<>(findByExample(portfolioFilter, con));
            if (portfolios2Delete.isEmpty() == false)
            {
                // Perform deletion
                Set<String> deletedPortfolios = new HashSet<>();
                Logger.info("Found " + portfolios2Delete.size() + " signature portal portfolios in org with ID '" +
                         orgId + "' which are inactive since " + deleteDate + ".");

                final Iterator<WorkflPortfolio> portfolios2DeleteIter = portfolios2Delete.iterator();
                while (portfolios2DeleteIter.hasNext())
                {
                    WorkflPortfolio portfolio2Delete = portfolios2DeleteIter.next();

                    int state = portfolio2Delete.getPortfolioState();
                    // The state is read before the transition so that the log line shows the state
                    // the portfolio had when it was found, not the transition target.
                    transitioner.transition(portfolio2Delete, PortfolioState.DELETED_FROM_DB.getStateId(), con);
                    Logger.info("Remove signature portfolio '" + toNiceDescription.apply(portfolio2Delete) + "' in org with ID '" +
                             orgId + "' and in state '" + PortfolioStateUtil.getName(state) + "'.");

                    triggerExpiryWebhook(portfolio2Delete, "inactivity_timeout_exceeded");
                    deletePortfolio(portfolio2Delete.getId(), con);
                    portfolios2DeleteIter.remove();
                    deletedPortfolios.add(portfolio2Delete.getName());
                }
                Logger.info(portfolios2Delete.size() + " inactive signature portfolios have not been deleted in org with ID '" +
                        orgId + "' as the signature portfolios are not in a pending or locked state.");

                // inform receiver about deletions
                if (deletedPortfolios.isEmpty() == false)
                {
                    final String infoMail = workflowConf.getSetting("delete_inactive_portfolios_inform_emailaddr");
                    if (StringUtils.isNotEmpty(infoMail))
                    {
                        final String informOperationName = workflowConf.getSetting("delete_inactive_portfolios_name");
                        final Date deletionDate = new Date();
                        sendDeletionNotification(workflowConf,
                                                 infoMail,
                                                 informOperationName,
                                                 deletionDate,
                                                 deletedPortfolios,
                                                 EMailPatternKind.SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETED_INACTIVE_WORKFLOWS_PORTFOLIOS,
                                                 con);
                    }
                }
            } // portfolios to delete for inactivity exist?

            // perform the info handling to inform the workflow starter
            final int infrmWflStDaysTBDel =
                    workflowConf.getSettingInt("inform_workflow_starter_days_before_portfolio_deletion");
            if (infrmWflStDaysTBDel > 0)
            {
                // This uses the same offset as the lifespan pass, but against the inactivity
                // limit. For example, 60 inactive days and an inform value of 7 give addDays(-53).
                final Date starterInformDate =
                    DateUtils.addDays(-1 * maxInactiveDays.intValue() + infrmWflStDaysTBDel);

                final WorkflPortfolio portfolioFilterStarter = new WorkflPortfolio();
                portfolioFilterStarter.setOrgId(orgId);
                portfolioFilterStarter.addCondition("portfolioState", Entity.IN,
                        Arrays.asList(PortfolioStateUtil.CLOSED_STATES));
                portfolioFilterStarter.addCondition("dateChanged", Entity.LESS_EQUAL, starterInformDate);

                final ArrayList<WorkflPortfolio> portfolios2Inform =
                    new ArrayList<>(findByExample(portfolioFilterStarter, con));
                final PortfolioReminderFilter rh = ServiceLocator.getInstance().getPortfolioReminderFilter();
                rh.filterAlreadyReminded(portfolios2Inform, ReminderType.INFORM, con);

                final WorkflowMailer ah = ServiceLocator.getInstance().getWorkflowMailer();
                ah.informStartersOfDeletion(portfolios2Inform, DateUtils.addDays(infrmWflStDaysTBDel));
            } // inform before deletion enabled?
        } // if - should we delete workflows based on inactivity?
    } // deleteExpiredPortfolios

    /**
     * Sends a notification EMail about the fact that deleted portfolios.
     * <br>
     *
     * @param conf the workflow configuration
     * @param emailReceiver the email address which receives the message
     * @param operationName the name of the cron job operation which caused the deletions (e.g. "Delete Expired Portfolios")
     * @param deletionDate the date of deletion
     * @param deletedPortfolios the deleted portfolios (names as String objects)
     * @param autoMailPatternType the type of the auto mail to send
     * @param con the database connection
     *
     * @throws ServiceException if the notification cannot be delivered
     */
    private final void sendDeletionNotification(WorkflowConf conf, String emailReceiver, String operationName,
            Date deletionDate, Set<String> deletedPortfolios, EMailPatternKind autoMailPatternType, Connection con)
    throws ServiceException
    {
        // The request locale gives the default language. A configured value replaces it.
        int language = EmailAddressUtil.getLanguageId(requestContext.getLocale().getLanguage());
        if (conf.getAllowAccessMailOtp() != null)
        {
            language = conf.getAllowAccessMailOtp().intValue();
        }
        // An unknown language id (0) falls back to English.
        final String languageTag = Objects.toString(EmailAddressUtil.getLanguageCode(language), "en");

        final Locale languageLocale = Locale.forLanguageTag(languageTag);
        // The date is formatted in the mail's language, with the MEDIUM style for both date and
        // time.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, languageLocale);
        final String deletion_date = df.format(deletionDate);

        Map<String, String> infoVariables = new HashMap<String, String>();
        infoVariables.put("%DELETION_OPERATION_NAME%", operationName);
        infoVariables.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(deletedPortfolios.size()));
        // The names come from a HashSet, so their order in the list is not defined.
        infoVariables.put("%DELETED_PORTFOLIOS%", CollectionUtil.join(deletedPortfolios, ", "));
        infoVariables.put("%DELETION_DATE%", deletion_date);
        infoVariables.put("%DELETION_STATUS%", "OK");

        try
        {
            EmailDelivery.create(autoMailPatternType, conf.getOrgId()).setRecipient(emailReceiver)
                    .withParams(infoVariables).setLanguage(languageTag).send(con);
        }
        catch (MailException e)
        {
            // The mail failure is rethrown as ServiceException so that callers only handle the
            // service exception type.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Triggers the webhook for deleted/discarded portfolios.
     * <p></p>
     * Catches and logs a RestException so that it does not abort the caller
     * @param portfolio the portfolio whose expiry is to be communicated
     * @param eventTitle the internal event string representation (e.g. inactivity_timeout_exceeded)
     */
    private final void triggerExpiryWebhook(@NotNull WorkflPortfolio portfolio, @NotNull String eventTitle)
    {
        try
        {
            final WebhookDispatcher wbs = ServiceLocator.getInstance().getWebhookDispatcher();
            wbs.dispatchExpired(portfolio, eventTitle);
        }
        catch (RestException e)
        {
            Logger.error("Cannot resolve webhook service for expired portfolio '" + portfolio.getId() + "'.", e);
        }
    } // triggerExpiryWebhook

    /**
     * Transitions a portfolio to EXPIRED state, stores it and runs the state transition.
     * 
     * @param portfolio
     * @param con
     * @throws ValidationException
     * @throws ServiceException
     * @throws SQLException
     */
    public void transitionToExpired(@NotNull WorkflPortfolio portfolio, Connection con)
            throws ValidationException, ServiceException, SQLException
    {
        Objects.requireNonNull(portfolio, "Cannot transition portfolio to EXPIRED state. Portfolio is null.");

        // EXPIRED
        final int expiredState = 54;
        portfolio.setPortfolioState(Integer.valueOf(expiredState));
        portfolio.setWorkflPfStatusId(Integer.valueOf(expiredState));

        save(portfolio, con);

        final PortfolioStateTransitioner transitioner =
            new PortfolioStateTransitioner(requestContext, dbSessionConfig);
        transitioner.transition(portfolio, expiredState, con);
        Logger.info("Portfolio " + portfolio.getId() + " transitioned to EXPIRED state (54).");
    } // transitionToExpired

    /**
     * Deletes all workflow portfolios and their data from the database via orgId identifier.
     * <p></p>
     * The method deletes each portfolio found for the given orgId by executing the
     * deletePortfolio method and returns the number of portfolios deleted, including any removed by the final
     * deletion by orgId.
     *
     * @param orgId the organization id
     * @param con the database connection
     *
     * @return number of deleted workflow portfolios
     *
     * @see #deletePortfolio(Long, Connection)
     */
    public long deleteAllPortfolios(@NotNull Long orgId, Connection con)
    throws SQLException, ServiceException
    {
        Objects.requireNonNull(orgId, "Cannot delete all portfolios for organization. Given orgID must not be null.");

        final WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setOrgId(orgId);
        final Collection<WorkflPortfolio> portfolios = findByExample(portfolio, con);
        final Iterator<WorkflPortfolio> iterator = portfolios.iterator();
        long deletedCount = 0;
        while (iterator.hasNext())
        {
            WorkflPortfolio thePortfolio = iterator.next();
            deletePortfolio(thePortfolio.getId(), con);
            deletedCount++;
        }

        return deletedCount + delete(portfolio, con);
    } // deleteAllPortfolios

    /**
     * Deletes the step data of the given workflow portfolio.
     * @param workflPfId the workflow portfolio id
     * @param con the database connection
     * @throws ServiceException if the entries cannot be deleted
     * @throws SQLException if the entries cannot be deleted from database
     */
    private final void deletePortfolioDocuments(@NotNull Long workflPfId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(workflPfId, "Given portfolio ID must not be null.");

        final WorkflPfStepDao workflPfStepDao =
            new WorkflPfStepDao(requestContext, dbSessionConfig);
        workflPfStepDao.deleteByPortfolio(workflPfId, true, con);
    }

    /**
     * This method deletes the WorkflPfUpDocDat and WorkflPfUpldDoc entries for given WorkflPfId.
     *
     * @param workflPfId the workflow portfolio id
     * @param con the database connection
     * @throws ServiceException if the document entries cannot be deleted
     * @throws SQLException if the documents cannot be deleted from database
     */
    private final void deleteUploadDocEntries(Long workflPfId, Connection con)
    throws ServiceException, SQLException, ColumnNotFoundException, ConditionException, ValidationException
    {
        // A null ID returns without deleting anything, whereas the other helpers throw on null.
        if (workflPfId == null) { return; }
        // The data rows must go before the request rows. Their filter is a sub-select on
        // WorkflPfUpldDoc by portfolio ID, so once the requests are deleted that sub-select finds
        // nothing and the data rows stay behind.
        deleteUploadDocDats(workflPfId, con);
        final UploadDocDeleter uploadDocDeleter = new UploadDocDeleter(requestContext, dbSessionConfig);
        // delete upload document requests
        WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
        filter.setWorkflPortfolioId(workflPfId);
        final long uploadDocsNumber = uploadDocDeleter.delete(filter, con);
        Logger.debug("Deleted " + uploadDocsNumber + " entries from WorkflPfUpldDoc for portfolio ID '" +
                 workflPfId + "'.");
    }

    /**
     * This method deletes WorkflPfUpDocDat entries for given WorkflPortfolio ID.
     * @param workflPfId
     * @param con
     * @throws ServiceException
     * @throws SQLException
     */
    private final void deleteUploadDocDats(Long workflPfId, Connection con)
    throws ServiceException, SQLException, ColumnNotFoundException, ConditionException, ValidationException
    {
        // A null ID returns without deleting anything.
        if (workflPfId == null) { return; }
        final UploadDocDatDeleter uploadDocDatDeleter =
            new UploadDocDatDeleter(requestContext, dbSessionConfig);
        // select the IDs of the upload document requests of the portfolio
        WorkflPfUpldDoc upldDocPFIdColumn = new WorkflPfUpldDoc();
        // This object only supplies the select column for the sub-select below. It is not a filter
        // on ID 1.
        upldDocPFIdColumn.setId(Long.valueOf(1));

        WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
        filter.setSelectListPattern(upldDocPFIdColumn);
        filter.setTableName("WorkflPfUpldDoc");
        filter.setWorkflPortfolioId(workflPfId); // this is the parent id of upload doc request, which is upload doc data's workflPfUpldDocId

        WorkflPfUpDocDat sub = new WorkflPfUpDocDat();
        sub.addCondition("workflPfUpldDocId", Entity.IN, filter);
        final long uploadDocsNumber = uploadDocDatDeleter.delete(sub, con);

        Logger.debug("Deleted " + uploadDocsNumber + " entries from WorkflPfUpldDoc for portfolio ID '" +
                 workflPfId + "'.");
    }

    /**
     * Delete all document data which is attached to a workflow portfolio:
     * <br>
     * <li> All annotation data</li>
     * <li> All document access data - the WorkflPfDocAccess table</li>
     * <li> All revision documents - the WorkflRevsnDoc table</li>
     * <li> All approvals - the WorkflApproval table</li>
     * <li> All document information lines themselves - the WorkflDocument table</li>
     *
     * @param workflPfId the ID of the workflow portfolio whose document data is to be deleted
     * @param con JDBC database connection to the database holding the workflow
     *
     * @throws ServiceException the document data cannot be deleted because of a logical problem
     * @throws SQLException the document data cannot bedeleted from the database
     */
    private final void deletePortfolioDocumentData(@NotNull Long workflPfId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(workflPfId, "Given portfolio ID must not be null.");

        final RevisionDocumentDao revisionDocumentDao =
                new RevisionDocumentDao(requestContext, dbSessionConfig);
        final DocumentDao documentDao =
                new DocumentDao(requestContext, dbSessionConfig);
        final SigAnnotDeleter sigAnnotDeleter =
            new SigAnnotDeleter(requestContext, dbSessionConfig);
        final DocAccessDeleter docAccessDeleter =
            new DocAccessDeleter(requestContext, dbSessionConfig);
        final ApprovalDao approvalDao =
            new ApprovalDao(requestContext, dbSessionConfig);

        // deleteWorkflow entries in WorkflPfDocSigAnno table
        WflPfDocSigAnnot sigAnnotFilter = new WflPfDocSigAnnot();
        sigAnnotFilter.setPortfolioId(workflPfId);
        final long deletedAnnotEntries = sigAnnotDeleter.delete(sigAnnotFilter, con);
        Logger.debug("Deleted " + deletedAnnotEntries + " entries from WorkflPfDocSigAnno for portfolio ID '" +
                 workflPfId + "'.");

        // deleteWorkflow entries in WorkflPfDocAccess table
        WorkflPfDocAccess docAccessFilter = new WorkflPfDocAccess();
        docAccessFilter.setWorkflPortfolioId(workflPfId);
        final long deletedDocAccessEntries = docAccessDeleter.delete(docAccessFilter, con);
        Logger.debug("Deleted " + deletedDocAccessEntries + " entries from WorkflPfDocAccess for portfolio ID '" +
                workflPfId + "'.");

        // deleteWorkflow entries in WorkflRevsnDoc table
        WorkflRevsnDoc revisionDocumentFilter = new WorkflRevsnDoc();
        revisionDocumentFilter.setPortfolioId(workflPfId);
        final long deletedRevisionDocuments = revisionDocumentDao.delete(revisionDocumentFilter, con);
        Logger.debug("Deleted " + deletedRevisionDocuments + " entries from WorkflRevsnDoc for portfolio ID '" +
                workflPfId + "'.");

        // delete the WorkflApproval entries
        final long deletedApprovals = approvalDao.deleteByPortfolioId(workflPfId, con);
        Logger.debug("Deleted " + deletedApprovals + " entries from WorkflApproval for portfolio ID '" +
                workflPfId + "'.");

        // delete WorkflDocument entries in WorkflDocument table
        documentDao.deleteByPortfolioId(workflPfId, con);
    } // deletePortfolioDocumentData

    /**
     * Deletes a workflow portfolio from database.
     */
    public void deletePortfolio(@NotNull Long theId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(theId, "Given portfolio ID must not be null.");

        // The portfolio is loaded first because its org ID and workflow preset ID are needed by
        // the steps below, after which only IDs are used.
        WorkflPortfolio portfolioFilter = findPortfolio(theId, con);

        // When the workflow preset ID is set, it is used as the bulk signing process ID. That
        // process is removed before any portfolio data.
        Long bulkSignProcessId = portfolioFilter.getWorkflowPresetId();
        if (bulkSignProcessId != null) { deleteBulkSignProcess(bulkSignProcessId, con); }

        deleteArchivePortfolios(portfolioFilter, con);

        // delete the document data of a workflow portfolio
        deletePortfolioDocumentData(theId, con);

        // delete all upload document requests
        deleteUploadDocRequests(theId, con);

        // delete the step data
        deletePortfolioDocuments(theId, con);

        deleteRefuseAndApprovalData(theId, con);

        // finally delete all other data which is unique and connected to the portfolio
        deletePortfolioMetadata(theId, portfolioFilter.getOrgId(), con);

        WorkflPortfolio deleteFilter = new WorkflPortfolio();
        deleteFilter.setId(theId);
        // The WorkflPortfolio row goes last, after every table that is keyed by this portfolio ID
        // has been cleared above.
        final long result = delete(deleteFilter, con);
        Logger.debug("Deleted " + result + " entries from WorkflPortfolio with ID " + theId);
    } // deletePortfolio

    /**
     * Private helper method which deletes the data of the bulk signing process.
     * <br>
     * Deletes the dependent data in the tables first. Finally, removes the
     * signing process entry itself.
     *
     * @param bulkSignProcessId the ID of the bulk signing process
     * @param con the connection to the bulk sign database
     *
     * @throws SQLException deletion of bulk signing data has failed
     * @throws ServiceException one bulk signing entity which must be deleted hasn't been deleted
     */
    private final void deleteBulkSignProcess(Long bulkSignProcessId, Connection con)
    throws SQLException, ServiceException
    {
        Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");

        // clear bulk sign doc references
        clearBulkSignDocReferences(bulkSignProcessId, con);
        // delete all BlkSgnPStepSigner entries
        BlkSgnPStepSignerHandler blkSgnPStepSignerHandler =
            new BlkSgnPStepSignerHandler(requestContext, dbSessionConfig);

        BlkSgnPStepSigner allBlkSgnPStepSignersInProcess = new BlkSgnPStepSigner();
        allBlkSgnPStepSignersInProcess.setBulkSignProcessId(bulkSignProcessId);
        blkSgnPStepSignerHandler.delete(allBlkSgnPStepSignersInProcess, con);

        // Note: the number of deleted entries is not checked here, a bulk sign process need not have any signers.

        deleteBulkSignProcessRecord(bulkSignProcessId, con);
    }

    /**
     * Clears the WorkflDocument.bulkSignDoc references of the bulk signing process and deletes its
     * WflPfBSSgnDocSgn entries.
     */
    private final void clearBulkSignDocReferences(Long bulkSignProcessId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");

        BlkSgnPStepSigner signerIdColumn = new BlkSgnPStepSigner();
        // This object only supplies the select column of the sub-select. It is not a filter on
        // step signer 1.
        signerIdColumn.setWflPfStepSignerId(Long.valueOf(1));

        BlkSgnPStepSigner allBlkSgnPStepSignersInProcess = new BlkSgnPStepSigner();
        allBlkSgnPStepSignersInProcess.setSelectListPattern(signerIdColumn);
        allBlkSgnPStepSignersInProcess.setBulkSignProcessId(bulkSignProcessId);
        allBlkSgnPStepSignersInProcess.setTableName("BlkSgnPStepSigner");

        WflPfBSSgnDocSgn wflPfBSSgnDocSgnFilter = new WflPfBSSgnDocSgn();
        try
        {
            // ValidationException is rethrown as ServiceException so that this helper declares
            // only service and SQL exceptions.
            wflPfBSSgnDocSgnFilter.addCondition("WflPfStepSignerId", Entity.IN, allBlkSgnPStepSignersInProcess);
        }
        catch (ValidationException e)
        {
            throw new ServiceException("Error adding a Pattern Condition: WflPfStepSignerId", e);
        }

        // get the docs to update
        BulkSignDocSignDao bulkSignDocSignDao = new BulkSignDocSignDao(requestContext, dbSessionConfig);
        // The document IDs are collected before the WflPfBSSgnDocSgn rows are deleted because
        // those rows are the only link to the documents here. The set drops duplicates when
        // several signers point at the same document.
        Set<Long> documentIds = bulkSignDocSignDao.findByExample(wflPfBSSgnDocSgnFilter, con).stream()
                .map(WflPfBSSgnDocSgn::getDocumentId)
                .collect(Collectors.toSet());
        DocumentDao documentDao = new DocumentDao(requestContext, dbSessionConfig);
        long numberUpdate = documentDao.clearBulkSignDocReferences(documentIds, con);
        Logger.debug("Cleared " + numberUpdate + " WorkflDocument.bulkSignDoc references for bulkSignProcessId " + bulkSignProcessId + ".");

        // This reuses the same sub-select filter, so it has to run while the BlkSgnPStepSigner
        // rows of the process still exist.
        bulkSignDocSignDao.delete(wflPfBSSgnDocSgnFilter, con);
    }

    /**
     * Private helper method which performs the deletion of the bulk signing process record itself.
     *
     * @param bulkSignProcessId the ID of the bulk sign process to delete
     * @param con the connection to the bulk sign database
     *
     * @throws SQLException
     * @throws ServiceException the bulk sign process has not been deleted or several bulk sign processes have been
     * deleted with the same ID (only exactly one is allowed...)
     */
    private final void deleteBulkSignProcessRecord(Long bulkSignProcessId, Connection con)
    throws SQLException, ServiceException
    {
        Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");

        BulkSignProcessHandler bulkSignProcessHandler =
            new BulkSignProcessHandler(requestContext, dbSessionConfig);
        BulkSignProcess toBeDeleted = new BulkSignProcess();
        toBeDeleted.setId(bulkSignProcessId);
        // Both zero rows and more than one row throw. Because this runs first in deletePortfolio,
        // the exception stops the portfolio deletion before its document data is touched. Rows
        // already deleted on the connection stay deleted unless the caller's transaction is rolled
        // back.
        long bulkSignProcessDeleted = bulkSignProcessHandler.delete(toBeDeleted, con);

        // exactly one bulk sign process must have been deleted
        if (bulkSignProcessDeleted == 0)
            throw new ServiceException("Did not find BulkSignProcess with ID '" + bulkSignProcessId + "'.");
        if (bulkSignProcessDeleted != 1)
            throw new ServiceException("Deleted " + bulkSignProcessDeleted + " BulkSignProcesses with ID '" + bulkSignProcessId + "'. Must be exactly 1!");
    } // deleteBulkSignProcessRecord

    /**
     * Private helper method which removes all upload document requests from a portfolio. Catches validation and
     * SQL exceptions and re-throws them as ServiceExceptions.
     *
     * @param workflPfId the portfolio ID
     * @param con the connection to the database
     *
     * @throws ServiceException the upload dcoument requests could not be deleted from the database
     */
    private final void deleteUploadDocRequests(@NotNull Long workflPfId, Connection con)
    throws ServiceException
    {
        Objects.requireNonNull(workflPfId,"Given portfolio ID must not be null.");

        try
        {
            deleteUploadDocEntries(workflPfId, con);
        }
        catch (ValidationException | SQLException e)
        {
            throw new ServiceException("Cannot delete workflow upload document requests from WorkflPortfolio: " +
                                       workflPfId + e.getMessage(), e);
        }
    } // deleteUploadDocRequests

    /**
     * Deletes the archive portfolios and archive documents of the given workflow portfolio.
     *
     * @param portfolioFilter the portfolio whose ID and orgId identify the archive portfolios
     * @param con the connection to the database
     *
     * @throws ServiceException
     */
    private final void deleteArchivePortfolios(@NotNull WorkflPortfolio portfolioFilter, Connection con)
    throws ServiceException
    {
        Objects.requireNonNull(portfolioFilter, "Given portfolio must not be null.");

        final ArchPortfolioTable archPortfolioTable =
                new ArchPortfolioTable(requestContext, dbSessionConfig);
        try
        {
            // Archive portfolios are located by both the portfolio ID and the org ID.
            archPortfolioTable.deleteArchivePortfolios(portfolioFilter.getId(), portfolioFilter.getOrgId(), con);
        }
        catch (ValidationException | SQLException e)
        {
            throw new ServiceException("Cannot delete archive portfolios and archive documents for WorkflPortfolio: " +
                                       portfolioFilter.getId() + e.getMessage(), e);
        }
    } // deleteArchivePortfolios

    /**
     * Delete the refuse entries and the approval data belonging to the workflow portfolio with the corresponding
     * portfolio ID
     *
     * @param workflPfId the ID of the portfolio
     * @param con the connection to the database
     *
     * @throws ServiceException error
     * @throws SQLException
     */
    private final void deleteRefuseAndApprovalData(@NotNull Long workflPfId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(workflPfId, "Given portfolio ID must not be null.");

        // Failures while deleting refuse entries are rethrown as ServiceException. The approval
        // and option deletions below let their exceptions pass through unchanged.
        try
        {
            final RefuseDeleter refuseDeleter =
                new RefuseDeleter(requestContext, dbSessionConfig);
            final long refuseDeleted = refuseDeleter.deleteByPortfolioId(workflPfId, con);
            Logger.debug("Deleted " + refuseDeleted + " entries from WorkflPfRefuse for portfolio ID '" +
                     workflPfId + "'.");
        }
        catch (ConditionException | SQLException | ServiceException e)
        {
            throw new ServiceException("Cannot delete WorkflPfRefuse entries for WorkflPortfolio: " +
                                       workflPfId + e.getMessage(), e);
        }
        // delete all approval data if it exists
        final ApprovDataDeleter approvDataDeleter =
            new ApprovDataDeleter(requestContext, dbSessionConfig);
        final long deletedApprovalData = approvDataDeleter.deleteByPortfolioId(workflPfId, con);
        Logger.debug("Deleted " + deletedApprovalData + " entries from WorkflApprovData for portfolio ID '" +
                 workflPfId + "'.");

        final AnOptPortfolioDeleter anOptPortfolioDeleter =
            new AnOptPortfolioDeleter(requestContext, dbSessionConfig);
        final long deletedOptPortfEntries = anOptPortfolioDeleter.deleteByPortfolioId(workflPfId, con);
        Logger.debug("Deleted " + deletedOptPortfEntries + " entries from WfPfAnOptPortf for portfolio ID '" +
                 workflPfId + "'.");
    } // deleteRefuseAndApprovalData

    /**
     * This method deletes the workflow portfolio data itself which has been stored by the user in the workflow
     * setup e.g. the automail patterns and so on.
     *
     * @param theId portfolio ID of the workflow portfolio
     * @param orgId the organization id
     * @param con
     *
     * @throws ServiceException workflow portfolio data cannot be deleted
     * @throws SQLException workflow portfolio data could not be deleted completely
     */
    private final void deletePortfolioMetadata(@NotNull Long theId, @NotNull Long orgId, Connection con)
    throws ServiceException, SQLException
    {
        Objects.requireNonNull(theId, "Given portfolio ID must not be null.");
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        // delete all WorkflPfMailPattrn entries
        final CustomEmailPatternDao mailPatternDao =
            new CustomEmailPatternDao(requestContext, dbSessionConfig);
        WorkflPfMailPattrn mailPatternFilter = new WorkflPfMailPattrn();
        mailPatternFilter.setWorkflPortfolioId(theId);
        final long mailPatterns = mailPatternDao.delete(mailPatternFilter, con);
        Logger.debug("Deleted " + mailPatterns + " entries from WorkflPfMailPattrn for portfolio ID '" +
                 theId + "'.");

        // delete all WflPfSgnrRmdr entries
        PortfolioSignerReminderDao pfSgnrRmdrDao =
            new PortfolioSignerReminderDao(requestContext, dbSessionConfig);
        WrkflPfSgnrRmdr pfSgnrRmdrFilter = new WrkflPfSgnrRmdr();
        pfSgnrRmdrFilter.setPortfolioId(theId);
        final long pfSgnrDeleted = pfSgnrRmdrDao.delete(pfSgnrRmdrFilter, con);
        Logger.debug("Deleted " + pfSgnrDeleted + " entries from WrkflPfSgnrRmdr for portfolio ID '" +
                 theId + "'.");

        //Delete all WorkflPfClosure
        ClosureDeleter closureDeleter = new ClosureDeleter(requestContext, dbSessionConfig);
        final long closureDeleted = closureDeleter.deleteByPortfolioId(theId, con);
        Logger.debug("Deleted " + closureDeleted + " entries from WorkflPfClosure");

        // Delete all WorkflPfManager
      final ManagerDeleter managerDeleter = new ManagerDeleter(requestContext, dbSessionConfig);
      final long deletedManager = managerDeleter.deleteByPortfolioId(theId, con);
      Logger.debug("Deleted " + deletedManager + " entries from WorkflPfManager for portfolio ID '" +
                theId + "'.");

      // Delete all WorkflPfObserver
      final ObserverDeleter observerDeleter = new ObserverDeleter(requestContext, dbSessionConfig);
      final long deletedObserver = observerDeleter.deleteByPortfolioId(theId, con);
      Logger.debug("Deleted " + deletedObserver + " entries from WorkflPfObserver for portfolio ID '" +
                theId + "'.");

        // delete all webhook subscriptions
        final WebhookSubscriptionDao whkSubDao = new WebhookSubscriptionDao(requestContext, dbSessionConfig);
        final long webhookSubDeleted = whkSubDao.deleteByPortfolio(theId, con);
        Logger.debug("Deleted " + webhookSubDeleted + " entries from WHookSub for portfolio ID '" +
                theId + "'.");

        //
        // Delete all WorkflPfMetaData
        //
        final MetaDataDeleter metaDataDeleter = new MetaDataDeleter(requestContext, dbSessionConfig);
        final long metaDataDeleted = metaDataDeleter.deleteByPortfolioId(theId, orgId, con);
        Logger.debug("Deleted " + metaDataDeleted + " entries from WorkflPfMetaData for portfolio ID '" +
                 theId + "'.");

    } // deletePortfolioMetadata

    /**
     * Returns the signer-ordered portfolios of a user in an organization. The adapter runs after
     * the fixed fields are set, so it can narrow the filter or overwrite userId, orgId or
     * signerAreOrdered. A null adapter is allowed.
     */
    public List<WorkflPortfolio> getDirectSignaturePortfolios(@NotNull Long userId, @NotNull Long orgId,
            Consumer<WorkflPortfolio> filterAdapator, Connection con) throws SQLException
    {
        Objects.requireNonNull(userId, "Cannot get direct signature portfolios for user. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot get direct signature portfolios for user. OrgId is null.");

        WorkflPortfolio portfolioFilter = new WorkflPortfolio();
        portfolioFilter.setCreatedBy(userId);
        portfolioFilter.setOrgId(orgId);
        portfolioFilter.setSignerAreOrdered(Boolean.TRUE);
        // the caller can adapt the filter
        if (filterAdapator != null)
        {
            filterAdapator.accept(portfolioFilter);
        }
        return findByExample(portfolioFilter, con);
    }

    /**
     * Retrieves the number of workflow portfolios with the given name for given organization as a {@code long}.
     *
     * @param workflowPfName workflow portfolio name
     * @param orgId the organization id
     * @param con db connection
     * @return number of workflow portfolios
     */
    public long countPortfoliosByName(String workflowPfName, Long orgId, Connection con) throws SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get number of workflow portfolio by name. OrgId is null.");

        final WorkflPortfolio portfolioFilter = new WorkflPortfolio();
        portfolioFilter.setOrgId(orgId);
        portfolioFilter.setName(workflowPfName);

        return count(portfolioFilter, con);
    } // countPortfoliosByName

    /**
     * @return the number of portfolios the user started that are still open (their state is one of
     *         {@link PortfolioStateUtil#ACTIVE_STATES})
     */
    public long countActiveByUserId(@NotNull Long userId, Connection con) throws SQLException, ValidationException
    {
        final WorkflPortfolio portfolioFilter = new WorkflPortfolio();
        portfolioFilter.setStartedBy(userId);
        portfolioFilter.addCondition("portfolioState", Entity.IN, Arrays.asList(PortfolioStateUtil.ACTIVE_STATES));
        return count(portfolioFilter, con);
    }

    /**
     * Retrieves given Workflow Portfolio ID from database and returns a {@link WorkflPortfolio} object.
     *
     * @param portfolioId given workflow portfolio id
     * @param con connection
     * @return found workflow portfolio
     */
    public WorkflPortfolio findPortfolio(Long portfolioId, Connection con) throws SQLException, ServiceException
    {
        return findById(portfolioId, con);
    } // findPortfolio

    /**
     * Both the org ID and the transaction ID are required, and only the first match is returned.
     */
    public Optional<WorkflPortfolio> findByTransactionId(String tid, Long orgId, Connection con) throws SQLException, ServiceException
    {
        Objects.requireNonNull(orgId, "Cannot get number of workflow portfolio by transaction id. OrgId is null.");
        Objects.requireNonNull(tid, "Cannot get number of workflow portfolio by transaction id. Transaction id is null.");
        final WorkflPortfolio portfolioFilter = new WorkflPortfolio();
        portfolioFilter.setOrgId(orgId);
        portfolioFilter.setTransactionId(tid);
        return findByExample(portfolioFilter, con).stream().findFirst();
    }

    /**
     * Assigns a portfolio to a step.
     * 
     * @param portfolioId the portfolio ID
     * @param stepId the step ID
     * @param con the database connection
     * 
     * @throws ValidationException
     * @throws ServiceException
     * @throws SQLException
     * @throws WorkflowException
     */
    public void reassignPortfolio(Long portfolioId, Long stepId, Connection con)
            throws ValidationException, ServiceException, SQLException, WorkflowException
    {
        WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
        portfolioUpdate.setWorkflPfStepId(stepId);

        WorkflPortfolio portfolioConditions = new WorkflPortfolio();
        portfolioConditions.setId(portfolioId);

        update(portfolioUpdate, portfolioConditions, con);
        
        if (stepId != null)
        {
            ExternalSignerService externalTrialService = ServiceLocator.getInstance().getExternalSignerService();
            externalTrialService.handleStepAssignment(stepId, con);
        }
    }

    /**
     * Create a new workflow portfolio object and set default values.
     *
     * @param portfolioName the name of the portfolio
     * @param theReporterUserId id of the user who creates the portfolio
     * @param orgId the organization id
     *
     * @return the newly bootstrapped portfolio
     *
     * @throws ServiceException if portfolio cannot be created
     */
    public static WorkflPortfolio createPortfolio(String portfolioName, Long theReporterUserId, Long orgId)
    throws ServiceException
    {
        if (theReporterUserId == null)
        { throw new ServiceException("Cannot create a new portfolio. UserIdId is null."); }
        if (orgId == null)
        { throw new ServiceException("Cannot create a new portfolio. OrgId is null."); }
        Date now = new Date();
        WorkflPortfolio portfolio = new WorkflPortfolio();

        portfolio.setName(portfolioName);
        // An empty or missing name is replaced with the creation time as text.
        if (StringUtils.isEmpty(portfolioName))
        {
            portfolio.setName(now.toString());
        }

        portfolio.setDateCreated(now);
        portfolio.setDateChanged(now);
        portfolio.setCreatedBy(theReporterUserId);
        portfolio.setOrgId(orgId);
        portfolio.setWorkflPfStatusId(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
        portfolio.setPortfolioState(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
        portfolio.setSignerAreOrdered(Boolean.FALSE);
        portfolio.setNoteEdit(Boolean.TRUE);
        portfolio.setDepartmentEdit(Boolean.FALSE);

        // get a 32 byte array
        byte[] salt = OAuthTokenService.generateBytes(32);
        // The transaction ID consists of random letters and digits followed by the org ID, the
        // user ID and the creation time in milliseconds, joined by dashes.
        portfolio.setTransactionId(new String(salt, StandardCharsets.UTF_8) + "-" + orgId + "-" + theReporterUserId + "-" + now.getTime());

        return portfolio;
    } // createPortfolio

    /**
     * Returns true, if it is COMPLETED
     *
     * @param portfolio the portfolio which should be checked if it has been completed
     * @return true, if and only if the portfolio has the status ID 7
     */
    public static boolean isCompleted(WorkflPortfolio portfolio)
    {
        return hasState(portfolio, 7);
    } // isCompleted

    /**
     * Check if the portfolio is in state IN_PROGRESS.
     *
     * @param portfolio workflow portfolio to be checked
     * @return the return value is true if the portfolio is in progress
     */
    public static boolean isInProgress(WorkflPortfolio portfolio)
    {
        return hasState(portfolio, 2);
    } // isInProgress

    /**
     * Check if the portfolio is in state NEW
     *
     * @param portfolio workflow portfolio to be checked
     * @return true, if and only if the portfolio has not been started
     */
    public static boolean isNotStarted(WorkflPortfolio portfolio)
    {
        return hasState(portfolio, 1);
    } // isNew

    /**
     * Checks if the portfolio has one of the end status IDs 10, 43, 47 or 44.
     *
     * @param portfolio the portfolio to check
     * @return true if and only if the portfolio has one of these status IDs
     */
    public static boolean isEndState(WorkflPortfolio portfolio)
    {
        return hasState(portfolio, 10)
                || hasState(portfolio, 43)
                || hasState(portfolio, 47)
                || hasState(portfolio, 44);
    } // isEndState

    private static boolean hasState(WorkflPortfolio portfolio, int state)
    {
        // A null portfolio or a null status ID never matches, so every is... check returns false
        // for them.
        if (portfolio == null || portfolio.getWorkflPfStatusId() == null)
            return false;
        return portfolio.getWorkflPfStatusId().intValue() == state;
    } // hasState

    /**
     * A workflow portfolio is initiated if it is not in state NEW and its starter is set.
     *
     * @param portfolio the portfolio to check if it is initiated
     * @return true if the portfolio has been initiated, false otherwise
     */
    public static boolean isInitiated(WorkflPortfolio portfolio)
    {
        if (portfolio == null)
            return false;
        // A portfolio with a null status ID counts as started here, so only startedBy decides the
        // result.
        return !isNotStarted(portfolio) && portfolio.getStartedBy() != null;
    } // isInitiated

} // class WorkflowPortfolioService2
