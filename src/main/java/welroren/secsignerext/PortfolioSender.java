package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Request-scoped and not a singleton, so each injection gets its own instance.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioSender {

    @Injected
    private PortfolioService portfolioService;

    @Injected
    private WorkflowMailer notificationService;

    /**
     * Sends a portfolio or selected portfolio documents to the recipient
     *
     * @param portfolioId Id of the portfolio to be sent
     * @param stepId The step ID
     * @param request The send portfolio request
     * @throws RestException Implicit errors
     */
    @NotNull
    public void sendPortfolio(@NotNull final Long portfolioId,
            @NotNull final Long stepId,
            @NotNull final SendPortfolioRequest request)
            throws RestException, WorkflowException {

        // Validate mandatory query parameters.
        Objects.requireNonNull(portfolioId, "Send portfolio called without portfolio id");
        // These calls throw NullPointerException; the @NotNull annotations alone do not reject
        // null.
        Objects.requireNonNull(stepId, "Send portfolio called without workflow step id");
        Objects.requireNonNull(request, "Send portfolio called without send portfolio request");
        // An empty recipient is rejected here, before the portfolio is loaded.
        if (StringUtils.isEmpty(request.getRecipient())) {
            throw new RestException("Error while sending portfolio, no recipient given");
        }

        // Load portfolio entity
        WorkflPortfolio portfolio = portfolioService.findPortfolioById(portfolioId);

        // Send email
        notificationService.sendPortfolio(portfolio, stepId, request);
    }
}
