/*
 * Serves workflow collections, which are groups of portfolio and workflow-step pairs that a user
 * signs together. GET returns details for every configured collection, for one collection named in
 * the path, or signer details for each pair in a collection. The processed and pending flags
 * filter both collections and their entries. POST takes a list of items that each name a portfolio
 * and a step. It checks that the caller signs every step and that all items resolve to one
 * collection, then runs each item's action; completed steps are moved on together at the end, and
 * remote-signature actions are gathered into a single remote process. DELETE removes one pair and
 * reports the next pair left in the collection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflActionType.ActionKind;

public class WorkflowCollectionService extends ExternalSignWorkflow
{

    /**
     * Limits this endpoint to the portal session types given by the shared base-class constant.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
    {
        // When the PortfolioDetails parameter is present it takes precedence, so the
        // processed/pending flags and the path-segment checks below are never evaluated.
        if (this.hasParameter("PortfolioDetails"))
            getCollectionPortfolioDetails();
        else
        {

            boolean processedOnly = MapUtil.hasFlag(getParameters(), "processed");
            boolean pendingOnly = MapUtil.hasFlag(getParameters(), "pending");

            // Both filters together could only ever select nothing, so the request is rejected
            // with 400 instead of returning an empty answer.
            if (processedOnly && pendingOnly)
                throw new WorkflowException("Cannot filter workflow portfolios in collection because " +
                        "processed only and pending only are both true and will always result in an empty list."
                        , 400);

            // With no path segment, every collection is listed under its name. Filtering happens
            // at collection level here (processed-only drops collections that still have pending
            // workflows, pending-only drops those with none) and again per entry inside
            // buildCollectionDetails.
            if (getPathSegmentCount() == 0)
            {
                for (SigningRequirement collection : ServiceLocator.getInstance().getSignerConfigSupplier()
                        .getSignerConfig().getCollectionsByName().values())
                {

                    if (processedOnly)
                    {
                        if (collection.isPendingWorkflows())
                            continue;
                    } else if (pendingOnly)
                    {
                        if (!collection.isPendingWorkflows())
                            continue;
                    }

                    // This branch adds entries to responseData, whereas the single-collection
                    // branch replaces responseData with the details map. The two response shapes
                    // therefore differ: name to details here, details at top level there.
                    responseData.put(collection.getName(), buildCollectionDetails(collection, processedOnly, pendingOnly,
                            requestContext, connection));
                }
            } else if (getPathSegmentCount() == 1)
            {
                SigningRequirement collection = ServiceLocator.getInstance().getSignerConfigSupplier()
                        .getSignerConfig().getCollection(getPathSegment(0));
                // An unknown collection name in the path is reported as not found rather than as
                // an empty result.
                if (collection == null)
                    throw notFound("WorkflowCollection", getPathSegment(0));
                responseData = buildCollectionDetails(collection, processedOnly, pendingOnly, requestContext, connection);
            } else
                throw unknownEndpoint();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException,
            WorkflowException
    {
        Long userId = getCurrentUserId();
        WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
        // Holds one result map per item that actually ran an action; it is returned as "list" only
        // when no remote signature was collected.
        List itemResults = new ArrayList();
        LinkedList<HashEntry> remoteSignatures = new LinkedList<HashEntry>();
        WorkflowCollectionManager manager = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig();
        // Overwritten by every item that runs an action, so the value handed to
        // createRemoteSignatureProcess is that of the last such item.
        int actionType = -1;
        // Set by the first item whose pair resolves to a collection; every later item must resolve
        // to a collection with the same name.
        SigningRequirement collection = null;

        List<Map<String, Object>> items = getBodyList();
        // Only this first body item is passed to createRemoteSignatureProcess, whatever the later
        // items contain.
        Map firstItem = CollectionUtil.getFirst(items);
        // Portfolios whose step is complete in this request. They are advanced by one
        // moveToNextSteps call after the loop, so an item that throws part way through stops the
        // move for every item.
        List stepResults = new ArrayList();

        for (Map<String, Object> item : items)
        {
            Long portfolioId = MapUtil.getLong(item, "pid");
            Long workflowStepId = MapUtil.getLong(item, "sid");

            // Both ids are required before anything is loaded; either one missing gives 400.
            if (portfolioId == null)
                throw new WorkflowException("Cannot sign portfolio in workflow collection. " +
                        "The portfolio id is not provided.", 400);
            if (workflowStepId == null)
                throw new WorkflowException("Cannot sign portfolio in workflow collection. " +
                        "The workflow portfolio step id is not provided.", 400);

            WorkflPortfolio portfolio = loadPortfolio(portfolioId);
            WorkflPfStep step = loadStep(workflowStepId);

            // The signer check runs before the collection and state checks, so a caller who is not
            // a signer of the pair always gets 403.
            if (ServiceLocator.getInstance().getPortfolioStepService().findStepSigner(portfolio, step, userId) == null)
                throw new WorkflowException("Cannot sign portfolio in workflow collection. The user is not signer of " +
                        "the workflow portfolio and step.", 403);

            // While collection is still null each item simply assigns its lookup. Example: item 1
            // resolves to null, item 2 to A, item 3 must then resolve to A. Item 1 still fails
            // below with 403 unless it is ignored or not allowed.
            if (collection == null)
                collection = manager.findCollection(portfolioId, workflowStepId);
            else
            {
                SigningRequirement c2 = manager.findCollection(portfolioId, workflowStepId);
                if (c2 == null || !collection.getName().equals(c2.getName()))
                    throw new WorkflowException("Cannot sign portfolio in workflow collection. " +
                            "The workflow portfolios belong to different workflow collections.", 403);
            }

            // The finished-portfolio check and the processed-step check run for every item,
            // including those later skipped through the ignore flag.
            if (PortfolioStateUtil.isFinished(portfolio.getPortfolioState().intValue()))
                throw new WorkflowException("Cannot sign portfolio with ID '" + portfolio.getId() + "' " +
                        "in workflow step with ID '" + step.getId() + "' in workflow collection as the workflow " +
                        "portfolios is already finished or in an end state.", 500);

            if (BooleanUtil.isTrue(step.getProcessed()))
                throw new WorkflowException("Cannot sign portfolio with ID '" + portfolio.getId() + "' " +
                        "in workflow step with ID '" + step.getId() + "' in workflow collection as the workflow " +
                        "step was already processed.", 500);

            // Items flagged "ignore", or whose step is not allowed for the user, pass the checks
            // above but run no action and add no entry to itemResults.
            if (!MapUtil.hasFlag(item, "ignore") && ServiceLocator.getInstance().getPortfolioStepService().isStepAllowed(portfolio, userId, step))
            {
                if (collection == null)
                    throw new WorkflowException("Cannot sign portfolio in workflow collection. " +
                            "The workflow portfolio does not belong to a workflow collection.", 403);
                // An action configured on the collection overrides the action type of the step
                // itself.
                Long actionId = collection.getWorkflowAction() != null
                        ? collection.getWorkflowAction()
                        : ServiceLocator.getInstance().getPortfolioStepService().getActionTypeId(step.getWorkflowActionId());

                Logger.info("Sign portfolio with id '" + portfolio.getId() + "' in step '" +
                        step.getId() + "' in workflow collection with ID '" + collection.getName() +
                        "' for workflow action '" + ActionCodeUtil.getActionTypeName(actionId.intValue()) + "'.");

                // Uploaded documents are validated before any form data is written for this item.
                validateUploadDocuments(portfolio, step, requestContext, connection);

                List forms = MapUtil.getList(item, "forms");
                Map filledForms = MapUtil.getValue(item, "filledForms", Map.class);
                FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
                try
                {
                    // Form updates are applied before the action runs. Any of the listed failures
                    // is rewrapped as a WorkflowException that names the portfolio id.
                    formFieldUpdater.updateForms(step, portfolio, null, DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, connection),
                            forms, filledForms, false, false, true, getLanguage(), getLocale(), getDefaultMode(), getLanguage());
                } catch (SQLException | ServiceException | WorkflowException | SecSignException exp)
                {
                    throw new WorkflowException("Error while updating forms for portfolio " + portfolioId + " Reason: " +
                            exp.getLocalizedMessage(), exp);
                }
                // Filled form values are additionally converted to a mapping and written into the
                // form fields, honouring the portfolio's ordered-signer setting.
                if (!MapUtil.isEmpty(filledForms))
                {
                    FormMapping mapping = formFieldUpdater.toFormMapping(filledForms);
                    formFieldUpdater.updateFormFields(portfolio, true, BooleanUtil.isTrue(
                            portfolio.getSignerAreOrdered()), false, false, mapping, getLanguage(), step);
                }

                // The result map is registered before the switch so that whatever the handlers put
                // into it appears in the response; for remote action types it stays empty.
                Map itemResult = new HashMap();
                itemResults.add(itemResult);
                WorkflPfStep pStep = step;
                actionType = actionId.intValue();
                // Sealing is decided from the org's workflow configuration together with the
                // portfolio. A timestamp token is requested when the configuration allows
                // placeholders or the item carries the createtsp flag.
                boolean checkSeal = WorkflowConfigService2.shallSeal(conf, portfolio);
                boolean createTimeStampToken = BooleanUtil.isTrue(conf.getAllowPlaceHolder()) || MapUtil.hasFlag(item, "createtsp");
                Long softSignUnitId = MapUtil.getLong(item, "softsignunit");
                Long sealConfigId = MapUtil.getLong(item, "sealconfigid");
                // Action ids fall into groups by handling: completed at once (1, 20, 22, 23),
                // simple signatures (2, 24), local signature process (3, 4, 5, 19), and remote
                // documents (8, 9, 17, 18). Any other id gives 500.
                switch (actionType)
                {
                    case 1:
                    {
                        // This action completes the step without producing any signature data.
                        stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    case 2:
                    case 24:
                    {
                        Map result = createSimpleSignatures(portfolio, pStep, actionType, item, requestContext, connection);
                        itemResult.putAll(result);
                        // Only a "SIGNED" state, compared ignoring case, moves the step on; any
                        // other state is still reported in the item result but leaves the step
                        // where it is.
                        if ("SIGNED".equalsIgnoreCase((String)result.get("signaturestate")))
                            stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    case 3:
                    case 4:
                    case 5:
                    case 19:
                    {
                        // The timestamp flag passed here is true only when the action id equals
                        // the TIMESTAMP kind's id.
                        itemResult.putAll(createLocalSignatureProcess(portfolio, pStep, actionType, softSignUnitId,
                                sealConfigId, createTimeStampToken, actionType == ActionKind.TIMESTAMP.getId(), checkSeal, item, requestContext,
                                connection).getResults());
                        if ("SIGNED".equalsIgnoreCase(MapUtil.getString(itemResult, "signaturestate")))
                            stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    case 8:
                    case 9:
                    case 17:
                    case 18:
                    {
                        // Remote actions only collect documents at this point; these items never
                        // join stepResults and are handled by the single remote process after the
                        // loop.
                        remoteSignatures.addAll(collectDocumentsToSign(portfolio, pStep, collection, checkSeal, actionType,
                                item, requestContext, connection));
                        break;
                    }

                    case 20:
                    {
                        // Each of these licence-gated actions fails with 500 when the request's
                        // licence lacks the matching feature.
                        if (!requestContext.getLicence().hasFormEditor())
                            throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                        // Forms are filled on the portfolio's documents before the step is marked
                        // complete.
                        fillFormOnDocuments(portfolio, (WorkflowStep) step, requestContext, connection);
                        stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    case 22:
                    {
                        if (!requestContext.getLicence().hasUploadDocuments())
                            throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                        stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    case 23:
                    {
                        if (!requestContext.getLicence().hasCheckDocuments())
                            throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                        stepResults.add(ProcessedPortfolio.create(portfolio, pStep, itemResult));
                        break;
                    }

                    default:
                        throw new WorkflowException("Unknown workflow action type " + ActionCodeUtil.getActionTypeName(actionType), 500);
                }
            }

        }


        // The lookup runs for every item, including ignored ones, so this error only occurs when
        // no item resolved to a collection.
        if (collection == null)
            throw new WorkflowException("Cannot sign workflow collection. Could not find a workflow collection for portfolios.");

        if (!stepResults.isEmpty())
        {
            moveToNextSteps(stepResults, null, requestContext, connection);
        }

        // When remote signatures were collected, responseData is replaced by the remote process
        // result and itemResults is not returned.
        if (!remoteSignatures.isEmpty())
        {
            responseData = createRemoteSignatureProcess(remoteSignatures, firstItem, actionType, requestContext,
                    connection);
        } else
            responseData.put("list", itemResults);
    }


    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException
    {
        // The collection id comes from the first path segment, and the pair from the Portfolio and
        // WorkflowStep values; all three are required, otherwise 400.
        WorkflowCollectionManager manager = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig();
        String collectionId = getPathSegment(0);
        Long portfolioId = getLongValue("Portfolio");
        Long workflowStepId = getLongValue("WorkflowStep");

        if (collectionId != null && portfolioId != null && workflowStepId != null)
        {
            manager.removeFromCollection(collectionId, portfolioId, workflowStepId);

            // Return the portfolio and workflow step ID of the next workflow of the collection if there is one.
            SigningRequirement c = manager.getCollection(collectionId);
            // A collection that cannot be found after the removal is only logged, and the response
            // then carries no next ids.
            if (c == null)
                Logger.warn("No collection found with collectionID: '" + collectionId + "'. Cannot return next " +
                        "workflow in collection.");
            else
            {
                Set<EntityKey> ids = c.getEntityKeys();
                if (ids.isEmpty())
                    Logger.info("No more workflows in collection with collectionID: '" + collectionId + "'.");
                else
                {
                    // The "next" pair is whichever key the set's iterator yields first, so its
                    // choice follows the iteration order of the set returned by getEntityKeys.
                    EntityKey nextIds = ids.iterator().next();
                    responseData.put("nextpid", nextIds.getFirstId());
                    responseData.put("nextsid", nextIds.getSecondId());
                }
            }
        } else
            throw new WorkflowException("Cannot remove workflow from collection. Missing required parameters.",
                    400);
    }

    /**
     * Returns signer information for every pair in the collection named by the first path segment,
     * after an authorization check on each pair.
     */
    private final void getCollectionPortfolioDetails() throws ServiceException, WorkflowException, SQLException
    {
        String collectionId = getPathSegment(0);

        if (collectionId == null)
            throw new ServiceException("Cannot get details for portfolios in workflow collection. No collectionID sent.");

        SigningRequirement c = ServiceLocator.getInstance().getSignerConfigSupplier()
                .getSignerConfig().getCollection(collectionId);

        // Both an unknown collection and an empty one are reported with the same ServiceException.
        if (c == null || c.isEmpty())
            throw new ServiceException("Cannot get details for portfolios in workflow collection. " +
                    "Either no collection with collectionID: '" + collectionId
                    + "' or collection is empty.");

        // Keyed by portfolio id only, so two pairs with the same portfolio and different steps
        // leave just the last one put.
        Map<Long, Object> details = new HashMap<Long, Object>();
        for (EntityKey id : c.getEntityKeys())
        {
            Long portfolioId = id.getFirstId();
            Long stepId = id.getSecondId();
            // A failed authorization for any one pair aborts the whole response.
            checkAuthorization(portfolioId, stepId,
                    "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
            details.put(portfolioId, ServiceLocator.getInstance().getPortfolioService()
                    .getPortfolioSignerInfo(portfolioId, stepId));
        }
        responseData.put("portfolios", details);
    }

    /**
     * Builds one collection's summary plus two parallel lists per entry: bare ids under "ids" and
     * richer portfolio info under "info". Entries are filtered by the same processed/pending flags
     * as the collections.
     */
    private final Map<String, Object> buildCollectionDetails(SigningRequirement c, boolean processedOnly,
                                                             boolean pendingOnly, RequestContext requestContext,
                                                             Connection connection) throws SQLException, WorkflowException, ServiceException
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("workflowaction", c.getWorkflowAction());
        m.put("pendingworkflows", c.isPendingWorkflows());
        m.put("empty", c.isEmpty());
        m.put("maxcapacity", c.getMaxCapacity());
        m.put("datecreated", c.getDateCreated());
        Collection<SigningRequirement.CollectionEntry> entries = c.getEntries();
        List<Map> ids = new ArrayList<Map>(entries.size());
        List<Map> info = new ArrayList<Map>(entries.size());

        for (SigningRequirement.CollectionEntry entry : entries)
        {
            if (processedOnly)
            {
                if (!entry.isProcessed())
                    continue;
            } else if (pendingOnly)
            {
                if (entry.isProcessed())
                    continue;
            }

            Map<String, Object> idsInfo = new HashMap<String, Object>();
            idsInfo.put("portfolioid", entry.getPortfolioId());
            idsInfo.put("stepid", entry.getStepId());
            ids.add(idsInfo);
            Map<String, Object> portfolioInfo = new HashMap<String, Object>();
            portfolioInfo.put("portfolioid", entry.getPortfolioId());
            portfolioInfo.put("portfolioname", entry.getPortfolioName());
            portfolioInfo.put("stepid", entry.getStepId());
            portfolioInfo.put("processed", entry.isProcessed());
            // Each entry loads its portfolio and step and creates its own DocumentDao, so the cost
            // grows with the number of entries.
            WorkflPortfolio portfolio = loadPortfolio(entry.getPortfolioId());
            WorkflPfStep step = loadStep(entry.getStepId());
            DocumentDao documentDao = new DocumentDao(requestContext, getDatabase());
            List documents = documentDao.findByPortfolio(portfolio.getId(), false, connection);

            // Document names are added only when the portfolio has documents; they come from the
            // documents the archive downloader lists for that step.
            if (CollectionUtil.isNotEmpty(documents))
            {
                List<SignableDocument> docsToSign = ArchiveDownloader.getDocumentList(documents, portfolio, step.getId(),
                        true, false, requestContext, connection);

                portfolioInfo.put("documents", docsToSign.stream()
                        .map(SignableDocument::getDocumentName)
                        .collect(Collectors.toList()));
            }


            info.add(portfolioInfo);
        }
        m.put("ids", ids);
        m.put("info", info);
        // "size" is the collection's own size, not the number of entries left after filtering.
        m.put("size", c.getSize());

        return m;
    }
}
