package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * The workflow collections of one signer (see {@link SignerConfigSupplier}). Portfolio steps of the
 * same template step (the template and the step's index in it) are clustered into one collection; a
 * full collection is continued in a new one.
 */
public class WorkflowCollectionManager {

    @NotNull private final Map<String, SigningRequirement> collections = new LinkedHashMap<>();

    /** @return the collections by name, in the order they were created */
    @NotNull
    public synchronized Map<String, SigningRequirement> getCollectionsByName() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(collections));
    }

    @Nullable
    public synchronized SigningRequirement getCollection(@Nullable String collectionId) {
        return collectionId == null ? null : collections.get(collectionId);
    }

    /** @return the collection holding the portfolio step, or null if none does */
    @Nullable
    public synchronized SigningRequirement findCollection(@NotNull Long portfolioId, @NotNull Long stepId) {
        EntityKey key = EntityKey.of(portfolioId, stepId);
        return collections.values().stream().filter(c -> c.contains(key)).findFirst().orElse(null);
    }

    /**
     * Adds the portfolio step to the first collection of its template step that has room, or to a
     * new one. A step that is already in a collection stays where it is.
     */
    public synchronized void addToCollection(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step,
            @NotNull RequestContext context, @NotNull Connection connection) throws SQLException {
        if (findCollection(portfolio.getId(), step.getId()) != null) {
            return;
        }
        String baseName = portfolio.getWorkflowTemplateId() + "_" + step.getWorkflowIndex();
        SigningRequirement target = null;
        for (int i = 1; target == null; i++) {
            String name = i == 1 ? baseName : baseName + "_" + i;
            target = collections.get(name);
            if (target == null) {
                target = new SigningRequirement(name, null, getMaxCapacity(portfolio.getOrgId(), connection));
                collections.put(name, target);
            } else if (target.isFull()) {
                target = null;
            }
        }
        target.add(new SigningRequirement.CollectionEntry(portfolio.getId(), step.getId(), portfolio.getName(),
                Boolean.TRUE.equals(step.getProcessed())));
    }

    /** Removes the portfolio step from the named collection; an emptied collection is dropped. */
    public synchronized void removeFromCollection(@NotNull String collectionId, @NotNull Long portfolioId,
            @NotNull Long stepId) {
        SigningRequirement collection = collections.get(collectionId);
        if (collection != null && collection.remove(EntityKey.of(portfolioId, stepId)) && collection.isEmpty()) {
            collections.remove(collectionId);
        }
    }

    /** Removes the portfolio step from whichever collection holds it. */
    public synchronized void removeWorkflow(@NotNull Long portfolioId, @NotNull Long stepId) {
        SigningRequirement collection = findCollection(portfolioId, stepId);
        if (collection != null) {
            removeFromCollection(collection.getName(), portfolioId, stepId);
        }
    }

    /** @return the organisation's setting "max_number_of_workflows_in_collection" (default 20) */
    private static int getMaxCapacity(@Nullable Long orgId, @NotNull Connection connection) throws SQLException {
        Map<String, String> settings = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT Value FROM WorkflConfSetting WHERE OrgId = ? AND Name = ?")) {
            ps.setObject(1, orgId);
            ps.setString(2, "max_number_of_workflows_in_collection");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    settings.put("max_number_of_workflows_in_collection", rs.getString(1));
                }
            }
        }
        WorkflowConf conf = new WorkflowConf();
        conf.setSettings(settings);
        return conf.getMaxNumberOfWorkflowsInCollection();
    }
}
