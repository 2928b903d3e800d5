package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

public class SoftSignUnitDao extends AbstractDao<SoftSignUnit> {

	/**
	 * The field names that are used to set the activation date.
	 */
	private final String[] activationDateFields = { "ActivationDate" };



	public SoftSignUnitDao(RequestContext pCtx, DbSessionConfig pSessionConfig) {
		super(pCtx, pSessionConfig);
	}

	/**
	 * Creates an empty SoftSignUnit business object.
	 */
	@Override
	protected SoftSignUnit newEntity() {
		return new SoftSignUnit();
	}

	/**
	 * Gets the signature units that belong to the given user ID or user group.
	 *
	 * @param allowAll If true, signature units are searched even if neither a user ID nor a user group is given.
	 * @param userIdId The user ID for which the signature units should be found.
	 * @param userGroupId A user group ID for which the signature units should be found. Signature units which belong to users which are member of this group are found to be suitable.
	 * @param orgId The organization, to which the user ID must belong.
	 * @param checkActive The value of the active flag the signature units must have.
	 * @param checkCertValid Optional, check, if the signature units have a valid certificate?
	 * @param useSeal If true, all Seals are returned. If null or false, <b>no</b> Seals are returned.
	 * @return The found signature units or null if neither a user ID nor a user group was given.
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public List<SoftSignUnit> findSoftSignUnits(boolean allowAll, Long userIdId, Long userGroupId, Long orgId,
											 boolean checkActive, boolean checkCertValid, Boolean useSeal, Connection p_db) throws SQLException, ServiceException {

		// Returns null only when allowAll is false, neither a user nor a group is given, and seals
		// are not requested. Seals can therefore be searched for a whole organization.
		if (!allowAll && userIdId == null && userGroupId == null && (useSeal == null || !useSeal)) {
			Logger.info( "No soft sign unit will be returned from the database since no UserIdId was specified. useSeal=" + useSeal);
			return null;
		}

		// A user and a group together are rejected, since the group becomes an IN condition on
		// useridid and cannot be combined with a single user ID.
		if (userIdId != null && userGroupId != null) {
			throw new ServiceException("UserIdId and userGroupId cannot be specified both at the same time to find SoftSignUnits.");
		}

		SoftSignUnit softSignUnit = new SoftSignUnit();

		/*
			Check the user group ID option first.
		 */
		if (null != userGroupId) {
			// Find userIdId's in userGroup.
			UserRole userRole = new UserRole();
			userRole.setUserGroupId(userGroupId);
			UserRole nestedUserRole = new UserRole();
			nestedUserRole.setUserIdId(1L);
			userRole.setTableName("UserRole");
			// nestedUserRole serves as the select list pattern of the nested select on the
			// UserRole table, whose useridid values feed the IN condition.
			userRole.setSelectListPattern(nestedUserRole);
			try {
				softSignUnit.addCondition("useridid", Entity.IN, userRole);
			} catch (ValidationException ve) {
				throw new ServiceException("Cannot set pattern IN condition for userIdId to find SoftSignUnits for userGroupId '"
						+ userGroupId + "': " + ve.getMessage(), ve);
			}

		} else if (null != userIdId) {
			softSignUnit.setUserIdId(userIdId);
		}

		// Important to have an organization in order to prevent that all
		// SoftSignUnits are pulled from the DB if neither UserIdId nor Orgid are defined.
		if (orgId == null) {
			// This check runs even with allowAll set, so every search is limited to one
			// organization.
			throw new ServiceException("Cannot get softsignunit. OrgID is null.");
		}

		softSignUnit.setOrgId(orgId);

		// Filter by the active flag.
		softSignUnit.setActive(checkActive);

		// Only seals or signature units are returned.
		softSignUnit.setSeal(useSeal);

		// Query signature units
		List<SoftSignUnit> softSignUnits = findByExample(softSignUnit, p_db);
		// The result of find is copied into a list that iter.remove() can modify. Removals stay in
		// the copy, and the list find returned is left untouched.
		final List<SoftSignUnit> foundSoftSignUnits = new ArrayList<>(softSignUnits);

		/*
			Check the certificate's validity.
		 */
		if (checkCertValid && !foundSoftSignUnits.isEmpty()) {
			Date now = new Date();
			for (Iterator<SoftSignUnit> iter = foundSoftSignUnits.iterator(); iter.hasNext(); ) {
				final SoftSignUnit su = iter.next();
				final byte[] certBlob = su.getCertificate();
				// A unit without a certificate blob cannot be judged, so it stays in the result.
				if (null == certBlob) {
					Logger.warn( "SoftSignUnit "
							+ su.getId()
							+ " does not contain a certificate blob. Cannot check if the certificate is expired.");
					continue;
				}
				try {
					Certificate2 softKeyCert = new Certificate2(certBlob);
					// Both bounds are strict, so a certificate whose notBefore or notAfter equals
					// the current instant counts as not valid and is removed.
					if (softKeyCert.getNotAfter().after(now) && softKeyCert.getNotBefore().before(now)) {
						Logger.debug( "The certificate of SoftSignUnit " + su.getId()
										+ " is suitable for the userID " + userIdId + " since it will expiry only on "
										+ softKeyCert.getNotAfter());
						continue;	// This signature unit is okay, keep it and check the next one.
					}
					// A unit whose certificate fails to parse skips this line and stays in the
					// result.
					iter.remove();	// This signature unit is not valid now, remove it in order to return only valid certs.
				} catch (Exception e) {
					Logger.error(e, "The certificate of SoftSignUnit "	+ su.getId()
									+ " cannot be parsed. Cannot check if the certificate is suitable");
				}
			}
		}

		return foundSoftSignUnits;
	}

	/**
	 * Finds the seals of the given organization.
	 *
	 * @param pOrgId the id of the organization
	 * @param includeAuditable true if only active seals should be found
	 * @param p_db the database connection
	 * @return the list of seals found (never null)
	 */
	public List<SoftSignUnit> findSealsByOrg(@NotNull Long pOrgId, boolean includeAuditable, Connection p_db) {
		// The organization is mandatory, because a search without it would return seals of all
		// organizations.
		Objects.requireNonNull(pOrgId, "Cannot retrieve seals from DB. Given orgID must not be null.");
		final SoftSignUnit suSearch = new SoftSignUnit();
		suSearch.setOrgId(pOrgId);
		suSearch.setSeal(Boolean.TRUE);
		// Despite its name, includeAuditable restricts the result to active seals. When it is
		// false, seals are returned whatever their active flag.
		if (includeAuditable) {
			suSearch.setActive(Boolean.TRUE);
		}
		try {
			// An SQL error is logged and turned into an empty list, so callers cannot tell it
			// apart from having no seals.
			return findByExample(suSearch, p_db);
		} catch (SQLException e) {
			Logger.error("Error while retrieving seals from DB: " + e.getMessage(), e);
		}
		return Collections.emptyList();
	}

    /**
     * Loads the signature unit with the given ID.
     * @param keyId The unique ID of the sign unit.
     */
    public SoftSignUnit findById(Long keyId, Connection p_db) throws SQLException, ServiceException {

		return super.findById(keyId, p_db);
	}

	/**
	 * Searches for softkeys using the specified key holder name.
	 *
	 * @param orgId required org.
	 * @param connection DB connection to use.
	 * @param holderName required name of the key holder.
	 * @param assignToUserIds If an unassigned SoftSignUnit is found for a user-ID, link it in the database.
	 * @return The found signature units.
	 * @throws ServiceException on error.
	 * @throws SQLException on DB error.
	 */
	public List<SoftSignUnit> findByHolder(Long orgId, String holderName, boolean assignToUserIds, Connection connection) throws ServiceException, SQLException {

		if (orgId == null) {
			throw new ServiceException("Cannot get list of signunits for holder. Org ID is null.");
		}
		SoftSignUnit softSignUnit = new SoftSignUnit();
		softSignUnit.setHolderName(holderName);
		softSignUnit.setOrgId(orgId);

		List<SoftSignUnit> foundSoftSignUnits = findByExample(softSignUnit, connection);

		if (!foundSoftSignUnits.isEmpty() && assignToUserIds) {

			UserIdDao userIdDao = new UserIdDao(this.requestContext, this.dbSessionConfig);

			// Assign signature units to user IDs in the database if possible.
			for (SoftSignUnit signUnit : foundSoftSignUnits) {

				// Units already linked to a user are left untouched. Only unlinked ones are
				// matched through their certificate.
				if (null != signUnit.getUserIdId()) {
					Logger.debug( "The userIdId " + signUnit.getUserIdId()
									+ " belonging to the SoftSignUnit "
									+ signUnit.getId() + " was assigned in the database already.");
					continue;
				}

				// Signature unit not assigned in the database.
				try {

					Long userIdId = findUserIdIdForCert(signUnit, connection);
					// The in-memory unit gets the matched ID, or null, before the database is
					// checked. A 1013 error therefore leaves the unit as it was found.
					signUnit.setUserIdId(userIdId);

					Logger.debug( "The userIdId " + userIdId + " belongs to the SoftSignUnit " + signUnit.getId()
							+ " according to the matching signature certificate.");

					if (null != userIdId) {
						Logger.debug( "Assigning the SoftSignUnit to UserId '" + userIdId + "' in the database.");

						// Load the matching userIdId in order to verify that the signature certificate is for the same organization.
						UserId matchingUserId = userIdDao.findById(userIdId, connection);
						if (null == matchingUserId) {
							throw new ServiceException(
									"Could not assign the SoftSignUnit to the UserId '" + userIdId
											+ "' since the UserID cannot be found in the database.");
						}

						// The certificate lookup uses the DAO's session organization, and this
						// comparison makes sure the user also belongs to the requested
						// organization.
						if (!orgId.equals(matchingUserId.getOrgId())) {
							throw new ServiceException("Could not assign the SoftSignUnit to the UserId '"
									+ userIdId + "' User org ID is different from given org ID ("
									+ matchingUserId.getOrgId() + " != " + orgId + ").");
						}

						// Assign the UID to the SoftSignUnit in the database.
						SoftSignUnit compareSoftSignUnit = new SoftSignUnit();
						compareSoftSignUnit.setId(signUnit.getId());

						SoftSignUnit updateSoftSignUnit = new SoftSignUnit();
						updateSoftSignUnit.setUserIdId(userIdId);

						long updatedCount = update(updateSoftSignUnit,
								compareSoftSignUnit, connection);
						// The update is located by ID only, so exactly one row must change. Any
						// other count aborts the whole search.
						if (1L != updatedCount) {
							throw new ServiceException(
									"Could not assign the SoftSignUnit to the UserId '"
											+ userIdId + "' since the update in the database has changed "
											+ updatedCount + " rows instead of 1.");
						}

					}
				} catch (ServiceException se) {
					// Error code 1013 means no matching user and only skips this unit. Any other
					// ServiceException ends the loop, and other exceptions are wrapped.
					if (se.getErrorCode() == 1013) {
						Logger.info("There is no UserID matching the signature certificates of signature unit "
								+ signUnit + " in the database.");
					} else {
						throw se;
					}
				} catch (Exception e) {
					throw new ServiceException("The look-up of the userID of signature unit " + signUnit + " failed: " + e.getMessage(), e);
				}
			}

		}

		return foundSoftSignUnits;
	}

	/**
	 * Deletes the given SoftSignUnit from the database.
	 *
	 * @param pSignUnit The Sign Unit to delete.
	 * @param p_db The DB connection to use.
	 * @return The number of rows deleted in the database.
	 * @throws SQLException On error.
	 */
	public long deleteUnit(@NotNull SoftSignUnit pSignUnit, Connection p_db) throws SQLException, ServiceException {
		Objects.requireNonNull(pSignUnit, "Cannot delete SoftSignUnit. Given BO is null.");
		return delete(pSignUnit, p_db);
	}

	/**
	 * Find the user who got the given signature certificate registered.
	 *
	 * @param softKeyUnit The signature unit whose certificate is matched.
	 * @return The userIdId to which the certificate belongs, or null if there is no such user.
	 * @throws ServiceException If more than one matching user is found.
	 * @throws ParseException If the certificate cannot be parsed.
	 * @throws IOException If the certificate cannot be parsed.
	 */
    public Long findUserIdIdForCert(@NotNull SoftSignUnit softKeyUnit, Connection p_db) throws ServiceException, ParseException, IOException {
		Objects.requireNonNull(softKeyUnit, "There is no soft sign unit given to find userIdId.");
		final byte[] signatureCertBlob = softKeyUnit.getCertificate();
		Objects.requireNonNull(signatureCertBlob, "There is no certificate for soft sign unit " + softKeyUnit + " in the database.");

		Certificate2 signCert = new Certificate2(signatureCertBlob);
		// The lookup is scoped to the DAO's session organization, not to any organization passed
		// to the caller.
		final Long[] matchingUserIds = new UserCertificateDao(this.requestContext, this.dbSessionConfig).findUserIdIds(
                signCert, softKeyUnit.toString(),
				this.dbSessionConfig.getOrgId(), p_db);
		// A null array counts as zero matches. No match returns null, one match returns that ID,
		// and more than one throws.
		int known = null == matchingUserIds ? 0 : matchingUserIds.length;

		if (known == 1) {
			return matchingUserIds[0];
		} else if (known > 1) {
			throw new ServiceException("Found " + known
					+ " user IDs for org " + this.dbSessionConfig.getOrgId()
					+ " for the signature certificate of soft sign unit "
					+ softKeyUnit + " instead of the expected exactly one.");
		}

		return null;
	}

	/**
	 * Gets the active signature units with a currently valid certificate that belong to the given user ID.
	 *
	 * @param userIdId The user ID for which the signature unit should be found.
	 * @param orgId The organization, to which the user ID must belong.
	 * @return The found signature units or null if no user ID was given.
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public List<SoftSignUnit> findByUserIdAndOrg(Long userIdId, Long orgId, Connection p_db) throws SQLException, ServiceException {
		// This returns only active, currently valid non-seal units of that user, and null when
		// userIdId is null.
		return findSoftSignUnits(false, userIdId, null, orgId, true, true, null, p_db);
	}

	/**
	 * Creates the information about a signature unit in the database.
	 * If no organization is set, the organization of the DAO is used.
	 *
	 * @param p_entity The bo that shall be persisted in the database.
	 * @param p_db A valid DB connection.
	 * @throws ConfigException If the database configuration is invalid/corrupt.
	 * @throws ServiceException If the operation at service level fails for other reasons.
	 * @throws ValidationException If required information is missing.
	 * @throws SQLException If anything related to the DB fails.
	 */
	public void createUnit(SoftSignUnit p_entity, Connection p_db) throws ConfigException, ServiceException, ValidationException, SQLException {
		// An entity without an organization is stored under the DAO's organization. The passed
		// entity itself is modified.
		if (p_entity.getOrgId() == null) {
			p_entity.setOrgId(getOrgId());
		}
		p_entity.setAuthPwdIsInitial(Boolean.TRUE);

		insert(p_entity, p_db);
	}

	/**
	 * Updates the SoftSignUnit in the database with the given information.
	 * The criterion for finding the SoftSignUnit in the database is the ID.
	 *
	 * @param p_entity Containing the information about the SoftSignUnit to update.
	 * @param p_db A valid DB connection.
	 * @throws ServiceException If the operation at service level fails.
	 * @throws ValidationException On validation error.
	 * @throws SQLException If anything related to the DB fails.
	 * @throws ConfigException If the SecSignApi is missing, the ID is missing or the certificate cannot be parsed.
	 */
	public void updateUnit(SoftSignUnit p_entity, Connection p_db) throws ConfigException, ServiceException, ValidationException, SQLException {
		// The API is only checked for presence here. It must be configured before any update runs.
		if (null == RequestContext.getCurrent().getSecSignApi()) {
			throw new ConfigException(false, "Cannot update the soft sign unit since the SecSignApi is null.");
		}

		final Long signUnitId = p_entity.getId();
		if (null == signUnitId) {
			throw new ConfigException(false, "Cannot update the soft sign unit since its ID is null.");
		}

		// Parse the new certificate.
		Certificate2 cert;
		try {
			// The new certificate must parse before anything is loaded or written. Otherwise
			// nothing in the database changes.
			cert = new Certificate2(p_entity.getCertificate());
		} catch (Exception e) {
			throw new ConfigException(false, "Cannot update the soft sign unit since the new certificate cannot be parsed: " + e.getMessage(), e);
		}

		SoftSignUnit oldSignatureUnit = findById(signUnitId, p_db);

		SoftSignUnit compareSoftSignUnit = new SoftSignUnit();
		compareSoftSignUnit.setId(signUnitId);

		// Update the signature unit in the DB.
		SoftSignUnit changeSoftSignUnit = new SoftSignUnit();
		changeSoftSignUnit.setHolderName(p_entity.getHolderName());
		changeSoftSignUnit.setCertificate(p_entity.getCertificate());
		// The seal flag is derived from the new certificate and not from the entity, so it always
		// matches the stored certificate blob.
		changeSoftSignUnit.setSeal(cert.isSeal());
		changeSoftSignUnit.setActivationDate(p_entity.getActivationDate());
		changeSoftSignUnit.setUnitName(p_entity.getUnitName());
		changeSoftSignUnit.setKeyType(p_entity.getKeyType());
		changeSoftSignUnit.setStatusChangeDate(p_entity.getStatusChangeDate());
		changeSoftSignUnit.setRevocationDate(p_entity.getRevocationDate());
		changeSoftSignUnit.setPkcs12(p_entity.getPkcs12());
		changeSoftSignUnit.setPassword(p_entity.getKeyPassword());
		changeSoftSignUnit.setEncrypted(p_entity.isEncrypted());
		changeSoftSignUnit.setAuthPwdIsInitial(p_entity.getAuthPwdIsInitial());

		final Long revocReason = p_entity.getRevocReasonTypeId();
		// A null revocation reason is written as NULL through the null column list instead of
		// being set on the change object.
		if (revocReason == null) {
			changeSoftSignUnit.setNullColumns(new String[] { "revocReasonTypeId" });
		} else {
			changeSoftSignUnit.setRevocReasonTypeId(revocReason);
		}

		Boolean active = p_entity.isActive();
		changeSoftSignUnit.setActive(active);

		// A missing old row counts as previously inactive, so an update that activates the unit
		// stamps a new activation date.
		applyActivationDate(changeSoftSignUnit, Boolean.TRUE.equals(active),
				null != oldSignatureUnit
						&& oldSignatureUnit.isActive());

		update(changeSoftSignUnit,
				compareSoftSignUnit, p_db);
	}

	/**
	 * Removes the activation date when a signature unit was deactivated or sets it to now when it is activated.
	 * @param p_changeSoftSignUnit The signature unit to change
	 * @param p_active true, if it has been activated now.
	 * @param p_wasPreviouslyActive Whether the signature unit was active before.
	 */
	public void applyActivationDate(SoftSignUnit p_changeSoftSignUnit,
									boolean p_active,
									boolean p_wasPreviouslyActive) {

		// A null unit is silently ignored.
		if (p_changeSoftSignUnit == null) {
			return;
		}

		// Without a state change the activation date set by the caller is kept, and a unit that
		// stays active keeps the date it already has.
		if (p_active && !p_wasPreviouslyActive) {
			// On activation, the activation date must be now.
			p_changeSoftSignUnit.setActivationDate(new Date());

		} else if (!p_active && p_wasPreviouslyActive) {
			p_changeSoftSignUnit.setActivationDate((Date) null);
			// The column must be nulled explicitly, because setting the field to null alone would
			// not clear it in the database.
			p_changeSoftSignUnit.setNullColumns(activationDateFields);
		}
	}


	/**
	 * Deletes the soft sign unit with the given ID, its history and all references to it in the database.
	 *
	 * @param p_signUnitId The ID of the SignUnit to delete.
	 * @param p_db Open connection to database.
	 * @throws ServiceException If more than one reference or row with this ID was found.
	 * @throws SQLException If anything related to the DB fails.
	 * @throws ConfigException On generic configuration/setup problems.
	 * @throws WorkflowException On workflow errors.
	 * @throws ValidationException On validation error.
	 */
	public void deleteActiveSignUnit(final long p_signUnitId, final Connection p_db) throws ConfigException, ServiceException, ValidationException, SQLException, WorkflowException {

		// Every reference to the unit is cleared first, then the SAML service providers, then the
		// history, and the unit itself last. Deleting the unit earlier would leave dangling
		// references.
		final ActiveSignUnitDao asud = new ActiveSignUnitDao(this.requestContext, this.dbSessionConfig);

		// Set the references to null in the ActiveSoftSign table.
		ActiveSoftSign compareAs = new ActiveSoftSign();
		compareAs.setRootSignUnit(p_signUnitId);
		ActiveSoftSign changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("rootSignUnit");

		// At most one ActiveSoftSign row may point to the unit for each role. More than one
		// changed row throws, although that update has already run.
		long changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the rootSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		compareAs = new ActiveSoftSign();
		compareAs.setCrlSignUnit(p_signUnitId);
		changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("crlSignUnit");
		changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the crlSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		compareAs = new ActiveSoftSign();
		compareAs.setTrustListSignUnit(p_signUnitId);
		changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("trustListSignUnit");
		changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the trustListSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		compareAs = new ActiveSoftSign();
		compareAs.setOcspSignUnit(p_signUnitId);
		changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("ocspSignUnit");
		changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the ocspSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		compareAs = new ActiveSoftSign();
		compareAs.setTimestampSignUnit(p_signUnitId);
		changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("timestampSignUnit");
		changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the timestampSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		compareAs = new ActiveSoftSign();
		compareAs.setCertExportSignUnit(p_signUnitId);
		changeAs = new ActiveSoftSign();
		changeAs.setNullColumns("certExportSignUnit");
		changed = asud.update(changeAs, compareAs, p_db);
		if (1L < changed) {
			throw new ServiceException(
					"The update in table ActiveSoftSign to set the certExportSignUnit reference to null has changed "
							+ changed + " rows.");
		}

		SoftSignUnit searchSignatureUnit = new SoftSignUnit();
		searchSignatureUnit.setId(p_signUnitId);
		List<SoftSignUnit> signatureUnits = findByExample(searchSignatureUnit, p_db);

		int count = signatureUnits.size();
		// A single row is expected for the ID, and duplicates abort the deletion before any SAML
		// provider, history or unit row is touched.
		if (1 < count) {
			throw new ServiceException("There are " + count + " database rows in the SoftSignUnit table having the ID " + p_signUnitId + ".");
		}
		// Set the reference to null in the SamlServiceProv table.
		if (count != 0) {
			SoftSignUnit signatureUnit = signatureUnits.get(0);
			signatureUnit.getEncryptedPassword();
			signatureUnit.getPasswordLastModified();
			// SAML service providers keep their rows and only lose their link to this unit.
			final SamlServiceProvDao samlServiceProvDao = ServiceLocator.getInstance().resolve(SamlServiceProvDao.class);
			List<SamlServiceProv> deleteServices = samlServiceProvDao.findBySignUnit(p_signUnitId, signatureUnit.getOrgId());
			SamlServiceProv changeServices = new SamlServiceProv();
			changeServices.setSignUnitId((Long) null);
			changeServices.setNullColumns(new String[] { "SignUnitId" });

			for (SamlServiceProv serviceProv : deleteServices) {
				samlServiceProvDao.updateById(changeServices, serviceProv.getId(), serviceProv.getOrgId());
			}
			Logger.info( "Set softkeyID for all SAML service provider that used the softkey from '" + p_signUnitId + "' to null.");
		}


		// Delete history before signature unit.
		SoftSignUnitHistDao historyHandler = new SoftSignUnitHistDao(this.requestContext, this.dbSessionConfig);
		// The history is deleted by sign unit ID before the unit, since it refers to the unit.
		SoftSignUnitHist history = new SoftSignUnitHist();
		history.setSignUnitId(p_signUnitId);

		historyHandler.delete(history, p_db);

		// Delete the signature unit last in the DB in order to clear all references to it first.
		SoftSignUnit deleteSignatureUnit = new SoftSignUnit();
		deleteSignatureUnit.setId(p_signUnitId);
		delete(deleteSignatureUnit, p_db);
	}

	/**
	 * Hashes the given signature password with a random salt and returns salt and hash Base64-encoded.
	 *
	 * @param cleartextPassword the newly generated signature password
	 */
	public static String encryptSignaturePassword(String cleartextPassword) {
		// Each call draws a new salt, so hashing the same password twice gives different strings.
		// Stored values can only be compared through verifySignaturePassword, never by string
		// equality.
		SecureRandomSource rnd = RequestContext.getSecureRandom();
		byte[] salt = new byte[16]; // 128 Bit
		rnd.nextBytes(salt);

		// PBKDF2 over SHA-256 with 2048 iterations and 32 output bytes. verifySignaturePassword
		// repeats these exact parameters, so changing any of them here makes every stored password
		// fail to verify.
		byte[] hash = Pbkdf2Hasher.deriveKey(new Pbkdf2Prf(new Sha256Digest()),
				cleartextPassword.getBytes(StandardCharsets.UTF_8),
				salt,
				2048,
				32);

		// concat the 16 byte long salt and the 32 byte long hash
		byte[] saltAndHash = new byte[48];
		// The stored value is the 16-byte salt followed by the 32-byte PBKDF2 output, 48 bytes in
		// all, which Base64 turns into exactly 64 characters with no padding.
		// verifySignaturePassword splits the value at these same offsets.
		System.arraycopy(salt, 0, saltAndHash, 0, 16);
		System.arraycopy(hash, 0, saltAndHash, 16, 32);

		return new String(Base64Codec.encode(saltAndHash, false), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the initial password of a generated key to the user.
	 *
	 * @throws ServiceException If the e-mail could not be sent.
	 * @throws MailException
	 */
	public void sendInitialPasswordMail(String p_receiver, UserId p_id, String p_firstname, String customerName, String p_otpPassword, Long p_certProfileId, Long p_orgId, Connection p_db) throws ServiceException,
			MailException {

		//Get placeholder parameters
		Map<String, String> params = new HashMap<>();
		params.put("SUBJECT_SURNAME", customerName);
		params.put("LASTNAME", p_firstname);
		params.put("INITIAL_PASSWORD", p_otpPassword);

		// Get the e-mail template group ID from the registration authorities that can use this certificate profile.
		final Long templateGroupId = new RegAuthCertProfileService(this.requestContext, this.dbSessionConfig).a(p_certProfileId, p_db);
		Logger.debug("Will use the e-mail template group with ID " + templateGroupId + " as selected in a registration authority that can use the certificate profile " + p_certProfileId + " to send the initial password of the generated private key to the request submitter.");

		boolean sent = EmailDelivery.create(EMailPatternKind.INITIAL_PASSWORD_FOR_GENERATED_USER_CERT, p_orgId).setTemplateGroupId(templateGroupId).setParameters(params).setRecipient(p_id, p_receiver).send(p_db);
		// A send that reports failure becomes a ServiceException, so the caller never assumes the
		// initial password reached the user.
		if (!sent) {
			throw new ServiceException("The SecSign ID Server could not send an e-mail with the initial password of the new remote signature key in the HSM to " + p_receiver + ".");
		}
	}

	/**
	 * Sends a notification about a pending certificate signing request to all registration authorities that can access the specified certificate profile.
	 *
	 * @throws ServiceException
	 * @throws MailException
	 */
	public void notifyRegAuthsOfPendingCsr(Long p_certProfileId, String p_customerName, String p_certSubject, String p_certProfileName,
										   String p_csrInHtml, String p_validationResultInHtml, String p_violationReason,
										   Long p_orgId, Connection p_db) throws ServiceException, MailException {

		// Get the registration authorities that can access the specified certificate profile.
		RegAuthCrtProf compareMapping = new RegAuthCrtProf();
		compareMapping.setRegistAuthId(0L);

		RegAuthCrtProf requiredMapping = new RegAuthCrtProf();
		requiredMapping.setCertProfileId(p_certProfileId);
		requiredMapping.setSelectListPattern(compareMapping);
		requiredMapping.setTableName("RegAuthCrtProf");

		RegistAuth searchRegistrationAuthorities = new RegistAuth();
		try {
			// The nested select picks the registration authority IDs mapped to the certificate
			// profile in RegAuthCrtProf, and compareMapping only marks registAuthId as the
			// selected column.
			searchRegistrationAuthorities.addCondition("registAuthId", Entity.IN, requiredMapping);
		} catch (ValidationException ve) {
			throw new ServiceException("Cannot set pattern IN condition for registAuthId to find registration authorities that can access the certificate profile "
					+ p_certProfileId + ": " + ve.getMessage(), ve);
		}

		final RegistAuthDao registAuthService = new RegistAuthDao(this.requestContext, this.dbSessionConfig);
		List<RegistAuth> registrationAuthorities;
		try {
			registrationAuthorities = registAuthService.findByExample(searchRegistrationAuthorities, p_db);
		} catch (Exception e) {
			throw new ServiceException("Cannot query the registration authorities that can access the certificate profile "
					+ p_certProfileId + " to send them a notification about a pending CSR: " + e.getMessage(), e);
		}

		// No authorities is not an error. The CSR then stays pending with only a warning logged.
		if (registrationAuthorities.isEmpty()) {
			Logger.warn("Cannot inform any registration authority about the pending CSR "
					+ "since no RA can access the certificate profile " + p_certProfileId + ".");
		} else {
			for (RegistAuth ra : registrationAuthorities) {
				final String receiver = ra.getEmailAddress();
				// Authorities without an e-mail address are skipped with a warning and do not stop
				// the others from being notified.
				if (null == receiver) {
					Logger.warn("Cannot inform the registration authority with ID " + ra.getId()
							+ " about the pending CSR since this RA has no e-mail address assigned.");
				} else {
					Logger.info( "Will send an e-mail to the registration authority '" + ra.getName()
							+ "' at '" + receiver + "' to inform them about the pending CSR.");
					Map<String, String> params = new HashMap<>();
					params.put("USER_NAME", p_customerName);
					params.put("EMAIL_ADDRESS", p_certSubject);
					params.put("CERT_PROFILE", p_certProfileName);
					params.put("CERT_REQUEST_CONTENT", p_csrInHtml);
					params.put("CERT_REQUEST_PROBLEMS", p_validationResultInHtml);
					params.put("CERT_REQUEST_VIOLATION_REASON", p_violationReason);

					boolean sent = EmailDelivery.create(EMailPatternKind.CERTIFICATE_SIGNING_REQUEST, p_orgId).setRecipient(receiver).setParameters(params).send(p_db);
					// The first failed send throws, so the authorities after it in the list are
					// not notified.
					if (!sent) {
						throw new ServiceException("The SecSign ID Server could not send an e-mail with a notification about a pending certificate signing request to " + receiver + ".");
					}
				}
			}
		}
	}

	/**
	 * Verifies whether the specified signature password is correct.
	 *
	 * @param p_encryptedPasswordSQLRep the stored salt and hash the password is compared to.
	 * @param p_signatureLastModified is used when p_maxPasswordAgeMinutes is set to compare the age of the signature password with the PIN policy enforced by the organization.
	 * @param p_maxPasswordAgeMinutes is the maximum allowed age of the password in minutes.
	 * @param p_clearSignaturePassword is the password to be compared with the password stored in the database.
	 * @param p_encryptedPasswordIsDefined	If the signature password has been defined, regardless whether it has been updated.
	 * @param p_stillFactoryDefault Whether the signature password has still its factory default value and must hence be renewed.
	 */
	public static void verifySignaturePassword(
			String p_encryptedPasswordSQLRep,
			Date p_signatureLastModified,
			Long p_maxPasswordAgeMinutes,
			String p_clearSignaturePassword,
			boolean p_encryptedPasswordIsDefined,
			boolean p_stillFactoryDefault) throws ConfigException {

		if (null == p_encryptedPasswordSQLRep) {
			throw new ConfigException(2002,
					false,
					"The specified signature password cannot be checked since no authentication password has been stored in the database.");
		}

		// The decoded value must hold at least 48 bytes. With fewer, System.arraycopy throws
		// IndexOutOfBoundsException rather than a ConfigException.
		byte[] saltAndHash = Base64Codec.decode(p_encryptedPasswordSQLRep);

		// separate first 16 bytes (salt) from the last 32 bytes (hash)
		byte[] salt = new byte[16];
		System.arraycopy(saltAndHash, 0, salt, 0, 16);

		// Appropriate treatment when the signature password has its factory default value.
		if (p_stillFactoryDefault && !p_encryptedPasswordIsDefined) {
			throw new ConfigException(611,
					false,
					"The signature password still has its initial value. The user needs to replace it with an own password before first.");
		}

		byte[] hash = new byte[32];
		System.arraycopy(saltAndHash, 16, hash, 0, 32);

		byte[] fixedHash = Pbkdf2Hasher.deriveKey(new Pbkdf2Prf(new Sha256Digest()),
				p_clearSignaturePassword.getBytes(StandardCharsets.UTF_8),
				salt,
				2048,
				32);

		boolean equals = Arrays.equals(fixedHash, hash);
		if (!equals) {
			// This uses the same code 2002 as a missing stored password, so callers cannot tell
			// the two cases apart by code.
			throw new ConfigException(2002,
					false,
					"The specified signature password is not correct.");
		}


		// The age check runs only after the password has matched. It is skipped when either the
		// limit or the last-modified date is null.
		if (null != p_maxPasswordAgeMinutes && null != p_signatureLastModified) {
			// Password verified. Check age of password according to the organizational setup.
			long passwordAgeMinutes = (System.currentTimeMillis() - p_signatureLastModified.getTime()) / (1000 * 60);
			Logger.debug( "The signature PIN is " + passwordAgeMinutes + " minutes old. The PIN policy allows a maximum age of " + p_maxPasswordAgeMinutes + " minutes.");
			if (passwordAgeMinutes > p_maxPasswordAgeMinutes) {
				throw new ConfigException(618,
						false,
						"The specified signature password is has expired and must be changed.");
			}
		}

	}

	/**
	 * Stores a new download ticket for the given SoftSignUnit and sends an e-mail with the download authorization code to its owner.
	 *
	 * @param p_signUnitId The ID of the SoftSignUnit.
	 * @param pRequestContext The context used to look up the SecSign ID and the ID profile of the owner.
	 * @param p_orgId The organization whose e-mail templates are used.
	 * @param p_db A DB connection to use.
	 */
	public void sendDownloadLink(Long p_signUnitId, RequestContext pRequestContext, Long p_orgId, Connection p_db) throws WorkflowException {
		Logger.info( "Sending a download link e-mail to the owner of the SoftSignUnit with ID " + p_signUnitId + ".");

		List<SoftSignUnit> signatureUnits;
		SoftSignUnit searchSignUnit = new SoftSignUnit();
		searchSignUnit.setId(p_signUnitId);
		try {
			signatureUnits = findByExample(searchSignUnit, p_db);
		} catch (Exception e) {
			throw new WorkflowException("Cannot look up the SoftSignUnit with ID '" + p_signUnitId + "' from the database to send a download link: " + e.getMessage(), 500, e);
		}

		final int signUnitCount = signatureUnits.size();
		// Exactly one unit must exist. Zero or several give code 404 before any ticket is
		// generated.
		if (signUnitCount != 1) {
			throw new WorkflowException("Found " + signUnitCount + " instances of the SoftSignUnit with ID '" + p_signUnitId + "' in the database to send a download link.",
					404);
		}
		SoftSignUnit signUnit = signatureUnits.get(0);

		SecSignIdLookup secSignIdService = new SecSignIdLookup(pRequestContext, null);
		SecSignID secSignID;
		try {
			secSignID = secSignIdService.findByUserIdId(signUnit.getUserIdId(), p_db);
		} catch (Exception e) {
			throw new WorkflowException("Could not look up the SecSign ID of the SoftSignUnit with ID '" + p_signUnitId + "' from the database to send a download link: " + e.getMessage(), 500, e);
		}

		// Find the ID profile of the user ID to send the softkey download invitation.
		IdProfileUpdater idprofileService = new IdProfileUpdater(pRequestContext, null);
		List<IdProfile> idProfiles;
		try {
			IdProfile searchIdProfile = new IdProfile();
			searchIdProfile.setUserIdId(signUnit.getUserIdId());
			idProfiles = idprofileService.findByExample(searchIdProfile, p_db);
		} catch (Exception e) {
			throw new WorkflowException("Could not look up the ID profile of the smartcard owner's userIdId " + signUnit.getUserIdId() + " from the database to send a renewal invitation.", 500, e);
		}

		int idProfileCount = idProfiles.size();
		// The e-mail address comes from the single ID profile of the unit's user. Zero or several
		// profiles abort with 500.
		if (idProfileCount != 1) {
			throw new WorkflowException("There are " + idProfileCount + " ID profiles instead of 1 for the userIdId " + signUnit.getUserIdId() + " in the database. Hence, cannot look-up the user's e-mail address for the softkey download invitation.", 500);
		}
		IdProfile idProfile = idProfiles.get(0);

		// Set language via user's language.
		String clientLanguage = idProfile.getLanguage();
		String eMailAddress = idProfile.getEmailAddress();
		// The ticket is only generated for a verified address, so an unverified address leaves the
		// stored ticket unchanged.
		if (!idProfile.getEmailAddressVerifd()) {
			throw new WorkflowException("The e-mail address of the userIdId " + signUnit.getUserIdId() + " in the database has not been verified yet. Hence, cannot send the softkey download invitation.", 500);
		}

		// Fall back to the default language if the user has not specified one.
		if (null == clientLanguage) {
			// A missing user language falls back to the server's default locale.
			clientLanguage = RequestContext.getCurrent().getLocale().getLanguage();
		}

		/*
		 * Generate a new download ticket and store it in the database.
		 */
		final String pDownloadTicket = RandomStrings.generate();

		// And create the download authorization code from it.
		final String pAuthCode = StringUtils.toAuthCode(pDownloadTicket);
		// The ticket is stored before the e-mail is sent. If sending fails, the new ticket stays
		// in the database and the old one is already replaced.
		SoftSignUnit dataSoftSignUnit = new SoftSignUnit();
		dataSoftSignUnit.setDownloadTicketDate(new Date());
		dataSoftSignUnit.setDownloadTicket(pDownloadTicket);
		SoftSignUnit locatorSoftSignUnit = new SoftSignUnit();
		locatorSoftSignUnit.setId(p_signUnitId);
		long updatedCount;
		try {
			updatedCount = update(dataSoftSignUnit,
					locatorSoftSignUnit, p_db);
		} catch (Exception e) {
			throw new WorkflowException("Could not save the download ticket of the SoftSignUnit with ID '" + p_signUnitId + "' in the database to send a download invitation: "
					+ e.getMessage(), 500, e);
		}

		// The update is located by ID only, so exactly one row must change.
		if (updatedCount != 1L) {
			throw new WorkflowException("Changed " + updatedCount + " instances of the SoftSignUnit with ID '" + p_signUnitId
					+ "' in the database instead of 1. Cannot send a download invitation.",
					500);
		}

		/*
		 * Send the e-mail to get the download link.
		 */
		try {
			// Only the authorization code derived from the ticket goes into the e-mail, never the
			// ticket itself.
			final Map<String, String> emailTemplateParams = new HashMap<>();
			emailTemplateParams.put("USER_NAME", secSignID.getSecSignId());
			emailTemplateParams.put("SOFTKEY_DOWNLOAD_AUTH_CODE", pAuthCode);
			// the soft key page of the org's service, which shows the unit of the code and its download
			emailTemplateParams.put("ID_SERVER_URL", UrlBuilder.fromBaseUrl(UrlUtils.getServiceUrl(p_orgId)).appendPath("/rest/v1/SoftSignUnit")
					.addParameter("softkeyDownloadAuthCode", pAuthCode).build());
			emailTemplateParams.put("ID_SERVER_SERVICE_NAME", LocalizerFactory.getTheme(p_orgId).getServiceName(p_db));
			boolean sent = EmailDelivery.create(EMailPatternKind.SOFTKEY_DOWNLOAD_LINK, p_orgId)
					.setParameters(emailTemplateParams)
					.setRecipient(secSignID)
					.setLanguage(clientLanguage)
					.send(p_db);
			if (!sent) {
				throw new WorkflowException("The e-mail invitation to download the softkey could not be sent.", 500);
			}
		} catch (Exception e) {
			throw new WorkflowException("Could not send an e-mail invitation to download softkey and PIN letter: "
					+ e.getMessage(), 500, e);
		}
	}



	/**
	 *  Generates a new certificate revocation list for the given organization, which contains all
	 *  inactive signature units with a status change date whose certificate profile has the
	 *  revocation flag set. The CRL is signed with the active CRL sign unit and stored in the database.
	 */
	public void generateCrl(Long orgId, Connection p_db) throws ServiceException {

		Date thisUpdateDate = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(thisUpdateDate);
		// nextUpdate is always exactly seven days after thisUpdate, computed from the same
		// instant.
		c.add(Calendar.DATE, 7);
		Date nextUpdateDate = c.getTime();

		// get CRLnumber
		CrlHistoryDao crlHistoryService = new CrlHistoryDao(RequestContext.getCurrent(), null);
		CRLHistory latestCrl = new CRLHistory();
		latestCrl.setCrlTypeId(100L);
		Long latestCrlId;
		try {
			latestCrlId = crlHistoryService.selectMax(latestCrl, "CRLNumber", p_db);
		} catch (Exception e) {
			throw new ServiceException("Could not query the most recent CRL in the database to generate a new one.", e);
		}

		// The next CRL number is one above the highest stored for this CRL type, or 1 when none
		// exists. For example, a stored maximum of 41 gives 42.
		BigInteger r_crlNumber = BigInteger.valueOf(null == latestCrlId ? 1 : latestCrlId + 1);
		Logger.debug( "The new CRL will get the number " + r_crlNumber);

		// Determine the active sign unit for signing the CRL.
		ActiveSignUnitDao activeSignUnitService = new ActiveSignUnitDao(RequestContext.getCurrent(), null);
		final ActiveSoftSign activeSoftSignUnit;
		try {
			activeSoftSignUnit = activeSignUnitService.findByOrgId(orgId,p_db);
		} catch (Exception e) {
			throw new ServiceException("Could not query the active soft sign unit to sign CRLs in the database.", e);
		}

		Long crlSignUnitId = activeSoftSignUnit.getCrlSignUnit();
		if(null==crlSignUnitId) {
			throw new ServiceException("A SignUnit needs to be selected first to sign CRLs.");
		}
		final SoftSignUnitDao softSignUnitService = new SoftSignUnitDao(RequestContext.getCurrent(), null);
		List<SoftSignUnit> suList;
		SoftSignUnit searchSu = new SoftSignUnit();
		searchSu.setId(crlSignUnitId);
		try {
			suList = softSignUnitService.findByExample(searchSu, p_db);
		} catch (Exception e) {
			throw new ServiceException("SoftSignUnit to sign CRLs could not be found", e);
		}

		int suCount = suList.size();
		SoftSignUnit signatureUnit;
		if(0 == suCount)
			throw new ServiceException("Could not find the CRL signing SignUnit with ID " + crlSignUnitId + " in the database.");

		if(1 < suCount )
			throw new ServiceException("Found " + suCount + " CRL signing SignUnits with ID " + crlSignUnitId + " in the database.");

		signatureUnit = suList.get(0);

		final Boolean userActive = signatureUnit.isActive();
		// Only an explicit FALSE is rejected, so a unit whose active flag is null may still sign
		// the CRL.
		if (Boolean.FALSE.equals(userActive)) {
			throw new ServiceException("Cannot create the CRL since the selected sign unit with ID " + signatureUnit.getId() + " is not active.");
		}

		SigningUnit signingUnit = RequestContext.getCurrent().getSecSignApi().openSignUnit(signatureUnit, p_db);
		if (null == signingUnit) {
			throw new ServiceException("Cannot create the CRL since no active sign unit with ID " + signatureUnit.getId() + " was found.");
		}


		SoftSignUnit searchRevokedCerts = new SoftSignUnit();
		// A revoked entry is an inactive unit of this organization that has a status change date
		// and whose certificate profile allows revocation by an admin.
		searchRevokedCerts.setNotNullColumns(new String[] { "LastStatChangeDate" });
		searchRevokedCerts.setActive(false);
		searchRevokedCerts.setOrgId(orgId);

		CertProfile certProfileSearch = new CertProfile();
		certProfileSearch.setRevocByAdminAllowed(1L);
		certProfileSearch.setTableName("CertProfile");
		CertProfile certProfileAux = new CertProfile();
		certProfileAux.setId(1L);
		certProfileSearch.setSelectListPattern(certProfileAux);

		List<SoftSignUnit> revokedCertList;
		try {
			searchRevokedCerts.addCondition("certProfileId", Entity.IN, certProfileSearch);
			revokedCertList = softSignUnitService.findByExample(searchRevokedCerts, p_db);
		} catch (Exception e1) {
			closeSigningUnit(signingUnit);
			throw new ServiceException("Revoked SoftSignUnits could not be found", e1);
		}

		Map<DistinguishedName, List<Certificate2>> certMap = new HashMap<>();
		for (SoftSignUnit cert: revokedCertList) {

			Certificate2 certificate;
			try {
				certificate = new Certificate2(cert.getCertificate());
			} catch (Exception e) {
				closeSigningUnit(signingUnit);
				throw new ServiceException("Could not parse the revoked certificate for the CRL.", e);
			}
			Long revocationReason= cert.getRevocReasonTypeId();
			certificate.setRevocationDate(cert.getRevocationDate());
			certificate.setRevocationReason(revocationReason);

			// Group the certificates by issuer, the first entry of each group gets the certificate issuer extension.
			DistinguishedName dn = certificate.getIssuerName();
			// Certificates are grouped by issuer DN so that each group can be emitted together.
			// The map is a HashMap, so the order of the groups in the CRL is not fixed.
			List<Certificate2> certSubList = certMap.get(dn);
			if(null == certSubList ){
				certSubList  = new ArrayList<>();
				certMap.put(dn, certSubList);
			}
			certSubList.add(certificate);

		}

		List<RevokedEntry> revokedCertificateList = new ArrayList<>();
		for (List<Certificate2> certSubList: certMap.values()) {
			boolean firstRevoked = true;
			for (Certificate2 revokedCert: certSubList) {
				List revCertExtList = new ArrayList<>();
				// Only the first entry of each issuer group carries the certificate issuer
				// extension, and the entries after it follow it in the same group.
				if(firstRevoked) {
					firstRevoked = false;
					revCertExtList.add(new CRLCertIssuerExt(revokedCert.getIssuerName()));
				}

				Long revocReason = revokedCert.getRevocationReason();
				// The reason code extension is added only when a revocation reason is stored.
				// Entries without one carry just the serial number and revocation date.
				if(null != revocReason) {
					revCertExtList.add(new EnumeratedExt(ObjectIdentifier.of(ObjectIdentifier.REASON_CODE), false,
							new ASN1Enumerated(BigInteger.valueOf(revocReason))));
				}
				RevokedEntry cert = new RevokedEntry(revokedCert.getSerialNumber(), revokedCert.getRevocationDate(),revCertExtList);
				revokedCertificateList.add(cert);
			}

		}

		Digest signatureDigest= new Sha256Digest();
		// This is RSASSA-PSS over SHA-256, with the salt length set to the digest size (32 bytes).
		RsaPssParams rsaPssParams = new RsaPssParams(signatureDigest.getAlgorithmOid(),
				signatureDigest.getDigestLength());

		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.RSASSA_PSS), rsaPssParams);
		CertificateList certList;
		Certificate2 caCert;
		try {
			caCert = signingUnit.getCertificate();
			// The CRL issuer is taken from the subject of the signing unit's certificate. The same
			// certificate is used below to verify the result and is stored with the CRL.
			DistinguishedName issuer = caCert.getSubjectName();
			certList = new CertificateList(sigAlgId,issuer, thisUpdateDate, nextUpdateDate, r_crlNumber, revokedCertificateList);
		} catch (Exception e) {
			closeSigningUnit(signingUnit);
			throw new ServiceException("Could create the certificate revocation list.", e);
		}

		byte[] signatureValue, encodedCertList;
		try {
			byte[] tbs = certList.computeTbsHash();
			signatureValue= signingUnit.sign(tbs, RsaPaddingUtils.encodeDigestInfoFor(tbs, signatureDigest), signatureDigest, true, false, null, false);

			// Not needed anymore
			Logger.debug( "Closing the temporary sign unit " + signingUnit + " since the CRL has been signed.");

			// The signing unit is closed once the signature exists, and nothing after this line
			// uses it.
			signingUnit.close();
			signingUnit = null;

			certList.setSignature(signatureValue);
			encodedCertList = certList.getEncoded();


			// Validating the actual CRL.
			final CertificateList verifyCertList =	new CertificateList((ASN1Sequence) AsnReader.read(encodedCertList));
			// The encoded CRL is read back and verified against the CA certificate before storage,
			// so a CRL that does not verify is never stored. The ServiceException thrown here is
			// wrapped again by the outer catch.
			boolean validSignature = false;
			String validationError = null;
			try {
				validSignature = verifyCertList.verify(caCert, null, false, new ArrayList<>());
			} catch (Exception e) {
				Logger.error(e);
				validationError = "Cannot verify the generated CRL: " + e.getMessage();
			}
			if (!validSignature) {
				throw new ServiceException("The generated certificate revocation list could not be verified: " + validationError);
			}

		} catch (Exception e) {
			closeSigningUnit(signingUnit);
			throw new ServiceException("Could not sign the generated certificate revocation list.", e);
		}

		// Save signed crl
		CrlDao crlService = new CrlDao(RequestContext.getCurrent(), null);
		try {
			// Storage is the last step, so any failure above leaves no new CRL in the database.
			crlService.storeCrl(encodedCertList, caCert, false, 100L, orgId,p_db);
		} catch (Exception e) {
			throw new ServiceException("Cannot insert my generated CRL into the database.", e);
		}
	}

	/**
	 * Closes the given signing unit if it is still open and logs a failure to close it.
	 */
	private static void closeSigningUnit(SigningUnit p_signingUnit) {
		if (null == p_signingUnit) {
			return;
		}
		try {
			p_signingUnit.close();
		} catch (Exception e) {
			Logger.error(e, "Cannot close the sign unit " + p_signingUnit + ".");
		}
	}

	/**
	 * The attributes of a sign unit that a response may show; key material and passwords are left out.
	 */
	static final String[] SIGN_UNIT_MAP_ATTRIBUTES = { "unitId", "unitName", "active", "seal",
			"encrypted", "certProfileId", "userIdId", "holderName", "certOwnerEmail", "serialNumber",
			"procedureName", "description", "activationDate", "revocationDate", "revocReasonTypeId",
			"certValidNotBefore", "certValidNotAfter", "authPwdIsInitial", "certificate" };

	/**
	 * The sign unit as response map with lower-case keys and its ID under "id", without key
	 * material or passwords; with ignoreNulls, attributes without a value are left out.
	 */
	public static Map<String, Object> signUnitToMap(@NotNull SoftSignUnit unit, boolean ignoreNulls) {
		return toAttributeMap(unit, SIGN_UNIT_MAP_ATTRIBUTES, ignoreNulls, true, true);
	}
}
