package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflProcurePttrn;

/**
 * Data access for WflProcurePttrn rows: the procuration abbreviations of an organisation.
 */
public class ProcurationDao extends AbstractDao<WflProcurePttrn> {

	public ProcurationDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflProcurePttrn newEntity() {
		return new WflProcurePttrn();
	}

	/** @return the organisation's procuration pattern with this id, or null if it has none */
	@Nullable
	public WflProcurePttrn load(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		WflProcurePttrn filter = new WflProcurePttrn();
		filter.setId(id);
		filter.setOrgId(orgId);
		List<WflProcurePttrn> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}
}
