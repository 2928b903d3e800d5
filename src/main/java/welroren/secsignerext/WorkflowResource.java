/*
 * Handles portal requests about workflow templates and portfolios. GET lists templates, or
 * templates that have portfolios in a given status, returns one template's details, or reads a
 * template's signature annotation options. POST creates a portfolio, either ad hoc or from a
 * template, and starts it; it also resubmits a cloned portfolio or saves a template's annotation
 * options. Creation runs resolvePortfolioId, then createAdhocPortfolio or
 * createPortfolioFromTemplate, then startPortfolio or a state update. Annotation options are saved
 * and read with null user and portfolio IDs.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;

public class WorkflowResource extends AbstractWorkflowPortfolioPreparer {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Under a 'WfPfAnnotOptions' segment, the 'templateid' parameter, held in orgId, is the
        // template ID and 'SigAnnot' picks one annotation; without 'SigAnnot', all stored options
        // for the template are listed.
        if (hasPathSegment("WfPfAnnotOptions")) {
            Long reference = getLongParameter("SigAnnot");
            Long orgId = getLongParameter("templateid");
            if (reference == null) {
                responseData = listAnnotationOptions(orgId, requestContext, conn);
                return;
            } else {
                responseData = getAnnotationOptions(orgId, reference, requestContext, conn);
                return;
            }
        }
        // With no segment, templates are listed; one segment is read as a numeric template ID;
        // deeper paths are bad requests.
        switch (getPathSegmentCount()) {
            case 0:
                responseData = listWorkflowTemplates(requestContext, conn);
                return;
            case 1:
                responseData = getTemplateDetails(getPathSegmentAsLong(0), requestContext, conn);
                return;
            default:
                throw badRequest();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Resubmission takes the portfolio ID from segment 0 and leaves responseData unset.
        if(hasPathSegment("Resubmission")) {
            Long portfolioId = getPathSegmentAsLong(0);
            resubmit(portfolioId, requestContext, conn);
            return;
        }
        if (hasPathSegment("WfPfAnnotOptions")) {
            // The argument order passes the 'templateid' value as the template ID and the
            // 'SigAnnot' value as the annotation ID, the same mapping doGet uses.
            Long orgId = getLongParameter("SigAnnot");
            Long sigAnnotId = getLongParameter("templateid");
            responseData = updateAnnotationOptions(sigAnnotId, orgId, requestContext, conn);
            return;
        }

        final Long expectedPortfolioId = getLongParameter("portfolioid");
        final Long expectedStepId = getLongParameter("workflowstepid");

        // Segment 0 names a template by numeric ID or shortname; when it is 'Start', there is no
        // template. The permission follows from this. 'Start' without a template needs
        // startWorkflow, 'Start' with a template needs startWorkflowFromTemplate, and any other
        // create needs createWorkflow.
        final WorkflowTemplate template = findWorkflowTemplate(requestContext, conn);
        if (hasPathSegment("Start")) {
            requirePermission(template == null ? "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
                    : "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate");
        } else {
            requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow");
        }

        final Long workflowTemplateId = template != null ? template.getId() : null;
        // The portfolio ID is resolved before anything is created, and the same ID is then used
        // for creation, for starting and for the response.
        final Long portfolioId = resolvePortfolioId(workflowTemplateId, expectedPortfolioId, expectedStepId, null, Boolean.FALSE, getParameters(), requestContext, conn);
        // The default acting user is a ContactRecord holding only the session user's ID. Only in
        // the template branch does a ContactSignerSession replace it with its own contact.
        ContactRecord record = new ContactRecord();
        record.setUserId(getUserId().getId());
        AuthContext user = new AuthContext(record);
        if (template == null) {
            createAdhocPortfolio(portfolioId, expectedPortfolioId, expectedStepId, false, getParameters(), user, requestContext, conn);
        } else {
            if(session instanceof ContactSignerSession) {
                user = ((ContactSignerSession) session).getContact();
            }
            createPortfolioFromTemplate(workflowTemplateId, portfolioId, expectedPortfolioId, expectedStepId, user, getParameters(), requestContext, conn);
        }

        try {
            // With 'Start', the portfolio is started with the request's 'forms' list. Without it,
            // the portfolio is looked up and its state is updated with a history entry for
            // PORTFOLIO_STARTED.
            if (hasPathSegment("Start")) {
                startPortfolio(portfolioId, MapUtil.getList(getParameters(), "forms"), requestContext, conn);
            } else {
                WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
                ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, null, HistoryEntry.forCode(PortfolioState.PORTFOLIO_STARTED.getStateId()));
            }
        } catch(ServiceException e) {
            // Only error code 4037 is rewrapped, with a localized message and the original
            // exception as cause; any other ServiceException is rethrown unchanged.
            if(e.getErrorCode() == 4037) {
                Logger.error("The workflow cannot be created/started since uploaded documents have disappeared");
                String message = localize("80000799");
                throw new ServiceException(message, e);
            }
            throw e;
        }

        responseData = ServiceLocator.getInstance().getPortfolioService().getPortfoliosByIds(Set.of(portfolioId));
    }

    private final void resubmit(@NotNull Long portfolioId, RequestContext requestContext, Connection conn) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolioId, "Cannot resubmit portfolio. Given portfolio ID must not be null.");
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow");

        final WorkflPortfolio createPortfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
        if(createPortfolio == null) {
            throw new WorkflowException("The portfolio with ID " + portfolioId + " doesn't exist.", 403);
        }
        // Only a portfolio that exists and is still in PORTFOLIO_CREATED state can be resubmitted;
        // anything else gets 403.
        if(createPortfolio.getWorkflPfStatusId() != PortfolioState.PORTFOLIO_CREATED.getStateId()) {
            throw new WorkflowException("The portfolio with ID '" + portfolioId +
                    "' is not in the correct state: only cloned portfolios can be used for resubmission.", 403);
        }

        boolean isRefused = false;
        final String oldPid = getParameter("oldpid");
        // The optional 'oldpid' must name an existing portfolio, and Long.valueOf throws on
        // non-numeric text; it only decides whether the predecessor was refused.
        if(oldPid != null) {
            // Ensure that the old portfolio exists
            if(ServiceLocator.getInstance().getPortfolioService().findPortfolioById(Long.valueOf(oldPid)) == null) {
                throw new ServiceException("No portfolio with ID '" + oldPid + "' found. Resubmission failed.");
            }
            isRefused = ServiceLocator.getInstance().getPortfolioWorkflowHandler().isRefused(Long.valueOf(oldPid));
        }

        // A refused predecessor requires the caller to be manager or creator/starter; without a
        // refusal, an observer also qualifies.
        if(isRefused && !ServiceLocator.getInstance().getWorkflowAccessChecker().isPortfolioManager(createPortfolio)
            && !ServiceLocator.getInstance().getWorkflowAccessChecker().isPortfolioCreatorOrStarter(createPortfolio)) {
            throw new WorkflowException("You don't have permission to use refused portfolio with ID '" +
                    createPortfolio.getId() + "' for resubmission.", 403);
        }

        if(!ServiceLocator.getInstance().getWorkflowAccessChecker().isPortfolioManager(createPortfolio)
            && !ServiceLocator.getInstance().getWorkflowAccessChecker().isPortfolioCreatorOrStarter(createPortfolio)
            && !ServiceLocator.getInstance().getWorkflowAccessChecker().isPortfolioObserver(createPortfolio)) {
            throw new WorkflowException("You don't have permission to use cloned portfolio with ID '" +
                    createPortfolio.getId() + "' for resubmission.", 403);
        }

        // All checks run before createAdhocPortfolio rebuilds the portfolio, here with its boolean
        // argument true and a null user, after which it is started with the request's 'forms'.
        createAdhocPortfolio(portfolioId, getLongParameter("portfolioid"), getLongParameter("workflowstepid"),
                true, getParameters(),null, requestContext, conn);

        startPortfolio(portfolioId, MapUtil.getList(getParameters(), "forms"), requestContext,conn);
    }

    /**
     * Returns null when segment 0 is missing, is 'Start' in any letter case, or is a shortname
     * with no match. A numeric segment such as '17' is fetched through the portfolio service for
     * this org and user. Other text, such as 'invoice', goes to the DAO shortname search, and the
     * first match is used when several exist.
     */
    protected WorkflowTemplate findWorkflowTemplate(RequestContext requestContext, Connection conn) throws SQLException, WorkflowException {
        final String templateIdentifier = getPathSegment(0);
        if (templateIdentifier == null) {
            // workflowTemplateId is not set.
            return null;
        }
        if ("Start".equalsIgnoreCase(templateIdentifier)) {
            // "Start" is not a template identifier to search for.
            return null;
        }
        WorkflowTemplate result;
        if (StringUtils.isNumeric(templateIdentifier)) {
            result = ServiceLocator.getInstance().getWorkflowPortfolioService().findTemplate(Long.valueOf(templateIdentifier), getOrgId(), getUserId().getId());
            Logger.info("Found workflow with shortname '" + result.getShortName() + "' and ID '" + result.getId() + "'.");
            return result;
        } else {
            final List<WorkflowTemplate> templateList = DaoFactory.getDao(WorkflowTemplateDao.class)
                    .findByShortname(templateIdentifier, Boolean.TRUE, getOrgId(), conn);
            if (!templateList.isEmpty()) {
                result = templateList.get(0);
                Logger.info("Found workflow with shortname '" + result.getShortName() + "' and ID '" + result.getId() + "'.");
                return result;
            } else {
                // No entry found for this shortname.
                return null;
            }
        }
    }

    /**
     * Template rights are checked first; an annotation that is missing or explicitly disabled is
     * refused, while a null enabled value passes.
     */
    private final Map<String, Object> updateAnnotationOptions(@NotNull Long templateId, @NotNull Long sigAnnotId,
                                                              RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");
        final Map<String, Object> result = new HashMap<>();
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRights(templateId, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

        final SigAnnotation annotation = ServiceLocator.getInstance().getSignatureConfigUtil()
                .findSignatureAnnotation(sigAnnotId, getOrgId());
        if (annotation == null || Boolean.FALSE.equals(annotation.isEnabled())) {
            throw new ServiceException("Cannot set annotation options for signature annotation ID '" +
                    sigAnnotId + "': not allowed.");
        }

        final String param_showname = getParameter("showname");
        // Only the presence of 'showname' is tested, so showname=false still saves, while an
        // absent 'showname' returns the empty map without saving.
        if (param_showname == null) {
            Logger.info("Given workflow-wide annotation settings are null.");
            Logger.info("No update will be performed.");
            return result;
        }

        // Boolean.parseBoolean is true only for 'true' in any case, so a missing or misspelt
        // showdate or showreason is saved as false; reason may be null.
        final boolean showname = Boolean.parseBoolean(getParameter("showname"));
        final boolean showdate = Boolean.parseBoolean(getParameter("showdate"));
        final boolean showreason = Boolean.parseBoolean(getParameter("showreason"));
        final String reason = getParameter("reason");

        WfPfAnnotOptions options = new WfPfAnnotOptions();
        options.setSigAnnotationId(sigAnnotId);
        options.setShowName(Boolean.valueOf(showname));
        options.setShowDate(Boolean.valueOf(showdate));
        options.setShowReason(Boolean.valueOf(showreason));
        options.setReason(reason);

        try {
            final AnnotationOptionsDao dao = DaoFactory.getDao(AnnotationOptionsDao.class);
            final Long userId = null;
            final Long portfolioId = null;
            // Null user and portfolio IDs with the template ID are the same keys
            // listAnnotationOptions and getAnnotationOptions use to read the options back.
            dao.saveOptions(options, userId, portfolioId, templateId, conn);
        } catch (ValidationException ve) {
            throw newException("Cannot update annotation options for workflow template ID '" + templateId + "' and sigannot ID '" +
                    sigAnnotId + "'.", ve);
        }

        // The result map is never filled, so callers get an empty map back.
        return result;
    }


    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        throw methodNotAllowed();
    }


    /**
     * When no options are stored, an immutable empty map is returned; otherwise the list sits
     * under 'annotationOptions'.
     */
    private final Map<String, Object> listAnnotationOptions(@NotNull Long templateId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRights(templateId,
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows");

        final AnnotationOptionsDao dao = DaoFactory.getDao(AnnotationOptionsDao.class);
        final Long userId = null;
        final Long portfolioId = null;
        final List<WfPfAnnotOptions> options = dao.findOptions(userId, templateId, portfolioId, conn);
        if (options.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, Object> map = new HashMap<>();
        map.put("annotationOptions", options);
        return map;
    }

    /**
     * Without a template-level entry for the annotation, the annotation's own settings are
     * returned, or a 404 if the annotation does not exist. With such an entry, exactly one is
     * expected, and more than one gives a 404. Both branches return the keys showname, showdate,
     * showreason and reason, so callers see one shape.
     */
    private final Map<String, Object> getAnnotationOptions(@NotNull Long templateId, @NotNull Long sigAnnotId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        Objects.requireNonNull(sigAnnotId, "Signature annotation ID must not be null.");
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRights(templateId,
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows");

        final AnnotationOptionsDao dao = DaoFactory.getDao(AnnotationOptionsDao.class);
        final Long userId = null;
        final Long portfolioId = null;
        final List<WfPfAnnotOptions> allOptions = dao.findOptions(userId, templateId, portfolioId, conn);
        if (allOptions.stream().noneMatch(o -> o.getSigAnnotationId().equals(sigAnnotId))) {
            // no workflow-wide options have been defined for this annotation: return settings from signature annotation
            final SigAnnotation annotation = ServiceLocator.getInstance().getSignatureConfigUtil().findSignatureAnnotation(sigAnnotId, getOrgId());
            if (annotation == null) {
                throw new WorkflowException("Cannot find signature annotation with ID '" + sigAnnotId + "'.",
                        404);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("showname", annotation.getShowName());
            result.put("showdate", annotation.getShowDate());
            result.put("showreason", annotation.getShowReason());
            result.put("reason", annotation.getReason());

            return result;
        } else {
            final List<WfPfAnnotOptions> options = allOptions.stream()
                    .filter(o -> o.getSigAnnotationId().equals(sigAnnotId))
                    .collect(Collectors.toList());
            if (options.size() > 1) {
                throw new WorkflowException("Expected to find one entry of annotation options for workflow template ID '"
                        + templateId + "' and sigannot ID '" + sigAnnotId + "', but found " + options.size() + ".", 404);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("showname", options.get(0).getShowName());
            result.put("showdate", options.get(0).getShowDate());
            result.put("showreason", options.get(0).getShowReason());
            result.put("reason", options.get(0).getReason());

            return result;
        }
    }


    private final Map<String, Object> getTemplateDetails(Long templateId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRights(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
        // The template is loaded for this org and user and converted with AbstractDao.toMap.
        return AbstractDao.toMap(ServiceLocator.getInstance().getWorkflowPortfolioService().findTemplate(templateId, getOrgId(), getUserId().getId()));
    }

    private final Map<String, Object> listWorkflowTemplates(RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
        // A 'portfoliostatus' parameter switches to the reviewer listing; it goes through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException. Without it, the
        // org's non-deleted templates are returned keyed by ID string, e.g. template 17 under
        // "17".
        if (hasParameter("portfoliostatus")) {
            requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList");
            String let = this.getParameter("portfoliostatus");
            int wpidis = Integer.parseInt(let);
            return listWorkflowsByStatus(wpidis, getOrgId(), requestContext,conn);
        } else {
            requirePermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");
            WorkflowTemplate pattern = new WorkflowTemplate();
            pattern.setDeleted(Boolean.FALSE);
            pattern.setOrgId(getOrgId());
            final WorkflowTemplateDao repo = DaoFactory.getDao(WorkflowTemplateDao.class);
            List<WorkflowTemplate> templates = repo.findByExample(pattern, conn);
            Map<String, Object> result = new HashMap<>();
            for (WorkflowTemplate template : templates) {
                result.put(template.getId().toString(), AbstractDao.toMap(template));
            }
            return result;
        }
    }

    /**
     * Builds a query by example for the org's non-deleted templates whose workflowTemplateId is
     * among the WorkflPortfolio rows with the requested status and org. parent, with only
     * workflowTemplateId set, is given as the select-list pattern. Each template's map gets the
     * requested status under 'workflpfstatusid' before being keyed by its ID string.
     */
    private final Map<String, Object> listWorkflowsByStatus(int wpidis, Long orgId, RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
        Integer workflPfStatusId = wpidis;
        WorkflPortfolio parent = new WorkflPortfolio();
        parent.setWorkflowTemplateId(1L);
        WorkflPortfolio pattern = new WorkflPortfolio();
        pattern.setWorkflPfStatusId(workflPfStatusId);
        pattern.setOrgId(orgId);
        pattern.setSelectListPattern(parent);
        pattern.setTableName("WorkflPortfolio");
        WorkflowTemplate qbe = new WorkflowTemplate();
        qbe.setDeleted(Boolean.FALSE);
        qbe.setOrgId(orgId);
        try {
            // 12 selects the IN criterion
            qbe.addCondition("workflowTemplateId", Entity.IN, pattern);
        } catch (ValidationException e) {
            // The ValidationException is rewrapped as a WorkflowException carrying its message and
            // cause.
            throw new WorkflowException("Cannot set QBEPattern.IN in workflow pattern: " + e.getMessage(), e);
        }

        final WorkflowTemplateDao repo = DaoFactory.getDao(WorkflowTemplateDao.class);
        List<WorkflowTemplate> templates = repo.findByExample(qbe, conn);
        Map<String, Object> result = new HashMap<>();
        for (WorkflowTemplate template : templates) {
            Map<String, Object> map = AbstractDao.toMap(template);
            map.put("workflpfstatusid", workflPfStatusId);
            result.put(template.getId().toString(), map);
        }
        return result;
    }
}
