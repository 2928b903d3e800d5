/*
 * Immutable record of a finished portfolio step. It pairs the required portfolio and step with
 * optional history metadata and optional notification and delivery settings. Every factory ends in
 * the protected constructor, which rejects a null portfolio or step with NullPointerException, and
 * the list variants wrap one instance in an immutable single-element list.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class FinishedPortfolio {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final HistoryEntry metaData;
    private final NotificationSettings notificationSettings;
    private final DeliverySettings deliverySettings;

    @NotNull
    public static FinishedPortfolio create(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, HistoryEntry metaData,
                                           NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        return new FinishedPortfolio(portfolio, step, metaData, notificationSettings, deliverySettings);
    }

    @NotNull
    public static List<FinishedPortfolio> createWithDefaults(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) {
        // Passes null for the metadata and both settings, so the settings getters fall back to
        // orDefault.
        return createAsList(portfolio, step, null, null, null);
    }

    @NotNull
    public static List<FinishedPortfolio> createWithMetaData(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, HistoryEntry metaData) {
        // Keeps the given metadata, which may be null, and leaves both settings to their defaults.
        return createAsList(portfolio, step, metaData, null, null);
    }

    @NotNull
    public static List<FinishedPortfolio> createAsList(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, HistoryEntry metaData,
                                                       NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        // The list from Collections.singletonList cannot grow or shrink, so callers who need more
        // entries must copy it.
        return Collections.singletonList(create(portfolio, step, metaData, notificationSettings, deliverySettings));
    }

    protected FinishedPortfolio(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, HistoryEntry metaData,
                                NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        this.portfolio = Objects.requireNonNull(portfolio, "Cannot create finished portfolio. Workflow portfolio is null.");
        this.step = Objects.requireNonNull(step, "Cannot create finished portfolio. Workflow portfolio step is null.");

        // Stored as given, null included; getMetaData returns it unchanged, unlike the settings
        // getters.
        this.metaData = metaData;
        this.notificationSettings = notificationSettings;
        this.deliverySettings = deliverySettings;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public HistoryEntry getMetaData() {
        return metaData;
    }

    @NotNull
    public NotificationSettings getNotificationSettings() {
        // The default is resolved on every call rather than in the constructor, so the field can
        // stay null and final.
        return NotificationSettings.orDefault(notificationSettings);
    }

    @NotNull
    public DeliverySettings getDeliverySettings() {
        return DeliverySettings.orDefault(deliverySettings);
    }
}
