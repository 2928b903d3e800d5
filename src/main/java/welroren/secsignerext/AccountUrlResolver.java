package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * Data access for the accounts of users at remote signature providers (table RemSigProvAccnt),
 * and the identifier of an account that goes into the provider's URLs and requests.
 */
public class AccountUrlResolver extends AbstractDao<RemSigProvAccnt> {

	public AccountUrlResolver(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RemSigProvAccnt newEntity() {
		return new RemSigProvAccnt();
	}

	/**
	 * @return the account's user name at the provider, or its signer identity ID (a SHA-256 hex
	 *         string) if it has no user name; null without either
	 */
	@Nullable
	public static String getAccountIdentifier(@Nullable RemSigProvAccnt account) {
		if (account == null) {
			return null;
		}
		for (String id : new String[] { account.getRemSigProvUsername(), account.getSignMeIdentityId() }) {
			if (StringUtils.isNotBlank(id)) {
				return id;
			}
		}
		return null;
	}

	/** @return true unless the account's identity is verified */
	public static boolean isIdentityVerificationRequired(@NotNull RemSigProvAccnt account) {
		return !Boolean.TRUE.equals(account.getIdentityVerified());
	}

	@Nullable
	public RemSigProvAccnt findAccount(@NotNull Long id, @NotNull Connection con) throws SQLException, ServiceException {
		return findById(id, con);
	}

	/** @return the account with this id in the organization, null if there is none */
	@Nullable
	public RemSigProvAccnt findAccount(@NotNull Long id, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setId(id);
		List<RemSigProvAccnt> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the accounts of the organization */
	@NotNull
	public List<RemSigProvAccnt> getAccounts(@Nullable Long orgId, @NotNull Connection con) throws SQLException {
		return findByExample(byOrg(orgId), con);
	}

	/** @return the accounts of the internal user at the provider type */
	@NotNull
	public List<RemSigProvAccnt> findAccounts(@NotNull Long userId, @Nullable Long remSigProvTypeId, @Nullable Long orgId, @NotNull Connection con)
			throws SQLException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setUserId(userId);
		filter.setRemSigProvTypeId(remSigProvTypeId);
		return findByExample(filter, con);
	}

	/** @return the accounts with this user name at the provider type */
	@NotNull
	public List<RemSigProvAccnt> findAccountsByUsername(@NotNull String username, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws SQLException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setRemSigProvUsername(username);
		filter.setRemSigProvTypeId(remSigProvTypeId);
		return findByExample(filter, con);
	}

	/** Creates the account of an external user, known by the e-mail address. */
	@NotNull
	public RemSigProvAccnt createAccount(@Nullable String email, @NotNull String username, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt account = byOrg(orgId);
		account.setEmail(email);
		account.setRemSigProvUsername(username);
		account.setRemSigProvTypeId(remSigProvTypeId);
		account.setCreationDate(new java.util.Date());
		insert(account, con);
		return account;
	}

	/** Creates the account of an internal user with the user name at the provider. */
	@NotNull
	public RemSigProvAccnt createInternal(@NotNull Long userId, @Nullable String username, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		return create(userId, username, null, remSigProvTypeId, orgId, con);
	}

	/** Creates the account of a user known at the provider by the signer identity ID. */
	@NotNull
	public RemSigProvAccnt createExternal(@NotNull Long userId, @Nullable String identityId, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		return create(userId, null, identityId, remSigProvTypeId, orgId, con);
	}

	private RemSigProvAccnt create(Long userId, String username, String identityId, Long remSigProvTypeId, Long orgId, Connection con)
			throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt account = byOrg(orgId);
		account.setUserId(userId);
		account.setRemSigProvUsername(username);
		account.setSignMeIdentityId(identityId);
		account.setRemSigProvTypeId(remSigProvTypeId);
		account.setCreationDate(new java.util.Date());
		insert(account, con);
		return account;
	}

	/** Sets the user name at the provider of the account in the organization. @return rows updated */
	public long updateInternal(@NotNull Long id, @Nullable String username, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt values = new RemSigProvAccnt();
		values.setRemSigProvUsername(username);
		values.setRemSigProvTypeId(remSigProvTypeId);
		return updateAccount(id, values, orgId, con);
	}

	/** Sets the signer identity ID of the account in the organization. @return rows updated */
	public long updateExternal(@NotNull Long id, @Nullable String identityId, @Nullable Long remSigProvTypeId, @Nullable Long orgId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt values = new RemSigProvAccnt();
		values.setSignMeIdentityId(identityId);
		values.setRemSigProvTypeId(remSigProvTypeId);
		return updateAccount(id, values, orgId, con);
	}

	/** Marks the account as used now. */
	public void refreshAccount(@NotNull Long id, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt values = new RemSigProvAccnt();
		values.setModifiedTimestamp(Instant.now().toString());
		updateAccount(id, values, null, con);
	}

	private long updateAccount(Long id, RemSigProvAccnt values, Long orgId, Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setId(id);
		return update(values, filter, con);
	}

	/** Moves the accounts of a user in one organization to a user in another. @return rows moved */
	public long migrateRemoteAccounts(@NotNull Long fromOrgId, @NotNull Long fromUserId, @NotNull Long toOrgId, @NotNull Long toUserId,
			@NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt filter = byOrg(fromOrgId);
		filter.setUserId(fromUserId);
		RemSigProvAccnt values = byOrg(toOrgId);
		values.setUserId(toUserId);
		return update(values, filter, con);
	}

	/** Deletes the account with this id on behalf of the user. @return rows deleted */
	public long deleteAccount(@NotNull Long id, @Nullable Long byUserId, @NotNull Connection con) throws SQLException, ServiceException {
		RemSigProvAccnt filter = new RemSigProvAccnt();
		filter.setId(id);
		Logger.info("Delete remote signature account " + id + " by user " + byUserId);
		return delete(filter, con);
	}

	/** @return true if the account with this id still exists */
	public boolean isAccountValid(@NotNull Long id, @NotNull Connection con) throws SQLException {
		return findAccount(id, null, con) != null;
	}

	/** @return the account with this id owned by the user, null if there is none */
	@Nullable
	public RemSigProvAccnt getAccount(@NotNull Long id, @Nullable Long userId, @NotNull Connection con) throws SQLException {
		RemSigProvAccnt filter = new RemSigProvAccnt();
		filter.setId(id);
		filter.setUserId(userId);
		List<RemSigProvAccnt> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the accounts of the user in the organization */
	@NotNull
	public List<RemSigProvAccnt> findAccountsByOrgId(@Nullable Long orgId, @Nullable Long userId, @NotNull Connection con) throws SQLException, ServiceException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setUserId(userId);
		return findByExample(filter, con);
	}

	/** @return the accounts of the external user with this e-mail address */
	@NotNull
	public List<RemSigProvAccnt> findAccountsByUsername(@NotNull String email, @Nullable Long userId, @NotNull Connection con) throws SQLException {
		return findByExample(owner(null, email, null, userId), con);
	}

	/** @return the accounts of the user (internal: organization, external: e-mail) at the provider type */
	@NotNull
	public List<RemSigProvAccnt> findAccounts(@NotNull Long orgId, @Nullable Integer providerType, @Nullable Long userId, @NotNull Connection con)
			throws SQLException {
		return findByExample(owner(orgId, null, providerType, userId), con);
	}

	@NotNull
	public List<RemSigProvAccnt> findAccounts(@NotNull String email, @Nullable Integer providerType, @Nullable Long userId, @NotNull Connection con)
			throws SQLException {
		return findByExample(owner(null, email, providerType, userId), con);
	}

	/** @return the user's account with the signer identity ID at the provider type, null if there is none */
	@Nullable
	public RemSigProvAccnt findAccount(@NotNull Long orgId, @Nullable String identityId, @Nullable Integer providerType, @Nullable Long userId,
			@NotNull Connection con) throws SQLException {
		return first(owner(orgId, null, providerType, userId), identityId, con);
	}

	@Nullable
	public RemSigProvAccnt findAccount(@NotNull String email, @Nullable String identityId, @Nullable Integer providerType, @Nullable Long userId,
			@NotNull Connection con) throws SQLException {
		return first(owner(null, email, providerType, userId), identityId, con);
	}

	private RemSigProvAccnt first(RemSigProvAccnt filter, String identityId, Connection con) throws SQLException {
		filter.setSignMeIdentityId(identityId);
		List<RemSigProvAccnt> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Stores the user's account with the user name at the provider type; a refused account is a ServiceException. */
	@NotNull
	public RemSigProvAccnt insertAccount(@NotNull Long orgId, @Nullable String username, @Nullable Integer providerType, @Nullable Long userId,
			@NotNull Connection con) throws SQLException, ServiceException {
		return insertAccount(owner(orgId, null, providerType, userId), username, con);
	}

	@NotNull
	public RemSigProvAccnt insertAccount(@NotNull String email, @Nullable String username, @Nullable Integer providerType, @Nullable Long userId,
			@NotNull Connection con) throws SQLException, ServiceException {
		return insertAccount(owner(null, email, providerType, userId), username, con);
	}

	private RemSigProvAccnt insertAccount(RemSigProvAccnt account, String username, Connection con) throws SQLException, ServiceException {
		account.setRemSigProvUsername(username);
		account.setCreationDate(new java.util.Date());
		try {
			insert(account, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getValidationMessage(), e);
		}
		return account;
	}

	private static RemSigProvAccnt owner(Long orgId, String email, Integer providerType, Long userId) {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setEmail(email);
		filter.setProviderType(providerType != null ? providerType.toString() : null);
		filter.setUserId(userId);
		return filter;
	}

	/** Stores the person data read from the provider on the account. @return rows updated */
	public long updatePersonData(@NotNull Long id, String creatingOrganizationId, String createdTimestamp, String modifiedTimestamp, String preferredLanguage,
			String academicTitle, String artisticName, String givenNames, String familyNames, String dateOfBirth, String placeOfBirth, String nationality,
			String mobilePhoneNumber, String residenceStreet, String residenceCity, String residencePostalCode, String residenceCountry, String residenceRegion,
			@Nullable Long byUserId, @NotNull Connection con) throws ColumnNotFoundException, SQLException, ServiceException {
		String[] names = { "creatingOrganizationId", "createdTimestamp", "modifiedTimestamp", "preferredLanguage", "academicTitle", "artisticName",
				"givenNames", "familyNames", "dateOfBirth", "placeOfBirth", "nationality", "mobilePhoneNumber", "residenceStreet", "residenceCity",
				"residencePostalCode", "residenceCountry", "residenceRegion" };
		Object[] values = { creatingOrganizationId, createdTimestamp, modifiedTimestamp, preferredLanguage, academicTitle, artisticName, givenNames,
				familyNames, dateOfBirth, placeOfBirth, nationality, mobilePhoneNumber, residenceStreet, residenceCity, residencePostalCode,
				residenceCountry, residenceRegion };
		Map<String, Object> data = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			data.put(names[i], values[i]);
		}
		Logger.debug("Update person data of remote signature account " + id + " by user " + byUserId);
		RemSigProvAccnt person = populate(data, new RemSigProvAccnt());
		try {
			return updateAccount(id, person, null, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Stores the verification state read from the provider on the account. @return rows updated */
	public long updateVerificationData(@NotNull Long id, @Nullable Date validUntil, @Nullable String verificationLevel, @Nullable String method,
			boolean signingAllowed, boolean signingPossible, @Nullable Long byUserId, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		RemSigProvAccnt values = new RemSigProvAccnt();
		values.setValidUntil(validUntil);
		values.setVerificationLevel(verificationLevel);
		values.setIdentificationMethod(method);
		values.setSigningPossible(signingAllowed);
		values.setIdentityVerified(signingPossible);
		Logger.debug("Update verification data of remote signature account " + id + " by user " + byUserId);
		return updateAccount(id, values, null, con);
	}

	/** Deletes the accounts of the external user in the organization. @return rows deleted */
	public long deleteForExternalUser(@NotNull Long externalUserId, @Nullable Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setExternalUserId(externalUserId);
		return delete(filter, con);
	}

	/** Deletes the accounts of the internal user in the organization. @return rows deleted */
	public long deleteForInternalUser(@NotNull Long userId, @Nullable Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		RemSigProvAccnt filter = byOrg(orgId);
		filter.setUserId(userId);
		return delete(filter, con);
	}

	private static RemSigProvAccnt byOrg(Long orgId) {
		RemSigProvAccnt filter = new RemSigProvAccnt();
		filter.setOrgId(orgId);
		return filter;
	}
}
