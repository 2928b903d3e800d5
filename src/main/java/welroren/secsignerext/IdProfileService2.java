/*
 * Reads and writes ID profile rows through the IdProfileUpdater DAO on the request's injected
 * connection, and turns profiles and user IDs into display text. getIdProfile and updateIdProfile
 * may insert a profile row when none can be read, while the plain lookups wrap DAO failures in
 * ServiceException. buildUserIdDescription resolves a userIdId through resolveUserId into a
 * SecSignID, Pin or UserId entity, caches it per userIdId and orgId, and renders it either as bare
 * ID text or, through getCachedFullName and buildFullName, with the profile's full name.
 * toFilteredProfileMap copies selected ProfileData fields into a key-value map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

/**
 * Bound per request, so the injected connection and services belong to one request, while the two
 * caches used below come from the CacheManager singleton, keyed by this class, and so outlive any
 * one instance.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class IdProfileService2 {

	/**
	 * Every DAO call in this class runs on this connection; no method here opens or closes it.
	 */
	@Injected
	private Connection connection;

	@Injected
	private SecSignIdService2 secSignIdLookup;
	
	/**
	 * Used only in resolveUserId, to find the UserId row for a userIdId within an orgId.
	 */
	@Injected
	private ConfigService userIdLookup;
	
	@NotNull
	public IdProfile getIdProfile(SecSignID secSignID) throws ServiceException {
		Logger.info("Get ID profile table of SecSign ID '" + secSignID.getSecSignId() + "' with userIdId '" + secSignID.getUserIdId() + "'");

		IdProfile idProfile;
		
		try {
			idProfile = DaoFactory.getDao(IdProfileUpdater.class).findBySecSignId(secSignID, connection);
		} catch (Exception e) {
			// Any exception from the lookup, not only a missing row, leads to inserting a default
			// profile keyed by the SecSign ID's userIdId, with public-and-verified defaults and no
			// lock. The freshly built object is returned, not a row read back from the table.
			Logger.error(e, "Cannot get ID profile table of SecSign ID '" + secSignID.getSecSignId() + "'. Insert an empty entry in table IdProfile.");
			idProfile = new IdProfile();
			idProfile.setUserIdId(secSignID.getUserIdId());
			idProfile.setPublicAndVerfiedDefaultValues();
			idProfile.setNoLock();
			try {
				DaoFactory.getDao(IdProfileUpdater.class).insert(idProfile, connection);
			} catch (Exception e1) {
				// Only when the insert fails as well does the caller get an error, reported as 404
				// with the insert failure as cause.
				throw new ServiceException(404, "Did not find IdProfile entry in database", e1);
			}
		}
		
		return idProfile;
	}

	/**
	 * Lookup for profiles belonging to the specified organization and identified by the given email address.
	 * 
	 * @return list of matching profiles. This list may be empty
	 */
	@NotNull
	public List<IdProfile> findIdProfilesByEmailAddress(@NotNull Long orgId, @NotNull String emailAddress) throws ServiceException {
		Objects.requireNonNull(orgId, "IdProfileSessionlessService.findIdProfileFromDBForEmailaddress: orgId must not be null");
		Objects.requireNonNull(emailAddress, "IdProfileSessionlessService.findIdProfileFromDBForEmailaddress: emailAddress must not be null");
		// The template carries only the email address, so findByExample filters on that column
		// plus the join condition below.
		final IdProfile lookupTemplate = new IdProfile();
		lookupTemplate.setEmailAddress(emailAddress);
		
		// only profiles joined with a user ID of type 17 in the given organization
		final UserId emailUserId = new UserId();
		emailUserId.setSelectListPattern(new UserId());
		emailUserId.setOrgId(orgId );
		emailUserId.setUserIdTypeId(SecSignIdLookup.USER_ID_TYPE);
		
		try {
			// Joins IdProfile.userIdId to UserId.userIdId, which drops profiles whose user ID
			// belongs to another organization or has another type; the same address stored for
			// users in orgs 1 and 2 yields only the org 1 profile when orgId is 1.
			lookupTemplate.addJoin(emailUserId, new String[]{"userIdId"}, new String[]{"userIdId"});
			return DaoFactory.getDao(IdProfileUpdater.class).findByExample(lookupTemplate, connection);
		} catch (SQLException | ConditionException e) {
			throw new ServiceException(404, "Did not find IdProfile entry in database for email address " + emailAddress , e);
		}
	}
	
	/**
	 * The profile transfer object is cached per userIdId. The loader lambda cannot throw the
	 * checked ServiceException, so a failure is rethrown as the unchecked
	 * ProfileLookupException.
	 */
	private final String getCachedFullName(@NotNull SecSignID fullAccount) {
		final Long userIdId = fullAccount.getUserIdId();
		
		final IdProfileTO profile = CacheManager.getInstance().getCache(getClass(), Long.class, IdProfileTO.class).getOrCompute(userIdId, () -> {
			try {
				return getIdProfileTo(userIdId);
			} catch (ServiceException e) {
				throw new ProfileLookupException("Could not load the profile data for SeSignID '" + fullAccount + ": " + e.getMessage(), e);
			}
		});
		// The name is rebuilt from the cached profile on each call, so the ID text after the slash
		// always comes from the SecSignID passed in.
		return buildFullName(profile, fullAccount.getSecSignId());
	}
	
	/**
	 * Joins the non-empty title, first name and last name with single spaces, puts the company in
	 * parentheses only when something precedes it, and adds ' / ' before the ID only after a
	 * non-empty prefix. Example: title 'Dr', first 'X', last 'Y', company 'Z' and ID 'xy' give 'Dr
	 * X Y (Z) / xy'; only company 'Z' gives 'Z / xy'; an all-empty profile gives just 'xy'.
	 */
	public String buildFullName(@NotNull IdProfileTO profile, @NotNull String secsignId) {
		Objects.requireNonNull(profile, "Cannot get full name from profile. Profile is null.");
		Objects.requireNonNull(secsignId, "Cannot get full name from profile. Username is null.");
		final StringBuilder builder = new StringBuilder();
		
		if (StringUtils.isNotEmpty(profile.getTitle())) {
			builder.append(profile.getTitle());
		}
		
		if (StringUtils.isNotEmpty(profile.getFirstName())) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(profile.getFirstName());
		}
		
		if (StringUtils.isNotEmpty(profile.getLastName())) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(profile.getLastName());
		}
		
		if (StringUtils.isNotEmpty(profile.getCompanyName())) {
			boolean braces = false;
			if (builder.length() > 0) {
				builder.append(" (");
				braces = true;
			}
			builder.append(profile.getCompanyName());
			if (braces) {
				builder.append(')');
			}
		}
		
		if (builder.length() > 0) {
			builder.append(" / ");
		}
		
		builder.append(secsignId);
		
		return builder.toString();
	}
	
	/**
	 * userIdId is the key of the profile. An existing row is updated by matching on userIdId
	 * alone, because the old object carries only that key. Without an existing row, the new
	 * profile gets the key and is inserted. Any failure is wrapped in a ServiceException.
	 */
	public void updateIdProfile(Long userIdId, IdProfileTO idProfileTO) throws ServiceException {
		try {
			IdProfileUpdater idProfileService = DaoFactory.getDao(IdProfileUpdater.class);
			IdProfile oldIdProfile;
			// Existence is tested with a full read whose result serves only as a flag.
			boolean entryExists = idProfileService.getProfile(userIdId, connection) != null;
			
			// The TO is converted to a field map and poured into a fresh IdProfile, which supplies
			// the new values in both branches.
			IdProfile newIdProfile = AbstractDao.populate(TransferObject.toMap(idProfileTO), new IdProfile());
			
			if (entryExists) {
				oldIdProfile = new IdProfile();
				oldIdProfile.setUserIdId(userIdId);
				idProfileService.update(newIdProfile, oldIdProfile, connection);
			} else {
				// The key is set only for the insert; on update the row is located through
				// oldIdProfile instead.
				newIdProfile.setUserIdId(userIdId);
				idProfileService.insert(newIdProfile, connection);
			}
		} catch (Exception ex) {
			throw new ServiceException("Error while updating IdProfile for UserId " + userIdId, ex);
		}
	}

	@NotNull
	public IdProfile getIdProfileByUserId(Long userIdId) throws ServiceException {
		try {
			return DaoFactory.getDao(IdProfileUpdater.class).getProfile(userIdId, connection);
		} catch (Exception e) {
			throw new ServiceException("Error while getting IdProfile for UserId " + userIdId, e);
		}
	}

	/**
	 * The contact data of the user: his ID profile, named by his SecSign ID (no name without one).
	 */
	@NotNull
	public ContactRecord getContactRecord(@NotNull Long userIdId) throws WorkflowException {
		final ContactRecord contact;
		try {
			// A load failure is rethrown as WorkflowException with the ServiceException text
			// appended.
			contact = ContactRecord.fromProfileData(getIdProfileByUserId(userIdId));
		} catch (ServiceException e) {
			throw new WorkflowException("Cannot load the ID profile of user " + userIdId + ": " + e.getMessage(), e);
		}
		// The second argument is null here, whereas resolveUserId passes the user's orgId; a
		// missing SecSign ID leaves the contact with a null name instead of failing.
		final SecSignID secSignId = secSignIdLookup.findSecSignId(userIdId, null);
		contact.setName(secSignId == null ? null : secSignId.getSecSignId());
		return contact;
	}

	@NotNull
	public IdProfileTO getIdProfileTo(Long userIdId) throws ServiceException {
		try {
			final IdProfile idProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userIdId, connection);
			// Copies the business object's properties into a new IdProfileTO; a failure in the
			// read or in the copy is wrapped in the same ServiceException.
			return TransferObject.copyBOToTO(idProfile, new IdProfileTO());
		} catch (Exception e) {
			throw new ServiceException("Error while getting IdProfile TO for UserId " + userIdId, e);
		}
	}

	/**
	 * Get a descriptive string for a userId ID. This method can be used for error messages
	 * to identify a user ID.
	 * 
	 * @param userIdId the user ID ID this method should return a description for. If 
	 *   this is null, "(userIdId is null)" is returned.
	 */
	@NotNull
	public String describeUserId(@Nullable Long userIdId, Long orgId) throws ServiceException {
		return buildUserIdDescription(userIdId, orgId, false);
	}

	/**
	 * Same as describeUserId, but a SecSignID or a plain UserId is rendered with the profile's
	 * full name; Pin accounts come out unchanged.
	 */
	@NotNull
	public String describeUserIdWithName(@Nullable Long userIdId, @NotNull Long orgId) throws SQLException, ServiceException, WorkflowException {
		return buildUserIdDescription(userIdId, orgId, true);
	}

	/**
	 * Cheap guards run first, so null and non-positive IDs never reach the cache or the database:
	 * null gives '(userIdId is null)', 0 gives '(userIdId is 0)', and an ID that resolves to
	 * nothing, say 42, gives '(userIdId 42 not found)'.
	 */
	@NotNull
	private final String buildUserIdDescription(@Nullable Long userIdId, @NotNull Long orgId, boolean includeFullName) throws ServiceException {
		if (userIdId == null) {
			return "(userIdId is null)";
		} 
		
		if (userIdId.intValue() < 1) {
			return "(userIdId is " + userIdId.intValue() + ")";
		}

		Entity userIdEntity = loadUserIdEntry(userIdId, orgId);
		if (userIdEntity == null) {
			return "(userIdId " + userIdId + " not found)";
		}
		
		StringBuilder out = new StringBuilder();

		// The entity's type picks the rendering, and includeFullName affects only SecSignID and
		// plain entities. A ProfileLookupException thrown by getCachedFullName is unchecked and
		// leaves this method uncaught.
		if (userIdEntity instanceof SecSignID) {
			if (includeFullName) {
				out.append(getCachedFullName(((SecSignID) userIdEntity)));
			} else {
				out.append(((SecSignID) userIdEntity).getSecSignId());
			}
		} else if (userIdEntity instanceof Pin) {
			out.append(((Pin) userIdEntity).getExtAccountName());
		} else if (includeFullName){
			// For a plain UserId the numeric userIdId takes the place of the SecSign ID, so
			// userIdId 42 with first name 'X' and last name 'Y' gives 'X Y / 42'.
			out.append(buildFullName(getIdProfileTo(userIdId), userIdId.toString()));
		} else {
			out.append(userIdEntity.toString());				
		}
		return out.toString();
	}
	
	/**
	 * Caches the resolved entity under the key userIdId + ':' + orgId, so one user seen in two
	 * organizations gets two entries, such as '42:7' and '42:8'. Lookup errors are logged and
	 * turned into null, which buildUserIdDescription reports as not found.
	 */
	@Nullable
	private final Entity loadUserIdEntry(@NotNull Long userIdId, @NotNull Long orgId) {
		return CacheManager.getInstance().getCache(getClass(), String.class, Entity.class).getOrCompute(userIdId + ":" + orgId, ()->{
			try {
				return resolveUserId(userIdId, orgId);
			} catch (ServiceException | SQLException | WorkflowException e) {
				Logger.error(e, "Cannot load the UserId instance for userIdId '" + userIdId + "': " + e.getMessage());
				return null;
			}
		});
	}

	/**
	 * Resolves by type: no UserId row gives null; type ID 4 returns the PinDao account for the
	 * row's ID and orgId; SecSignIdLookup.USER_ID_TYPE returns the SecSignID when one exists.
	 * Every other case, including a user of that type without a SecSignID, falls through to the
	 * UserId itself.
	 */
	@Nullable
	private final Entity resolveUserId(@NotNull Long userIdId, @NotNull Long orgId) throws ServiceException, SQLException, WorkflowException {
		UserId userId = userIdLookup.findUserId(userIdId, orgId);
		
		if (userId == null) {
			return null;
		} else if (userId.getUserIdTypeId().intValue() == 4) {
			return DaoFactory.getDao(PinDao.class).findPinAccount(userId.getId(), userId.getOrgId(), connection);
		} else if (userId.getUserIdTypeId().intValue() == SecSignIdLookup.USER_ID_TYPE) {
			SecSignID secSignID = secSignIdLookup.findSecSignId(userIdId, userId.getOrgId());
			if (secSignID != null) {
				return secSignID;
			}
		}
		
		// Loads the Person by the row's personId and attaches it before the UserId is returned and
		// cached.
		userId.setPerson(DaoFactory.getDao(PersonDao.class).findById(userId.getPersonId(), connection));
		return userId;
		
	}

	
    public Map<String, Object> toProfileMap(ProfileData profile) {
		return toFilteredProfileMap(profile, null);
	}

	/**
	 * A null filter keeps every key; otherwise only keys the predicate accepts are put, so a
	 * filter accepting only 'name' yields a one-entry map holding the user name. Values are copied
	 * as returned, nulls included, which HashMap allows.
	 */
	final Map<String, Object> toFilteredProfileMap(ProfileData profile, Predicate<String> keyFilter) {
		Map<String, Object> profileMap = new HashMap<>();
		
		if (keyFilter == null || keyFilter.test("name")) {
			profileMap.put("name", profile.getUserName());
		}
		if (keyFilter == null || keyFilter.test("title")) {
			profileMap.put("title", profile.getTitle());
		}
		if (keyFilter == null || keyFilter.test("firstname")) {
			profileMap.put("firstname", profile.getFirstName());
		}
		if (keyFilter == null || keyFilter.test("lastname")) {
			profileMap.put("lastname", profile.getLastName());
		}
		if (keyFilter == null || keyFilter.test("emailaddress")) {
			profileMap.put("emailaddress", profile.getEmailAddress());
		}
		if (keyFilter == null || keyFilter.test("mobilephonenr")) {
			profileMap.put("mobilephonenr", profile.getMobilePhoneNr());
		}
		if (keyFilter == null || keyFilter.test("company")) {
			profileMap.put("company", profile.getCompanyName());
		}
		
		return profileMap;
	}
	
	/**
	 * Unchecked carrier thrown from getCachedFullName's cache loader; it keeps the
	 * ServiceException as its cause.
	 */
	private static class ProfileLookupException extends RuntimeException {

		private static final long serialVersionUID = -6872123647800583502L;

		public ProfileLookupException(String message, Throwable throwable) {
			super(message, throwable);
		}
		
	}
	

}
