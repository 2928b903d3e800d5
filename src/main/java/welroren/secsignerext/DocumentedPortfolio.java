/*
 * Holds a workflow portfolio together with an optional step, a document list and notification and
 * delivery settings, built through the static create method. The holder only stores these values,
 * and the two settings getters pass the stored value through orDefault.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Unlike the other holders, only the portfolio is required. Step and documents may be null.
 */
public class DocumentedPortfolio {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final List<WorkflDocument> documents;
    private final NotificationSettings notificationSettings;
    private final DeliverySettings deliverySettings;

    /**
     * create only forwards to the protected constructor, so a subclass goes through the same null
     * check on the portfolio.
     */
    public static DocumentedPortfolio create(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents,
                                             NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        return new DocumentedPortfolio(portfolio, step, documents, notificationSettings, deliverySettings);
    }

    protected DocumentedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents,
                                  NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        // A null portfolio fails here with NullPointerException, which lets getPortfolioId call
        // portfolio.getId without a check of its own.
        this.portfolio = Objects.requireNonNull(portfolio, "Cannot create finished portfolio. Workflow portfolio is null.");
        this.step = step;
        // The list is stored as given, so later changes by the caller show up through
        // getDocuments.
        this.documents = documents;
        this.notificationSettings = notificationSettings;
        this.deliverySettings = deliverySettings;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    /**
     * The ids come from AbstractDao rather than from the objects themselves.
     */
    public Long getPortfolioId() {
        return portfolio.getId();
    }

    public WorkflPfStep getStep() {
        return step;
    }

    /**
     * Unlike getPortfolioId, this allows a missing step and returns null for it.
     */
    public Long getStepId() { return step == null ? null : step.getId(); }

    public List<WorkflDocument> getDocuments() {
        return documents;
    }

    @NotNull
    public NotificationSettings getNotificationSettings() {
        // The field may hold null; orDefault runs on every call rather than once in the
        // constructor, so the field itself keeps the null.
        return NotificationSettings.orDefault(notificationSettings);
    }

    @NotNull
    public DeliverySettings getDeliverySettings() {
        // Resolved the same way as the notification settings, on each call.
        return DeliverySettings.orDefault(deliverySettings);
    }
}
