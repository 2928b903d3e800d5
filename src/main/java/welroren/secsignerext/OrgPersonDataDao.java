package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.OrgPersonData;

/**
 * Data access for OrgPersonData rows: which person data fields an org uses, in which order.
 */
public class OrgPersonDataDao extends AbstractDao<OrgPersonData> {

	public OrgPersonDataDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgPersonData newEntity() {
		return new OrgPersonData();
	}

	/**
	 * Stores the batch's person data fields for the org.
	 *
	 * @return status 0, or status 1 with the message if a field could not be stored
	 */
	public ReportResponse saveOrgPersonData(OrgPersonDataBatch batch, Long orgId, Connection con) throws SQLException {
		try {
			for (OrgPersonData data : batch.getOrgPersonData()) {
				data.setOrgId(orgId);
				insert(data, con);
			}
		} catch (ValidationException | ServiceException e) {
			return new ReportResponse(1, e.getMessage());
		}
		return new ReportResponse();
	}
}
