package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobileDevice;

/**
 * Data access for the mobile devices of SecSign IDs (MobileDevice rows).
 */
public class MobileDeviceDao extends AbstractDao<MobileDevice> {

	public MobileDeviceDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected MobileDevice newEntity() {
		return new MobileDevice();
	}

	/** @return the devices of the SecSign ID with this id */
	@NotNull
	public List<MobileDevice> findByGuid(@NotNull Long secSignIdId, @NotNull Connection con) throws SQLException, ServiceException {
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignIdId);
		return findByExample(filter, con);
	}
}
