/*
 * Manages IdentifiedUser rows that record sign-me identification results, each tied within an
 * organization either to an internal userIdId or to an external user ID. All database work goes
 * through the injected repository, and its SecSignException is wrapped in ServiceException.
 * createOrUpdateBySignMeData validates the remote signer account, fetches person and status data
 * from the sign-me signer, and only for a lawfully verified identity with a timestamp writes a row
 * through createOrUpdateForSignMeUser. findIdentifiedUser is the shared lookup that enforces the
 * one-ID rule. Static checks compare stored ident data with an ID profile or a contact, and the
 * delete methods remove rows by IDs or by organization.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentUserType;
import welroren.secpki.bo.IdentifiedUser;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;

/**
 * Service class for interaction with the IdentifiedUser table.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class IdentifiedUserService { 
	
	/**
	 * Sole access to the IdentifiedUser table; each call's SecSignException is rethrown as a
	 * ServiceException naming the IDs involved.
	 */
	@Injected
	private IdentifiedUserRepository identifiedUserDao;
	
	/**
	 * An empty collection returns an immutable empty map without a query. Results are keyed by
	 * userIdId, IDs without a row are simply absent, and if two rows share a userIdId,
	 * Collectors.toMap throws IllegalStateException.
	 */
	public Map<Long, IdentifiedUser> getByUserIdIds(@NotNull Collection<Long> userIdIds) throws ServiceException {
		Objects.requireNonNull(userIdIds, "getForUserIdIds: userIdIds must not be null");
		if (userIdIds.isEmpty()) {
			return Collections.emptyMap();
		}
		
		final List<IdentifiedUser> identifiedUsers;
		
		try {
			identifiedUsers = identifiedUserDao.findByUserIdIds(userIdIds);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get IdentifiedUser for userIdIds " + userIdIds, ex);
		}
		
		return identifiedUsers.stream().collect(Collectors.toMap(
				IdentifiedUser::getUserIdId, 
				Function.identity()));
	}

	/**
	 * Only the orgId narrows the query; which rows count as external users is decided by the
	 * repository's findExternalUsers.
	 */
	public List<IdentifiedUser> getByExternalUserIds(
			@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "getForExternalUserIds: orgId must not be null");
		
		try {
			return identifiedUserDao.findExternalUsers(orgId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get IdentifiedUser for external users", ex);
		}
	}
	
	/**
	 * Returns null when the account has neither a userIdId nor an external user ID, and throws
	 * IllegalArgumentException when it has both.
	 */
	@Nullable
    public IdentifiedUser getForSignMe(@NotNull RemSigProvAccnt remSigProvAccnt) throws ServiceException {
		Objects.requireNonNull(remSigProvAccnt, "getForSignMe: remSigProvAccnt must not be null");
		return findIdentifiedUser(
				remSigProvAccnt.getOrgId(),
				remSigProvAccnt.getUserIdId(),
				remSigProvAccnt.getExternalUserId());
	}
    
	/**
	 * Exactly one of userIdId and externalId may be given: neither returns null without a query,
	 * and both throw IllegalArgumentException. Otherwise the non-null one selects the matching
	 * repository finder, scoped to orgId.
	 */
	@Nullable
    private final IdentifiedUser findIdentifiedUser(@NotNull Long orgId, @Nullable Long userIdId, @Nullable Long externalId) throws ServiceException {
    	Objects.requireNonNull(orgId, "getForSignMe: orgId must not be null");
        
		if (userIdId == null && externalId == null) {
			return null;
		} else if (userIdId != null && externalId != null) {
			throw new IllegalArgumentException("Cannot get IdentifiedUser for signMe user if both userIdId and externalUserIdId are set");
		}
		
		try {
			return (userIdId != null)
					? identifiedUserDao.findByUserIdId(orgId, userIdId)
					: identifiedUserDao.findByExternalUserId(orgId, externalId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get IdentifiedUser for orgId " + orgId 
					+ " and userIdId " + userIdId + ", externalUserId " + externalId, ex);
		}
	}
    
    public void createOrUpdateBySignMeData(
    		@NotNull Long orgId,
    		@NotNull String signMeIdentityId,
    		@NotNull SignMeRemoteSigner signMeRemoteSigner,
    		@NotNull RemSigProvAccnt remoteSigner) throws ServiceException {
		
    	Objects.requireNonNull(orgId, "createOrUpdateByGettingSignMeData: orgId must not be null");
    	Objects.requireNonNull(signMeIdentityId, "createByGettingSignMeData: identityId must not be null");
    	Objects.requireNonNull(signMeRemoteSigner, "createByGettingSignMeData: identityVerifier must not be null");
    	Objects.requireNonNull(remoteSigner, "createByGettingSignMeData: remSigProvAccnt must not be null");
    	
    	Logger.debug("IdentifiedUserService: Create or update IdentifiedUser for sign-me identityId " + signMeIdentityId);

		// The checks run in a fixed order: missing IDs end quietly, two IDs fail, a malformed
		// identity ID fails, and only then is the remote signer contacted, so no remote call is
		// made for an account that could not be stored.
		if (remoteSigner.getUserIdId() == null && remoteSigner.getExternalUserId() == null)	{
			Logger.info("Not creating an IdentifiedUser for RemSigProv username: " + remoteSigner.getUserName() 
					+ " because neither userIdId or externalUserIdId is set");
			return;
		}
		
		if (remoteSigner.getUserIdId() != null && remoteSigner.getExternalUserId() != null) {
			throw new IllegalArgumentException("Cannot createByGettingSignMeData: Only one of userIdId or externalUserId is allowed to be set");
		}
		
		// Rejects the identity ID with a ServiceException when SignMeRemoteSigner.isSha256Hex
		// returns false.
		if (!SignMeRemoteSigner.isSha256Hex(signMeIdentityId)) {
			throw new ServiceException("Cannot createByGettingSignMeData: Passed identityId is not a full sign me identity id");
		}
    	
		SignEvent signMeData = fetchSignMeData(signMeRemoteSigner, signMeIdentityId);
		
		// Only the two lawful verification states lead to a write; any other state, null included,
		// ends with an info log and leaves the table unchanged.
		if (signMeData.getSigner() != IdentityVerificationState.LAWFULLY_VERIFIED 
				&& signMeData.getSigner() != IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) { 
			Logger.info("IdentifiedUserService: Not creating a IdentifiedUser for userIdId: " + remoteSigner.getUserIdId()
					+ ", externalUserId: " + remoteSigner.getExternalUserId()  
					+ " because ident status is " + signMeData.getSigner());
			return;	
		} else if (signMeData.getTimestamp() == null) {
			Logger.info("IdentifiedUserService: Not creating a IdentifiedUser for userIdId: " + remoteSigner.getUserIdId()
					+ ", externalUserId: " + remoteSigner.getExternalUserId()
					+ " because no valid until date is set");
			return;	
		}
		
		
		IdentifiedUserUpdateTO updateTo;
		
		// The filled ID picks the factory; the earlier checks guarantee that exactly one of the
		// two is set here.
		if (remoteSigner.getUserIdId() != null) {
			updateTo = IdentifiedUserUpdateTO.forUser(orgId, remoteSigner.getUserIdId(), signMeData.getDocument(), signMeData.getTimestamp());
		} else {
			updateTo = IdentifiedUserUpdateTO.forExternalUser(orgId, remoteSigner.getExternalUserId(), signMeData.getDocument(), signMeData.getTimestamp());
		}
		
		createOrUpdateForSignMeUser(updateTo, signMeIdentityId);
	}
    
    /**
     * Makes two remote calls for the same identity ID, one for the person and one for the status,
     * and packs the person, the status's valid-until date and its ident state into one SignEvent.
     */
    private static SignEvent fetchSignMeData(@NotNull SignMeRemoteSigner signMeRemoteSigner, @NotNull final String signMeIdentityId) {
		Objects.requireNonNull(signMeRemoteSigner, "getCurrentSignMeData: identityVerifier must not be null");
		Objects.requireNonNull(signMeIdentityId, "getCurrentSignMeData: identityId must not be null");

		Logger.debug("IdentifiedUserService: Get current sign-me data for identityId " + signMeIdentityId);
		Identity signMePerson = signMeRemoteSigner.getPersonByIdentityId(signMeIdentityId);
		SignerStatus signMeStatus = signMeRemoteSigner.getSignerStatusByIdentityId(signMeIdentityId);
		Date validUntilDate = signMeStatus.getValidUntil();
		// A missing valid-until date is only logged at debug level here; the caller decides to
		// skip such data.
		if (validUntilDate == null) {
			Logger.debug("IdentifiedUserService: Current sign-me data for identityId " + signMeIdentityId 
					+ " does not contain a valid until date");
		}
		IdentityVerificationState signerStateEntry = signMeStatus.getIdentState();

		return new SignEvent(signMePerson, validUntilDate, signerStateEntry);
	}
    
    /**
     * Inserts a placeholder SIGN_ME row for an internal user, with no person data, identity ID or
     * validity, unless a row already exists for that userIdId in orgId, in which case it only logs
     * and the object built above is discarded.
     */
    public void createInternalIdentifiedUserForSignMe(
    		@NotNull Long orgId,
    		@NotNull Long userIdId) throws ServiceException {
    	Objects.requireNonNull(orgId, 
    			"createInternalIdentifiedUserForSignMe: orgId must not be null");
    	Objects.requireNonNull(userIdId, 
    			"createInternalIdentifiedUserForSignMe: userIdId must not be null");
    	
    	IdentifiedUser identifiedUser = new IdentifiedUser();
    	identifiedUser.setOrgId(orgId);
    	identifiedUser.setUserIdId(userIdId);
    	identifiedUser.setIdentUserType(IdentUserType.Kind.SIGN_ME.getValue());
    	
    	if (findIdentifiedUser(orgId, userIdId, null) != null) {
    		Logger.info("IdentifiedUserService: Not creating a empty IdentifiedUser for userIdId " + userIdId
    				+ " because an entry already exists");
    		return;
    	}
    	
    	try {
			identifiedUserDao.insert(identifiedUser);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not create a new IdentifiedUser for orgId " + orgId + " and useridid " + userIdId, ex);
		}
    }
    
    /**
     * External counterpart of createInternalIdentifiedUserForSignMe: it checks for an existing row
     * through findIdentifiedUser with only the external ID, then inserts a SIGN_ME row carrying
     * just orgId and externalUserId.
     */
    public void createExternalIdentifiedUserForSignMe(
    		@NotNull Long orgId,
    		@NotNull Long externalUserId) throws ServiceException {
    	Objects.requireNonNull(orgId, 
    			"createExternalIdentifiedUserForSignMe: orgId must not be null");
    	
    	if (findIdentifiedUser(orgId, null, externalUserId) != null) {
    		Logger.info("IdentifiedUserService: Not creating a empty IdentifiedUser for external userId " + externalUserId
    				+ " because an entry already exists");
    		return;
    	}
    	
    	IdentifiedUser identifiedUser = new IdentifiedUser();
    	identifiedUser.setOrgId(orgId);
    	identifiedUser.setExternalUserId(externalUserId);
    	identifiedUser.setIdentUserType(IdentUserType.Kind.SIGN_ME.getValue());
    	
    	try {
			identifiedUserDao.insert(identifiedUser);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not create a new IdentifiedUser for orgId " + orgId + " and external user id " + externalUserId, ex);
		}
    }
    
    /**
     * Every SIGN_ME field that has a value is replaced, and lastModified is set to the current
     * time. An update matches by row id only, because the old object carries just that id.
     */
    private final void createOrUpdateForSignMeUser(
    		@NotNull IdentifiedUserUpdateTO updateTo,
    		@NotNull String identityId) throws ServiceException {
    	Objects.requireNonNull(updateTo, "createOrUpdateForSignMeUser: updateTO must not be null");
    	Objects.requireNonNull(identityId, "createOrUpdateForSignMeUser: signMeIdentityId must not be null");
    	// Looks up the row for the same ID pair; since exactly one of the two is set,
    	// findIdentifiedUser queries by that one.
    	IdentifiedUser existingIdentifiedUser = 
    			findIdentifiedUser(updateTo.getOrgId(), 
    					updateTo.getUserIdId(), 
    					updateTo.getExternalUserId());
    	
    	// The new object is built in full before any write, with both IDs copied so that the
    	// unused one stays null.
    	IdentifiedUser newIdentifiedUser = new IdentifiedUser();
    	newIdentifiedUser.setOrgId(updateTo.getOrgId());
    	newIdentifiedUser.setUserIdId(updateTo.getUserIdId());
    	newIdentifiedUser.setExternalUserId(updateTo.getExternalUserId());
    	newIdentifiedUser.setIdentUserType(IdentUserType.Kind.SIGN_ME.getValue());
    	newIdentifiedUser.setSignMeIdentityId(identityId);
    	newIdentifiedUser.setValidUntil(updateTo.getValidUntil());
    	// Person fields and lastModified are set last; a birth date that cannot be parsed throws
    	// here, before the insert or update, so the table is left unchanged.
    	setPersonValues(newIdentifiedUser, updateTo.getPerson());
    	
    	try {
    		if (existingIdentifiedUser == null) {
    			identifiedUserDao.insert(newIdentifiedUser);
    		} else {
    			final IdentifiedUser oldIdentifiedUser = new IdentifiedUser();
    			oldIdentifiedUser.setId(existingIdentifiedUser.getId());
    			identifiedUserDao.update(oldIdentifiedUser, newIdentifiedUser);
    		}
    	} catch (SecSignException ex) {
    		throw new ServiceException("Error while trying to create or update IdentifiedUser for "
    				+ "userIdId:" + updateTo.getUserIdId() + " / externalUserId:" + updateTo.getExternalUserId(), ex);
    	}
    }
    
    /**
     * Copies the given names to firstName, the family names to lastName and the email address
     * across, stamps lastModified with the current time, and parses the date of birth with
     * DateUtil.parseDate; a ParseException becomes a ServiceException quoting the raw value.
     */
    private static void setPersonValues(@NotNull IdentifiedUser identifiedUser, @NotNull Identity signMePerson) throws ServiceException {
    	Objects.requireNonNull(identifiedUser, "setPersonValues: identifiedUser must not be null");
    	Objects.requireNonNull(signMePerson, "setPersonValues: person must not be null");
    	identifiedUser.setFirstName(signMePerson.getGivenNames());
    	identifiedUser.setLastName(signMePerson.getFamilyNames());
    	identifiedUser.setEmailAddress(signMePerson.getEmailAddress());
    	identifiedUser.setLastModified(new Date());
    	 
    	try {
    		identifiedUser.setBirthDate(DateUtil.parseDate(signMePerson.getDateOfBirth()));
    	} catch (ParseException e) {
    		throw new ServiceException("Could not parse date of birth with value " + signMePerson.getDateOfBirth() + " to date object", e);
    	}
    }
    
    /**
     * Both arguments must describe the same internal user: a null or differing userIdId throws
     * IllegalArgumentException instead of returning false. The fields are then compared in order,
     * and the first mismatch returns false.
     */
    public static boolean isIdentDataMatchingIdProfile(
    		@NotNull IdentifiedUser identifiedUser, @NotNull IdProfile idProfile) {
    	Objects.requireNonNull(identifiedUser, "isIdentDataMatchingIdProfile: identifiedUser must not be null");
    	Objects.requireNonNull(idProfile, "isIdentDataMatchingIdProfile: idProfile must not be null");
    	if (identifiedUser.getUserIdId() == null) {
    		throw new IllegalArgumentException("Cannot check if IdentifiedUser matches IdProfile: "
    				+ "Identified User is not an user");
    	} else if (!identifiedUser.getUserIdId().equals(idProfile.getUserIdId())) {
    		throw new IllegalArgumentException("IdentifiedUser userIdId " + identifiedUser.getUserIdId() 
    				+ " does not match IdProfile userIdId " + idProfile.getUserIdId());
    	}
    	
    	// Names must match exactly, case included; two nulls count as equal.
    	if (!Objects.equals(idProfile.getFirstName(), identifiedUser.getFirstName())) {
    		return false;
    	}
    	
    	if (!Objects.equals(idProfile.getLastName(), identifiedUser.getLastName())) {
    		return false;
    	}
    	
    	// The email must be equal and also marked verified in the profile, so an equal but
    	// unverified address returns false.
    	if (!(Objects.equals(idProfile.getEmailAddress(), identifiedUser.getEmailAddress()) 
    			&& idProfile.getEmailAddressVerifd())) {
    		return false;
    	}
    	
    	// Birth dates are compared with DateUtil.isSameInstant rather than equals.
    	if (!DateUtil.isSameInstant(idProfile.getBirthDate(), identifiedUser.getBirthDate())) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Unlike the profile check, this one compares case-insensitively, ignores the birth date and
     * any verified flag, and treats a null contact field as a mismatch; last names 'Y' and 'y'
     * match, but a contact without a last name returns false.
     */
    public static boolean isExternalIdentDataMatchingContact(
    		@NotNull IdentifiedUser identifiedUser, @NotNull ContactResult contact) {
    	Objects.requireNonNull(identifiedUser, "isExternalIdentDataMatchingContact: identifiedUser must not be null");
    	Objects.requireNonNull(contact, "isExternalIdentDataMatchingContact: contactResultTO must not be null");
    	
    	if (identifiedUser.getExternalUserId() == null) {
    		throw new IllegalArgumentException("Cannot check if IdentifiedUser matches ContactResultTO: "
    				+ "Identified User is not an external person");
    	}
    	
    	// A null on the stored side also gives false, because equalsIgnoreCase(null) returns
    	// false.
    	if (contact.getEmailAddress() == null 
    			|| !contact.getEmailAddress().equalsIgnoreCase(identifiedUser.getEmailAddress())) {
    		return false;
    	}
    	
    	if (contact.getLastName() == null 
    			|| !contact.getLastName().equalsIgnoreCase(identifiedUser.getLastName())) {
    		return false;
    	}

    	if (contact.getFirstName() == null 
    			|| !contact.getFirstName().equalsIgnoreCase(identifiedUser.getFirstName())) {
    		return false;
    	}

    	return true;
    }
    
    /**
     * An empty set returns before the repository is called; the count of deleted rows is only
     * logged, not returned.
     */
    public void deleteUserData(@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws ServiceException {
    	Objects.requireNonNull(orgId, "deleteUserData: orgId must not be null");
    	Objects.requireNonNull(userIdIds, "deleteUserData: userIdIds must not be null");
    	
    	if (userIdIds.isEmpty()) {
    		return;
    	}
    	
    	try {
    		final long deleted = identifiedUserDao.deleteByUserIdIds(orgId, userIdIds);
			Logger.notice("IdentifiedUserService: Deleted " + deleted + " IdentifiedUser objects for userIdIds " + userIdIds);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete data in IdentifiedUser table for userIdIds " + userIdIds, ex);
		}
    }
    
    /**
     * Same guards and logging as deleteUserData, but the rows are removed through
     * deleteDataByUserIdIds.
     */
    public void deleteUserDataInTable(@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws ServiceException {
    	Objects.requireNonNull(orgId, "deleteUserData: orgId must not be null");
    	Objects.requireNonNull(userIdIds, "deleteUserData: userIdIds must not be null");
    	
    	if (userIdIds.isEmpty()) {
    		return;
    	}
    	
    	try {
    		final long deleted = identifiedUserDao.deleteDataByUserIdIds(orgId, userIdIds);
			Logger.notice("IdentifiedUserService: Deleted " + deleted + " IdentifiedUser objects for userIdIds " + userIdIds);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete data in IdentifiedUser table for userIdIds " + userIdIds, ex);
		}
    }
    
    /**
     * Delegates with a one-element set.
     */
    public void deleteExternalUserData(@NotNull Long orgId, @NotNull Long externalUserId) throws ServiceException {
    	Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
    	Objects.requireNonNull(externalUserId, "deleteExternalUserData: externalUserId must not be null");
    	deleteExternalUserDataForIds(orgId, Collections.singleton(externalUserId));
    }
    
    /**
     * There is no empty-set shortcut here; the set goes to the repository as given.
     */
    public void deleteExternalUserDataForIds(@NotNull Long orgId, @NotNull Set<Long> externalUserIds) throws ServiceException {
    	Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
    	Objects.requireNonNull(externalUserIds, "deleteExternalUserData: externalUserIds must not be null");
    	
    	try {
    		final long deleted = identifiedUserDao.deleteByExternalUserIds(orgId, externalUserIds);
			Logger.notice("IdentifiedUserService: Deleted " + deleted + " IdentifiedUser objects for externalUserIds " + externalUserIds);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete data in IdentifiedUser table for external userIds " + externalUserIds, ex);
		}
    }
    
    /**
     * Deletes through deleteExternalByOrgId for the organization and logs the count.
     */
    public void deleteAllUserDataForOrg(@NotNull Long orgId) throws ServiceException {
    	Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");

    	try {
    		final long deleted = identifiedUserDao.deleteExternalByOrgId(orgId);
			Logger.notice("IdentifiedUserService: Deleted " + deleted + " IdentifiedUser objects for orgId " + orgId);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete data in IdentifiedUser table for orgId " + orgId, ex);
		}
    }
    
    /**
     * Returns the repository's count of deleted rows to the caller instead of logging it.
     */
    public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
    	Objects.requireNonNull(orgId, "IdentifiedUserService.deleteByOrgId: orgId must not be null");
    	
    	try {
			return identifiedUserDao.deleteByOrgId(orgId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to delete IdentifiedUser for orgId " + orgId, ex);
		}
    }
    
}
