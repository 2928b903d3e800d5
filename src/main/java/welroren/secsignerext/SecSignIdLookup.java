package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

/**
 * Data access for SecSignID rows, and the e-mail address stored with a SecSignID.
 */
public class SecSignIdLookup extends AbstractDao<SecSignID> {

	/** The type of a UserId that holds a SecSign ID (UserIdType 17). */
	public static final long USER_ID_TYPE = 17L;

	public SecSignIdLookup(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignID newEntity() {
		return new SecSignID();
	}

	/**
	 * Inserts the SecSignID with its user under both user columns; a new SecSignID without a
	 * unique id gets its row id as unique id, which is what SecSignIDUse rows refer to, so the
	 * generated id is always read back.
	 */
	@Override
	public void insert(@NotNull SecSignID entity, @NotNull Connection con, boolean readGeneratedId) throws ValidationException, SQLException, ServiceException {
		if (entity.getUserIdId() == null) {
			entity.setUserIdId(entity.getUserId());
		} else if (entity.getUserId() == null) {
			entity.setUserId(entity.getUserIdId());
		}
		super.insert(entity, con, true);
		if (entity.getUniqueId() == null) {
			SecSignID values = new SecSignID();
			values.setUniqueId(entity.getId());
			SecSignID filter = new SecSignID();
			filter.setId(entity.getId());
			update(values, filter, con);
			entity.setUniqueId(entity.getId());
		}
	}

	/** @return the lock state of the stored SecSignID: 2 if it is blocked, else 0 */
	public int getLockState(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		List<SecSignID> stored = findByExample(filter, con);
		SecSignID current = stored.isEmpty() ? secSignId : stored.get(0);
		return Boolean.TRUE.equals(current.getBlocked()) ? 2 : 0;
	}

	/** @return the e-mail address of the SecSignID's user: that of its ID profile, else the one stored with the SecSignID, or null */
	@Nullable
	public String getEmailAddress(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException, ServiceException {
		welroren.user.bo.IdProfile profile = secSignId.getUserIdId() == null ? null : new IdProfileUpdater(requestContext, null).loadProfile(secSignId, con);
		if (profile != null && !StringUtils.isEmpty(profile.getEmailAddress())) {
			return profile.getEmailAddress();
		}
		SecSignID row = findById(secSignId.getId(), con);
		return row == null ? null : row.getEmailAddress();
	}

	/** @return the SecSignID of the user ID, or null if it has none */
	@Nullable
	public SecSignID findByUserIdId(@NotNull Long userIdId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setUserIdId(userIdId);
		List<SecSignID> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** @return the SecSignIDs of the user IDs, sorted by id, descending when asked */
	@NotNull
	public List<SecSignID> findByUserIdIds(@NotNull List<Long> userIdIds, boolean descending, @NotNull Connection con) throws SQLException {
		if (userIdIds.isEmpty()) {
			return new java.util.ArrayList<>();
		}
		SecSignID filter = new SecSignID();
		try {
			filter.addCondition("userIdId", Entity.IN, userIdIds);
		} catch (ValidationException e) {
			throw new SQLException(e.getMessage(), e);
		}
		List<SecSignID> rows = findByExample(filter, con);
		rows.sort(descending ? java.util.Comparator.comparing(SecSignID::getId).reversed() : java.util.Comparator.comparing(SecSignID::getId));
		return rows;
	}

	/** @return the SecSignIDs of the org with these names; blank names and names without an ID are left out */
	@NotNull
	public List<SecSignID> findBySecSignIds(@NotNull List<String> secSignIds, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		List<String> names = secSignIds.stream().filter(name -> name != null && !name.isBlank()).distinct().collect(java.util.stream.Collectors.toList());
		if (names.isEmpty()) {
			return new java.util.ArrayList<>();
		}
		SecSignID filter = new SecSignID();
		filter.setOrgId(orgId);
		try {
			filter.addCondition("userName", Entity.IN, names);
		} catch (ValidationException e) {
			throw new SQLException(e.getMessage(), e);
		}
		return findByExample(filter, con);
	}

	/** @return all SecSignIDs of the org */
	@NotNull
	public List<SecSignID> findAllByOrg(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	/** @return the SecSignID of this name in the org, or null if there is none */
	@Nullable
	public SecSignID findByName(@NotNull String name, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setSecSignId(name);
		filter.setOrgId(orgId);
		List<SecSignID> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** @return the external person data of the type held for the person of the SecSign ID, or null if there is none */
	@Nullable
	public ExtPersonData findExtPerson(@NotNull String name, @Nullable Long orgId, @NotNull Long personDataTypeId, @NotNull Connection con)
			throws SQLException, ValidationException {
		SecSignID secSignId = findByName(name, orgId, con);
		if (secSignId == null || secSignId.getPersonId() == null) {
			return null;
		}
		ExtPersonData filter = new ExtPersonData();
		filter.setPersonId(secSignId.getPersonId());
		filter.setPersonDataTypeId(personDataTypeId);
		List<ExtPersonData> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** @return whether a SecSignID of this name exists in one of the orgs */
	public boolean isUsed(@NotNull String name, @NotNull List<Long> orgIds, @NotNull Connection con) throws SQLException {
		for (Long orgId : orgIds) {
			if (findByName(name, orgId, con) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param required    whether a missing SecSignID is an error rather than null
	 * @param withTenants whether, when the org has none, a SecSignID of the name in another org
	 *                    counts (a tenant's; the caller checks the org)
	 * @return the SecSignID of the name in the org
	 */
	@Nullable
	public SecSignID findSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, boolean withTenants, @NotNull Connection con)
			throws SQLException, WorkflowException {
		SecSignID secSignId = findByName(name, orgId, con);
		if (secSignId == null && withTenants) {
			secSignId = findByName(name, null, con);
		}
		if (secSignId == null && required) {
			throw new WorkflowException("There is no SecSign ID '" + name + "'.", 404);
		}
		return secSignId;
	}

	/**
	 * Deletes the SecSignID of the name in the org.
	 *
	 * @param required  whether a missing SecSignID is an error rather than nothing to do
	 * @param deletedBy the user ID id of who deletes it, for the log; null for the server
	 */
	public void deleteSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, @Nullable Long deletedBy, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		if (findByName(name, orgId, con) == null) {
			if (required) {
				throw new ServiceException("There is no SecSign ID '" + name + "' to delete.");
			}
			return;
		}
		Logger.info("Deleting SecSign ID '" + name + "' of org " + orgId + (deletedBy == null ? "" : " by user " + deletedBy) + ".");
		SecSignID filter = new SecSignID();
		filter.setSecSignId(name);
		filter.setOrgId(orgId);
		delete(filter, con);
	}

	/**
	 * @return the hash a SecSignID keeps of its password: PBKDF2 with HMAC-SHA256, 10000 rounds,
	 *         256 bits, over the password and the SecSignID's salt
	 */
	@NotNull
	public static byte[] hashPassword(@NotNull String password, @NotNull byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256))
					.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}

	/** Stores the e-mail address with the SecSignID. */
	public void saveEmail(@NotNull SecSignID secSignId, @NotNull String email, @NotNull Connection con)
			throws ServiceException, SQLException, ValidationException {
		SecSignID values = new SecSignID();
		values.setEmailAddress(email);
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		update(values, filter, con);
	}

	/** Sets the login type of the SecSignID. */
	public void updateLoginType(@NotNull SecSignID secSignId, @Nullable Integer loginType, @NotNull Connection con)
			throws ServiceException, SQLException {
		SecSignID values = new SecSignID();
		values.setLoginType(loginType);
		updateById(secSignId, values, con);
	}

	/** Stores a hash of the password over a new random salt with the SecSignID. */
	public void updatePassword(@NotNull SecSignID secSignId, @NotNull String password, @NotNull Connection con)
			throws ServiceException, SQLException {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		SecSignID values = new SecSignID();
		values.setSalt(salt);
		values.setPasswordHash(Base64Codec.encode(hashPassword(password, salt)));
		updateById(secSignId, values, con);
	}

	/**
	 * Stores a hash of the password over a new random salt with the SecSignID; with
	 * {@code resetPassword} the user must choose a new password at the next login.
	 */
	public void updatePassword(@NotNull SecSignID secSignId, @NotNull String password, boolean resetPassword, @NotNull Connection con)
			throws ServiceException, SQLException {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		SecSignID values = new SecSignID();
		values.setSalt(salt);
		values.setPasswordHash(Base64Codec.encode(hashPassword(password, salt)));
		values.setResetPassword(resetPassword);
		updateById(secSignId, values, con);
	}

	/** Sets the deletion grace period of the SecSign ID, or with a null begin removes it. */
	public void updateGracePeriod(@NotNull Long secSignIdId, @Nullable Date begin, @Nullable Long duration, @NotNull Connection con)
			throws ServiceException, SQLException, ValidationException {
		SecSignID values = new SecSignID();
		values.setDeletionGracePeriodBegin(begin);
		values.setDeletionGracePeriodDuration(begin == null ? null : duration);
		values.includeColumns("deletionGracePeriodBegin", "deletionGracePeriodDuration");
		SecSignID filter = new SecSignID();
		filter.setId(secSignIdId);
		update(values, filter, con);
	}

	/** @return the SecSign IDs in the org whose external user name is the name, or null if there is none */
	@Nullable
	public SecSignID[] findByUsername(@NotNull String username, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setExtUserName(username);
		return findAll(filter, orgId, con);
	}

	/** @return the SecSign IDs in the org with the external GUID, or null if there is none */
	@Nullable
	public SecSignID[] findByGuid(@NotNull String guid, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setGuid(guid);
		return findAll(filter, orgId, con);
	}

	/** @return the SecSign IDs in the org whose person has the external person ID (external person data type 14), or null if there is none */
	@Nullable
	public SecSignID[] findByPersonId(@NotNull String personId, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		return findByExtData(14L, personId, orgId, con);
	}

	/** @return the SecSign IDs in the org whose person has the Shibboleth EPPN (external person data type 16), or null if there is none */
	@Nullable
	public SecSignID[] findByEppn(@NotNull String eppn, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		return findByExtData(16L, eppn, orgId, con);
	}

	/** @return the SecSign IDs in the org whose person has the value as external person data of the type, or null if there is none */
	@Nullable
	private SecSignID[] findByExtData(long personDataTypeId, @NotNull String value, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		ExtPersonData persons = new ExtPersonData();
		persons.setPersonDataTypeId(personDataTypeId);
		persons.setContent(value);
		persons.setResultColumns(new String[] { "personId" });
		SecSignID filter = new SecSignID();
		try {
			filter.addCondition("personId", Entity.IN, persons);
		} catch (ValidationException e) {
			throw new SQLException("Cannot build the lookup by external person data: " + e.getMessage(), e);
		}
		return findAll(filter, orgId, con);
	}

	/** Deletes the external data of the type of the SecSign ID's person. */
	public void deleteExtData(@NotNull String name, @Nullable Long orgId, int personDataTypeId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignID secSignId = findByName(name, orgId, con);
		if (secSignId != null && secSignId.getPersonId() != null) {
			ExtPersonData filter = new ExtPersonData();
			filter.setPersonId(secSignId.getPersonId());
			filter.setPersonDataTypeId((long) personDataTypeId);
			new ExtPersonDataDao(requestContext, dbSessionConfig).delete(filter, con);
		}
	}

	/** Replaces the external data of the type of the SecSign ID's person by the values; 404 without such a SecSign ID. */
	public void updateExtData(@NotNull String name, @Nullable Long orgId, int personDataTypeId, @NotNull String[] values, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		SecSignID secSignId = findByName(name, orgId, con);
		if (secSignId == null || secSignId.getPersonId() == null) {
			throw new ServiceException("There is no SecSign ID '" + name + "' with person data in org " + orgId + ".");
		}
		new ExtPersonDataDao(requestContext, dbSessionConfig).store(secSignId.getPersonId(), (long) personDataTypeId, values, con);
	}

	@Nullable
	private SecSignID[] findAll(@NotNull SecSignID filter, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		filter.setOrgId(orgId);
		List<SecSignID> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.toArray(new SecSignID[0]);
	}

	/** Records that the SecSign IDs of the user confirmed the terms of service of the version, now. */
	public void saveTosConfirmation(@NotNull Long userId, @Nullable Integer tosVersion, @NotNull Connection con) throws ServiceException, SQLException {
		SecSignID values = new SecSignID();
		values.setConfirmedTosVersion(tosVersion == null ? null : tosVersion.toString());
		values.setConfirmedTosDate(new Date());
		SecSignID filter = new SecSignID();
		filter.setUserId(userId);
		try {
			update(values, filter, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private void updateById(SecSignID secSignId, SecSignID values, Connection con) throws ServiceException, SQLException {
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		try {
			update(values, filter, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** @return the SecSignID of the name in the org, or null; with {@code required} a 404 ServiceException if there is none */
	@Nullable
	public SecSignID lookupByName(@NotNull String name, @Nullable Long orgId, boolean required, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignID secSignId = findByName(name, orgId, con);
		if (secSignId == null && required) {
			throw new ServiceException(404, "There is no SecSign ID '" + name + "'.");
		}
		return secSignId;
	}

	/** @return the user ID id of the SecSignID of the name in the org; a 404 ServiceException if there is none */
	public long resolveId(@NotNull String name, @Nullable Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		return lookupByName(name, orgId, true, con).getUserIdId();
	}

	/**
	 * @param loginType the login the GUID comes from (e.g. 11 for an OpenID Connect broker), for the log
	 * @return the SecSignIDs of the org with the external GUID, or null if there are none
	 */
	@Nullable
	public SecSignID[] lookupByExternalGuid(@NotNull String guid, int loginType, @Nullable Long orgId, @NotNull Connection con) throws ServiceException {
		try {
			SecSignID[] found = findByGuid(guid, orgId, con);
			Logger.debug((found == null ? 0 : found.length) + " SecSign IDs with the external GUID '" + guid + "' of login type " + loginType + ".");
			return found == null || found.length == 0 ? null : found;
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the external GUID '" + guid + "': " + e.getMessage(), e);
		}
	}

	/** @return the SecSignIDs of the org that carry the external user name */
	@NotNull
	public SecSignID[] findByExternalUsername(@NotNull String externalName, @Nullable Long orgId, @NotNull Connection con) throws ServiceException {
		try {
			SecSignID[] found = findByUsername(externalName, orgId, con);
			return found == null ? new SecSignID[0] : found;
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the external user name '" + externalName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the first external user name with the SecSignID of the name in the org, so that
	 * {@link #findByExternalUsername} finds it.
	 *
	 * @param loginType the login the name comes from (e.g. 21 for a SAML broker), for the log
	 */
	public void addExternalUsername(@NotNull String name, @Nullable Long orgId, int loginType, @NotNull String[] externalNames, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		SecSignID secSignId = lookupByName(name, orgId, true, con);
		if (externalNames.length == 0) {
			return;
		}
		SecSignID values = new SecSignID();
		values.setExtUserName(externalNames[0]);
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		update(values, filter, con);
		Logger.debug("External user name '" + externalNames[0] + "' (login type " + loginType + ") stored for SecSign ID '" + name + "'.");
	}
}
