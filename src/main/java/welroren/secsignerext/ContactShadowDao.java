package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ContactShadow;

/**
 * Data access for the pending changes of contact entries (ContactShadow rows).
 */
public class ContactShadowDao extends AbstractDao<ContactShadow> {

	public ContactShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ContactShadow newEntity() {
		return new ContactShadow();
	}

	/** @return how many shadow entries of the person in the org were deleted */
	public long deleteShadowEntries(@NotNull Long personId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ContactShadow filter = new ContactShadow();
		filter.setPersonId(personId);
		filter.setOrgId(orgId);
		return delete(filter, con);
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ContactShadow filter = new ContactShadow();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}
