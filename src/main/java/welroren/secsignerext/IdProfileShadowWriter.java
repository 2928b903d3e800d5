package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

/**
 * Data access for the pending (not yet confirmed) changes of ID profiles (IdProfileShadow rows).
 */
public class IdProfileShadowWriter extends AbstractDao<IdProfileShadow> {

	public IdProfileShadowWriter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdProfileShadow newEntity() {
		return new IdProfileShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		IdProfileShadow filter = new IdProfileShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/**
	 * A new (not yet stored) shadow entry for a change of the user's profile; the new values are
	 * kept as JSON.
	 */
	@NotNull
	public IdProfileShadow createShadow(@NotNull IdProfile profile) {
		IdProfileShadow shadow = new IdProfileShadow();
		shadow.setUserIdId(profile.getUserIdId());
		shadow.setMobilPhoneNr(profile.getMobilPhoneNr());
		shadow.setBbsExportDate1(profile.getBbsExportDate1());
		shadow.setBbsExportDate2(profile.getBbsExportDate2());
		shadow.setContent(JsonUtil.toJson(toMap(profile), false, true));
		shadow.setDateCreated(new Date());
		shadow.setPending(Boolean.TRUE);
		return shadow;
	}

	/**
	 * @return the change of the user's profile that waits for confirmation in the org, or null
	 * @throws ServiceException if more than one change waits
	 */
	@Nullable
	public IdProfileShadow findShadow(@NotNull Long userIdId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		IdProfileShadow filter = new IdProfileShadow();
		filter.setUserIdId(userIdId);
		filter.setShadowOrgId(orgId);
		return singleOrDefault(findByExample(filter, con), "waiting change of the profile of user " + userIdId, orgId, () -> null);
	}

	/** @return how many waiting changes of the user's profile in the org were deleted */
	public long deleteShadowEntries(@NotNull Long userIdId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		IdProfileShadow filter = new IdProfileShadow();
		filter.setUserIdId(userIdId);
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}
}
