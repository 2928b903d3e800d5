package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SoftSignUnitHist;

/**
 * Data access for SoftSignUnitHist rows.
 */
public class SoftSignUnitHistDao extends AbstractDao<SoftSignUnitHist> {

	public SoftSignUnitHistDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SoftSignUnitHist newEntity() {
		return new SoftSignUnitHist();
	}

	/**
	 * Records that the user activated or deactivated the soft sign unit. The table keeps only the
	 * unit, the user and the new state; org, revocation reason and description are not stored.
	 */
	public void recordEvent(Long signUnitId, Long orgId, Long userIdId, boolean activation, Long revocationReason, String description,
			Connection con) throws ValidationException, SQLException, ServiceException {
		SoftSignUnitHist entry = new SoftSignUnitHist();
		entry.setSignUnitId(signUnitId);
		entry.setUserIdRef(userIdId);
		entry.setActivation(activation);
		insert(entry, con);
	}
}
