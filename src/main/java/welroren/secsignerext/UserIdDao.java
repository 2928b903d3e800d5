package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Contact;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Data access for UserId rows.
 */
public class UserIdDao extends AbstractDao<UserId> {

	/** The creator recorded for what the server makes on its own, without a user: no UserId row has this id. */
	public static final Long SERVER_USER_ID = 0L;

	public UserIdDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserId newEntity() {
		return new UserId();
	}

	/**
	 * Creates the user of the request in its org: its person and the person's contacts first, then
	 * the user ID pointing at the person.
	 *
	 * @return a response with status 0 carrying the stored user ID
	 */
	@NotNull
	public UserPinResponse createUser(@NotNull UserInfoRequest request, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		UserId user = request.getUserId() != null ? request.getUserId() : new UserId();
		user.setOrgId(request.getOrgId());
		Person person = request.getPerson();
		if (person != null) {
			new PersonDao(requestContext, dbSessionConfig).insert(person, con);
			if (person.getContacts() != null) {
				ContactService contacts = new ContactService(requestContext, dbSessionConfig);
				for (Contact contact : person.getContacts()) {
					contact.setPersonId(person.getId());
					contact.setOrgId(request.getOrgId());
					contacts.insert(contact, con);
				}
			}
			user.setPersonId(person.getId());
		}
		insert(user, con);
		UserPinResponse response = new UserPinResponse();
		response.setUser(user);
		return response;
	}

	/** @return the user IDs of the organisation whose profile has the e-mail address */
	@NotNull
	public java.util.List<UserId> findUserIdsByEmail(@NotNull String emailAddress, @NotNull Long orgId, @NotNull Connection con) throws ServiceException {
		IdProfile filter = new IdProfile();
		filter.setEmailAddress(emailAddress);
		filter.setOrgId(orgId);
		java.util.List<UserId> ids = new java.util.ArrayList<>();
		try {
			for (IdProfile profile : new IdProfileUpdater(requestContext, dbSessionConfig).findByExample(filter, con)) {
				UserId userId = profile.getUserIdId() == null ? null : findById(profile.getUserIdId(), con);
				if (userId != null) {
					ids.add(userId);
				}
			}
		} catch (SQLException e) {
			throw new ServiceException("Cannot find the users with the e-mail address " + emailAddress + ": " + e.getMessage(), e);
		}
		return ids;
	}

	/** @return the number of user IDs of the organisation (tenant) */
	public long countByOrg(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		UserId filter = new UserId();
		filter.setOrgId(orgId);
		return count(filter, con);
	}

	/** @return the number of SecSign IDs of the organisation (tenant) whose status is active (status type 1) */
	public long countActiveUsers(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setOrgId(orgId);
		filter.setUserStatusTypeId(1L);
		return new SecSignIdLookup(requestContext, dbSessionConfig).count(filter, con);
	}

	/** @return the name of the user ID, or null if there is no such row */
	@Nullable
	public String getUserName(@NotNull Long userIdId, @NotNull Connection con) throws SQLException, ServiceException {
		UserId row = findById(userIdId, con);
		return row == null ? null : row.getName();
	}

	/** @return whether the user ID is a member of the SysAdmin group of its organisation */
	public boolean isSysAdmin(@NotNull Long userIdId, @NotNull Connection con) throws SQLException, ServiceException {
		UserId row = findById(userIdId, con);
		if (row == null) {
			return false;
		}
		UserGroupDao groups = new UserGroupDao(requestContext, dbSessionConfig);
		UserGroup sysAdminGroup = groups.getByName("SysAdmin", row.getOrgId(), con);
		return sysAdminGroup != null && groups.hasUserStepAccess(userIdId, sysAdminGroup.getId(), con);
	}
}
