package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Data access for the PIN and password rules of an org (PinTanAdmin rows), one row per use of the
 * secret. An org without a row for a use gets empty rules, for which the callers have defaults.
 */
public class PinTanAdminDao extends AbstractDao<PinTanAdmin> {

	public PinTanAdminDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PinTanAdmin newEntity() {
		return new PinTanAdmin();
	}

	/** Deletes the org's login rules for PINs and passwords. @return the number of deleted rows */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		PinTanAdmin filter = newEntity();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}

	/** @return the org's rules for the use of the secret */
	@NotNull
	public PinTanAdmin findByType(@NotNull Connection con, int type, @NotNull Long orgId) throws SQLException {
		PinTanAdmin filter = newEntity();
		filter.setPinTanTypeId(type);
		filter.setOrgId(orgId);
		List<PinTanAdmin> found = findByExample(filter, con);
		return found.isEmpty() ? filter : found.get(0);
	}

	/** The org's rules for the use of the secret, read on a connection of the current request. */
	@NotNull
	public static PinTanAdmin findAdmin(int type, @NotNull Long orgId) {
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			return DaoFactory.getDao(PinTanAdminDao.class).findByType(con, type, orgId);
		} catch (SQLException e) {
			throw new IllegalStateException("The PIN rules of the org " + orgId + " could not be read: " + e.getMessage(), e);
		} finally {
			context.closeConnection(con);
		}
	}

	/** Gives a new tenant org copies of its parent org's rules. */
	public static void initTenantOrg(@NotNull Long parentOrgId, @NotNull Long tenantOrgId, @NotNull Connection con) throws WorkflowException {
		PinTanAdminDao dao = DaoFactory.getDao(PinTanAdminDao.class);
		PinTanAdmin filter = new PinTanAdmin();
		filter.setOrgId(parentOrgId);
		try {
			for (PinTanAdmin rules : dao.findByExample(filter, con)) {
				rules.setId(null);
				rules.setOrgId(tenantOrgId);
				dao.insert(rules, con);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new WorkflowException("The PIN rules of the org " + parentOrgId + " could not be copied to the tenant " + tenantOrgId + ": " + e.getMessage(), 500, e);
		}
	}
}
