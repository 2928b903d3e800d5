package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Data access for SmartcardProfile rows.
 */
public class SmartcardProfileDao extends AbstractDao<SmartcardProfile> {

	public SmartcardProfileDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SmartcardProfile newEntity() {
		return new SmartcardProfile();
	}

	/**
	 * Whether the profile is in the org and its registration authority's admin user group has the
	 * user as member (through the directory of the session's org).
	 */
	public boolean canViewProfile(Long profileId, Long userIdId, Long orgId, BaseSession session, Connection con) throws SQLException, ServiceException {
		SmartcardProfile profile = findById(profileId, con);
		if (profile == null || !orgId.equals(profile.getOrgId()) || profile.getRegistrationAuthorityId() == null) {
			return false;
		}
		RegistAuth ra = new RegistAuthDao(requestContext, dbSessionConfig).findById(profile.getRegistrationAuthorityId(), con);
		return ra != null && ra.getAdminUserGroupId() != null
				&& ExternalDirectory.forUser(session).getUserGroupIds(userIdId, con, true).contains(ra.getAdminUserGroupId());
	}
}
