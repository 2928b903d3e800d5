package welroren.secsignerext;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A workflow collection: portfolio steps of one signer that can be signed together, in the order
 * they were added, up to a maximum number of entries.
 */
public class SigningRequirement {

    /** One portfolio step in a collection. */
    public static class CollectionEntry {
        private final Long portfolioId;
        private final Long stepId;
        private final String portfolioName;
        private final boolean processed;

        public CollectionEntry(Long portfolioId, Long stepId, String portfolioName, boolean processed) {
            this.portfolioId = portfolioId;
            this.stepId = stepId;
            this.portfolioName = portfolioName;
            this.processed = processed;
        }

        public Long getPortfolioId() {
            return portfolioId;
        }

        public Long getStepId() {
            return stepId;
        }

        public String getPortfolioName() {
            return portfolioName;
        }

        public boolean isProcessed() {
            return processed;
        }
    }

    @NotNull private final String name;
    @Nullable private final Long workflowAction;
    private final int maxCapacity;
    @NotNull private final Date dateCreated = new Date();
    @NotNull private final Map<EntityKey, CollectionEntry> entries = new LinkedHashMap<>();

    public SigningRequirement(@NotNull String name, @Nullable Long workflowAction, int maxCapacity) {
        this.name = name;
        this.workflowAction = workflowAction;
        this.maxCapacity = maxCapacity;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** @return the action to sign with, or null when each step's own action applies */
    @Nullable
    public Long getWorkflowAction() {
        return workflowAction;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    @NotNull
    public Date getDateCreated() {
        return dateCreated;
    }

    public int getSize() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean isFull() {
        return entries.size() >= maxCapacity;
    }

    /** @return whether at least one entry is not processed yet */
    public boolean isPendingWorkflows() {
        return entries.values().stream().anyMatch(e -> !e.isProcessed());
    }

    public boolean contains(@NotNull EntityKey key) {
        return entries.containsKey(key);
    }

    /** @return the keys (portfolio ID, step ID) in the order the entries were added */
    @NotNull
    public Set<EntityKey> getEntityKeys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    @NotNull
    public Collection<CollectionEntry> getEntries() {
        return Collections.unmodifiableCollection(entries.values());
    }

    public void add(@NotNull CollectionEntry entry) {
        entries.put(EntityKey.of(entry.getPortfolioId(), entry.getStepId()), entry);
    }

    public boolean remove(@NotNull EntityKey key) {
        return entries.remove(key) != null;
    }
}
