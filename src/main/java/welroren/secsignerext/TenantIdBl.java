package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgRestriction;

/**
 * Data access for the OrgRestriction rows that limit an organisation or tenant.
 */
public class TenantIdBl extends AbstractDao<OrgRestriction> {

	public TenantIdBl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgRestriction newEntity() {
		return new OrgRestriction();
	}

	/** @return the restriction of the org; one without a stored row has no limits set */
	@NotNull
	public OrgRestriction getRestriction(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		final OrgRestriction filter = newEntity();
		filter.setOrgId(orgId);
		final List<OrgRestriction> found = findByExample(filter, con);
		return found.isEmpty() ? filter : found.get(0);
	}
}
