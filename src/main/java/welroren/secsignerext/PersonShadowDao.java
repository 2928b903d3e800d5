package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.PersonShadow;

/**
 * Data access for the pending changes of person data (PersonShadow rows).
 */
public class PersonShadowDao extends AbstractDao<PersonShadow> {

	public PersonShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PersonShadow newEntity() {
		return new PersonShadow();
	}

	/** @return how many shadow entries of the person in the org were deleted */
	public long deleteShadowEntries(@NotNull Long personId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		PersonShadow filter = new PersonShadow();
		filter.setPersonId(personId);
		filter.setOrgId(orgId);
		return delete(filter, con);
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		PersonShadow filter = new PersonShadow();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}
