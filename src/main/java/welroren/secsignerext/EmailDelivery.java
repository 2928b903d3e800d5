package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * One pattern e-mail of an organisation: the active pattern of the kind (optionally of a template
 * group) is loaded, its placeholders are replaced by the parameters and the mail is sent through the
 * {@link Mailer} to the recipient's address.
 */
public class EmailDelivery {

	@NotNull
	private final EMailPatternKind kind;
	private final Long orgId;
	private Long templateGroupId;
	private final Map<String, String> params = new HashMap<>();
	private String address;
	private SecSignID secSignId;
	private UserId userId;
	private String language;
	private byte[] attachment;
	private String attachmentName;

	private EmailDelivery(@NotNull EMailPatternKind kind, Long orgId) {
		this.kind = kind;
		this.orgId = orgId;
	}

	@NotNull
	public static EmailDelivery create(@NotNull EMailPatternKind kind, Long orgId) {
		return new EmailDelivery(kind, orgId);
	}

	/**
	 * @return the subject and body of the org's active mail template of the kind in the template
	 *         group and language; a MailException (404) if there is none
	 */
	@NotNull
	public static BaseWorkflowTO createMail(@NotNull EMailPatternKind kind, @NotNull Long templateGroupId, int languageId, @NotNull Long orgId)
			throws MailException {
		List<EMailPattern> patterns;
		try {
			patterns = ServiceLocator.getInstance().getOrgThemeService().findPatternsByLanguage(templateGroupId, kind, languageId, true, orgId);
		} catch (WorkflowException | RestException e) {
			throw new MailException("Cannot read the email patterns of type '" + kind + "': " + e.getMessage(), 500, e);
		}
		if (patterns.isEmpty()) {
			throw new MailException("No active email pattern of type '" + kind + "' in language " + languageId + " for org " + orgId + ".", 404);
		}
		EMailPattern pattern = patterns.get(0);
		BaseWorkflowTO mail = new BaseWorkflowTO();
		mail.setPatternKind(kind);
		mail.setSubject(pattern.getSubject());
		mail.setContent(pattern.getMessage());
		mail.setLanguageId(languageId);
		return mail;
	}

	public EmailDelivery setTemplateGroupId(@Nullable Long templateGroupId) {
		this.templateGroupId = templateGroupId;
		return this;
	}

	public EmailDelivery setParameters(@Nullable Map<String, String> parameters) {
		if (parameters != null) {
			params.putAll(parameters);
		}
		return this;
	}

	public EmailDelivery withParam(@NotNull String name, @Nullable String value) {
		params.put(name, value);
		return this;
	}

	public EmailDelivery withParams(@Nullable Map<String, String> parameters) {
		return setParameters(parameters);
	}

	public EmailDelivery setRecipient(@NotNull String emailAddress) {
		address = emailAddress;
		return this;
	}

	public EmailDelivery setRecipient(@NotNull SecSignID secSignId) {
		this.secSignId = secSignId;
		return this;
	}

	public EmailDelivery setRecipient(@NotNull UserId userId, @Nullable String emailAddress) {
		this.userId = userId;
		address = emailAddress;
		return this;
	}

	public EmailDelivery withRecipient(@NotNull SecSignID secSignId) {
		return setRecipient(secSignId);
	}

	public EmailDelivery to(@NotNull SecSignID secSignId) {
		return setRecipient(secSignId);
	}

	/** Attaches the bytes to the mail under the file name. */
	public EmailDelivery withAttachment(@Nullable byte[] data, @Nullable String name) {
		this.attachment = data;
		this.attachmentName = name;
		return this;
	}

	/** Makes the organisation's short name available to the mail text as the ORG_SHORT_NAME placeholder. */
	public EmailDelivery withOrgShortName(@Nullable String orgShortName) {
		return withParam("ORG_SHORT_NAME", orgShortName);
	}

	public EmailDelivery setLanguage(@Nullable String language) {
		this.language = language;
		return this;
	}

	/**
	 * Sends the mail. Returns false when the recipient has no address; a missing pattern or a failed
	 * delivery throws.
	 */
	public boolean send(@NotNull Connection con) throws ServiceException, MailException {
		if (address == null && secSignId == null) {
			throw new ServiceException("Cannot send email with email pattern type '" + kind + "' because no recipient is given.");
		}
		String address = this.address;
		try {
			if (StringUtils.isEmpty(address) && secSignId != null) {
				IdProfile profile = loadProfile(secSignId, con);
				address = profile.getEmailAddress();
				if (language == null) {
					language = profile.getLanguage();
				}
			}
			if (StringUtils.isEmpty(address)) {
				Logger.warn("No email address known for email recipient " + (secSignId != null ? secSignId.getSecSignId() : userId) + ".");
				return false;
			}
			EMailPattern filter = new EMailPattern();
			filter.setPatternKind(kind);
			filter.setOrgId(orgId);
			filter.setEmailGroupId(templateGroupId);
			filter.setActive(true);
			List<EMailPattern> patterns = DaoFactory.getDao(EMailPatternDao.class).findByExample(filter, con);
			if (patterns.isEmpty()) {
				throw new ServiceException("No active email pattern of type '" + kind + "' for org " + orgId + ".");
			}
			// the pattern in the recipient's language, else the first one
			int languageId = EmailAddressUtil.getLanguageId(language);
			EMailPattern pattern = patterns.stream().filter(p -> p.getLanguageId() != null && p.getLanguageId() == languageId).findFirst()
					.orElse(patterns.get(0));
			byte[] body = pattern.getMessage();
			String text = StringUtils.replaceTokens(new StringBuilder(body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8)), params).toString();
			String subject = StringUtils.replaceTokens(new StringBuilder(String.valueOf(pattern.getSubject())), params).toString();
			if (Boolean.TRUE.equals(pattern.getHtml())) {
				// the HTML of the body as EmailBuilder makes it: its lines as line breaks in a row of the
				// mail document, then its links decorated and the styles applied
				HtmlEmailBuilder html = new HtmlEmailBuilder(subject);
				String lines = StringUtils.toHtmlLineBreaks(text);
				html.addRow(() -> lines);
				html.decorateLinks();
				SupportInfo theme = new SupportInfo();
				theme.setOrgId(pattern.getOrgId());
				theme.setLanguage(language);
				html.applyStyles(theme);
				text = html.toString();
			}
			MailSettings settings = new MailConfig().getSettings();
			new Mailer(Boolean.TRUE.equals(pattern.getHtml()) ? "text/html" : "text/plain").send(text, subject, address, null, settings.getSender(), attachment, attachmentName, settings.getMailServer(), null,
					secSignId != null ? secSignId.getSecSignId() : null, language, true);
			return true;
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new MailException("Could not send email of type '" + kind + "' to " + address + ": " + e.getMessage(), 10, e);
		}
	}

	@NotNull
	private static IdProfile loadProfile(@NotNull SecSignID secSignId, @NotNull Connection con) throws ServiceException, java.sql.SQLException {
		IdProfile filter = new IdProfile();
		filter.setSecSignId(secSignId.getId());
		List<IdProfile> profiles = new IdProfileUpdater(null, null).findByExample(filter, con);
		if (profiles.isEmpty()) {
			throw new ServiceException("No profile found for SecSign ID " + secSignId.getSecSignId() + ".");
		}
		return profiles.get(0);
	}

	/**
	 * Sends the mail as HTML through the configured SMTP server, with its logo and the images as
	 * related parts (each under its content ID).
	 *
	 * @return true once the server accepted the mail
	 */
	static boolean sendEmail(@NotNull String address, @NotNull SentEmail mail, @Nullable SignableDocumentList images, int languageId,
			RequestContext requestContext) throws MailException {
		MailSettings settings = new MailConfig().getSettings();
		List<DocumentContent> parts = new ArrayList<>();
		if (mail.getLogo() != null) {
			parts.add(mail.getLogo());
		}
		if (!SignableDocumentList.isEmpty(images)) {
			parts.addAll(Arrays.asList(SignableDocumentList.toArray2(images)));
		}
		String boundary = "----=_Part_" + Long.toHexString(System.nanoTime());
		StringBuilder data = new StringBuilder("From: " + settings.getSender() + "\r\nTo: " + address + "\r\nSubject: =?UTF-8?B?")
				.append(Base64.getEncoder().encodeToString(String.valueOf(mail.getSubject()).getBytes(StandardCharsets.UTF_8)))
				.append("?=\r\nMIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"").append(boundary).append("\"\r\n\r\n--")
				.append(boundary).append("\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n")
				.append(Base64.getMimeEncoder().encodeToString(mail.getHtml().getBytes(StandardCharsets.UTF_8))).append("\r\n");
		for (DocumentContent part : parts) {
			data.append("--").append(boundary).append("\r\nContent-Type: ").append(MimeTypeResolver.detectMimeType(part.getContent()))
					.append("\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <").append(part.getContentType())
					.append(">\r\nContent-Disposition: inline; filename=\"").append(part.getName()).append("\"\r\n\r\n")
					.append(Base64.getMimeEncoder().encodeToString(part.getContent())).append("\r\n");
		}
		data.append("--").append(boundary).append("--\r\n");
		try {
			SmtpSender.send("<" + settings.getSender() + ">", new String[] { "<" + address + ">" }, settings.getSmtpHostPort(),
					data.toString().getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (IOException e) {
			throw new MailException("Could not send email to " + address + ": " + e.getMessage(), 10, e);
		}
		return true;
	}

	/** @return the signer's name and address as mails show them */
	static String resolveSender(@NotNull SignerIdentity signer, Connection con) {
		return signer.toString();
	}
}
