package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.IdProfile;

/**
 * Data access for the orgs' duplicate check configurations (DuplCheckConf rows).
 */
public class IdProfileMobileVerifier extends AbstractDao<DuplCheckConf> {

	public IdProfileMobileVerifier(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DuplCheckConf newEntity() {
		return new DuplCheckConf();
	}

	/**
	 * Refuses (409) a profile whose mobile phone number an ID profile of another user of the org
	 * already has, when the org has a duplicate check configuration.
	 */
	public void verify(IdProfile profile, Long userIdId, Long orgId, Connection con) throws SQLException, WorkflowException {
		DuplCheckConf conf = new DuplCheckConf();
		conf.setOrgId(orgId);
		if (profile.getMobilPhoneNr() == null || profile.getMobilPhoneNr().isEmpty() || findByExample(conf, con).isEmpty()) {
			return;
		}
		IdProfile filter = new IdProfile();
		filter.setOrgId(orgId);
		filter.setMobilPhoneNr(profile.getMobilPhoneNr());
		for (IdProfile found : findByExample(filter, con)) {
			if (!found.getUserIdId().equals(userIdId)) {
				throw new WorkflowException("The mobile phone number " + profile.getMobilPhoneNr() + " is already in use by another user.", 409);
			}
		}
	}
}
