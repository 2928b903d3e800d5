package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;

/**
 * Data access for the pending (not yet confirmed) changes of extended person data
 * (ExtPersDatShadow rows).
 */
public class ExtPersonDataShadowDao extends AbstractDao<ExtPersDatShadow> {

	public ExtPersonDataShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtPersDatShadow newEntity() {
		return new ExtPersDatShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ExtPersDatShadow filter = new ExtPersDatShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/**
	 * A new (not yet stored) shadow entry for a change of the external data row.
	 */
	@NotNull
	public ExtPersDatShadow createShadow(@NotNull ExtPersonData data) {
		ExtPersDatShadow shadow = new ExtPersDatShadow();
		shadow.setExtPersonDataId(data.getId());
		shadow.setPersonId(data.getPersonId());
		shadow.setPersonDataTypeId(data.getPersonDataTypeId());
		shadow.setContent(data.getContent());
		shadow.setDateCreated(new Date());
		shadow.setPending(Boolean.TRUE);
		return shadow;
	}

	/**
	 * @return the change of the external data row that waits for confirmation in the org, or null
	 * @throws ServiceException if more than one change waits
	 */
	@Nullable
	public ExtPersDatShadow findShadow(@NotNull Long extPersonDataId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ExtPersDatShadow filter = new ExtPersDatShadow();
		filter.setExtPersonDataId(extPersonDataId);
		filter.setShadowOrgId(orgId);
		return singleOrDefault(findByExample(filter, con), "waiting change of external data " + extPersonDataId, orgId, () -> null);
	}

	/**
	 * @return the SecSign ID of the org whose waiting change sets external data of the type to the
	 *         value (compared ignoring case), or null
	 */
	@Nullable
	public SecSignID findSecSignIdByValue(@NotNull String value, int personDataTypeId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ExtPersDatShadow filter = new ExtPersDatShadow();
		filter.setPersonDataTypeId((long) personDataTypeId);
		filter.setShadowOrgId(orgId);
		for (ExtPersDatShadow shadow : findByExample(filter, con)) {
			if (value.equalsIgnoreCase(shadow.getContent()) && shadow.getPersonId() != null) {
				SecSignID secSignId = new SecSignID();
				secSignId.setPersonId(shadow.getPersonId());
				secSignId.setOrgId(orgId);
				SecSignID found = CollectionUtil.getFirst(new SecSignIdLookup(requestContext, dbSessionConfig).findByExample(secSignId, con));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** @return how many waiting changes of the person's external data in the org were deleted */
	public long deleteShadowEntries(@NotNull Long personId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ExtPersDatShadow filter = new ExtPersDatShadow();
		filter.setPersonId(personId);
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}
}
