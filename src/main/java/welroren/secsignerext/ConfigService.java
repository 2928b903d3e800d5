package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;

/** Service for the configuration. */
public class ConfigService {

	@Injected
	private Connection connection;

	/** @return the user ID with this id, within the organisation if one is given, or null */
	@Nullable
	public UserId findUserId(@NotNull Long userIdId, @Nullable Long orgId) throws ServiceException {
		UserId userId;
		try {
			userId = DaoFactory.getDao(UserIdDao.class).findById(userIdId, connection);
		} catch (SQLException e) {
			throw new ServiceException("Cannot load the user ID " + userIdId, e);
		}
		return userId == null || (orgId != null && !orgId.equals(userId.getOrgId())) ? null : userId;
	}

	/** @return the name of the user ID, or null; the role does not change the name */
	@Nullable
	public String resolveUser(@Nullable Long roleId, @NotNull Long userIdId) throws SQLException, ServiceException {
		UserId userId = findUserId(userIdId, null);
		return userId == null ? null : userId.getName();
	}

	/** @return the name the external signer is shown under */
	public String resolveExternalSigner(@NotNull WflPfStepSigner signer) {
		return signer.getExternalSignerName();
	}
}
