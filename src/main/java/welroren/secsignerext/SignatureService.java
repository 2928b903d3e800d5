package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Schedule;
import welroren.cryptolib.SoftKey;
import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for the e-mails the mail signature service keeps (Email).
 */
public class SignatureService extends AbstractDao<Email> {

	public SignatureService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Email newEntity() {
		return new Email();
	}

	/** @return the database of the request context this service was made for */
	@NotNull
	public AbstractDatabase getDatabase() {
		return requestContext.getDatabase();
	}

	/**
	 * Signs the queued e-mail as S/MIME (multipart/signed with a detached SHA-256 CMS signature)
	 * with the soft key of its sign condition's user, encrypts it when an encryption condition
	 * asks for it, sends it to its recipients over the send-to server of the organisation's SMTP
	 * signing configuration and marks it processed. Signing PDF attachments (mode 4) is refused.
	 */
	public void signEmail(@NotNull Email email, @Nullable Schedule schedule, @NotNull Connection con) throws Exception {
		MimePart message = MimePart.parse(null, email.getRawContent());
		// the entity to sign or encrypt is the message body with its content headers only
		StringBuilder entity = new StringBuilder();
		for (String line : message.getHeaderLines()) {
			if (line.regionMatches(true, 0, "Content-", 0, 8)) {
				entity.append(line).append("\r\n");
			}
		}
		if (entity.length() == 0) {
			entity.append("Content-Type: text/plain; charset=us-ascii\r\n");
		}
		ByteArrayOutputStream entityBytes = new ByteArrayOutputStream();
		entityBytes.writeBytes(entity.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		entityBytes.writeBytes(message.getBodyBytes());
		MimePart outgoing = MimePart.parse(null, entityBytes.toByteArray());
		if (email.getSignConditionId() != null) {
			if (email.getMode() != null && email.getMode().intValue() == 4) {
				throw new ServiceException("PDF signatures of e-mail attachments are not available; the e-mail was not signed.");
			}
			EmailSignCon condition = DaoFactory.getDao(EmailSignConDao.class).findById(email.getSignConditionId(), con);
			if (condition == null || condition.getUserIdId() == null) {
				throw new ServiceException("The sign condition " + email.getSignConditionId() + " names no signing user.");
			}
			SoftSignUnit unit = ServiceLocator.getInstance().getSoftSignUnitService2().getSoftSignUnitByUserId(condition.getUserIdId(), email.getOrgId());
			SoftKey key = requestContext.getSignUnitLoader().loadSoftKey(unit);
			SignedMultipart signed = new SignedMultipart(null, "sha-256");
			signed.setSignedContent(outgoing, createDetachedSignature(outgoing.getEncoded(), key));
			outgoing = MimePart.parse(null, signed.toBytes());
		}
		AttachmentPart encrypted = ServiceLocator.getInstance().resolve(MailEncryptionService.class).encrypt(email, outgoing);
		byte[] body = encrypted != null ? encrypted.getEncoded() : outgoing.getEncoded();
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		for (String line : message.getHeaderLines()) {
			if (!line.regionMatches(true, 0, "Content-", 0, 8) && !line.regionMatches(true, 0, "MIME-Version:", 0, 13)) {
				mail.writeBytes((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		mail.writeBytes("MIME-Version: 1.0\r\n".getBytes(StandardCharsets.ISO_8859_1));
		mail.writeBytes(body);
		List<EmailRecipient> recipients = ServiceLocator.getInstance().resolve(EmailRecipientRepository.class).findAllByEmailId(email.getId());
		String[] forwardPaths = recipients.stream().map(r -> '<' + r.getAddress() + '>').toArray(String[]::new);
		SmtpSignConfigTO config = requestContext.getOrgContext(email.getOrgId()).getSmtpSignConfig();
		ServerSettings settings = requestContext.getServerSettings();
		SmtpHostPort server = new SmtpHostPort(config.getSendtoHost(), config.getSendtoPort(), config.getSendtoAuthUsername(),
				config.getSendtoAuthPassword(), config.getAuthMethod(), config.getSendtoStartTls(), settings.getSmtpSignSendtoTimeout(),
				settings.getSmtpSignSendtoRetries());
		String data = new String(mail.toByteArray(), StandardCharsets.ISO_8859_1).replace("\r\n.", "\r\n..");
		SmtpSender.send('<' + email.getSender().trim() + '>', forwardPaths, server, data.getBytes(StandardCharsets.ISO_8859_1), null, null, null);
		email.setProcessed(Boolean.TRUE);
		email.setStatus(Integer.valueOf(1));
		update(email, email, con);
		Logger.info("Sent e-mail " + email.getId() + " signed" + (schedule == null ? "" : " by schedule " + schedule.getId()) + '.');
	}

	/** @return the DER CMS SignedData with the SHA-256 signature of the data, without the data, with the signer's chain */
	@NotNull
	public static byte[] createDetachedSignature(@NotNull byte[] data, @NotNull SoftKey key) throws Exception {
		PrivateKey privateKey = key.getPrivateKey();
		String algorithm = "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
		ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(privateKey);
		List<X509CertificateHolder> chain = new ArrayList<>();
		for (Certificate2 cert : key.getCertificates()) {
			chain.add(new X509CertificateHolder(cert.getEncoded()));
		}
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, chain.get(0)));
		generator.addCertificates(new CollectionStore<>(chain));
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}

	/**
	 * Sends the sender of the e-mail a plain text bounce (null reverse path) with the error, over
	 * the send-to server of the organisation's SMTP signing configuration; a failure is logged.
	 */
	public void replyWithError(@NotNull Email email, @NotNull String errMessage, Connection con, Schedule schedule) {
		try {
			SmtpSignConfigTO config = requestContext.getOrgContext(email.getOrgId()).getSmtpSignConfig();
			ServerSettings settings = requestContext.getServerSettings();
			SmtpHostPort server = new SmtpHostPort(config.getSendtoHost(), config.getSendtoPort(), config.getSendtoAuthUsername(),
					config.getSendtoAuthPassword(), config.getAuthMethod(), config.getSendtoStartTls(), settings.getSmtpSignSendtoTimeout(),
					settings.getSmtpSignSendtoRetries());
			String text = "From: <MAILER-DAEMON@" + UrlHelper.getHostName() + ">\r\nTo: <" + email.getSender() + ">\r\nSubject: Error: "
					+ email.getSubject() + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + errMessage.replace("\n.", "\n..") + "\r\n";
			SmtpSender.send("<>", new String[] { '<' + email.getSender() + '>' }, server, text.getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (Exception e) {
			Logger.error(e, "Cannot send the error reply for e-mail " + email.getId() + " to " + email.getSender() + ".");
		}
	}

	/** Deletes the e-mails of the organisation. @return the number of deleted rows */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		Email filter = new Email();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}
