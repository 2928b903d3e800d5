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
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;

public class WorkflowResource extends AbstractWorkflowPortfolioPreparer {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        if (matchesResource("WfPfAnnotOptions")) {
            Long reference = getLongAttribute("SigAnnot");
            Long orgId = getLongParameter("templateid");
            if (reference == null) {
                responseData = listAnnotationOptions(orgId, requestContext, conn);
                return;
            } else {
                responseData = getAnnotationOptions(orgId, reference, requestContext, conn);
                return;
            }
        }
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
        if(matchesResource("Resubmission")) {
            Long portfolioId = getPathSegmentAsLong(0);
            resubmit(portfolioId, requestContext, conn);
            return;
        }
        if (matchesResource("WfPfAnnotOptions")) {
            Long orgId = getLongAttribute("SigAnnot");
            Long sigAnnotId = getLongParameter("templateid");
            responseData = updateAnnotationOptions(sigAnnotId, orgId, requestContext, conn);
            return;
        }

        final Long expectedPortfolioId = getPortfolioParam();
        final Long expectedStepId = getStepParam();

        final WorkflowTemplate template = findWorkflowTemplate(requestContext, conn);

        final Long workflowTemplateId = template != null ? template.getId() : null;
        final Long portfolioId = resolvePortfolioId(workflowTemplateId, expectedPortfolioId, expectedStepId, null, Boolean.FALSE, getParameters(), requestContext, conn);
        User user = new User(getUserId());
        if (template == null) {
            createAdhocPortfolio(portfolioId, expectedPortfolioId, expectedStepId, false, getParameters(), user, requestContext, conn);
        } else {
            if(session instanceof ContactSignerSession) {
                user = ((ContactSignerSession) session).getContact();
            }
            createPortfolioFromTemplate(workflowTemplateId, portfolioId, expectedPortfolioId, expectedStepId, user, getParameters(), requestContext, conn);
        }

        try {
            if (matchesResource("Start")) {
                startPortfolio(portfolioId, NestedMapUtil.getListValue(getParameters(), "forms"), requestContext, conn);
            } else {
                WorkflPortfolio portfolio = findPortfolio(portfolioId);
                ServiceLocator.getInstance().getPortfolioService().start(portfolio);
            }
        } catch(ServiceException e) {
            if(e.getErrorCode() == 4037) {
                Logger.error("The workflow cannot be created/started since uploaded documents have disappeared");
                String message = localize("80000799");
                throw new ServiceException(message, e);
            }
            throw e;
        }

        responseData = getPortfolioStatus(portfolioId, requestContext, conn);
    }

    private final void resubmit(@NotNull Long portfolioId, RequestContext requestContext, Connection conn) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolioId, "Cannot resubmit portfolio. Given portfolio ID must not be null.");

        final WorkflPortfolio createPortfolio = findPortfolio(portfolioId);
        if(createPortfolio == null) {
            throw new WorkflowException("The portfolio with ID " + portfolioId + " doesn't exist.", 403);
        }
        if(createPortfolio.getWorkflPfStatusId() != 1) {
            throw new WorkflowException("The portfolio with ID '" + portfolioId +
                    "' is not in the correct state: only cloned portfolios can be used for resubmission.", 403);
        }

        boolean isRefused = false;
        final String oldPid = getParameter("oldpid");
        if(oldPid != null) {
            // Ensure that the old portfolio exists
            if(findPortfolio(Long.valueOf(oldPid)) == null) {
                throw new ServiceException("No portfolio with ID '" + oldPid + "' found. Resubmission failed.");
            }
            isRefused = ServiceLocator.getInstance().getPermissionService().isRefused(Long.valueOf(oldPid));
        }

        if(isRefused && !ServiceLocator.getInstance().getPortfolioAccess().canUse(createPortfolio)
            && !ServiceLocator.getInstance().getPortfolioAccess().isOwner(createPortfolio)) {
            throw new WorkflowException("You don't have permission to use refused portfolio with ID '" +
                    createPortfolio.getId() + "' for resubmission.", 403);
        }

        if(!ServiceLocator.getInstance().getPortfolioAccess().canUse(createPortfolio)
            && !ServiceLocator.getInstance().getPortfolioAccess().isOwner(createPortfolio)
            && !ServiceLocator.getInstance().getPortfolioAccess().canAccess(createPortfolio)) {
            throw new WorkflowException("You don't have permission to use cloned portfolio with ID '" +
                    createPortfolio.getId() + "' for resubmission.", 403);
        }

        createAdhocPortfolio(portfolioId, getPortfolioParam(), getStepParam(),
                true, getParameters(),null, requestContext, conn);

        startPortfolio(portfolioId, NestedMapUtil.getListValue(getParameters(), "forms"), requestContext,conn);
    }

    @Override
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
            result = findTemplate(Long.valueOf(templateIdentifier));
            Logger.info("Found workflow with shortname '" + result.getShortName() + "' and ID '" + result.getId() + "'.");
            return result;
        } else {
            final List<WorkflowTemplate> templateList = DaoFactory.getDao(WorkflowTemplateRepo.class)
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

    private final Map<String, Object> updateAnnotationOptions(@NotNull Long templateId, @NotNull Long sigAnnotId,
                                                              RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");
        checkAccess(templateId, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

        final SigAnnotation annotation = ServiceLocator.getInstance().getAnnotationService()
                .findSignatureAnnotation(sigAnnotId, getOrgId());
        if (annotation == null || Boolean.FALSE.equals(annotation.isEnabled())) {
            throw new ServiceException("Cannot set annotation options for signature annotation ID '" +
                    sigAnnotId + "': not allowed.");
        }

        final String param_showname = getParameter("showname");
        if (param_showname == null) {
            Logger.info("Given workflow-wide annotation settings are null.");
            Logger.info("No update will be performed.");
            return result;
        }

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
            dao.saveOptions(options, userId, portfolioId, templateId, conn);
        } catch (ValidationException ve) {
            throw newException("Cannot update annotation options for workflow template ID '" + templateId + "' and sigannot ID '" +
                    sigAnnotId + "'.", ve);
        }

        return result;
    }


    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        throw methodNotAllowed();
    }


    private final Map<String, Object> listAnnotationOptions(@NotNull Long templateId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        checkAccess(templateId,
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

    private final Map<String, Object> getAnnotationOptions(@NotNull Long templateId, @NotNull Long sigAnnotId, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
        Objects.requireNonNull(sigAnnotId, "Signature annotation ID must not be null.");
        checkAccess(templateId,
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows");

        final AnnotationOptionsDao dao = DaoFactory.getDao(AnnotationOptionsDao.class);
        final Long userId = null;
        final Long portfolioId = null;
        final List<WfPfAnnotOptions> allOptions = dao.findOptions(userId, templateId, portfolioId, conn);
        if (allOptions.isEmpty()) {
            // no workflow-wide options have been defined for this workflow: return settings from signature annotation
            final SigAnnotation annotation = ServiceLocator.getInstance().getAnnotationService().findSignatureAnnotation(sigAnnotId, getOrgId());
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
        checkAccess(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
        return buildTemplateMap(findTemplate(templateId), false, requestContext, conn);
    }

    private final Map<String, Object> listWorkflowTemplates(RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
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
            final WorkflowTemplateRepo repo = DaoFactory.getDao(WorkflowTemplateRepo.class);
            List<WorkflowTemplate> templates = repo.findByExample(pattern, conn);
            Map<String, Object> result = new HashMap<>();
            for (WorkflowTemplate template : templates) {
                result.put(template.getId().toString(), buildTemplateMap(template, true, requestContext, conn));
            }
            return result;
        }
    }

    private final Map<String, Object> listWorkflowsByStatus(int wpidis, Long orgId, RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
        Integer workflPfStatusId = wpidis;
        WorkflPortfolio parent = new WorkflPortfolio();
        parent.setWorkflowTemplateId(1L);
        WorkflPortfolio pattern = new WorkflPortfolio();
        pattern.setWorkflPfStatusId(workflPfStatusId);
        pattern.setOrgId(orgId);
        pattern.setParentPortfolio(parent);
        pattern.setTableName("WorkflPortfolio");
        WorkflowTemplate qbe = new WorkflowTemplate();
        qbe.setDeleted(Boolean.FALSE);
        qbe.setOrgId(orgId);
        try {
            // 12 selects the IN criterion
            qbe.addCondition("workflowTemplateId", 12, pattern);
        } catch (ValidationException e) {
            throw new WorkflowException("Cannot set QBEPattern.IN in workflow pattern: " + e.getMessage(), e);
        }

        final WorkflowTemplateRepo repo = DaoFactory.getDao(WorkflowTemplateRepo.class);
        List<WorkflowTemplate> templates = repo.findByExample(qbe, conn);
        Map<String, Object> result = new HashMap<>();
        for (WorkflowTemplate template : templates) {
            Map<String, Object> map = buildTemplateMap(template, true, requestContext, conn);
            map.put("workflpfstatusid", workflPfStatusId);
            result.put(template.getId().toString(), map);
        }
        return result;
    }
}
