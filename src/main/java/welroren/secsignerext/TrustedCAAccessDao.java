package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * Data access for TrustedCAAccess rows: which trusted CAs (trust centers) an org may use.
 */
public class TrustedCAAccessDao extends AbstractDao<TrustedCAAccess> {

	public TrustedCAAccessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TrustedCAAccess newEntity() {
		return new TrustedCAAccess();
	}

	/** Lets the org use the trusted CA; nothing changes if it may already. */
	public void addToOrg(@NotNull Long trustedCaId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		TrustedCAAccess access = new TrustedCAAccess();
		access.setTrustedCaId(trustedCaId);
		access.setOrgId(orgId);
		if (count(access, con) == 0) {
			insert(access, con);
		}
	}
}
