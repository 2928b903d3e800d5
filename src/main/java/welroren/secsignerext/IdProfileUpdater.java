package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Reads and updates IdProfile rows; all behaviour comes from AbstractDao.
 */
public class IdProfileUpdater extends AbstractDao<IdProfile> {

	public IdProfileUpdater(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdProfile newEntity() {
		return new IdProfile();
	}

	/** @return the profile of the user ID, or null if it has none */
	public IdProfile getProfile(Long userIdId, Connection con) throws SQLException {
		IdProfile filter = new IdProfile();
		filter.setUserIdId(userIdId);
		List<IdProfile> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the profile of the SecSign ID's user; a user without one is a ServiceException */
	public IdProfile findBySecSignId(SecSignID secSignId, Connection con) throws SQLException, ServiceException {
		IdProfile profile = loadProfile(secSignId, con);
		if (profile == null) {
			throw new ServiceException(404, "No IdProfile for the user of SecSign ID " + secSignId.getSecSignId());
		}
		return profile;
	}

	/** @return the profile of the SecSign ID's user, or null if it has none */
	public IdProfile loadProfile(SecSignID secSignId, Connection con) throws SQLException {
		return getProfile(secSignId.getUserIdId(), con);
	}

	/** @return the profiles of the SecSign IDs' users keyed by the SecSign ID; IDs without a profile are left out */
	public Map<String, IdProfile> getProfiles(List<SecSignID> secSignIds, Connection con) throws SQLException {
		Map<String, IdProfile> profiles = new HashMap<>();
		for (SecSignID secSignId : secSignIds) {
			IdProfile profile = loadProfile(secSignId, con);
			if (profile != null) {
				profiles.put(secSignId.getSecSignId(), profile);
			}
		}
		return profiles;
	}

	/** @return a profile holding the external user's user ID, e-mail address and user name, or null for null */
	public static IdProfile toIdProfile(ExternalUser user) {
		if (user == null) {
			return null;
		}
		IdProfile profile = new IdProfile();
		profile.setUserIdId(user.getUserIdId());
		profile.setEmailAddress(user.getEmailAddress());
		profile.setUserName(user.getUserName());
		return profile;
	}

	/** @return the profile's id and attributes keyed by their lower-case names, as user search results carry them */
	public static Map<String, Object> toResultMap(IdProfile profile) {
		Map<String, Object> result = new HashMap<>();
		toMap(profile).forEach((key, value) -> result.put(key.toLowerCase(Locale.ROOT), value));
		return result;
	}

	/** @return how many ID profiles of the org's users were deleted */
	public long deleteByOrgId(Long orgId, Connection con) throws SQLException, ServiceException {
		IdProfile filter = new IdProfile();
		UserId user = new UserId();
		user.setOrgId(orgId);
		try {
			filter.addJoin(user, new String[] { "userIdId" }, new String[] { user.getIdName() });
		} catch (ConditionException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		return delete(filter, con);
	}
}
