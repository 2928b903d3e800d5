package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.Email;

/**
 * Data access for the e-mails the mail signature service keeps (Email).
 */
public class SignatureService extends AbstractDao<Email> {

	public SignatureService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Email newEntity() {
		return new Email();
	}

	/** Deletes the e-mails of the organisation. @return the number of deleted rows */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		Email filter = new Email();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}
