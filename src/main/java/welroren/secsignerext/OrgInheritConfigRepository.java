package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgInheritConfig;

/**
 * Data access for OrgInheritConfig rows: the inheritance settings of one config type for an org or
 * tenant, found by org id and config name.
 */
public class OrgInheritConfigRepository extends AbstractDao<OrgInheritConfig> {

	public OrgInheritConfigRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgInheritConfig newEntity() {
		return new OrgInheritConfig();
	}

	@NotNull
	private static OrgInheritConfig pattern(@NotNull Long orgId, @Nullable String configName) {
		OrgInheritConfig pattern = new OrgInheritConfig();
		pattern.setOrgId(orgId);
		pattern.setConfigName(configName);
		return pattern;
	}

	/** @return the org's rows of the config type */
	@NotNull
	public List<OrgInheritConfig> findAll(@NotNull Long orgId, @NotNull ConfigType configType, Connection con) throws SQLException {
		return findByExample(pattern(orgId, configType.getDisplayName()), con);
	}

	/** @return the org's row of the config type, or null if it has none */
	@Nullable
	public OrgInheritConfig find(@NotNull Long orgId, @NotNull ConfigType configType, Connection con) throws SQLException, ServiceException {
		return findByName(orgId, configType.getDisplayName(), con);
	}

	/** @return the org's row of the named config type, or null if it has none */
	@Nullable
	public OrgInheritConfig findByName(@NotNull Long orgId, @NotNull String configName, Connection con) throws SQLException, ServiceException {
		return singleOrDefault(findByExample(pattern(orgId, configName), con), configName, orgId, () -> null);
	}

	/** @return all rows of the org */
	@NotNull
	public Set<OrgInheritConfig> findByOrgId(@NotNull Long orgId, Connection con) throws SQLException {
		return new LinkedHashSet<>(findByExample(pattern(orgId, null), con));
	}

	/** Sets inheritance level, visibility and editability of the org's row of the named config type. */
	public long update(@NotNull Long orgId, @NotNull String configName, String inheritanceType, boolean visible, boolean editable, Connection con)
			throws SQLException, ServiceException {
		try {
			return update(values(orgId, configName, inheritanceType, visible, editable), pattern(orgId, configName), con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Stores a new row for the org and the named config type. */
	public void insert(@NotNull Long orgId, @NotNull String configName, String inheritanceType, boolean visible, boolean editable, Connection con)
			throws SQLException, ServiceException {
		try {
			insert(values(orgId, configName, inheritanceType, visible, editable), con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@NotNull
	private static OrgInheritConfig values(@NotNull Long orgId, @NotNull String configName, String inheritanceType, boolean visible, boolean editable) {
		OrgInheritConfig config = pattern(orgId, configName);
		config.setInheritanceLevel(Long.valueOf(inheritanceType));
		config.setVisible(visible);
		config.setEditable(editable);
		return config;
	}

	/** @return how many rows of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, Connection con) throws SQLException, ServiceException {
		return delete(pattern(orgId, null), con);
	}
}
