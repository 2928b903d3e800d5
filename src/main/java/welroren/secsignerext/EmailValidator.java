package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Checks and random values for e-mail addresses, tokens and PINs, and the checks of a SecSign ID's
 * account: its status, its password and the login methods it has set up.
 */
public final class EmailValidator {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** User status type of an active account; an account without status rows is active. */
	public static final int STATUS_ACTIVE = 1;

	/** User status type of an account locked irrecoverably (blocked). */
	public static final int STATUS_BLOCKED = 3;

	/** Seconds a mailed ticket stays valid. */
	public static final long TICKET_VALIDITY_SECONDS = 24 * 60 * 60;

	/** Milliseconds an OTP sent to an e-mail address or phone number stays valid. */
	private static final long OTP_VALIDITY_MILLIS = 10 * 60 * 1000L;

	/** The last OTP sent to each address ("org:address") with the time it was sent. */
	private static final Map<String, Object[]> SENT_OTPS = new ConcurrentHashMap<>();

	/** The push approval sessions by org and session ID ("org:id"). */
	private static final Map<String, AuthenticationSession> AUTH_SESSIONS = new ConcurrentHashMap<>();

	@NotNull
	private final RequestContext context;

	public EmailValidator(@NotNull RequestContext context) {
		this.context = context;
	}

	/**
	 * @param alphabet the characters to draw from; null for letters and digits
	 * @return a random string of the given length, drawn with a secure random source
	 */
	@NotNull
	public static String randomString(@Nullable String alphabet, int length) {
		String chars = alphabet == null ? ALPHANUMERIC : alphabet;
		SecureRandom rnd = RequestContext.getSecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Checks that the name can be a SecSign ID username: not empty and only ASCII letters, digits
	 * and "-_.@", the characters identity brokers keep in usernames. The same rule holds for every org.
	 *
	 * @throws MailException (code 400) naming the first character that is not allowed
	 */
	public void validate(@Nullable String username, @NotNull Long orgId, @NotNull Connection con) throws MailException {
		if (username == null || username.isEmpty()) {
			throw new MailException("The username is empty.", 400);
		}
		for (char c : username.toCharArray()) {
			if (!(c < 128 && Character.isLetterOrDigit(c)) && "-_.@".indexOf(c) < 0) {
				throw new MailException("The username contains the character '" + c + "', which is not allowed.", 400);
			}
		}
	}

	/**
	 * A random PIN that follows the policy: the policy's minimum length (at least the sum of the
	 * required counts), drawn only from the allowed character classes, with at least the required
	 * number of digits, lower-case and upper-case letters, in random order.
	 */
	@NotNull
	public static String generatePin(@NotNull PinTanAdmin policy) {
		String[] classes = { "0123456789", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "!#$%&*+-.:=?@_" };
		Boolean[] allowed = { policy.getAllowDigits(), policy.getAllowLowerCase(), policy.getAllowUpperCase(), policy.getAllowSpecialChars() };
		Integer[] required = { policy.getMinNumDigits(), policy.getMinNumLowerCase(), policy.getMinNumUpperCase(), 0 };
		StringBuilder alphabet = new StringBuilder();
		StringBuilder pin = new StringBuilder();
		for (int i = 0; i < classes.length; i++) {
			if (!Boolean.FALSE.equals(allowed[i])) {
				alphabet.append(classes[i]);
				pin.append(randomString(classes[i], required[i] == null ? 0 : required[i]));
			}
		}
		// Rules without a minimum length (an org without stored rules) give 8 characters.
		int length = Math.max(policy.getMinPinLength() == null ? 8 : policy.getMinPinLength(), pin.length());
		pin.append(randomString(alphabet.toString(), length - pin.length()));
		SecureRandom rnd = RequestContext.getSecureRandom();
		for (int i = pin.length() - 1; i > 0; i--) {
			int j = rnd.nextInt(i + 1);
			char c = pin.charAt(i);
			pin.setCharAt(i, pin.charAt(j));
			pin.setCharAt(j, c);
		}
		return pin.toString();
	}

	/** Whether mail OTPs can reach the SecSign ID: it has an e-mail address. */
	public static boolean isMailOtpAllowed(@NotNull SecSignID secSignId) {
		return !StringUtils.isEmpty(secSignId.getEmailAddress());
	}

	/** @return the SecSign ID's mobile device of the index, or null */
	@Nullable
	public MobileDevice getMobileDevice(@NotNull SecSignID secSignId, long deviceIndex, @NotNull Connection con) throws SQLException {
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignId.getId());
		filter.setDeviceIndex(deviceIndex);
		List<MobileDevice> found = new MobileDeviceDao(context, null).findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether the SecSign ID has a mobile device registered that can confirm an authentication session. */
	public boolean hasMobileDevices(@NotNull SecSignID secSignId, @NotNull Connection con) throws MailException {
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignId.getId());
		try {
			return !new MobileDeviceDao(context, null).findByExample(filter, con).isEmpty();
		} catch (SQLException e) {
			throw new MailException("Cannot read the mobile devices of '" + secSignId.getSecSignId() + "': " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Starts a pending authentication session (state 1) of the SecSign ID in the org, with a new
	 * random ID, to be found by {@link #getAuthSession} until the app answers it.
	 */
	@NotNull
	public AuthenticationSession createAuthSession(@NotNull String secSignIdName, int mode, boolean stayLoggedIn, @NotNull List<SessionEntry> entries,
			@NotNull Long orgId) {
		long id = new SecureRandom().nextLong() & Long.MAX_VALUE;
		AuthenticationSession authSession = new AuthenticationSession(id, id, secSignIdName, mode, stayLoggedIn, 1);
		authSession.getEntries().addAll(entries);
		AUTH_SESSIONS.put(orgId + ":" + id, authSession);
		return authSession;
	}

	/** @return the org's authentication session of the ID; a MailException (404) if there is none */
	@NotNull
	public AuthenticationSession getAuthSession(@Nullable Long id, @NotNull Long orgId) throws MailException {
		AuthenticationSession authSession = AUTH_SESSIONS.get(orgId + ":" + id);
		if (authSession == null) {
			throw new MailException("There is no authentication session " + id + ".", 404);
		}
		return authSession;
	}

	/** @return the type of the user's current status (1 active, 2 locked, 3 blocked, ...) */
	public int getUserStatus(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		UserStatus status = new UserStatusDao2(context, null).findCurrentStatus(con, secSignId.getUserIdId());
		return status == null || status.getUserStatusTypeId() == null ? STATUS_ACTIVE : status.getUserStatusTypeId().intValue();
	}

	/** Whether the SecSign ID has set up the login method of the code. */
	public boolean checkLoginMethod(@NotNull SecSignID secSignId, int loginMethod, @NotNull Connection con) throws SQLException {
		return context.getDeviceService().getSetupLoginTypeCodes(secSignId, false, con).contains(loginMethod);
	}

	/** Whether the SecSign ID has set up the mail OTP login (an e-mail address and a password). */
	public boolean hasMailOtp(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		return checkLoginMethod(secSignId, LoginMethod.MAIL_OTP_WITH_PW.getCode(), con);
	}

	/**
	 * Checks the password against the hash the SecSign ID keeps ({@link SecSignIdLookup#hashPassword}).
	 *
	 * @param countFailure      whether a wrong password raises the user's PIN error count
	 * @param resetOnSuccess    whether a right password sets the PIN error count back to 0
	 * @param checkAllowed      whether a SecSign ID not allowed passwords is refused
	 * @param logUse            whether a right password is written to the usage log
	 * @param serviceUrl        the service the user logs in to, for the usage log
	 * @return whether the password is right
	 */
	public boolean validatePassword(@NotNull SecSignID secSignId, @Nullable String password, @Nullable InetAddress clientAddress, @Nullable String userAgent,
			boolean countFailure, boolean resetOnSuccess, boolean checkAllowed, boolean logUse, @Nullable String serviceUrl, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		if (checkAllowed && Boolean.FALSE.equals(secSignId.getPasswordAllowed())) {
			return false;
		}
		boolean ok = password != null && secSignId.getSalt() != null && secSignId.getPasswordHash() != null
				&& MessageDigest.isEqual(SecSignIdLookup.hashPassword(password, secSignId.getSalt()), Base64Codec.decode(secSignId.getPasswordHash()));
		UserStatusDao2 statusDao = new UserStatusDao2(context, null);
		UserStatus status = statusDao.findCurrentStatus(con, secSignId.getUserIdId());
		if (!ok && countFailure && status != null) {
			UserStatus values = new UserStatus();
			values.setPinErrorCount(status.getPinErrorCount() == null ? 1 : status.getPinErrorCount() + 1);
			UserStatus filter = new UserStatus();
			filter.setId(status.getId());
			statusDao.update(values, filter, con);
		} else if (ok && resetOnSuccess) {
			statusDao.resetPinErrorCount(con, status, "Correct password entered.", secSignId.getUserIdId(), false);
		}
		if (ok && logUse) {
			SecSignIDUse use = new SecSignIDUse();
			use.setSecSignIdId(secSignId.getId());
			use.setUseType(SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION);
			use.setServiceUrl(serviceUrl);
			use.setClientAddress(clientAddress == null ? null : clientAddress.getHostAddress());
			use.setUserAgent(userAgent);
			use.setUseDate(new Date());
			new UsageLogBl(context, null).insert(use, con);
		}
		return ok;
	}

	/**
	 * Creates a SecSign ID in the org: its person, its user ID (a SecSign ID user), the SecSign ID,
	 * its profile and an active status.
	 *
	 * @param name        the SecSign ID's name
	 * @param displayName the name shown for the user, or null
	 * @param profile     the user's profile, or null for an empty one
	 * @param withEmail   whether the e-mail address is kept in the profile
	 * @param password    the initial password as UTF-8 bytes, or null: the user sets one up at the first login
	 * @param registered  whether the password is set up already (no password setup at the first login)
	 * @param email       the user's e-mail address, or null
	 * @param createdBy   the user ID of the creator, or null
	 * @return the new SecSign ID
	 */
	@NotNull
	public SecSignID createSecSignId(@NotNull String name, @Nullable String displayName, @NotNull Long orgId, @Nullable IdProfile profile,
			boolean withEmail, @Nullable byte[] password, boolean registered, @Nullable String email, @Nullable Long createdBy,
			@NotNull AuditEntry audit, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		Person person = new Person();
		if (profile != null) {
			person.setFirstName(profile.getFirstName());
			person.setLastName(profile.getLastName());
		}
		person.setFullName(displayName);
		person.setEmail(email);
		person.setEmailAddressVerifd(Boolean.FALSE);
		new PersonDao(context, null).insert(person, con);

		UserId userId = new UserId();
		userId.setOrgId(orgId);
		userId.setName(name);
		userId.setUserIdTypeId(SecSignIdLookup.USER_ID_TYPE);
		userId.setPersonId(person.getId());
		new UserIdDao(context, null).insert(userId, con, true);

		SecSignID secSignId = new SecSignID();
		secSignId.setSecSignId(name);
		secSignId.setOrgId(orgId);
		secSignId.setUserIdId(userId.getId());
		secSignId.setUserId(userId.getId());
		secSignId.setPersonId(person.getId());
		secSignId.setDateCreated(new Date());
		secSignId.setCreationType(audit.getOriginTypeId());
		secSignId.setCreationNote(audit.getNote());
		secSignId.setResetPassword(!registered);
		secSignId.setLoginType(LoginMethod.PASSWORD.getCode());
		if (password != null) {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			secSignId.setSalt(salt);
			secSignId.setPasswordHash(Base64Codec.encode(SecSignIdLookup.hashPassword(new String(password, StandardCharsets.UTF_8), salt)));
		}
		new SecSignIdLookup(context, null).insert(secSignId, con, true);

		IdProfile newProfile = profile != null ? profile : new IdProfile();
		newProfile.setUserIdId(userId.getId());
		newProfile.setOrgId(orgId);
		newProfile.setSecSignId(secSignId.getId());
		if (displayName != null && newProfile.getDisplayString() == null) {
			newProfile.setDisplayString(displayName);
		}
		if (withEmail && email != null) {
			newProfile.setEmailAddress(email);
		}
		new IdProfileUpdater(context, null).insert(newProfile, con);

		new UserStatusDao2(context, null).setUserStatus(userId.getId(), STATUS_ACTIVE, audit.getNote(), createdBy, con);
		return secSignId;
	}

	/**
	 * Records a login of the SecSign ID from outside (a directory's password): the login date and,
	 * when asked, the profile read from the directory.
	 */
	public void updateAccount(@NotNull SecSignID secSignId, @Nullable InetAddress clientAddress, @Nullable InetAddress serverAddress,
			@Nullable String userAgent, @Nullable InetAddress sourceAddress, @NotNull String description, @Nullable IdProfile profile,
			boolean updateProfile, boolean resetPassword, @Nullable String serviceUrl, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		SecSignID values = new SecSignID();
		values.setLastLoginDate(new Date());
		if (resetPassword) {
			values.setResetPassword(Boolean.TRUE);
		}
		new SecSignIdLookup(context, null).update(values, filter, con);
		if (updateProfile && profile != null) {
			IdProfile profileFilter = new IdProfile();
			profileFilter.setUserIdId(secSignId.getUserIdId());
			profile.setUserIdId(null);
			new IdProfileUpdater(context, null).update(profile, profileFilter, con);
		}
		Logger.info(description + ": " + secSignId.getSecSignId() + " from " + (clientAddress == null ? "?" : clientAddress.getHostAddress())
				+ (serviceUrl == null ? "" : " for " + serviceUrl));
	}

	/**
	 * Mails a ticket to lock the SecSign ID of the name irrecoverably (pattern LOCK_SECSIGNID, link to
	 * /rest/login/v1/Ticket/Lock), replacing an older lock ticket; it is valid for {@link #TICKET_VALIDITY_SECONDS}.
	 *
	 * @throws MailException code 2 if there is no such SecSign ID, 16 if it has no e-mail address
	 */
	public void sendTicket(@Nullable String secSignIdName, @Nullable UserId user, @NotNull Long orgId, @Nullable String language, @NotNull Connection con)
			throws MailException, ServiceException {
		try {
			SecSignID secSignId = secSignIdName == null ? null : new SecSignIdLookup(context, null).findByName(secSignIdName, orgId, con);
			if (secSignId == null) {
				throw new MailException("The SecSign ID '" + secSignIdName + "' does not exist.", 2);
			}
			EmailValidation ticket = new EmailValidation();
			ticket.setSecSignIdId(secSignId.getId());
			ticket.setTicketType(EmailValidation.TYPE_LOCK);
			ticketDao().delete(ticket, con);
			ticket.setTicket(randomString(null, 32));
			ticket.setCreated(new Date());
			ticket.setChecked(Boolean.FALSE);
			ticketDao().insert(ticket, con);
			String link = UrlBuilder.fromBaseUrl(UrlUtils.getServiceUrl(orgId)).appendPath("rest/login/v1/Ticket/Lock").addParameter("SecSignId", secSignIdName)
					.addParameter("V", ticket.getTicket()).build();
			boolean sent = EmailDelivery.create(EMailPatternKind.LOCK_SECSIGNID, orgId).setRecipient(secSignId).setLanguage(language)
					.withParam("SECSIGNID", secSignIdName).withParam("USER_NAME", secSignIdName).withParam("LOCK_TICKET_LINK", link)
					.withParam("LOCK_TICKET_TIMEOUT_SECONDS", String.valueOf(TICKET_VALIDITY_SECONDS)).send(con);
			if (!sent) {
				throw new MailException("The SecSign ID '" + secSignIdName + "' has no e-mail address.", 16);
			}
		} catch (SQLException | ValidationException e) {
			throw new ServiceException("Cannot store the lock ticket: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks the lock ticket of the SecSign ID: the one last mailed and not expired. The first check
	 * (from the mailed link) marks it checked; the final check needs a checked ticket.
	 *
	 * @throws MailException code 6 if the ticket expired, 1 if it is not the ticket of the SecSign ID
	 */
	public void checkTicket(@Nullable String secSignIdName, @Nullable UserId user, @Nullable String ticket, boolean finalCheck)
			throws MailException, SQLException, ServiceException {
		Connection con = null;
		try {
			con = context.openConnection();
			EmailValidation ev = loadTicket(secSignIdName, user, finalCheck, con);
			if (ticket == null || !MessageDigest.isEqual(ticket.getBytes(StandardCharsets.UTF_8), ev.getTicket().getBytes(StandardCharsets.UTF_8))) {
				throw new MailException("The lock ticket of the SecSign ID '" + secSignIdName + "' is not valid.", 1);
			}
			if (!finalCheck) {
				EmailValidation values = new EmailValidation();
				values.setChecked(Boolean.TRUE);
				EmailValidation filter = new EmailValidation();
				filter.setId(ev.getId());
				ticketDao().update(values, filter, con);
			}
			context.commit(con);
		} catch (ValidationException e) {
			context.rollback(con, e);
			throw new ServiceException(e.getMessage(), e);
		} finally {
			context.closeConnection(con);
		}
	}

	/**
	 * @param checked whether only a ticket that was checked already counts
	 * @return the SecSign ID's lock ticket
	 * @throws MailException code 1 if there is none, 6 if it expired
	 */
	@NotNull
	public EmailValidation loadTicket(@Nullable String secSignIdName, @Nullable UserId user, boolean checked, @NotNull Connection con)
			throws MailException, SQLException {
		SecSignID secSignId = secSignIdName == null ? null
				: new SecSignIdLookup(context, null).findByName(secSignIdName, user == null ? null : user.getOrgId(), con);
		EmailValidation filter = new EmailValidation();
		filter.setTicketType(EmailValidation.TYPE_LOCK);
		filter.setSecSignIdId(secSignId == null ? Long.valueOf(-1L) : secSignId.getId());
		if (checked) {
			filter.setChecked(Boolean.TRUE);
		}
		List<EmailValidation> found = ticketDao().findByExample(filter, con);
		if (found.isEmpty()) {
			throw new MailException("There is no lock ticket for the SecSign ID '" + secSignIdName + "'.", 1);
		}
		EmailValidation ev = found.get(0);
		if (ev.getCreated() == null || ev.getCreated().getTime() + TICKET_VALIDITY_SECONDS * 1000L < System.currentTimeMillis()) {
			throw new MailException("The lock ticket for the SecSign ID '" + secSignIdName + "' expired.", 6);
		}
		return ev;
	}

	/**
	 * Locks the SecSign ID of the ticket irrecoverably (user status 3, blocked) and deletes the
	 * ticket.
	 */
	public void lock(@NotNull EmailValidation ev, @Nullable InetAddress clientAddress, @Nullable InetAddress serverAddress, @Nullable String userAgent,
			@Nullable InetAddress sourceAddress, @NotNull Long orgId, @Nullable String language, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		SecSignID secSignId = new SecSignIdLookup(context, null).findById(ev.getSecSignIdId(), con);
		new UserStatusDao2(context, null).setUserStatus(secSignId.getUserIdId(), STATUS_BLOCKED, "Locked irrecoverably by the mailed lock ticket.", null, con);
		EmailValidation filter = new EmailValidation();
		filter.setId(ev.getId());
		ticketDao().delete(filter, con);
		Logger.info("SecSign ID " + secSignId.getSecSignId() + " locked irrecoverably from " + (clientAddress == null ? "?" : clientAddress.getHostAddress()));
	}

	/**
	 * Confirms the e-mail address of an e-mail confirmation ticket: the address is stored with
	 * the ticket's SecSign ID, its user's profile marks the address verified and the ticket is deleted.
	 *
	 * @throws MailException code 1 if there is no such ticket, 6 if it expired
	 */
	public void checkConfirmation(@NotNull String ticket, @Nullable UserId user, @Nullable Long orgId, @Nullable String language,
			@Nullable InetAddress clientAddress, @NotNull Connection con) throws MailException, ServiceException {
		try {
			EmailValidation filter = new EmailValidation();
			filter.setTicketType(EmailValidation.TYPE_EMAIL_CONFIRMATION);
			filter.setTicket(ticket);
			List<EmailValidation> found = ticketDao().findByExample(filter, con);
			if (found.isEmpty()) {
				throw new MailException("The e-mail confirmation ticket is not valid.", 1);
			}
			EmailValidation ev = found.get(0);
			if (ev.getCreated() == null || ev.getCreated().getTime() + TICKET_VALIDITY_SECONDS * 1000L < System.currentTimeMillis()) {
				throw new MailException("The e-mail confirmation ticket expired.", 6);
			}
			SecSignIdLookup lookup = new SecSignIdLookup(context, null);
			SecSignID secSignId = lookup.findById(ev.getSecSignIdId(), con);
			lookup.saveEmail(secSignId, ev.getEmailAddress(), con);
			IdProfile verified = new IdProfile();
			verified.setEmailAddressVerifd(Boolean.TRUE);
			IdProfile profileFilter = new IdProfile();
			profileFilter.setUserIdId(secSignId.getUserIdId());
			new IdProfileUpdater(context, null).update(verified, profileFilter, con);
			filter = new EmailValidation();
			filter.setId(ev.getId());
			ticketDao().delete(filter, con);
		} catch (SQLException | ValidationException e) {
			throw new ServiceException("Cannot confirm the e-mail address: " + e.getMessage(), e);
		}
	}

	@NotNull
	private AbstractDao<EmailValidation> ticketDao() {
		return new EntityTypeDao<>(EmailValidation::new);
	}

	/**
	 * Mails a new 6-digit OTP (placeholder OTP, besides the given ones) to the address with the
	 * pattern, replacing the one sent to it before.
	 *
	 * @return the OTP
	 * @throws MailException code 16 if the mail could not be sent
	 */
	@NotNull
	public String sendOtpEmail(@NotNull String address, @NotNull EMailPatternKind kind, @NotNull Map<String, Object> params, @NotNull Long orgId,
			@NotNull Connection con) throws MailException {
		String otp = randomString("0123456789", 6);
		Map<String, String> values = new HashMap<>();
		params.forEach((name, value) -> values.put(name, value == null ? null : String.valueOf(value)));
		values.put("OTP", otp);
		try {
			if (!EmailDelivery.create(kind, orgId).setRecipient(address).withParams(values).send(con)) {
				throw new MailException("The OTP could not be mailed to " + address + ".", 16);
			}
		} catch (ServiceException e) {
			throw new MailException("The OTP could not be mailed: " + e.getMessage(), 16, e);
		}
		SENT_OTPS.put(orgId + ":" + address, new Object[] { otp, System.currentTimeMillis() });
		return otp;
	}

	/** Whether the OTP is the unexpired one last mailed to the address; it holds until it expires or a new one is mailed. */
	public boolean isValidEmailOtp(@Nullable String address, @Nullable String otp, @NotNull Long orgId, @NotNull Connection con) throws MailException {
		return checkSentOtp(orgId + ":" + address, otp);
	}

	/**
	 * Sends the message by SMS with {@code otpVariable} replaced by a new OTP made by the org's SMS
	 * OTP rules (PIN rules of type 5), replacing the one sent to the number before.
	 *
	 * @return the OTP
	 */
	@NotNull
	public String sendSmsOtp(@NotNull String phoneNumber, @NotNull String message, @NotNull String otpVariable, @Nullable Long secSignId,
			@Nullable String emailAddress, @NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step, @NotNull Long orgId, @NotNull Connection con)
			throws MailException {
		String otp;
		try {
			otp = generatePin(getPinTanAdmin(orgId, 5, con));
		} catch (SQLException e) {
			throw new MailException("The SMS OTP rules could not be read: " + e.getMessage(), 500, e);
		}
		SmsEvent event = new SmsEvent(workflow.getId(), phoneNumber);
		UserEventContext user = new UserEventContext(orgId, null, secSignId);
		SmsEventDetails details = new SmsEventDetails(workflow, step, null);
		try {
			SmsGateway.send(phoneNumber, message.replace(otpVariable, otp), orgId);
		} catch (MailException e) {
			logSms(event, user, details, e.getMessage());
			throw e;
		}
		logSms(event, user, details, null);
		SENT_OTPS.put(orgId + ":" + phoneNumber, new Object[] { otp, System.currentTimeMillis() });
		Logger.info("SMS OTP sent for portfolio " + workflow.getId() + (step == null ? "" : ", step " + step.getId()) + " (SecSign ID key " + secSignId
				+ ", e-mail " + emailAddress + ").");
		return otp;
	}

	/** Writes the SMS into the SMS history, with the error for an SMS that could not be sent. */
	private static void logSms(@NotNull SmsEvent event, @NotNull UserEventContext user, @NotNull SmsEventDetails details, @Nullable String error) {
		try {
			ServiceLocator.getInstance().getSmsHistoryService().logSmsEvent(event, user, details, error);
		} catch (ServiceException | SQLException | SecSignException | RestException e) {
			Logger.error(e);
		}
	}

	/** Whether the OTP is the unexpired one last sent by SMS to the number; it holds until it expires or a new one is sent. */
	public boolean isValidSmsOtp(@Nullable String phoneNumber, @Nullable String otp, @NotNull Long orgId, @NotNull Connection con) throws MailException {
		return checkSentOtp(orgId + ":" + phoneNumber, otp);
	}

	private static boolean checkSentOtp(@NotNull String key, @Nullable String otp) {
		Object[] sent = SENT_OTPS.get(key);
		if (sent == null || otp == null || System.currentTimeMillis() - (Long) sent[1] > OTP_VALIDITY_MILLIS
				|| !MessageDigest.isEqual(otp.getBytes(StandardCharsets.UTF_8), ((String) sent[0]).getBytes(StandardCharsets.UTF_8))) {
			return false;
		}
		return true;
	}

	/** The org's PIN and password rules for the use of the secret (2: password login, 6: password reset). */
	@NotNull
	public PinTanAdmin getPinTanAdmin(@NotNull Long orgId, int type, @NotNull Connection con) throws SQLException {
		return new PinTanAdminDao(context, null).findByType(con, type, orgId);
	}

	/**
	 * Revokes a certificate at a Windows (AD CS) certification authority with
	 * {@code certutil -config <ca> -revoke <serial> <reason>}; works only where certutil reaches the CA.
	 *
	 * @param caName the CA's config string, "host\CA name"
	 * @param reason the CRL reason code
	 * @throws ServiceException if certutil is missing or reports a failure
	 */
	public static void revokeAtWindowsCa(@NotNull java.math.BigInteger serialNumber, @NotNull String caName, int reason) throws ServiceException {
		ProcessBuilder pb = new ProcessBuilder("certutil", "-config", caName, "-revoke", serialNumber.toString(16), String.valueOf(reason)).redirectErrorStream(true);
		try {
			Process p = pb.start();
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new ServiceException("certutil could not revoke certificate " + serialNumber.toString(16) + " at " + caName + ": " + output.trim());
			}
		} catch (java.io.IOException e) {
			throw new ServiceException("Cannot run certutil to revoke a certificate at the Windows CA " + caName + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException("Interrupted while revoking a certificate at the Windows CA " + caName, e);
		}
	}

	/** The SecSign ID of the name in the org; with {@code required} a MailException (404) if there is none. */
	@Nullable
	public SecSignID findSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, @NotNull Connection con) throws MailException {
		try {
			SecSignID secSignId = new SecSignIdLookup(context, null).findByName(name, orgId, con);
			if (secSignId == null && required) {
				throw new MailException("There is no SecSign ID '" + name + "'.", 404);
			}
			return secSignId;
		} catch (SQLException e) {
			throw new MailException("Cannot read the SecSign ID '" + name + "': " + e.getMessage(), 500, e);
		}
	}

	/** The ID profile of the SecSign ID's user, or null. */
	@Nullable
	public IdProfile getIdProfile(@NotNull SecSignID secSignId, @NotNull Connection con) throws MailException {
		try {
			return new IdProfileUpdater(context, null).loadProfile(secSignId, con);
		} catch (SQLException e) {
			throw new MailException("Cannot read the ID profile of '" + secSignId.getSecSignId() + "': " + e.getMessage(), 500, e);
		}
	}
}
