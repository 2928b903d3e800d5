package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Data access for the metadata values of portfolios.
 */
public class MetaDataDeleter extends AbstractDao<WorkflPfMetaData> {

    public MetaDataDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfMetaData newEntity() {
        return new WorkflPfMetaData();
    }

    private static WorkflPfMetaData filter(Long portfolioId, Long orgId) {
        WorkflPfMetaData filter = new WorkflPfMetaData();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOrgId(orgId);
        return filter;
    }

    /**
     * Stores the value under the key for the portfolio, replacing the value stored under that key
     * before. Lifetime, external user and identity provider entity have no column and are not kept.
     */
    public void saveValue(@NotNull Long portfolioId, @NotNull String key, String value, Long metaDataTypeId, Long idpEntityId,
            Long lifeTime, Long externalUserId, Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
        WorkflPfMetaData ref = filter(portfolioId, orgId);
        ref.setName(key);
        WorkflPfMetaData entry = filter(portfolioId, orgId);
        entry.setName(key);
        entry.setPortfolioValue(value);
        entry.setMetaDataTypeId(metaDataTypeId);
        if (value == null) {
            entry.setNullColumns("portfolioValue");
        }
        try {
            if (update(entry, ref, con) == 0) {
                insert(entry, con);
            }
        } catch (ValidationException e) {
            throw new ServiceException("Cannot save metadata '" + key + "' of portfolio " + portfolioId + ": " + e.getMessage(), e);
        }
    }

    /** @return the entry of the portfolio with that name, or null */
    @Nullable
    public WorkflPfMetaData findByName(@NotNull Long portfolioId, @NotNull String name, Long orgId, @NotNull Connection con)
            throws SQLException {
        WorkflPfMetaData filter = filter(portfolioId, orgId);
        filter.setName(name);
        List<WorkflPfMetaData> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }

    /** @return the metadata entries of all portfolios of the organisation */
    @NotNull
    public List<WorkflPfMetaData> loadAll(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
        WorkflPfMetaData filter = new WorkflPfMetaData();
        filter.setOrgId(orgId);
        return findByExample(filter, con);
    }

    /** @return the metadata of the portfolio as name to value */
    public Map<String, String> loadMetaData(@NotNull Long portfolioId, Long orgId, @NotNull Connection con) throws SQLException {
        return toMap(findByExample(filter(portfolioId, orgId), con));
    }

    /** Deletes the metadata of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(@NotNull Long portfolioId, Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
        return delete(filter(portfolioId, orgId), con);
    }

    /** @return the entry as a map under the keys of the REST model */
    public static Map<String, Object> toMap(@NotNull WorkflPfMetaData metaData) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", metaData.getId());
        map.put("key", metaData.getName());
        map.put("value", metaData.getPortfolioValue());
        map.put("metadatatypeid", metaData.getMetaDataTypeId());
        return map;
    }

    /** @return name to value of the entries; a later entry with the same name wins */
    public static Map<String, String> toMap(@NotNull List<WorkflPfMetaData> metaData) {
        Map<String, String> map = new LinkedHashMap<>();
        for (WorkflPfMetaData entry : metaData) {
            map.put(entry.getName(), entry.getPortfolioValue());
        }
        return map;
    }
}
