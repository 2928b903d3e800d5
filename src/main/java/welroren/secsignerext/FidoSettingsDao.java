package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

/**
 * Data access for FidoSettings rows; all behaviour comes from AbstractDao.
 */
public class FidoSettingsDao extends AbstractDao<FidoSettings> {

	public FidoSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FidoSettings newEntity() {
		return new FidoSettings();
	}

	/**
	 * @return the FIDO settings of the organization; unset attestation-type permissions count as
	 *         allowed, the defaults of an organization without stored settings
	 */
	public FidoSettings loadFidoSettings(Long orgId, Connection con) throws SQLException {
		FidoSettings filter = new FidoSettings();
		filter.setOrgId(orgId);
		List<FidoSettings> found = findByExample(filter, con);
		FidoSettings settings = found.isEmpty() ? filter : found.get(0);
		if (settings.isAnonymizationCaAllowed() == null) {
			settings.setAnonymizationCaAllowed(Boolean.TRUE);
		}
		if (settings.isAttestationCaAllowed() == null) {
			settings.setAttestationCaAllowed(Boolean.TRUE);
		}
		if (settings.isAttestationBasicAllowed() == null) {
			settings.setAttestationBasicAllowed(Boolean.TRUE);
		}
		if (settings.isAttestationNoneAllowed() == null) {
			settings.setAttestationNoneAllowed(Boolean.TRUE);
		}
		if (settings.isAttestationSelfAllowed() == null) {
			settings.setAttestationSelfAllowed(Boolean.TRUE);
		}
		return settings;
	}
}
