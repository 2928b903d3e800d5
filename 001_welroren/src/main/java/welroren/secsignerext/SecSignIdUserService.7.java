package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import welroren.bo.Contact;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;

public class SecSignIdUserService extends AbstractRestService {

	/**
	 * Calls setIdProfileField at most once and never when useServerNames is true. It passes the
	 * new value only if it differs from the old one and equals the owner's user id; it passes null
	 * when nothing changes (new value null or equal to the old one). For example, with old 5, new
	 * 9 and owner 9 it sets 9. With old 5, new 7 and owner 9 it throws. With old 5 and new 5 it
	 * passes null.
	 */
	private static void applyIdProfileField(String fieldName,
			Boolean useServerNames, Long secSignIdOwnerUserId,
			Supplier<Long> userIdProfileFieldValue,
			Supplier<Long> secSignAppValue, Consumer<Long> setIdProfileField,
			String secSignId) throws WorkflowException {
		if (BooleanUtil.isTrue(useServerNames))
			return; // leave the field untouched
		Long oldIdProfileValue = userIdProfileFieldValue.get();
		Long newIdProfileValue = secSignAppValue.get();
		if (newIdProfileValue != null
				&& !Objects.equals(oldIdProfileValue, newIdProfileValue)) { // need
																			// change
			if (newIdProfileValue.equals(secSignIdOwnerUserId)) {
				Logger.trace("IdProfile update for user '" + secSignId + "': "
						+ "setting '" + fieldName + "' to '"
						+ newIdProfileValue + "' is allowed "
						+ "because its set to the default value.");
				setIdProfileField.accept(newIdProfileValue);
				return;
			} else {
				throw new WorkflowException("Cannot update id profile of "
						+ "SecSignID '" + secSignId
						+ "' because the user is not allowed to edit "
						+ "field '" + fieldName + "'.");
			}
		}
		setIdProfileField.accept(null); // no change
	}

	/**
	 * Set the verified contact data of the supplied secSignId.<br>
	 *
	 * @param secSignId
	 *            the user's name
	 * @param confirmEmail
	 *            true if the user's email address should be confirmed
	 * @param confirmMobile
	 *            true if the user's mobile number should be confirmed
	 * @param confirmLandline
	 *            true if the user's landline number should be confirmed
	 * @throws WorkflowException
	 *             if the data could not be stored
	 * @throws SQLException
	 *             if an SQL error occurs
	 * @throws ServiceException
	 *             if a service fails
	 */
	private final void confirmVerifiedContactData(String secSignId,
			boolean confirmEmail, boolean confirmMobile,
			boolean confirmLandline, RequestContext requestContext,
			Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		StringBuilder sb = new StringBuilder();
		// idProfile holds only the flags to set; field holds the match criterion (the user id id).
		// With all flags false, nothing is appended and the update still runs with no flag set.
		IdProfile idProfile = new IdProfile();
		// All permission checks run before anything is written. A missing permission for any
		// requested field aborts the whole call.
		if (confirmEmail) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmMailAddress")) {
				throw new WorkflowException(
						"User '" + CurrentUser.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("e-mail address ");
			idProfile.setEmailAddressVerifd(Boolean.TRUE);
		}
		if (confirmMobile) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
				throw new WorkflowException(
						"User '" + CurrentUser.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("mobile phone number ");
			idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if (confirmLandline) {
			/* check permission */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber")) {
				throw new WorkflowException(
						"User '" + CurrentUser.getUserName()
								+ "' is not allowed to confirm email address "
								+ "or mobile phone number data.",
						403);
			}
			sb.append("landline number ");
			idProfile.setLandlineNrVerifd(Boolean.TRUE);
		}
		Logger.info("Setting the " + sb + " as confirmed for SecSign ID  '"
				+ secSignId + "'.");
		/* load userIdId for supplied secsignid */
		long userIdId = DaoFactory.get(SecSignIdLookup.class).loadUserIdId(secSignId,
				getSessionOrgId(), conn);
		/* update the id profile */
		IdProfileUpdater i = new IdProfileUpdater(requestContext,
				getSettings());
		IdProfile field = new IdProfile();
		field.setUserIdId(userIdId);
		long cnt = 0;
		try {
			cnt = i.update(idProfile, field, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Could not update the ID profile "
					+ "of the SecSign ID '" + secSignId + "': "
					+ e.getMessage(), e);
		}
		// Exactly one profile row must match; zero or several rows raise an error.
		if (1 != cnt) {
			throw new WorkflowException(
					"The update of the ID profile of the SecSign ID '"
							+ secSignId + "' " + "updated " + cnt
							+ " rows instead of 1.");
		}
	}

	private final void checkAndUpdateTotpSecret(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		// The owner check ignores case. Owners may always change their own secret. For anyone
		// else, or when the current user has no SecSign ID, the permission is required.
		if (!secSignId.equalsIgnoreCase(CurrentUser.getSecSignId())) { // not the owner
			/* only the correct permission lets you edit a different account */
			if (!hasPermission(
					"welroren.secsignid.rest.v1.SecSignId.updateTotpSecret")) {
				throw new WorkflowException(
						"User '" + CurrentUser.getUserName()
								+ "' is not allowed to update the TOTP "
								+ "shared secret.",
						403);
			}
		}
		/* if the user is allowed to update the TOTP secret, do so */
		updateTotpSecret(secSignId, requestContext, conn);
	}

	/**
	 * Performs no permission check itself; checkAndUpdateTotpSecret checks before calling it.
	 */
	public void updateTotpSecret(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, SQLException, ServiceException {
		Logger.info("Updating the TOTP shared secret of the SecSign ID '"
				+ secSignId + "'.");
		/* read and parse the supplied parameters */
		byte[] totpSecret = resolveTotpSecret(secSignId);

		/* load the SecSign ID for the supplied name */
		final SecSignID secSignIdBo = findSecSignId(secSignId, true,
				requestContext, conn);
		// The update matches on the name stored in the loaded row, not on the request parameter,
		// which may differ in case.
		SecSignID where = new SecSignID();
		where.setSecSignId(secSignIdBo.getSecSignId());
		/* assemble the data to set */
		SecSignID set = new SecSignID();
		// A zero-length decoded secret passes the length check and is not null, so it is encoded
		// and stored rather than cleared.
		if (null == totpSecret) {
			/* clear the existing TOTP secret */
			set.setNullFields(new String[] { "totpSecret" });
		} else {
			set.setTotpSecret(Base64Util.encode(totpSecret));
		}
		/* update the totp secret */
		long cnt = 0;
		try {
			cnt = DaoFactory.get(SecSignIdLookup.class).update(set, where, conn);
		} catch (ValidationException e) {
			throw new WorkflowException(
					"Failed to update the shared TOTP "
							+ "secret of SecSignID '" + secSignId + "': "
							+ e.getMessage(),
					500, e);
		}
		// Exactly one row must be updated; zero or several rows abort with 500.
		if (1 != cnt) {
			throw new WorkflowException(
					"The update of the shared TOTP secret of SecSignID '"
							+ secSignId + "' changed "
							+ cnt + " rows in the database instead of 1.",
					500);
		}
	}

	/**
	 * Returns null when no secret is supplied and generation is not requested. Callers treat null
	 * as "clear the secret". Supplying a secret and asking for generation at the same time is
	 * rejected.
	 */
	private final byte[] resolveTotpSecret(String secSignId)
			throws WorkflowException {
		byte[] totpSecret = null;
		// parseBoolean yields true only for "true" in any case; a missing parameter means false.
		final boolean generateSecret = Boolean
				.parseBoolean(getParam(new String[] { "generatetotpsecret" }));
		final String suppliedTotpSecretHex = getParam(new String[] { "totpsecrethex" });
		// An empty parameter counts as not supplied.
		if (StringUtils.isNotEmpty(suppliedTotpSecretHex)) {
			/* set the supplied TOTP secret */
			Logger.debug("Storing the supplied TOTP shared secret "
					+ "for the SecSign ID user " + secSignId);
			if (generateSecret) {
				throw new WorkflowException(
						"Either a TOTP shared secret can be supplied or the "
								+ "server can be asked to generate one. Both "
								+ "at the same time is not possible.",
						500);
			}
			// Base32 is tried first and hex only if that fails. In Base32, 32 characters give 20
			// bytes (5 bits each). In hex, 40 characters give 20 bytes.
			try {
				totpSecret = new Base32Codec()
						.decode(suppliedTotpSecretHex);
			} catch (final IllegalArgumentException e) {
				// cannot use Base32 Decoding ? Maybe hex?
				Logger.debug("The supplied TOTP shared secret "
						+ "for the SecSign ID user " + secSignId
						+ " is not in Base32 format. Will try hexadecimal "
						+ "format.");
				try {
					totpSecret = HexUtil
							.decode(suppliedTotpSecretHex);
				} catch (final IllegalArgumentException e1) {
					throw new WorkflowException(
							"The supplied TOTP shared secret "
									+ "for new SecSign ID user " + secSignId
									+ " is neither in Base32 format nor a in "
									+ "hexadecimal format. Example for the "
									+ "expected format of an SHA-1 shared "
									+ "secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.",
							500, e1);
				}
			}
			/*
			 * either nothing or a standard OTP secret length of 20 bytes is
			 * expected
			 */
			if (totpSecret.length != 20 && totpSecret.length != 0) {
				throw new WorkflowException("The supplied TOTP shared secret "
						+ "for the new SecSign ID user " + secSignId + " is "
						+ totpSecret.length + " bytes long. It must be 20 "
						+ "bytes long for SHA-1.", 500);
			}
		}
		if (generateSecret) {
			// generate OTP Secret
			Logger.debug("Generating a TOTP shared secret (SHA-1) for the SecSign "
					+ "ID user " + secSignId);
			totpSecret = new byte[20];
			RequestContext.getRandom().nextBytes(totpSecret);
		}
		return totpSecret;
	}

	/**
	 * Start the migration of a secsignid to another secsignid
	 *
	 * @param secSignId
	 *            of the old secsignid
	 * @return a message with the result
	 * @throws WorkflowException
	 *             if the operation failed
	 * @throws ServiceException
	 *             if a service fails
	 * @throws SQLException
	 *             if an sql error occurred
	 */
	private final Map<String, Object> startSecSignIdMigration(String secSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		checkPermission(
				"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId");
		final String migrateToSecSignId = getParam(new String[] { "secsignid" });
		return storeSecSignIdMigration(secSignId, migrateToSecSignId,
				requestContext, conn);
	}

	private final Map<String, Object> storeSecSignIdMigration(
			String secSignId, String migrateToSecSignId,
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		// Both names are lower-cased before any lookup or write, so the existence check, the
		// pending-migration check and the shadow row all use the lower-case form.
		final String oldSecSignId = secSignId.toLowerCase();
		final String newSecSignId = migrateToSecSignId.toLowerCase();
		/* store the migration as pending in the shadow table */
		if (hasPermission(
				"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
				requestContext, conn)) {
			Logger.trace("Store secsign id migration of secsignid '" + oldSecSignId
					+ "' in shadow database table.");
			SecSignID oldSecSignIdInternal = loadSecSignId(oldSecSignId,
					requestContext, conn);
			/* check if another secsignid with the new name exists */
			SecSignID newSecSignIdInternal = findSecSignId(newSecSignId, false,
					requestContext, conn);
			if (newSecSignIdInternal != null) {
				throw new WorkflowException(
						"Cannot migrate SecSignID '" + oldSecSignId
								+ "' to '" + newSecSignId
								+ "' because another " + "user already exists "
								+ "with the name '" + newSecSignId + "'.",
						400);
			}
			final SecSignIdShadowService secSignIdShadowService = new SecSignIdShadowService(
					requestContext, getSettings());
			/* check if another migration to the new name is pending */
			SecSignIDShadow idShadow = new SecSignIDShadow();
			idShadow.setSecSignId(newSecSignId);
			if (secSignIdShadowService.countMatching(idShadow, conn) > 0) {
				throw new WorkflowException(
						"Cannot migrate SecSignID '" + oldSecSignId
								+ "' to '" + newSecSignId
								+ "' because the new user name is already "
								+ "in use for another migration to be "
								+ "confirmed",
						400);
			}
			/* create the shadow entry by cloning the origin db row */
			SecSignIDShadow shadow = secSignIdShadowService
					.createShadow(oldSecSignIdInternal);
			shadow.setCreatedBy(getCurrentUserId());
			shadow.setActionType(ActionType.MIGRATION);
			shadow.setActionDate(new Date());
			shadow.setPending(true);
			// The shadow row is a clone of the old row carrying the new name; the old row itself
			// is not changed here.
			shadow.setSecSignId(newSecSignId);
			try {
				secSignIdShadowService.insert(shadow, conn);
			} catch (SQLIntegrityConstraintViolationException e) {
				throw new WorkflowException("Cannot migrate SecSignID '"
						+ oldSecSignId + "' because another "
						+ "migration or password reset "
						+ "needs to be confirmed first", 409, e);
			} catch (Exception e) {
				throw wrapException("Cannot store reset password "
						+ "in secsign id shadow table", e);
			}
			/* return an empty result */
			return new HashMap<>();
		}
		/* otherwise migrate right away */
		return performSecSignIdMigration(oldSecSignId, newSecSignId,
				getCurrentUserId(), null, requestContext, conn);
	}

	protected Map<String, Object> performSecSignIdMigration(
			String oldSecSignId, String newSecSignId, Long oldUserOrgId,
			Long newUserOrgId, RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		// Compared ignoring case, consistent with the lower-casing in storeSecSignIdMigration.
		if (oldSecSignId.equalsIgnoreCase(newSecSignId)) {
			throw new WorkflowException(
					"Old and new SecSign ID username are equal. Cannot migrate SecSign ID.",
					400);
		}

		// retrieve ids of old secsignid
		final UserIdDao dao = new UserIdDao(requestContext, getSettings());
		SecSignID oldUser = loadSecSignId(oldSecSignId, requestContext,
				conn);
		UserId oldUser_userId = dao.loadById(oldUser.getUserIdId(), conn);

		// update id profile
		// remove id profile shadow entries

		final IdProfileUpdater idProfileUpdater = new IdProfileUpdater(
				requestContext, getSettings());
		final IdProfile idProfile = idProfileUpdater
				.loadByUserIdId(oldUser.getUserIdId(), conn);

		// The new SecSign ID is created without an external GUID or TOTP secret; neither is
		// carried over from the old one.
		String extGuid = null;
		byte[] totpSecret = null;

		// create new secsignid
		BackupRequest backupRequest = new BackupRequest(
				10,
				"Acme migration from: " + oldSecSignId);
		// The new ID is created in the old user's organization, not in the session organization.
		Map<String, Object> newSecSignIdResult = createSecSignId(
				newSecSignId, oldUser_userId.getOrgId(), totpSecret,
				idProfile, extGuid, backupRequest, requestContext, conn);

		SecSignID newUser = loadSecSignId(newSecSignId, requestContext,
				conn);

		// Id and userIdId are cleared so they are not part of the data written. The target row is
		// chosen only by keyIdProfile, which holds the new user's id.
		idProfile.setId(null);
		idProfile.setUserIdId(null);

		IdProfile keyIdProfile = new IdProfile();
		keyIdProfile.setUserIdId(newUser.getUserIdId());
		try {
			idProfileUpdater.update(idProfile, keyIdProfile,
					conn);
		} catch (ValidationException e) {
			throw wrapException("Cannot update profile of migrated secsign id",
					e);
		}

		IdProfileShadowWriter idProfileShadowWriter = new IdProfileShadowWriter(
				requestContext, getSettings());
		long cnt = idProfileShadowWriter
				.deleteShadowEntries(oldUser.getUserIdId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " user profile shadow entries.");

		// update person id
		// remove person shadow entries

		final UserId newUser_userId = dao.loadById(newUser.getUserIdId(), conn);
		PersonDao personDao = new PersonDao(requestContext, getSettings());
		Person oldUser_person = personDao.load(conn,
				oldUser_userId.getPersonId(), false);
		// Same as for the profile: the old person's id is cleared so the copy is written onto the
		// new person selected by id.
		oldUser_person.setId(null);
		Person person = new Person();
		person.setId(newUser_userId.getPersonId());
		try {
			personDao.update(oldUser_person, person, conn);
		} catch (ValidationException e) {
			throw wrapException("Cannot update person of migrated secsign id",
					e);
		}

		PersonShadowDao personShadowDao = new PersonShadowDao(requestContext,
				getSettings());
		cnt = personShadowDao.deleteShadowEntries(oldUser_userId.getPersonId(),
				getSessionOrgId(), conn);
		Logger.trace("Deleted " + cnt + " user person shadow entries.");

		// create new contact entries that link to the new person
		// remove contact shadow entries

		ContactService contactService = new ContactService(requestContext,
				getSettings());
		List<Contact> contacts = contactService
				.loadByPersonId(oldUser_userId.getPersonId(), conn);
		// The new person's existing contacts are deleted only when the old person has contacts to
		// copy. Otherwise they stay as created. The old person's contacts are never deleted here.
		if (!contacts.isEmpty()) {
			Contact contact = new Contact();
			contact.setPersonId(newUser_userId.getPersonId());
			contactService.delete(contact, conn);
			for (Contact c : contacts) {
				// The id is cleared so insert creates a new row instead of reusing the old
				// contact's key.
				c.setId((Long) null);
				c.setPersonId(newUser_userId.getPersonId());
				try {
					contactService.insert(c,
							conn);
				} catch (ValidationException e) {
					throw wrapException("Cannot insert new contact for "
							+ "migrated secsign id", e);
				}
			}
		}
		ContactShadowDao personContactShadowDao = new ContactShadowDao(
				requestContext, getSettings());
		cnt = personContactShadowDao
				.deleteShadowEntries(oldUser_userId.getPersonId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " user contact shadow entries.");

		Long oldOrgId = getSessionOrgId();
		PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(
				requestContext, getSettings());
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(requestContext,
				getSettings());
		ExtPersonData epd = new ExtPersonData();
		epd.setPersonId(oldUser_userId.getPersonId());
		boolean backupFail = false;

		// Each entry is first copied to the new person; a failed copy aborts the migration. It is
		// then re-stored on the old person under a "Migration Backup: <description>" type and the
		// original row is deleted. A failure in this backup part only sets backupFail and the loop
		// goes on.
		for (ExtPersonData extPerson : extPersonDataDao.select(epd, conn)) {
			// write to the new secsignid
			try {
				extPersonDataDao.store(newUser_userId.getPersonId(),
						extPerson.getPersonDataTypeId(),
						new String[] { extPerson.getContent() }, oldOrgId,
						conn);
			} catch (ValidationException e) {
				throw wrapException("Cannot update ext person data with type '"
						+ extPerson.getPersonDataTypeId()
						+ "' of migrated secsign id", e);
			}
			// attempt to backup the entry
			try {
				// load the personDataType
				PersonDataType personDataType = personDataTypeDao
						.loadById(extPerson.getPersonDataTypeId(),
								conn);

				// create or get the backup personDateTypeId
				String descr = personDataType != null
						? personDataType.getDescription()
						: null;
				// A type without a stored description falls back to the name returned for its
				// numeric id, so the backup type name is never built from null.
				if (descr == null) {
					descr = PersonDataType.getPersonDataTypeAsString(
							extPerson.getPersonDataTypeId().intValue());
				}
				// The backup type is looked up by description and created on first use, then
				// reused. For example, description "Phone" gives type "Migration Backup: Phone".
				Long id = personDataTypeDao.findIdByDescription(conn,
						"Migration Backup: " + descr);
				if (id == null) {
					personDataType = new PersonDataType();
					personDataType.setDescription("Migration Backup: " + descr);
					personDataType.setCreatedBy(getCurrentUserId());
					personDataTypeDao.insert(personDataType, oldOrgId,
							conn);
					id = personDataType.getId();
				}

				// write in the new table
				extPersonDataDao.store(extPerson.getPersonId(), id,
						new String[] { extPerson.getContent() }, oldOrgId,
						conn);
				// delete in the old table
				extPersonDataDao.delete(extPerson, conn);
			} catch (Exception e) {
				Logger.error(e,
						"Backup of ext person data "
								+ "type '" + extPerson.getDescription()
								+ "' failed");
				backupFail = true;
			}
		}

		ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(
				requestContext, getSettings());
		cnt = extPersonDataShadowDao
				.deleteShadowEntries(oldUser_userId.getPersonId(), getSessionOrgId(), conn);
		Logger.trace(
				"Deleted " + cnt + " ext person data shadow entries.");

		// The delete matches on person id alone, so it removes every ext data row of the old
		// person, including backup copies already written for other entries in the loop above.
		if (backupFail) {
			// Backup failed on at one entry => delete completly
			Logger.trace("Backup of ext person data failed. Delete all ext "
					+ "person data entries of migrated SecSignID '"
					+ oldSecSignId + "'.");
			epd = new ExtPersonData();
			epd.setPersonId(oldUser_userId.getPersonId());
			cnt = extPersonDataDao.deleteMatching(epd, conn);
			Logger.trace("Deleted " + cnt + " ext person data entries.");
		}

		// keep the 'to be activated' status for the new user

		UserStatusTypeDao userStatusTypeDao = new UserStatusTypeDao(
				requestContext, getSettings());
		// Status type 6 of the old user is carried over to the new user only if the old user has
		// it.
		Object statusTo = userStatusTypeDao
				.find(6, conn,
						oldUser_userId.getId());
		if (statusTo != null) {
			changeUserStatus(newUser_userId.getId(), newUser, null,
					6,
					"Changed status to 'to be activated' " + "because of migration",
					requestContext, conn);
		}

		// update usergroup membership

		final UserGroupDao userGroupDao = new UserGroupDao(requestContext,
				getSettings());
		List<UserGroup> userGroups = userGroupDao.loadGroupsOfUser(
				oldUser_userId.getId(), false, false, conn);
		// Groups are copied one by one. addUserToGroup skips unnamed and "Anonymous" groups and
		// tolerates existing memberships.
		for (final UserGroup userGroup : userGroups) {
			addUserToGroup(userGroup, newUser_userId.getId(), requestContext,
					conn);
		}

		// lock old secsignid
		InetAddress clientAddress = getClientAddress();
		String userAgent = getRequestInfo().getUserAgent();
		try {
			String description = "User '" + oldSecSignId
					+ "' was migrated to new user " + "'"
					+ newSecSignId + "'.";
			// The old ID is locked only after all data has been copied to the new one.
			getLockService()
					.lock(oldUser, description, oldUserOrgId,
							newUserOrgId, null, clientAddress, userAgent, conn);
		} catch (LockException e) {
			throw wrapException("Cannot lock SecSignID '" + oldSecSignId + "'", e);
		}

		// remove user status shadow entry
		UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(
				requestContext, getSettings());
		cnt = userStatusShadowDao.deleteShadowEntries(oldUser.getUserIdId(),
				getSessionOrgId(), conn);
		Logger.trace("Deleted " + cnt + " user status shadow entries.");

		UsageLogBl usageLogBl = new UsageLogBl(requestContext, null);
		SecSignIDUse secSignIDUse = new SecSignIDUse();
		secSignIDUse.setSecSignId(newUser.getSecSignId());
		secSignIDUse.setUseType(SecSignIDUseType.Constants.USE_TYPE_MIGRATED_SECSIGN_ID);
		try {
			usageLogBl.insert(secSignIDUse, conn);
		} catch (Exception e) {
			throw wrapException(
					"Could not log the migration of a SecSignID in the database",
					e);
		}

		return newSecSignIdResult;
	}

	/**
	 * Add a user to a usergroup
	 *
	 * @param userGroup
	 *            to add the user to
	 * @param userIdId
	 *            of the user
	 * @param requestContext
	 *            the current requestContext
	 * @param conn
	 *            the current database connection
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 *             if somthing goes wrong with the services
	 */
	private final void addUserToGroup(UserGroup userGroup, Long userIdId,
			RequestContext requestContext, Connection conn)
			throws SQLException, WorkflowException, ServiceException {
		Long sessionOrgId = getSessionOrgId();
		// A group of another organization is accepted only when the configuration allows
		// cross-organization assignment; otherwise 403.
		if (!BooleanUtil.isEqual(userGroup.getOrgId(), sessionOrgId)) {
			// Security WARNING: check is necessary to prevent a secsignid from
			// organization A getting added to the usergroup of organization B
			if (!requestContext.getConfiguration().isCrossOrgGroupAssignmentAllowed()) {
				// adding users to groups of another organization is not allowed
				throw new WorkflowException(
						"User will be added to a group in another org. " +
								"Usergroup org '" + userGroup.getOrgId() + "'" +
								" and session org '" + sessionOrgId + "'.",
						403);
			}
			Logger.info("User will be added to a group in another org. "
					+ "Usergroup org '" + userGroup.getOrgId() + "' and "
					+ "session org '" + sessionOrgId + "'.");
		}
		if (userGroup.getName() == null) {
			Logger.warn("Found a group with no groupname. "
					+ "Group has ID :" + userGroup.getId());
			return;
		}
		// Matched ignoring case.
		if (userGroup.getName().equalsIgnoreCase("Anonymous")) {
			Logger.warn("Cannot insert a user into the anonymous group, "
					+ "since this group represents users that are anonymous. "
					+ "Will skip the group.");
			return;
		}

		UserRole userRole = new UserRole();
		userRole.setUserGroup(userGroup);
		userRole.setUserIdId(userIdId);
		final UserGroupMemberDao userGroupMemberDao = new UserGroupMemberDao(
				requestContext, getSettings());
		try {
			userGroupMemberDao.insert(userRole, conn);
		} catch (final SQLException e) {
			// A duplicate membership counts as success, so an existing membership does not fail
			// the copy. Any other SQL error is rethrown.
			if (!userGroupMemberDao.isDuplicateEntry(e))
				throw e;
			/*
			 * user is already member of group => that's fine so far
			 */
			Logger.info("UserID " + userIdId + " is already "
					+ "member of user group " + userGroup.getName());
		} catch (final ValidationException e) {
			throw wrapException("Cannot update "
					+ "user group membership of user.", e);
		}
	}

	/**
	 * Creates a new SecSign ID user, optionally for a tenant organization.<br>
	 * input params:<br>
	 * 'secsignid': name of the new SecSign ID<br>
	 * 'extguid': external id of the user<br>
	 * 'tenantOrgId': (optional) the tenant organization of the new user<br>
	 * 'migratesecsignid': (optional) take over the user of the main
	 * organization<br>
	 *
	 * @return the created user
	 * @throws WorkflowException
	 *             if the operation failed
	 */
	private final Map<String, Object> createSecSignIdUser(
			RequestContext requestContext, Connection conn)
			throws WorkflowException {
		/* check permission */
		if (!hasPermission(
				"welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
			throw new WorkflowException(
					"User '" + CurrentUser.getUserName()
							+ "' is not allowed to create secsignid.",
					403);
		}
		/* read parameters */
		final String newSecSignId = getParam(new String[] { "secsignid" });
		final String extGuid = getParam(new String[] { "extguid" });
		/* read and parse the optional TOTP shared secret */
		byte[] totpSecret = resolveTotpSecret(newSecSignId);
		final BackupRequest backupRequest = new BackupRequest(
				6,
				"The user was created by: " + CurrentUser.getUserName());
		Map<String, Object> result = null;
		IdProfile idProfile = null;
		// If tenant organization ID was supplied, create new user for tenant
		Long tenantOrgId = null;
		Long orgId = getSessionOrgId();
		SecSignID existingMaintransferUser = null;
		// Creating for a tenant needs a separate permission and an access check, after which orgId
		// becomes the tenant id.
		if (hasParam("tenantOrgId")) {
			if (!hasPermission(
					"welroren.secsignid.rest.v1.TenantUsers.addTenantUser")) {
				throw new WorkflowException(
						"User is not allowed to add tenant users", 403);
			}
			tenantOrgId = getLongParam(new String[] { "tenantOrgId" });
			/*
			 * check if user is allowed to create a user for this organization
			 */
			OrgTenantHelper.checkAccess(tenantOrgId,
					getSessionOrgId(), conn);
			/*
			 * check migration: check if the supplied secsignid does also exist
			 * on the main organizations of the tenant. If yes try to take over
			 * the identity data.
			 */
			orgId = tenantOrgId;
			Logger.info("Creating a new user for the tenant " + tenantOrgId);
			final Boolean migrateTenantUser = getBooleanParam(
					new String[] { "migratesecsignid" });
			if (Boolean.TRUE.equals(migrateTenantUser)) {
				Long mainOrg = getSessionOrgId();
				// check if the supplied org (session org) is a tenant
				boolean isTenantOrg = OrgManager.isTenant(mainOrg, conn);
				// Migration takes a user from the main organization, so the session organization
				// must not itself be a tenant.
				if (isTenantOrg) {
					throw new WorkflowException("Migration is only allowed for"
							+ " users on the main organization", 403);
				}
				// check if the user exists on the main organization
				existingMaintransferUser = ServiceRegistry.getInstance()
						.getOrgTenantService().findMainOrgUser(
								newSecSignId, mainOrg, getCurrentUserId());
				ContactRecord contact = ServiceRegistry.getInstance()
						.getContactRecordService()
						.loadByUserIdId(existingMaintransferUser.getUserIdId());
				// Values from the request win; contact data fills only first name, last name and
				// email when they are empty.
				idProfile = buildIdProfile((Collection) null);
				if (StringUtils.isEmpty(idProfile.getFirstName())) {
					idProfile.setFirstName(contact.getFirstName());
				}
				if (StringUtils.isEmpty(idProfile.getLastName())) {
					idProfile.setLastName(contact.getLastName());
				}
				if (StringUtils.isEmpty(idProfile.getEmailAddress())) {
					idProfile.setEmailAddress(TenantMigration.getEmailAddress(contact,
							existingMaintransferUser.getEmailAddress()));
				}
			}
		} else {
			// Check if migrate was requested but no tenant is supplied
			Boolean migratetenantparam = getBooleanParam(
					new String[] { "migratesecsignid" });
			// migratesecsignid without tenantOrgId is rejected with 400.
			if (Boolean.TRUE.equals(migratetenantparam)) {
				throw new WorkflowException("Migration is only allowed when creating a "
						+ "user on a tenant", 400);
			}
		}
		result = createSecSignIdInternal(newSecSignId, orgId, totpSecret, idProfile, extGuid, backupRequest,
				requestContext, conn, existingMaintransferUser != null);

		// The main-organization user is handed over only after the tenant user exists, because
		// migrateUser receives the loaded new record.
		if (existingMaintransferUser != null) {
			final SecSignID newTenantUser = ServiceRegistry.getInstance()
					.getSecSignIdService()
					.load(newSecSignId, tenantOrgId, true);
			ServiceRegistry.getInstance().getOrgTenantService().migrateUser(
					existingMaintransferUser, newTenantUser,
					tenantOrgId, getCurrentUserId());
		}

		return result;
	}

	/**
	 * Creates an SBD user, stores its custom attributes and sets its user
	 * status to registered.
	 *
	 * @return the map
	 * @throws WorkflowException
	 *             the workflow exception
	 */
	private final Map<String, Object> createSbdUser(
			RequestContext requestContext, Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		/* check permission */
		if (!hasPermission(
				"welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
			throw new WorkflowException(
					"User '" + CurrentUser.getUserName()
							+ "' is not allowed to create secsignid.",
					403);
		}
		/* read parameters */
		final String firstname = getParam(new String[] { "firstname" });
		final String lastname = getParam(new String[] { "lastname" });
		final String email = getParam(new String[] { "email" });
		final String adId = getParam(new String[] { "dienststelle" });
		final String sdTicketId = getParam(new String[] { "sdticketid" });
		final String idType = getParam(new String[] { "idtype" });
		final String idNumber = getParam(new String[] { "idnumber" });

		// The email address, names, department and ticket id are required; idtype and idnumber are
		// not.
		if (StringUtils.isAnyEmpty(new String[] { email, lastname, firstname, adId, sdTicketId })) {
			throw new WorkflowException(
					"Cannot create a SBD user without an email address, "
							+ "firstname, lastname, department, and SD-Ticket-ID.",
					400);
		}

		final String lowerCaseEmail = email.toLowerCase();

		if (StringUtils.isEmpty(lowerCaseEmail)) {
			throw new WorkflowException(
					"Cannot create a SBD user without an email address.", 400);
		}

		// The user name is derived from the lower-cased email address within the session
		// organization.
		final String newSecSignId = UsernameGenerator.generate(lowerCaseEmail,
				getSessionOrgId(), conn);

		final BackupRequest backupRequest = new BackupRequest(
				6,
				"The user was created by: " + CurrentUser.getUserName());

		// Created without TOTP secret, ID profile or external GUID.
		final Map<String, Object> result = createSecSignId(newSecSignId,
				getSessionOrgId(), null, null, null, backupRequest,
				requestContext, conn);

		/* Store custom personDataTypes */
		storeCustomPersonDataType(
				"sd_ticket_id", sdTicketId,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_department", adId,
				AttributeDatatype.DEPARTMENT, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_id_type", idType,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);
		storeCustomPersonDataType("sbd_id_number", idNumber,
				AttributeDatatype.STRING, newSecSignId, requestContext, conn);

		// Set the userstate to registered
		final SecSignID secSignID = loadSecSignId(newSecSignId, requestContext, conn);

		UserStatus status = DaoFactory.get(UserStatusDao2.class, getSettings())
				.load(conn, secSignID.getUserIdId());

		// Status type 7 is set only when the user does not already have it.
		if (status.getUserStatusTypeId().intValue() != 7) {
			try {
				DaoFactory.get(UserStatusDao2.class, getSettings()).changeStatus(conn,
						status, 7L,
						"SBD-Nutzer Erstanlage",
						CurrentUser.getUser().getUserIdId(), null);
			} catch (SQLException | ValidationException e) {
				throw new WorkflowException("Failed to set the userstate to 'registered'"
						+ " for the new SBD user: " + newSecSignId, 500, e);
			}
		}

		return result;

	}

	private final void storeCustomPersonDataType(String customName, String customValue,
			Integer dataType, String newSecSignId, RequestContext requestContext, Connection conn)
			throws WorkflowException {
		// The type is looked up by name in the session organization and created if missing; a null
		// id aborts.
		final Long persondatatype = new PersonDataTypeDao(
				requestContext, getSettings()).getOrCreateId(conn, customName,
						getSessionOrgId(), true);
		if (persondatatype == null) {
			throw createException("Failed to create a personDataType for the new custom value!");
		}

		try {
			DaoFactory.get(SecSignIdLookup.class, getSettings())
					.storeExtPersonData(newSecSignId, getSessionOrgId(), persondatatype.intValue(),
							new String[] { customValue }, conn);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw wrapException("Failed to store custom personDataType '"
					+ customName + "' with the value '" + customValue
					+ "' for the user: " + newSecSignId, e);
		}
	}
}
