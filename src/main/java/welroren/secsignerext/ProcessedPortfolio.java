/*
 * Result of processing a portfolio step: the required portfolio and step, an optional results map,
 * and optional notification and delivery settings. Construction writes success=true into the
 * results map, so any instance built with a map reports success until a later putResult changes
 * it. The factories lead into the protected constructor, and the list factories wrap one instance
 * in an immutable single-element list.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class ProcessedPortfolio {

    @NotNull
    private final WorkflPortfolio portfolio;
    @NotNull
    private final WorkflPfStep step;
    /**
     * The caller's own map, not a copy. It may be null, in which case results are dropped.
     */
    private final Map<String, Object> results;
    private final NotificationSettings notificationSettings;
    private final DeliverySettings deliverySettings;

    @NotNull
    public static ProcessedPortfolio create(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> results) {
        // Leaves both settings null, so their getters fall back to orDefault.
        return create(portfolio, step, results, null, null);
    }

    @NotNull
    public static ProcessedPortfolio create(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> results,
                                            NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        return new ProcessedPortfolio(portfolio, step, results, notificationSettings, deliverySettings);
    }

    @NotNull
    public static List<ProcessedPortfolio> createAsList(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> results) {
        return createAsList(portfolio, step, results, null, null);
    }

    @NotNull
    public static List<ProcessedPortfolio> createAsList(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> results,
                                                        NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        return wrapInList(new ProcessedPortfolio(portfolio, step, results, notificationSettings, deliverySettings));
    }

    @NotNull
    public static List<ProcessedPortfolio> wrapInList(ProcessedPortfolio processedPortfolio) {
        // Also accepts null, which gives a list holding one null element.
        return Collections.singletonList(processedPortfolio);
    }

    protected ProcessedPortfolio(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> results,
                                 NotificationSettings notificationSettings, DeliverySettings deliverySettings) {
        this.portfolio = Objects.requireNonNull(portfolio, "Cannot create processed portfolio. Workflow portfolio is null.");
        this.step = Objects.requireNonNull(step, "Cannot create processed portfolio. Workflow portfolio step is null.");

        // The map is taken by reference and must be mutable: the success entry below is written
        // into the caller's map, and an unmodifiable map would throw
        // UnsupportedOperationException.
        this.results = results;
        this.notificationSettings = notificationSettings;
        this.deliverySettings = deliverySettings;

        if (this.results != null) {
            this.results.put("success", Boolean.TRUE);
        }
    }

    @NotNull
    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    @NotNull
    public WorkflPfStep getStep() {
        return step;
    }

    /**
     * Does nothing when no map was given; otherwise it can also overwrite the success entry.
     */
    public void putResult(String key, Object value) {
        if (this.results == null) {
            return;
        }
        this.results.put(key, value);
    }

    @NotNull
    public Map<String, Object> getResults() {
        // An empty immutable map stands in for a missing one; otherwise the live map is returned.
        if (this.results == null) {
            return Collections.emptyMap();
        }
        return results;
    }

    @NotNull
    public NotificationSettings getNotificationSettings() {
        return NotificationSettings.orDefault(notificationSettings);
    }

    @NotNull
    public DeliverySettings getDeliverySettings() {
        return DeliverySettings.orDefault(deliverySettings);
    }
}
