package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * The accounts of users as maps: the user ID's name and organisation with the e-mail address of
 * its ID profile; works on the request's connection.
 */
public class UserAccountRepository {

	@Injected
	private Connection connection;

	/**
	 * @return "username", "orgid" and "emailaddress" (null without an ID profile) of the user ID
	 * @throws WorkflowException 404 if there is no such user ID
	 */
	@NotNull
	public Map<String, Object> findById(@NotNull Long userIdId) throws SQLException, ServiceException, WorkflowException {
		UserId user = DaoFactory.getDao(UserIdDao.class).findById(userIdId, connection);
		if (user == null) {
			throw new WorkflowException("No user with ID " + userIdId + ".", 404);
		}
		IdProfile profile = user.getName() == null ? null
				: ServiceLocator.getInstance().getIdProfileService().getIdProfileForUser(user.getName(), user.getOrgId());
		Map<String, Object> account = new HashMap<>();
		account.put("username", user.getName());
		account.put("orgid", user.getOrgId());
		account.put("emailaddress", profile == null ? null : profile.getEmailAddress());
		return account;
	}
}
