package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/** Service for external users: those of the organisation of a workflow template's owner, by e-mail address. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ExternalUserService {

	/** The user ID type of a person's user, who has no SecSign ID. */
	private static final long PERSON_USER_ID_TYPE = 1L;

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
	 * The user ID of the user with the address in the organisation of the owner (a user ID), the
	 * external user's own: that of her account, or else one made for her address, a person's with a
	 * profile holding the address. It holds null only without the owner.
	 */
	@NotNull
	public UserIdTO findUserId(@NotNull String email, @NotNull Long ownerId) throws ServiceException {
		try {
			UserId owner = DaoFactory.getDao(UserIdDao.class).findById(ownerId, connection);
			UserIdTO userId = owner == null ? null : ServiceLocator.getInstance().getExternalSignerService().findUserIdByEmail(email, owner.getOrgId());
			if (userId == null && owner != null) {
				userId = new UserIdTO();
				userId.setUserId(createUserId(email, owner.getOrgId()));
			}
			return userId == null ? new UserIdTO() : userId;
		} catch (SQLException | WorkflowException e) {
			throw new ServiceException("Cannot look up the account of " + email + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Makes the user ID of a person with the address in the organisation: the person, the user ID and
	 * its profile, in a transaction of their own, so that the lookups of users by address, which read
	 * on connections of their own, find her within the request.
	 *
	 * @return the new user ID's id
	 */
	@NotNull
	private Long createUserId(@NotNull String email, @NotNull Long orgId) throws ServiceException {
		try {
			return ThemeDao.transact(con -> {
				Person person = new Person();
				person.setEmail(email);
				DaoFactory.getDao(PersonDao.class).insert(person, con);
				UserId userId = new UserId();
				userId.setOrgId(orgId);
				userId.setName(email);
				userId.setUserIdTypeId(PERSON_USER_ID_TYPE);
				userId.setPersonId(person.getId());
				DaoFactory.getDao(UserIdDao.class).insert(userId, con);
				IdProfile profile = new IdProfile();
				profile.setUserIdId(userId.getId());
				profile.setOrgId(orgId);
				profile.setEmailAddress(email);
				DaoFactory.getDao(IdProfileUpdater.class).insert(profile, con);
				return userId.getId();
			});
		} catch (SQLException e) {
			throw new ServiceException("Cannot make a user for " + email + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Records the contact's full name as the user name of the external user with the user ID, and her
	 * names in the profile of a user ID without account (SecSign ID), one made for her address;
	 * nothing without a user ID.
	 */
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
			if (DaoFactory.getDao(SecSignIdLookup.class).findByUserIdId(userId, connection) == null) {
				storeNames(userId, contact);
			}
		} catch (SQLException | ValidationException e) {
			throw new ServiceException("Cannot store the contact of user " + userId + ": " + e.getMessage(), e);
		}
	}

	/** Stores the contact's names in the profile of the user ID, in a transaction of its own, as the user ID was made. */
	private void storeNames(@NotNull Long userId, @NotNull ContactRecord contact) throws ServiceException {
		IdProfile profile = new IdProfile();
		profile.setUserIdId(userId);
		IdProfile names = new IdProfile();
		names.setFirstName(contact.getFirstName());
		names.setLastName(contact.getLastName());
		try {
			ThemeDao.transact(con -> DaoFactory.getDao(IdProfileUpdater.class).update(names, profile, con));
		} catch (SQLException e) {
			throw new ServiceException("Cannot store the names of user " + userId + ": " + e.getMessage(), e);
		}
	}
}
