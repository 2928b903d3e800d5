package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;

/**
 * Request-scoped service for the accounts of SecSign ID users: creating and locking them, their
 * passwords and password policy, restoration, and the mails, SMS and printed letters (BBS) sent
 * to them.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserDetailsService {

	/** Status type of a locked (blocked) user. */
	private static final long STATUS_BLOCKED = 2L;

	/** Status type of a user waiting to be activated. */
	private static final long STATUS_TO_BE_ACTIVATED = 6L;

	/** The shortest password the policy accepts. */
	private static final int MIN_PASSWORD_LENGTH = 8;

	/** The characters of generated passwords and restore codes: no 0/O or 1/l/I. */
	private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	@Injected
	private RequestContext context;

	/**
	 * Creates a SecSign ID with its user ID, profile and active status, and keeps the external GUID
	 * and the signature image given with it.
	 *
	 * @param changePassword whether the user must set a password at the first login
	 * @param restored       whether the SecSign ID is restored at creation, which enables restoration
	 * @return the new SecSign ID
	 */
	@NotNull
	public SecSignID createUser(@NotNull String name, @Nullable String displayName, @NotNull Long orgId, @Nullable IdProfile profile,
			boolean changePassword, @Nullable byte[] signatureImage, boolean withEmail, @Nullable String extGuid, @Nullable Long createdBy,
			@NotNull AuditEntry audit, @NotNull Connection con, boolean restored) throws SQLException, ServiceException, ValidationException {
		SecSignID secSignId = new EmailValidator(context).createSecSignId(name, displayName, orgId, profile, withEmail, null, !changePassword,
				profile == null ? null : profile.getEmailAddress(), createdBy, audit, con);
		if (extGuid != null || restored) {
			SecSignID values = new SecSignID();
			values.setGuid(extGuid);
			values.setRestorationEnabled(restored ? Boolean.TRUE : null);
			SecSignID filter = new SecSignID();
			filter.setId(secSignId.getId());
			new SecSignIdLookup(context, null).update(values, filter, con);
		}
		if (signatureImage != null) {
			SigImg image = new SigImg();
			image.setUserIdId(secSignId.getUserIdId());
			image.setImage(signatureImage);
			new SigImgRepository(context, null).insert(image, con);
		}
		return secSignId;
	}

	/**
	 * Imports a user: creates the SecSign ID with the profile (the audit entry noting the import as
	 * its origin) or, if the org has it already, updates its profile; then stores the external data
	 * (types given by id or by name). With {@code activate} a new user is active, else to be
	 * activated (status 6).
	 *
	 * @param informUser whether the caller informs the user of the import; only logged here
	 * @throws MailException code 400 for a user name that is not allowed
	 */
	@NotNull
	public SecSignID importUser(@NotNull String name, @Nullable String password, @NotNull IdProfile profile, @Nullable ExtPersonData[] extData,
			boolean activate, @NotNull String importSource, boolean informUser, @Nullable Long auditUserId, @NotNull AuditEntry audit, @NotNull Long orgId,
			@NotNull Connection con) throws MailException, WorkflowException {
		EmailValidator validator = new EmailValidator(context);
		validator.validate(name, orgId, con);
		try {
			SecSignID secSignId = new SecSignIdLookup(context, null).findByName(name, orgId, con);
			if (secSignId == null) {
				secSignId = validator.createSecSignId(name, null, orgId, profile, true, password == null ? null : password.getBytes(StandardCharsets.UTF_8),
						password != null, profile.getEmailAddress(), auditUserId, audit, con);
				if (!activate) {
					new UserStatusDao2(context, null).setUserStatus(secSignId.getUserIdId(), STATUS_TO_BE_ACTIVATED, "Imported from " + importSource, auditUserId, con);
				}
			} else {
				IdProfile filter = new IdProfile();
				filter.setUserIdId(secSignId.getUserIdId());
				profile.setUserIdId(null);
				new IdProfileUpdater(context, null).update(profile, filter, con);
			}
			if (extData != null && secSignId.getPersonId() != null) {
				PersonDataTypeDao types = new PersonDataTypeDao(context, null);
				for (ExtPersonData data : extData) {
					Long typeId = data.getPersonDataTypeId();
					if (typeId == null && data.getPersonDataTypeName() != null) {
						PersonDataType type = types.findByName(data.getPersonDataTypeName(), con);
						typeId = type == null ? null : type.getId();
					}
					if (typeId != null) {
						new ExtPersonDataDao(context, null).store(secSignId.getPersonId(), typeId, new String[] { data.getContent() }, con);
					}
				}
			}
			Logger.info("Imported SecSign ID '" + name + "' from " + importSource + (informUser ? "; the user will be informed." : "."));
			return secSignId;
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new WorkflowException("Cannot import the SecSign ID '" + name + "': " + e.getMessage(), 500, e);
		}
	}

	/** Locks the user (status blocked) and logs the lock as a use of the SecSign ID. */
	public void lockUser(@NotNull SecSignID secSignId, @Nullable UserId lockedBy, @Nullable InetAddress clientAddress, @Nullable String userAgent,
			@NotNull String description, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		new UserStatusDao2(context, null).setUserStatus(secSignId.getUserIdId(), STATUS_BLOCKED, description, lockedBy == null ? null : lockedBy.getId(), con);
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignId(secSignId.getSecSignId());
		use.setSecSignIdId(secSignId.getId());
		use.setUseType(SecSignIDUseType.UseType.USE_TYPE_LOCK_SECSIGN_ID);
		use.setUseDate(new Date());
		use.setIpAddress(clientAddress == null ? null : clientAddress.getHostAddress());
		use.setUserAgent(userAgent);
		use.setDescription(description);
		new UsageLogBl(context, null).insert(use, con);
		Logger.info("Locked SecSign ID '" + secSignId.getSecSignId() + "': " + description);
	}

	/**
	 * Enables restoration of the SecSign ID with the restore code (a new one of 8 characters when
	 * none is given), or disables it and drops the code. With {@code notify} the code is sent by SMS
	 * ({@code bySms}) or by mail (to the address given, else the profile's).
	 *
	 * @return the restore code, or null when restoration was disabled
	 */
	@Nullable
	public String updateRestoration(@NotNull String name, @Nullable Long orgId, boolean enable, boolean bySms, boolean notify,
			@Nullable String restoreCode, @Nullable String emailAddress, @NotNull Connection con) throws SQLException, ServiceException, MailException {
		SecSignIdLookup lookup = new SecSignIdLookup(context, null);
		SecSignID secSignId = lookup.findByName(name, orgId, con);
		if (secSignId == null) {
			throw new ServiceException("There is no SecSign ID '" + name + "' in org " + orgId + ".");
		}
		String code = enable ? (StringUtils.isBlank(restoreCode) ? randomText(8) : restoreCode.trim()) : null;
		SecSignID values = new SecSignID();
		values.setRestorationEnabled(enable);
		values.setRestorecode(code);
		if (code == null) {
			values.setNullColumns("restorecode");
		}
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		try {
			lookup.update(values, filter, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignId(secSignId.getSecSignId());
		use.setSecSignIdId(secSignId.getId());
		use.setUseType(enable ? SecSignIDUseType.UseType.USE_TYPE_ENABLE_RESTORATION : SecSignIDUseType.UseType.USE_TYPE_DISABLE_RESTORATION);
		use.setUseDate(new Date());
		try {
			new UsageLogBl(context, null).insert(use, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		if (enable && notify) {
			if (bySms) {
				IdProfile profile = new IdProfileUpdater(context, null).loadProfile(secSignId, con);
				SmsGateway.send(profile == null ? null : profile.getMobilPhoneNr(), "Restore code for " + name + ": " + code, secSignId.getOrgId());
			} else {
				EmailDelivery mail = EmailDelivery.create(EMailPatternKind.RESTORATION_CODE, secSignId.getOrgId()).withParam("SECSIGNID", name)
						.withParam("RESTORATION_CODE", code);
				if (!StringUtils.isBlank(emailAddress)) {
					mail.setRecipient(emailAddress);
				} else {
					mail.to(secSignId);
				}
				mail.send(con);
			}
		}
		return code;
	}

	/**
	 * Whether the password meets the password policy: at least 8 characters with a letter and a
	 * digit, not containing the user name and differing from the old password.
	 */
	public boolean validatePasswordPolicy(@Nullable String password, @Nullable String oldPassword, @Nullable String name, @Nullable Long userIdId,
			int userType, @Nullable Long orgId, @NotNull Connection con) {
		if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
			return false;
		}
		if (!password.chars().anyMatch(Character::isLetter) || !password.chars().anyMatch(Character::isDigit)) {
			return false;
		}
		if (name != null && !name.isBlank() && password.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
			return false;
		}
		return oldPassword == null || !oldPassword.equals(password);
	}

	/** A new random password of 12 characters that meets the password policy for the user. */
	@NotNull
	public String generatePassword(@Nullable String name, int userType, @Nullable Long orgId, @NotNull Connection con) {
		String password;
		do {
			password = randomText(12);
		} while (!validatePasswordPolicy(password, null, name, null, userType, orgId, con));
		return password;
	}

	/**
	 * Sends an e-mail asking the user to confirm the address (the one given, else the profile's)
	 * with a link to {@code /rest/login/v1/Ticket/EmailConfirmation}, carrying a new confirmation
	 * ticket that replaces an older one and is valid for {@link EmailValidator#TICKET_VALIDITY_SECONDS}.
	 *
	 * @return false when no address is known
	 */
	public boolean sendEmailConfirmation(@NotNull String secSignIdName, @Nullable Long orgId, @Nullable String emailAddress, @NotNull Connection con)
			throws MailException {
		try {
			SecSignID secSignId = new SecSignIdLookup(context, null).findByName(secSignIdName, orgId, con);
			if (secSignId == null) {
				throw new MailException("There is no SecSign ID '" + secSignIdName + "' to confirm the e-mail address of.", 17);
			}
			String address = emailAddress;
			if (StringUtils.isBlank(address)) {
				IdProfile profile = new IdProfileUpdater(context, null).loadProfile(secSignId, con);
				address = profile == null ? null : profile.getEmailAddress();
			}
			if (StringUtils.isBlank(address)) {
				Logger.warn("No e-mail address known to confirm for SecSign ID '" + secSignIdName + "'.");
				return false;
			}
			AbstractDao<EmailValidation> tickets = new EntityTypeDao<>(EmailValidation::new);
			EmailValidation ticket = new EmailValidation();
			ticket.setSecSignIdId(secSignId.getId());
			ticket.setTicketType(EmailValidation.TYPE_EMAIL_CONFIRMATION);
			tickets.delete(ticket, con);
			ticket.setTicket(EmailValidator.randomString(null, 32));
			ticket.setEmailAddress(address);
			ticket.setCreated(new Date());
			ticket.setChecked(Boolean.FALSE);
			tickets.insert(ticket, con);
			String link = UrlBuilder.fromBaseUrl(UrlUtils.getServiceUrl(secSignId.getOrgId())).appendPath("rest/login/v1/Ticket/EmailConfirmation")
					.addParameter("V", ticket.getTicket()).build();
			return EmailDelivery.create(EMailPatternKind.ADDRESS_CONFIRMATION, secSignId.getOrgId()).setRecipient(address)
					.withParam("SECSIGNID", secSignIdName).withParam("USER_NAME", secSignIdName).withParam("EMAIL_ADDRESS", address)
					.withParam("CONFIRMATION_LINK", link)
					.withParam("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", EmailValidator.TICKET_VALIDITY_SECONDS / 3600 + " h")
					.withParam("ID_SERVER_URL", UrlBuilder.dashboardLoginUrl(secSignId.getOrgId(), context)).send(con);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new MailException("The confirmation mail could not be sent to '" + secSignIdName + "': " + e.getMessage(), 10, e);
		}
	}

	/**
	 * Sends an SMS asking the user to confirm the mobile phone number (the one given, else the
	 * profile's) in the dashboard at the server URL.
	 *
	 * @param newNumber whether the number was just changed
	 * @param kind      the message kind; must be one sent by SMS
	 * @throws MailException code 39 without a number
	 */
	public void sendSmsConfirmation(@NotNull SecSignID secSignId, boolean newNumber, @Nullable String phoneNumber, @Nullable String clientAddress,
			@Nullable String serverUrl, @NotNull Long orgId, @NotNull EMailPatternKind kind, @NotNull Connection con) throws MailException {
		if (!kind.isSmsEnabled()) {
			throw new MailException("The message kind " + kind + " is not sent by SMS.", 500);
		}
		String number = phoneNumber;
		if (StringUtils.isBlank(number)) {
			try {
				IdProfile profile = new IdProfileUpdater(context, null).loadProfile(secSignId, con);
				number = profile == null ? null : profile.getMobilPhoneNr();
			} catch (SQLException e) {
				throw new MailException("The mobile phone number of '" + secSignId.getSecSignId() + "' could not be read: " + e.getMessage(), 500, e);
			}
		}
		Logger.debug("Sending an SMS to confirm the " + (newNumber ? "new " : "") + "mobile phone number of '" + secSignId.getSecSignId() + "'"
				+ (clientAddress == null ? "" : " for the request from " + clientAddress) + ".");
		SmsGateway.send(number, "Please confirm the mobile phone number of your SecSign ID " + secSignId.getSecSignId()
				+ (serverUrl == null ? "" : " at " + serverUrl) + ".", orgId);
	}

	/**
	 * Orders the printed starter letter of the user from the print service (BBS) of the org's user
	 * configuration, sending the user's profile data.
	 *
	 * @param reactivated whether the user was activated again rather than newly
	 * @param withPassword whether the letter carries a new initial password
	 */
	public void sendStarterLetter(@NotNull SecSignID secSignId, @Nullable Long mandantId, @NotNull Long orgId, boolean reactivated, boolean withPassword,
			@NotNull Connection con) throws MailException {
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("letter", "starter");
		order.put("secsignid", secSignId.getSecSignId());
		order.put("mandant", mandantId);
		order.put("reactivated", reactivated);
		order.put("withpassword", withPassword);
		try {
			IdProfile profile = new IdProfileUpdater(context, null).loadProfile(secSignId, con);
			if (profile != null) {
				order.put("profile", IdProfileUpdater.toResultMap(profile));
			}
		} catch (SQLException e) {
			throw new MailException("The profile of '" + secSignId.getSecSignId() + "' could not be read: " + e.getMessage(), 500, e);
		}
		orderLetter(loadUserConfig(orgId).getBbsExportUrl(), order);
	}

	/**
	 * Orders a printed letter with a new password for the user from the print service (BBS) of the
	 * org's user configuration, which sets the password.
	 *
	 * @param orderedBy   the SecSign ID that ordered the letter
	 * @param confirmedBy the SecSign ID that confirmed the order, or null
	 */
	public void sendPasswordLetter(@NotNull SecSignID secSignId, @Nullable String orderedBy, @Nullable String confirmedBy, boolean byMail,
			boolean urgent, @NotNull Connection con) throws MailException {
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("letter", "password");
		order.put("secsignid", secSignId.getSecSignId());
		order.put("orderedby", orderedBy);
		order.put("confirmedby", confirmedBy);
		order.put("bymail", byMail);
		order.put("urgent", urgent);
		orderLetter(loadUserConfig(secSignId.getOrgId()).getBbsPasswordUrl(), order);
	}

	/** The data of the remote signature account, without its secret; empty if there is none. */
	@NotNull
	public Map<String, Object> getAccountDetails(@NotNull Long accountId, @NotNull Connection con) throws SQLException, ServiceException {
		RemSigProvAccnt account = new AccountUrlResolver(context, null).findAccount(accountId, con);
		if (account == null) {
			return new LinkedHashMap<>();
		}
		return AbstractDao.toAttributeMap(account, new String[] {"username", "email", "remSigProvTypeId", "signMeIdentityId", "identStatus",
				"verificationLevel", "validUntil"}, false, true, true);
	}

	private void orderLetter(@Nullable String url, @NotNull Map<String, Object> order) throws MailException {
		if (StringUtils.isBlank(url)) {
			throw new MailException("No print service (BBS) is configured for the " + order.get("letter") + " letter.", 500);
		}
		try {
			HttpRequest.send(url, "POST", null, JsonUtil.toJson(order).getBytes(StandardCharsets.UTF_8), "application/json", false,
					context.getServerSettings().isUseJdkUrlConnection(), context.getProxyHost(), context.getProxyPort(), context.getProxyCredentials(), null,
					false);
		} catch (IOException | ServiceException e) {
			throw new MailException("The " + order.get("letter") + " letter could not be ordered: " + e.getMessage(), 500, e);
		}
	}

	@NotNull
	private static UserConfig loadUserConfig(@Nullable Long orgId) throws MailException {
		try {
			return ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(orgId);
		} catch (WorkflowException e) {
			throw new MailException(e.getMessage(), 500, e);
		}
	}

	@NotNull
	private static String randomText(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			text.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
		}
		return text.toString();
	}
}
