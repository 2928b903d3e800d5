/*
 * Manages the certificate profiles of an organization and works out what a certificate request
 * needs: which profiles a caller may see, how an initial key password is delivered, and whether a
 * user and a SecSign ID come with the new certificate. Stored profiles are read and written
 * through the injected OrgConfigService. Each of those calls has the config type fixed to
 * certificate profiles and passes the shared injected connection. Filters are built as example
 * objects whose set fields act as conditions, combined with AND/OR patterns and IN sub queries.
 * findRegAuthCrtProfiles turns an admin user's group memberships into a sub query of profile IDs,
 * and both listFilteredCertProfiles and buildRaAdminUserQuery reuse it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Bound per request in the IDSERVER module; nothing in the class assigns the injected fields, so
 * an instance made with new has null collaborators.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class CertProfileService {


	/**
	 * Passed to every data access call in this class and never opened or closed here.
	 */
	@Injected
	private Connection connection;

	/**
	 * Used only to generate the initial key password in prepareInitPasswordInfo.
	 */
	@Injected
	private SoftkeyService keyInitService;

	/**
	 * Consulted only when the key-password delivery value is 4 or 5, to read the requester's
	 * contact data.
	 */
	@Injected
	private IdProfileService2 idProfileService;
	
	/**
	 * Carries the stored-profile reads and writes, each time with CERTIFICATE_PROFILE_CONFIG and
	 * the shared connection.
	 */
	@Injected
	private OrgConfigService dataAccess;
	
	
	/*
	 * data access object for certificate profiles
	 */

	private final CertProfileFactory getCertProfileDao() {
		// Gets the DAO from the static repository lookup, not from the injected dataAccess
		// instance; if the repository registered for CertProfile is not a CertProfileFactory, the
		// cast throws ClassCastException.
		return (CertProfileFactory) OrgConfigService.repositoryOf(CertProfile.class);
	}


	public CertProfile getCertProfile(@NotNull Long certProfileId, @NotNull Long orgId)
			throws ServiceException, SQLException {
		// The generic config result is cast to CertProfile.
		return (CertProfile) dataAccess.getConfigById(certProfileId, orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG, connection);
	}

	@SuppressWarnings("resource")
	public List<CertProfile> findCertProfiles(@NotNull CertProfile certProfilePattern, @NotNull Long orgId) 
			throws ServiceException, SQLException, WorkflowException {
		// The set fields of the pattern restrict the result; the org ID is passed to the config
		// service separately.
		return dataAccess.listConfigsByPattern(orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG,
				certProfilePattern, connection);
	}

	@SuppressWarnings("resource")
	public List<CertProfile> listCertProfiles(@NotNull Long orgId) 
			throws ServiceException, SQLException, WorkflowException {
		return dataAccess.listConfigsByOrg(orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG, connection);
	}

	@SuppressWarnings("resource")
	public List<CertProfile> listCsmSealCertProfiles(@NotNull Long orgId) 
			throws WorkflowException {
		// Checked first because orgId is copied into the pattern below.
		Objects.requireNonNull(orgId, "Cannot get certificate profiles for seal certificates signed by a CSM. OrgId is null.");
		CertProfile pattern  = new CertProfile();
		// Profile type, category and org together form the filter; the two numeric IDs are fixed
		// here, not passed in.
		pattern.setProfileTypeId(Long.valueOf(6L));
		pattern.setCategoryTypeId(Long.valueOf(2));
		pattern.setOrgId(orgId);
		try {
			return dataAccess.listConfigsByPattern(orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG,
					pattern, connection);
		} catch (ServiceException | SQLException | WorkflowException e) {
			// All three checked exceptions collapse into one WorkflowException that keeps the
			// original as its cause, so callers see only WorkflowException for load failures.
			throw new WorkflowException("Cannot load certificate profiles for seal certificates to be signed by a CSM.", e);
		}

	}

	/**
	 * Lists the certificate profiles of the organization with ID orgId.
	 * 
	 * 1. allActive: all active certificate profiles of the org.
	 * 
	 * 2. registAuthAdmin: all active certificate profiles assigned to the
	 * registration authorities whose administrator user group the user
	 * registAuthAdminUserIdId is member of.
	 * 
	 * 3. otherwise: the certificate profiles of the org together with those
	 * without an orgId.
	 * 
	 * @return list of certificate profiles
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws WorkflowException
	 */
	public List<CertProfile> listFilteredCertProfiles(Long organizationId, Long registAuthAdminUserIdId,
			Long orgId, boolean allActive, boolean registAuthAdmin, boolean save, boolean orgIdNullToo)
			throws ServiceException, SQLException, WorkflowException {

		List<CertProfile> certProfiles = null;

		Objects.requireNonNull(orgId,
				"Cannot get list of certificate profiles for org: Org ID is null.");


		// allActive is tested first, so when both flags are true the registration-authority filter
		// is never applied.
		if (allActive) {
			Logger.info("Get all active certificate profiles for the organization with ID " + orgId + ".");

			CertProfile certProfilePattern = new CertProfile();

			certProfilePattern.setOrgId(orgId); // must have correct
														// orgId

			certProfilePattern.setActive(Boolean.TRUE); // must be active
			certProfilePattern.setId(organizationId);
			// Adds the save and orgIdNullToo flags only when they are true; see
			// applyStatusFilters.
			applyStatusFilters(certProfilePattern, save, orgIdNullToo);
			/* now filter by the given certificate profile pattern */
			certProfiles = findCertProfiles(certProfilePattern, orgId);

		} else {

			// registAuthAdminUserIdId must be non-null in this branch, because
			// findRegAuthCrtProfiles rejects null with NullPointerException.
			if (registAuthAdmin) {
				/*
				 * 2. Get all certprofiles of all registauths for which
				 * "adminusergroupid in (select userGroupId from
				 * usergroup_belongsto where userIdId = :registAuthAdminUserIdId)"
				 */

				/* get the list of certificate profile ids per RegAuth */
				RegAuthCrtProf regAuthCrtProfPattern = findRegAuthCrtProfiles(registAuthAdminUserIdId, orgId);

				/* now search for certificate profile of org orgId */
				CertProfile certProfilePattern = new CertProfile();
				certProfilePattern.setActive(Boolean.TRUE); // must be active
				applyStatusFilters(certProfilePattern, save, orgIdNullToo);
				try {
					// The IN operand is the sub query pattern from findRegAuthCrtProfiles, so the
					// profile IDs are resolved when the query runs, not loaded here.
					certProfilePattern.addCondition("certprofileid", Entity.IN, regAuthCrtProfPattern);
				} catch (ValidationException e) {
					// Rewraps ValidationException with the user and org for context.
					throw new ServiceException(
							"Cannot set pattern IN condition for certProfileId to"
									+ " find certificate profiles for userIdId '" + registAuthAdminUserIdId
									+ "' in org with ID '" + orgId + "': " + e.getMessage(),
							e);
				}


				// A non-null organizationId is ANDed as an ID condition; null leaves the result
				// limited only by activity and RA assignment.
				if (null != organizationId) {
					CertProfile orPattern = new CertProfile();
					orPattern.setId(organizationId);
					certProfilePattern.addAndPattern(orPattern);

				}
				certProfiles = findCertProfiles(certProfilePattern, orgId);

			} else {

				Logger.info("Get all certificate profiles for orgId " + orgId
						+ " and without orgId.");


				// Two patterns are joined into (orgId IS NULL) OR (orgId = given org), and the
				// status flags go on both sides so they hold for either alternative.
				CertProfile certProfilePattern1 = new CertProfile();
				/* (orgId is null) OR (orgId = orgId) */
				certProfilePattern1.setNullColumns(new String [] { "orgId" });
				certProfilePattern1.setId(organizationId);
				applyStatusFilters(certProfilePattern1, save, orgIdNullToo);

				CertProfile certProfilePattern2 = new CertProfile();
				certProfilePattern2.setOrgId(orgId);
				applyStatusFilters(certProfilePattern2, save, orgIdNullToo);
				certProfilePattern1.addOrCondition(certProfilePattern2);
				certProfilePattern2.setId(organizationId);
				// Unlike the other branches, this lookup runs through a loader that calls the
				// DAO's findByExample directly with the combined OR pattern.
				certProfiles = dataAccess.listConfigs(orgId,
						ConfigType.CERTIFICATE_PROFILE_CONFIG,
						context -> {
							try {
								// SQLException is rethrown as CertProfileException with the
								// original message and cause.
								return getCertProfileDao().findByExample(certProfilePattern1, connection);
							} catch (SQLException e) {
								throw new CertProfileException("Cannot get the list of certificate profiles: "
										+ e.getMessage(), e);
							}
						}, connection);
			}
		}

		/* return certificate profiles that have been found */
		return certProfiles;
	}


	@SuppressWarnings("resource")
	public @NotNull Long createCertProfile(@NotNull CertProfile certProfilePattern,
			@NotNull Long orgId)
			throws ServiceException, SQLException, WorkflowException {

		/* argument validation */
		Objects.requireNonNull(certProfilePattern, "Cannot create certificate profile. CertProfile pattern is null.");

		// Both arguments are checked before any write, so a null fails with NullPointerException
		// and nothing is inserted.
		Objects.requireNonNull(orgId, "Cannot create certificate profile. OrgId is null.");

		dataAccess.insertConfigAndGetId(orgId,
				ConfigType.CERTIFICATE_PROFILE_CONFIG, certProfilePattern, connection);
		// The ID is read back from the pattern after the insert, and the value returned by
		// insertConfigAndGetId is discarded; the result therefore depends on the insert having set
		// the pattern's ID, and is null otherwise.
		return certProfilePattern.getId();
	}

	/**
	 * Updates a certificate profile.
	 * 
	 * @param certProfileId
	 * @param certProfilePattern
	 * @param orgId
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	public long updateCertProfile(@NotNull Long certProfileId,
			@NotNull CertProfile certProfilePattern,
			@NotNull Long orgId)
			throws ServiceException, WorkflowException, SQLException {

		/* argument validation */
		Objects.requireNonNull(certProfilePattern, "Cannot update certificate profile. CertProfile pattern is null.");

		Objects.requireNonNull(orgId, "Cannot update certificate profile. OrgId is null.");

		Objects.requireNonNull(certProfileId, "Cannot update certificate profile. CertificateProfileId is null.");

		// The caller's pattern carries the new values, and the updater builds the separate
		// selection pattern.
		return dataAccess.updateConfigWithUpdater(orgId,
				ConfigType.CERTIFICATE_PROFILE_CONFIG, certProfilePattern,
				(context, configBo) -> {

					// bo2 selects the row by matching ID and not flagged deleted, so a deleted
					// profile with this ID is not updated.
					CertProfile bo2 = new CertProfile();
					bo2.setId(certProfileId);
					bo2.setDeleted(Boolean.FALSE);
					try {
						return getCertProfileDao().update(configBo, bo2, connection);
					} catch (ValidationException e) {
						// ValidationException from the DAO surfaces as CertProfileException.
						throw new CertProfileException(e.getMessage(), e);
					}
				}, connection);
	}

	public long deleteCertProfile(Long certProfileId, Long orgId)
			throws ServiceException, WorkflowException, SQLException {

		Objects.requireNonNull(certProfileId, "Cannot delete certificate profile. CertProfileId is null.");

		Objects.requireNonNull(orgId, "Cannot delete certificate profile. OrgId is null.");

		// Limits deletion to this ID inside this org and to rows not already marked deleted; a
		// profile of another org with the same ID is untouched.
		CertProfile certProfilePattern = new CertProfile();
		certProfilePattern.setId(certProfileId);
		certProfilePattern.setOrgId(orgId);
		certProfilePattern.setDeleted(Boolean.FALSE);
		return dataAccess.deleteConfig(orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG, certProfilePattern, connection);
	}


	/**
	 * Writes only flags that are true; a false argument leaves the pattern's own value alone
	 * instead of clearing it. Example: save=true, orgIdNullToo=false calls only setSave(true).
	 */
	private final void applyStatusFilters(CertProfile bo1, boolean save, boolean orgIdNullToo) {
		if (save) {
			bo1.setSave(save);
		}
		if (orgIdNullToo) {
			bo1.setOrgIdNullToo(orgIdNullToo);
		}
	}

	/**
	 * Returns a findUser query pattern.
	 * 
	 * It selects the certificate users and SecSign ID users (userIdTypeId 1
	 * or 17) of the org with ID orgId that have a user certificate whose
	 * certificate profile is assigned to a registration authority whose
	 * administrator user group the given user is member of.
	 * 
	 * @param userId
	 * @param orgId
	 * @return
	 * @throws ServiceException
	 */
	@SuppressWarnings("resource")
	public UserId buildRaAdminUserQuery(
			@NotNull Long userId,
			@NotNull Long orgId) throws ServiceException {

		// Both checks run before any directory lookup or pattern building.
		Objects.requireNonNull(userId,
				"Cannot find the user certificates for an RA admin "
				+ "since the supplied registAuthAdminUserIdId is null.");

		Objects.requireNonNull(orgId, "Cannot find the user certificates "
				+ "for an RA admin since the supplied orgId is null.");

		/* certificate profiles assigned to the registration authorities of the admin */
		RegAuthCrtProf regAuthCrtProfPattern = findRegAuthCrtProfiles(
				userId,
				orgId);
		
		/* user certificates having one of these certificate profiles */
		UserCertificate userCertPattern = new UserCertificate();
		try {
			// First of three nested IN conditions: certificates whose profile ID is in the RA
			// profile sub query. Apart from the group lookup, no query runs in this method; it
			// only returns a pattern.
			userCertPattern.addCondition("certprofileid", Entity.IN, regAuthCrtProfPattern);
		} catch (ValidationException e) {
			throw new ServiceException(
					"Cannot set pattern IN condition for certProfileId to"
							+ " find user certificates for RA admin userIdId '" + userId
							+ "' in org with ID '" + orgId + "': " + e.getMessage(),
							e);
		}

		/*
		 * extract the IDs of matching entries from the extracted user
		 * certificate entries
		 */
		UserCertificate userCertPatternId = new UserCertificate();
		// The value 1 only marks id as the select list of this sub query; it is not a filter.
		userCertPatternId.setId(Long.valueOf(1));
		userCertPattern.setSelectListPattern(userCertPatternId);
		userCertPattern.setTableName("UserCertificate");


		/* user certificate assignments of the certificates found above */
		UserCrtBelongsTo userCrtBelongsToPattern = new UserCrtBelongsTo();
		try {
			// Second step: assignments whose hashCertificate is among the values selected from the
			// certificate pattern.
			userCrtBelongsToPattern.addCondition("hashCertificate", Entity.IN, userCertPattern);
		} catch (ValidationException e1) {
			throw new ServiceException(
					"Cannot set pattern IN condition for hashCertificate to"
							+ " find user certificates for RA admin userIdId '" + userId
							+ "' in org with ID '" + orgId + "': " + e1.getMessage(),
							e1);
		}
		
		/*
		 * extract the user IDs of matching entries from the extracted user
		 * certificate assignments
		 */
		UserCrtBelongsTo userCrtBelongsToPatternId = new UserCrtBelongsTo();
		// Marks userIdId as the column this sub query returns.
		userCrtBelongsToPatternId.setUserIdId(Long.valueOf(1));
		userCrtBelongsToPattern.setSelectListPattern(userCrtBelongsToPatternId);
		userCrtBelongsToPattern.setTableName("UserCrtBelongsTo");
		
		
		UserId retUserPattern = new UserId();
		try {
			// Third step: users whose ID is among the assigned userIdIds.
			retUserPattern.addCondition("userIdId", Entity.IN, userCrtBelongsToPattern);
		} catch (ValidationException e) {
			throw new ServiceException(
					"Cannot set pattern IN condition for userIdId to"
							+ " find user certificates for RA admin userIdId '" + userId
							+ "' in org with ID '" + orgId + "': " + e.getMessage(),
							e);
		}
		// Restricts the outer user pattern to the org, on top of the group-based IN chain.
		retUserPattern.setOrgId(orgId);
		
		UserId userId1 = new UserId();
		userId1.setUserIdTypeId(Long.valueOf(1));
		
		UserId userId17 = new UserId();
		userId17.setUserIdTypeId(Long.valueOf(SecSignIdLookup.USER_ID_TYPE));
		
		final UserId retUserPatternConditions;
		// The two type patterns form an OR that is then ANDed onto the user pattern, giving orgId
		// AND userIdId IN (...) AND (type 1 OR type SecSignIdLookup.USER_ID_TYPE).
		userId1.addOrCondition(userId17);
		retUserPattern.addAndPattern(userId1);
		// The returned object is retUserPattern itself, with all conditions attached.
		retUserPatternConditions = retUserPattern;
		
		return retUserPatternConditions;
	}

	/**
	 * Returns a sub query pattern that has not been run and that selects certificate profile IDs;
	 * only the group lookup below uses the connection.
	 */
	public RegAuthCrtProf findRegAuthCrtProfiles(@NotNull Long adminUserIdId, @NotNull Long orgId)
			throws ServiceException {

		/* argument validation */
		Objects.requireNonNull(orgId, "Cannot get list of certificate profiles assigned to a user: OrgId is null.");

		Objects.requireNonNull(adminUserIdId,
				"Cannot get list of certificate profiles assigned to a user: UserIdId is null.");

		Logger.info("Get all certificate profiles assigned to a registration authority "
				+ "of whose administrator's usergroup the userId " + adminUserIdId + " is member.");


		// Group memberships come from the org's external directory; the lookup below is called
		// with checkNestedGroups_ set to true.
		ExternalDirectory directory = ExternalDirectory.forOrg(orgId);
		
		boolean checkNestedGroups_ = true;
		
		Set<Long> adminUserGroupIds = new HashSet<Long>();

		/*
		 * collect the generic user group IDs of all groups the admin user is
		 * member of
		 */
		for (ExternalGroup adminGroup : directory.getUserGroupsByUserId(adminUserIdId,
				connection, checkNestedGroups_)) {

			Logger.debug(
					"The userId " + adminUserIdId + " is member of the group " + adminGroup + ".");

			// A group without a generic user group ID cannot match an RA's admin group, so it is
			// skipped with a warning and grants no profiles.
			if (adminGroup.getGenericUserGroupId().isPresent()) {
				adminUserGroupIds.add(adminGroup.getGenericUserGroupId().get());
			} else {
				Logger.warn(
						"The userId " + adminUserIdId + " is member of the group " + adminGroup
								+ " which lacks a generic user group ID.");
			}
		}

		// Keeps the IN list non-empty. Example: an admin whose only group lacks a generic ID ends
		// with {-1}, so the chained patterns select no profiles.
		if (adminUserGroupIds.isEmpty()) {
			/* no group: use an ID that matches nothing */
			adminUserGroupIds.add(Long.valueOf(-1L));
		}

		/*
		 * Get the registration authorities whose ADMINUSERGROUPID is one of
		 * the generic group IDs found above.
		 */
		RegistAuth registAuthPattern1 = new RegistAuth();

		try {
			registAuthPattern1.addCondition("adminUserGroupID", Entity.IN,
					adminUserGroupIds);
		} catch (ValidationException e) {
			throw new ServiceException(
					"Cannot set pattern IN condition for adminUserGroupID to"
							+ " find certificate profiles for userIdId '" + adminUserIdId
							+ "' in org with ID '" + orgId + "': " + e.getMessage(),
							e);
		}

		RegistAuth registAuthPattern1Select = new RegistAuth();
		/* select the RegAuth IDs */
		registAuthPattern1Select.setId(Long.valueOf(1));

		/*
		 * finalize the pattern for being used by a prepared statement in the
		 * sub query
		 */
		registAuthPattern1.setTableName("RegistAuth");
		// Makes the RA pattern return only its IDs, so it can serve as the operand of the
		// REGISTAUTHID IN condition below.
		registAuthPattern1.setSelectListPattern(registAuthPattern1Select);

		/*
		 * now search for certificate profile IDs of regauth entries having the
		 * dynamically found IDs
		 */
		RegAuthCrtProf regAuthCrtProfilePattern = new RegAuthCrtProf();
		try {
			regAuthCrtProfilePattern.addCondition("REGISTAUTHID", Entity.IN,
					registAuthPattern1);
		} catch (ValidationException e) {
			throw new ServiceException(
					"Cannot set pattern IN condition for registAuthId to"
							+ " find certificate profiles for userIdId '" + adminUserIdId
							+ "' in org with ID '" + orgId + "': " + e.getMessage(),
							e);
		}
		
		RegAuthCrtProf regAuthCrtProfilePatternSelect = new RegAuthCrtProf();
		/* select the certificate profile IDs */
		regAuthCrtProfilePatternSelect.setCertProfileId(Long.valueOf(1));

		/*
		 * finalize the pattern for being used by a prepared statement in the
		 * sub query
		 */
		regAuthCrtProfilePattern.setTableName("RegAuthCrtProf");
		// The returned pattern yields certificate profile IDs, and callers use it as the IN
		// operand for certprofileid.
		regAuthCrtProfilePattern.setSelectListPattern(regAuthCrtProfilePatternSelect);
		
		return regAuthCrtProfilePattern;
	}



	/**
	 * The profile's key-password delivery value decides where the initial password goes. Value 1
	 * returns all three fields null; 2 and 3 require the email argument; 4 takes the requester's
	 * verified e-mail and 5 the requester's verified mobile number from their ID profile. Any
	 * value other than 1 produces a password, including values outside 2 to 5, which come back
	 * with no contact data.
	 */
	public InitPasswordInfo prepareInitPasswordInfo(int certProfileKeyPassIDRef, Long session_userIdId, String email,
			@NotNull Long orgId)
			throws WorkflowException, ServiceException {

		Objects.requireNonNull(orgId, "Cannot get key pass sending info. OrgId is null.");

		String mobilePhoneNr;
		String emailAddress;
		String initPassword;

		emailAddress = initPassword = mobilePhoneNr = null;

		if (certProfileKeyPassIDRef != 1) {

			// The email argument is only checked for presence here; it is not copied into the
			// returned info.
			if (null == email && (certProfileKeyPassIDRef == 2
					|| certProfileKeyPassIDRef == 3)) {
				throw new WorkflowException("According to the certificate profile the user's e-mail address must be "
						+ "entered in order to send him the initial password.", 400);
			}

			final IdProfile idProfile;

			// The ID profile is loaded only for 4 and 5; any failure, unchecked ones included,
			// becomes a WorkflowException with status 400.
			if (certProfileKeyPassIDRef == 4
					|| certProfileKeyPassIDRef == 5) {
				try {
					idProfile = idProfileService.getIdProfileByUserId(session_userIdId);
				} catch (Exception e) {
					throw new WorkflowException("Cannot get the ID profile of the session's userID " + session_userIdId
							+ ". Hence, cannot send the initial password of the generated key via e-mail to "
							+ "the requester as specified in the certificate profile.",
							400, e);
				}
			} else {
				idProfile = null;
			}

			if (certProfileKeyPassIDRef == 4) {
				Objects.requireNonNull(idProfile,
						"requesterIdProfile is null when sending softkey init " + "password e-mail");
				emailAddress = idProfile.getEmailAddress();
				// A missing or unverified address aborts before generateInitPassword runs, so no
				// password is made for a route that cannot deliver it.
				if (null == emailAddress) {
					throw new WorkflowException("There is no e-mail address in the ID profile of the session's userID "
							+ session_userIdId + ". Hence, cannot send the initial password "
							+ "of the generated key via e-mail to the requester as specified "
							+ "in the certificate profile.", 400);
				}
				if (!idProfile.getEmailAddressVerifd()) {
					throw new WorkflowException(
							"The e-mail address of " + "in the ID profile of the session's userID " + session_userIdId
									+ " in the database has not been verified yet. "
									+ "Hence, cannot send the initial password "
									+ "of the generated key via e-mail to the requester as "
									+ "specified " + "in the certificate profile.",
							500);
				}
			}
			if (certProfileKeyPassIDRef == 5) {
				Objects.requireNonNull(idProfile, "requesterIdProfile is null when sending softkey init " + "password SMS");
				// Same checks as for value 4, applied to the mobile number.
				mobilePhoneNr = idProfile.getMobilPhoneNr();
				if (null == mobilePhoneNr) {
					throw new WorkflowException("There is no mobile phone number in the ID profile of the session's userID "
							+ session_userIdId + ". Hence, cannot send the initial password "
							+ "of the generated key via SMS to the requester as specified "
							+ "in the certificate profile.", 400);
				}
				if (!idProfile.getMobilPhoneNrVerifd()) {
					throw new WorkflowException(
							"The mobile phone number of " + "in the ID profile of the session's userID " + session_userIdId
									+ " in the database has not been verified yet. "
									+ "Hence, cannot send the initial password "
									+ "of the generated key via SMS to the requester as "
									+ "specified " + "in the certificate profile.",
							500);
				}
			}

			/* generate the initial password */
			initPassword = keyInitService.generateInitPassword(
					3, orgId, this.connection
							);
		}

		// Fields the chosen case did not set stay null; for example, value 5 yields only
		// mobilePhoneNr and initPassword.
		return new InitPasswordInfo(emailAddress, mobilePhoneNr, initPassword);
	}

	/**
	 * Reads the profile's user-type ID and returns {createUser, createSecSignId}. Traced: 2 gives
	 * {true, true}, 1 gives {true, false}, and any other value, a null ID or a null profile gives
	 * {false, false}.
	 */
	public boolean[] getCertificateCreationFlags(CertProfile certProfile, byte[] encryptedPrivateKey, CertificateResult cert)
			throws WorkflowException {

		Long identityTypeId = certProfile != null ? certProfile.getCrtPrfCrtUsrTypeId() : null;

		/* should the user be created? */
		boolean createUser;
		/* should the SecSign ID be created? */
		boolean createSecSignId;
		if (null != identityTypeId) {
			createUser = identityTypeId.intValue() == 1
					|| identityTypeId.intValue() == 2;
			if (createUser) {
				Logger.info("Will create a UserID for the new certificate.");

				// A user needs a private key, taken from either the encrypted key argument or the
				// result; cert is dereferenced only here, and only when encryptedPrivateKey is
				// null.
				if (null == encryptedPrivateKey && null == cert.getPrivateKey()) {
					throw new WorkflowException(
							"The certificate profile determines that a UserID shall be "
									+ "created for the new certificate but we do not have the private key of "
									+ "the certificate. So there is no point in creating a UserID for it.",
									400);
				}
			}
			// Only value 2 sets this, and 2 also set createUser, so a SecSign ID is never
			// requested without a user.
			createSecSignId = identityTypeId.intValue() == 2;
			if (createSecSignId) {
				Logger.info("Will create a SecSign ID for the new certificate.");
			}
		} else {
			createUser = false;
			createSecSignId = false;
		}
		return new boolean[] { createUser, createSecSignId };
	}

	public long deleteAllForOrg(final @NotNull Long orgId) throws ServiceException, SQLException {
		// Removes the certificate profile configs of the org in one service call and returns the
		// service's result unchanged.
		return dataAccess.deleteAllForOrg(orgId, ConfigType.CERTIFICATE_PROFILE_CONFIG, connection);
	}


	/**
	 * Carries SQLException and ValidationException out of the loader and updater callbacks above,
	 * keeping the message and cause.
	 */
	static class CertProfileException extends ConfigCloneException {

		private static final long serialVersionUID = 1653073031304143581L;

		public CertProfileException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}



}
