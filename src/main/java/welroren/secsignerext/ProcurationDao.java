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
	public WflProcurePttrn load(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		WflProcurePttrn filter = new WflProcurePttrn();
		filter.setId(id);
		filter.setOrgId(orgId);
		List<WflProcurePttrn> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return the organisation's procuration pattern with this short name
	 * @throws WorkflowException (404) if the organisation has none
	 */
	@NotNull
	public WflProcurePttrn findByName(@NotNull String name, @NotNull Long orgId, @NotNull Connection con) throws SQLException, WorkflowException {
		WflProcurePttrn filter = new WflProcurePttrn();
		filter.setShortName(name);
		filter.setOrgId(orgId);
		List<WflProcurePttrn> found = findByExample(filter, con);
		if (found.isEmpty()) {
			throw new WorkflowException("Procuration '" + name + "' not found.", 404);
		}
		return found.get(0);
	}

	/**
	 * @throws WorkflowException (404) if the organisation has no procuration pattern with this id
	 */
	public void checkAccess(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException, WorkflowException {
		if (load(id, orgId, con) == null) {
			throw new WorkflowException("Procuration with ID '" + id + "' not found.", 404);
		}
	}
}
