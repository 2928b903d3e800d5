package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobDeviceShadow;

/**
 * Data access for the pending (not yet confirmed) changes of mobile devices
 * (MobDeviceShadow rows).
 */
public class MobDeviceShadowDao extends AbstractDao<MobDeviceShadow> {

	public MobDeviceShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected MobDeviceShadow newEntity() {
		return new MobDeviceShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		MobDeviceShadow filter = new MobDeviceShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/** @return the changes of the mobile devices (by id) that wait for confirmation in the org */
	@NotNull
	public List<MobDeviceShadow> findShadows(@NotNull List<String> deviceIds, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		MobDeviceShadow filter = new MobDeviceShadow();
		filter.setShadowOrgId(orgId);
		try {
			filter.addCondition("id", Entity.IN, deviceIds.stream().map(Long::valueOf).collect(Collectors.toList()));
		} catch (ValidationException e) {
			throw new SQLException(e.getMessage(), e);
		}
		return findByExample(filter, con);
	}
}
