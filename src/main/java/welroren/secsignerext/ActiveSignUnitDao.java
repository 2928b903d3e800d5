package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * Data access for the ActiveSoftSign row of an organisation: which soft sign units sign its root
 * certificates, CRLs, trust lists, OCSP responses, timestamps and certificate exports.
 */
public class ActiveSignUnitDao extends AbstractDao<ActiveSoftSign> {

	public ActiveSignUnitDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ActiveSoftSign newEntity() {
		return new ActiveSoftSign();
	}

	/** @return the active units of the organisation, or null if none have been chosen */
	@Nullable
	public ActiveSoftSign findByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ActiveSoftSign filter = newEntity();
		filter.setOrgId(orgId);
		List<ActiveSoftSign> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return the active units of the organisation; one that names no unit if none have been
	 *         chosen, never null
	 */
	@NotNull
	public ActiveSoftSign findActiveSoftSign(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ActiveSoftSign found = findByOrgId(orgId, con);
		if (found == null) {
			found = newEntity();
			found.setOrgId(orgId);
		}
		return found;
	}

	/** Stores the active units of the organisation, replacing the ones chosen before. */
	public void setActiveUnits(Long trustListUnitId, Long rootUnitId, Long ocspUnitId, Long crlUnitId, Long timestampUnitId,
			Long certExportUnitId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		ActiveSoftSign units = newEntity();
		units.setOrgId(orgId);
		units.setTrustListSignUnit(trustListUnitId);
		units.setRootSignUnit(rootUnitId);
		units.setOcspSignUnit(ocspUnitId);
		units.setCrlSignUnit(crlUnitId);
		units.setTimestampSignUnit(timestampUnitId);
		units.setCertExportSignUnit(certExportUnitId);
		ActiveSoftSign filter = newEntity();
		filter.setOrgId(orgId);
		if (findByOrgId(orgId, con) == null) {
			insert(units, con);
			return;
		}
		for (String unit : new String[] { "trustListSignUnit", "rootSignUnit", "ocspSignUnit", "crlSignUnit", "timestampSignUnit", "certExportSignUnit" }) {
			if (AbstractDao.readAttribute(units, unit) == null) {
				units.setNullColumns(unit);
			}
		}
		update(units, filter, con);
	}
}
