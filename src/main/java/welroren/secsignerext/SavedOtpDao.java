package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.SavedOtp;

/**
 * Data access for the one-time passwords mailed to users (SavedOtp rows).
 */
public class SavedOtpDao extends AbstractDao<SavedOtp> {

	public SavedOtpDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SavedOtp newEntity() {
		return new SavedOtp();
	}

	/** Deletes the user's saved OTPs. @return the number of deleted OTPs */
	public long deleteOtps(Long userId, Connection con) throws SQLException, ServiceException {
		SavedOtp filter = new SavedOtp();
		filter.setUserId(userId);
		return delete(filter, con);
	}
}
