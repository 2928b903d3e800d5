package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;

/** Service for external users: those of the organisation of a workflow template's owner, by e-mail address. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ExternalUserService {

	@Injected
	private Connection connection;

	/** The external user with the address in the organisation of the owner (a user ID), registered first if there is none. */
	@NotNull
	public ExternalUser findExternalUser(@NotNull String email, @NotNull Long ownerId) throws ServiceException {
		try {
			UserId owner = DaoFactory.getDao(UserIdDao.class).findById(ownerId, connection);
			if (owner == null) {
				throw new ServiceException("The owner " + ownerId + " of the workflow template does not exist.");
			}
			ExternalUserCounter users = DaoFactory.getDao(ExternalUserCounter.class);
			ExternalUser user = users.findByEmail(email, owner.getOrgId(), connection);
			if (user == null) {
				users.registerExternalUser(email, null, email, null, null, null, false, owner.getOrgId(), connection);
				user = users.findByEmail(email, owner.getOrgId(), connection);
			}
			return user;
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the external user " + email + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The user ID of the account with the address in the organisation of the owner (a user ID), the
	 * external user's own; it holds null while she has none.
	 */
	@NotNull
	public UserIdTO findUserId(@NotNull String email, @NotNull Long ownerId) throws ServiceException {
		try {
			UserId owner = DaoFactory.getDao(UserIdDao.class).findById(ownerId, connection);
			UserIdTO userId = owner == null ? null : ServiceLocator.getInstance().getExternalSignerService().findUserIdByEmail(email, owner.getOrgId());
			return userId == null ? new UserIdTO() : userId;
		} catch (SQLException | WorkflowException e) {
			throw new ServiceException("Cannot look up the account of " + email + ": " + e.getMessage(), e);
		}
	}

	/** Records the contact's full name as the user name of the external user with the user ID; nothing without a user ID. */
	public void assignContact(@Nullable Long userId, @NotNull ContactRecord contact) throws ServiceException {
		if (userId == null) {
			return;
		}
		ExternalUser filter = new ExternalUser();
		filter.setUserIdId(userId);
		ExternalUser values = new ExternalUser();
		values.setUserName(contact.getFullName());
		try {
			DaoFactory.getDao(ExternalUserCounter.class).update(values, filter, connection);
		} catch (SQLException | ValidationException e) {
			throw new ServiceException("Cannot store the contact of user " + userId + ": " + e.getMessage(), e);
		}
	}
}
