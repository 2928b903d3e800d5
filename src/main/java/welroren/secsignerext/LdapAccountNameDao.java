package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SAMLSettings;

/**
 * Data access for SAMLSettings rows: the SAML settings of organisations.
 */
public class LdapAccountNameDao extends AbstractDao<SAMLSettings> {

	public LdapAccountNameDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SAMLSettings newEntity() {
		return new SAMLSettings();
	}

	/** @return what SAML responses of the org do with an attribute the LDAP lacks ("die", "empty", "none"), "die" if not set */
	@NotNull
	public String getAttributeNotFoundAction(@Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SAMLSettings settings = find(orgId, con);
		return settings == null || settings.getAttributeNotFoundAction() == null ? "die" : settings.getAttributeNotFoundAction();
	}

	/** @return the LDAP attribute holding the account names of the org's users, or null for the default */
	@Nullable
	public String getAccountNameAttribute(@Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SAMLSettings settings = find(orgId, con);
		return settings == null ? null : settings.getAccountNameAttribute();
	}

	@Nullable
	private SAMLSettings find(@Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SAMLSettings filter = new SAMLSettings();
		filter.setOrgId(orgId);
		List<SAMLSettings> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
