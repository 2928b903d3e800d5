package welroren.secsignerext;

import java.sql.Connection;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

/**
 * Data access for the pending (not yet confirmed) changes of SecSign IDs (SecSignIDShadow rows).
 */
public class SecSignIdShadowService extends AbstractDao<SecSignIDShadow> {

	public SecSignIdShadowService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignIDShadow newEntity() {
		return new SecSignIDShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignIDShadow filter = new SecSignIDShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/** @return the pending SecSign ID changes of the org */
	@NotNull
	public List<SecSignIDShadow> getSecSignIdShadows(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		SecSignIDShadow filter = new SecSignIDShadow();
		filter.setShadowOrgId(orgId);
		return findByExample(filter, con);
	}

	/**
	 * A new (not yet stored) shadow entry for a change of the SecSign ID; only one change per
	 * SecSign ID can wait for confirmation (the table keeps secSignIdId unique).
	 */
	@NotNull
	public SecSignIDShadow createShadow(@NotNull SecSignID secSignId) {
		SecSignIDShadow shadow = new SecSignIDShadow();
		shadow.setSecSignIdId(secSignId.getId());
		shadow.setSecSignId(secSignId.getSecSignId());
		shadow.setName(secSignId.getName());
		shadow.setShadowOrgId(secSignId.getOrgId());
		shadow.setShadowDateCreated(new Date());
		shadow.setPending(Boolean.TRUE);
		return shadow;
	}

	/**
	 * @return the change of the SecSign ID that waits for confirmation in the org, or null
	 * @throws ServiceException if more than one change waits
	 */
	@Nullable
	public SecSignIDShadow findShadow(@NotNull Long secSignIdId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignIDShadow filter = new SecSignIDShadow();
		filter.setSecSignIdId(secSignIdId);
		filter.setShadowOrgId(orgId);
		return singleOrDefault(findByExample(filter, con), "waiting change of SecSign ID " + secSignIdId, orgId, () -> null);
	}

	/**
	 * Puts a new password into the shadow entry as "salt:hash" (both Base64, the hash as
	 * {@link SecSignIdLookup#hashPassword} makes it), to be set when the change is confirmed.
	 */
	public static void attachPassword(@NotNull SecSignIDShadow shadow, @NotNull String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		shadow.setContent(Base64Codec.encode(salt) + ":" + Base64Codec.encode(SecSignIdLookup.hashPassword(password, salt)));
	}
}
