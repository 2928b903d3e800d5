package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SamlAttrFrmtType;
import welroren.mobile.bo.SamlServiceProv;

/**
 * Data access for SamlServiceProv rows, on the request's injected connection.
 */
public class SamlServiceProvDao extends AbstractDao<SamlServiceProv> {

	@Injected
	private Connection connection;

	public SamlServiceProvDao() {
	}

	public SamlServiceProvDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlServiceProv newEntity() {
		return new SamlServiceProv();
	}

	/** Returns the service providers of the organisation that use the given sign unit. */
	public List<SamlServiceProv> findBySignUnit(@NotNull Long signUnitId, Long orgId) throws SQLException {
		SamlServiceProv filter = new SamlServiceProv();
		filter.setSignUnitId(signUnitId);
		filter.setOrgId(orgId);
		return findByExample(filter, connection);
	}

	/** Writes the set columns of values into the row with the given ID of the organisation. */
	public long updateById(@NotNull SamlServiceProv values, @NotNull Long id, Long orgId) throws ValidationException, SQLException, ServiceException {
		SamlServiceProv filter = new SamlServiceProv();
		filter.setId(id);
		filter.setOrgId(orgId);
		return update(values, filter, connection);
	}

	/** Deletes all service providers of the organisation; returns the rows deleted. */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
		SamlServiceProv filter = new SamlServiceProv();
		filter.setOrgId(orgId);
		return delete(filter, connection);
	}

	/** Returns all SAML formats (attribute name formats and NameID formats). */
	public List<SamlAttrFrmtType> listFormats(@NotNull Connection con) throws SQLException {
		return findByExample(new SamlAttrFrmtType(), con);
	}

	/** Returns the URI of the SAML format with the given ID, or null if there is none. */
	public String getNameIdFormatDescription(@NotNull Long formatId, @NotNull Connection con) throws ServiceException {
		SamlAttrFrmtType filter = new SamlAttrFrmtType();
		filter.setId(formatId);
		try {
			List<SamlAttrFrmtType> found = findByExample(filter, con);
			return found.isEmpty() ? null : found.get(0).getDescription();
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the SAML format " + formatId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The service provider of the org named by its ID, or else by its entity ID (audience URI) or
	 * URL; a ServiceException (404) if there is none.
	 */
	@NotNull
	public SamlServiceProv findServiceProvider(@NotNull String samlSpId, @Nullable Long orgId) throws SQLException, ServiceException {
		SamlServiceProv filter = new SamlServiceProv();
		filter.setOrgId(orgId);
		for (SamlServiceProv sp : findByExample(filter, connection)) {
			if (samlSpId.equals(String.valueOf(sp.getId())) || samlSpId.equals(sp.getAudienceUri()) || samlSpId.equals(sp.getSrvProvUrl())) {
				return sp;
			}
		}
		throw new ServiceException(404, "There is no SAML service provider '" + samlSpId + "' in the org " + orgId + ".");
	}
}
