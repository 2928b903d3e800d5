package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The texts and settings of one org.
 */
public class Localizer {

	@Nullable
	private final Long orgId;

	/** @param orgId the org; null for none, whose settings are all defaults */
	public Localizer(@Nullable Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The org's dashboard settings as stored now; empty settings (every value its default) when the
	 * org has none or they can't be read (logged).
	 */
	@NotNull
	public DashboardSettings getDashboardSettings() {
		RequestContext context = RequestContext.getCurrent();
		DashboardSettings filter = new DashboardSettings();
		filter.setOrgId(orgId);
		if (orgId == null) {
			return filter;
		}
		Connection con = null;
		try {
			con = context.openConnection();
			List<DashboardSettings> rows = new AbstractDao<DashboardSettings>(context, null) {
				@Override
				protected DashboardSettings newEntity() {
					return new DashboardSettings();
				}
			}.findByExample(filter, con);
			context.commit(con);
			return rows.isEmpty() ? filter : rows.get(0);
		} catch (Exception e) {
			context.rollback(con, "Dashboard settings of org " + orgId + " could not be read: " + e.getMessage(), e);
			return filter;
		} finally {
			context.closeConnection(con);
		}
	}
}
