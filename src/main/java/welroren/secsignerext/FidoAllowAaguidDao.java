package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.FidoAllowAaguid;

/**
 * Data access for FidoAllowAaguid rows; all behaviour comes from AbstractDao.
 */
public class FidoAllowAaguidDao extends AbstractDao<FidoAllowAaguid> {

	public FidoAllowAaguidDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FidoAllowAaguid newEntity() {
		return new FidoAllowAaguid();
	}

	/** @return the AAGUIDs the organization allows for Basic attestation; empty allows all */
	public List<String> loadAaguids(Long orgId, Connection con) throws ServiceException {
		FidoAllowAaguid filter = new FidoAllowAaguid();
		filter.setOrgId(orgId);
		List<String> aaguids = new ArrayList<>();
		try {
			for (FidoAllowAaguid row : findByExample(filter, con)) {
				if (row.getAaguid() != null) {
					aaguids.add(row.getAaguid().toLowerCase());
				}
			}
		} catch (SQLException e) {
			throw new ServiceException("Can't load the allowed FIDO AAGUIDs: " + e.getMessage(), e);
		}
		return aaguids;
	}
}
