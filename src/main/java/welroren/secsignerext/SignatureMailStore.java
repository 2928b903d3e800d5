/*
 * Matches a mail received over SMTP against the organisation's sign and encryption conditions. It
 * then either forwards the received bytes to the configured SMTP relay or stores the mail, its
 * recipients and its to-be-signed parts as an unprocessed queue entry. storeMail drives the flow,
 * filling an Email and a list of MIME parts while conditions are evaluated; encryptIfNeeded may
 * clear an encryption condition again when certificates are missing and unencrypted sending is
 * allowed. The local flag signed and the remaining encryption condition id decide between
 * forwarding and queueing. writeDebugCopy records the SMTP session to a debug directory on the
 * unsigned and error paths, skipped once a copy exists.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.SmtpSignCc;

/**
 * Processes a received e-mail for signing or encryption.
 * Queues or forwards the mail, according to the configured conditions.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignatureMailStore {
    /**
     * Used only to read the organisation's SMTP sign configuration; server-wide settings such as
     * debug flags and timeouts are read through the separate settings field.
     */
    @Injected
    private RequestContext context;
    @Injected
    private EmailRepository emailRepository;
    @Injected
    private EmailRecipientRepository emailRecipientRepository;
    @Injected
    private EmailPartRepository emailPartRepository;
    @Injected
    private EmailSignConService emailSignConService;
    @Injected
    private EmailEncrConService emailEncrConService;
    @Injected
    private MailEncryptionService mailEncryptionService;
    @Injected
    private SmtpSignCcRepository smtpSignCcRepository;
    /**
     * Host, port and secure flag of this server, handed to SmtpSender when a mail is forwarded
     * directly.
     */
    @Injected
    private SmtpServerInfo serverInfo;
    @Injected
    private RequestContext settings;
    /**
     * Parses an e-mail. Finds and evaluates the corresponding conditions.
     * If no condition matches, the e-mail is either forwarded directly or stored in unsigned state.
     *
     * @param sender E-mail MAIL FROM address
     * @param recipients E-mail RCPT TO addresses
     * @param content E-mail content (still SMTP-enveloped)
     * @param certificateId Certificate id stored with the e-mail
     * @param debugCopy true if a copy of the e-mail has already been written to a debug directory
     * @param forward true, if e-mails for which no condition is found shall be immediately forwarded, without storing in SecPKI
     */
    public void storeMail(
    		@NotNull final Long orgId,
            final String sender,
            String[] recipients,
            byte[] content,
            final Long certificateId,
            boolean debugCopy,
            boolean forward
            )
        throws ServiceException {

        Objects.requireNonNull(orgId, "Cannot storeMailForSignature: orgId is null");

        // Throws a NullPointerException at once when the organisation has no SMTP sign
        // configuration, since every step below reads from it.
        final SmtpSignConfigTO smtpSignTO = Objects.requireNonNull(context.getOrgContext(orgId).getSmtpSignConfig(), "Cannot store mail for signature: SmtpSignTO is null.");

        boolean             signed = false;
        final Email           eMail  = new Email();
        final List<MimePart> parts  = new LinkedList<>();
        eMail.setOrgId(orgId);
        eMail.setCertificateId(certificateId);
        // A missing or empty MAIL FROM is stored as a single space, so the sender column is never
        // empty.
        eMail.setSender(sender == null || sender.isEmpty() ? " " : sender);
        eMail.setStatus(0);
        final Map<Pattern, String> subjectMap = new HashMap<>();
        final Map<String, String>  toMap      = new HashMap<>();


        Logger.debug(smtpSignTO.getSubjectReplacements().size() + " SMTP signature subject replacements configured.");

        // Patterns are compiled once per mail; an invalid pattern in the configuration throws
        // PatternSyntaxException here, before the content is parsed.
        smtpSignTO.getSubjectReplacements().forEach((pattern, replacement) -> {
            subjectMap.put(Pattern.compile(pattern), replacement);
            Logger.debug("The regular expression pattern '" + pattern + "' in the subject of incoming e-mails will be replaced with '" + replacement + "'.");
        });

        Logger.debug(smtpSignTO.getDivertTos().size() + " SMTP signature To address diversions configured.");

        // Recipient rows look these keys up with lower-cased addresses, so for the stored
        // recipients only lower-case keys take effect.
        smtpSignTO.getDivertTos().forEach((fromAddr, toAddr) -> {
        	toMap.put(fromAddr, toAddr);
        	Logger.debug("Incoming e-mails for " + fromAddr + " will be diverted to " + toAddr + '.');
        });


        try {
            // Parse and encode failures inside this block surface as IOException and end in the
            // catch at its bottom.
            final MimePart message = MimePart.parse(null, content);
            String            subject = message.getSubject();


            if (null != subject) {
                // Encoded-word subjects are decoded first, so conditions match against the
                // readable text.
                subject = MimeDecoder.decode(subject);
            }
            Logger.info("Looking for sign/encrypt conditions in database");
            List<EmailSignCon> signConditions;
            List<EmailEncrCon> encryptionConditions;
            try {
            	// The loops below take the first matching condition in the order these services
            	// return, so that order decides priority.
            	signConditions = emailSignConService.getSortedConditions(smtpSignTO.getOrgId());
            } catch (SecSignException e) {
            	throw new ServiceException("Could not retrieve email sign conditions from database: " + e, e);
            }
            try {
            	encryptionConditions = emailEncrConService.getSortedConditions(smtpSignTO.getOrgId());
            } catch (SecSignException e) {
            	throw new ServiceException("Could not retrieve email encrypt conditions from database" , e);
            }

            // True when both lists are empty or null; the mail then carries no condition and can
            // be forwarded.
            if(!CollectionUtil.isNotEmpty(signConditions) && !CollectionUtil.isNotEmpty(encryptionConditions)) {
            	Logger.warn("No entries in database. No e-mails will be signed or encrypted.");
            } else if (!(message instanceof MultipartBase)) {
            	// Single-part mail: the whole message is tested, and the first match in each list
            	// wins. Any exception, including a ServiceException from encryptIfNeeded, is only
            	// logged; signed is assigned at the end of the try, so it stays false even if a
            	// sign condition id was already set.
            	try {
	                for (EmailSignCon condition : signConditions) {
	                    if (ConditionMatcher.matches(condition.getCondition(), message, subject, sender, recipients)) {
	                        eMail.setSignConditionId(condition.getId());
	                        eMail.setMode(condition.getMode());
	                        break;
	                    }
	                }
	                for (EmailEncrCon condition: encryptionConditions) {
	                	if (ConditionMatcher.matches(condition.getCondition(), message, subject, sender, recipients)) {
	                		eMail.setEncryptionConditionId(condition.getId());
	                		// May clear the encryption condition id again at once; see
	                		// encryptIfNeeded.
	                		encryptIfNeeded(eMail, Arrays.asList(recipients), condition, smtpSignTO.getOrgId());
	                		break;
	                	}
	                }
	                signed = eMail.getSignConditionId() != null;
            	} catch (Exception e) {
	            	Logger.error(e);
	            	Logger.warn("E-mail signature/encryption conditions could not be evaluated for this e-mail. Please check the conditions in your database. This e-mails will not be signed.");
	            }

            	// For a single-part mail the whole parsed message is the one part to sign.
            	if(signed)
	                parts.add(message);
            } else {
                final MultipartBase multiPart     = (MultipartBase) message;
                final String           multipartType = multiPart.getSubtype();

                if (null == multipartType) {
                    Logger.debug("Incoming mail is of type " + multiPart.getContentType() + " and will not be signed or encrypted.");
                } else if (multipartType.equalsIgnoreCase("MIXED")) {
                    // A sign condition is tried only while no mode is set or when its mode equals
                    // the chosen one. Every matching child is added to parts, and the loop stops
                    // after the first condition that set a mode. Example: children A and B,
                    // conditions C1 matching nothing and C2 matching B: C1 leaves the mode null,
                    // C2 adds B, sets its mode, and signed becomes true.
                    for (final EmailSignCon condition : signConditions) {
                        if ((null == eMail.getMode()) || eMail.getMode().equals(condition.getMode())) {
                            for (int i = 0; i < multiPart.getChildCount(); i++) {
                                final MimePart requestContext = (MimePart) multiPart.getChildAt(i);
                                // Errors are caught per child, so one failing evaluation does not
                                // stop the other children or conditions.
                                try {
                                	if (ConditionMatcher.matches(condition.getCondition(), requestContext, subject, sender, recipients)) {
                                		eMail.setSignConditionId(condition.getId());
                                		eMail.setMode(condition.getMode());
                                		parts.add(requestContext);
                                	}
                                } catch (Exception e) {
                                	Logger.error(e);
                                	Logger.warn("E-mail signature condition " + condition.getCondition() + " could not be evaluated for the " + i + ". MIME part of this e-mail. Please check the conditions in your database. This condition will not be used.");
                                }
                            }
                            if (null != eMail.getMode()) {
                                signed = true;
                                break;
                            }
                        }
                    }

                    // Each encryption condition is tested against every child; if encryptIfNeeded
                    // clears the id, the next condition is tried.
                    for (final EmailEncrCon condition : encryptionConditions) {
                    	for (int i=0; i < multiPart.getChildCount(); i++) {
                    		final MimePart requestCtx = (MimePart) multiPart.getChildAt(i);
                    		try {
	                    		if (ConditionMatcher.matches(condition.getCondition(), requestCtx, subject, sender, recipients)) {
	                    			eMail.setEncryptionConditionId(condition.getId());
	                    			encryptIfNeeded(eMail, Arrays.asList(recipients), condition, smtpSignTO.getOrgId());
	                    		}
                    		} catch (Exception e) {
                    			Logger.error(e);
                    			Logger.warn("E-mail encryption condition " + condition.getCondition() + " could not be evaluated for the " + i + ". MIME part of this e-mail. Please check the conditions in your database. This condition will not be used.");
                    		}
                    	}
                    	// Stops at the first condition whose id survived encryptIfNeeded.
                    	if (eMail.getEncryptionConditionId() != null) {
                    		signed = true; //if the email should be encrypted the database transaction does not depend on it being signed
                    		break;
                    	}
                	}

                    // An encryption-only mail also ends with no parts; it is still queued because
                    // signed was set above.
                    if(parts.isEmpty())
                    	Logger.debug("Incoming mail has no part of a type to be signed and will not be signed.");

                } else {
                	Logger.debug("Incoming mail is of type " + multiPart.getContentType() + " (multipart, but not MIXED) and will not be signed or encrypted.");
                }
            }

            // Replace To address with diverted To address. Should only be done with To mail address, not with CC mail addresses.
            message.applyToDiversions(toMap);



            // Add CC addresses: copies of all signed messages shall be received there.
            // Not for encrypted e-mails.
            if(eMail.getSignConditionId() != null && eMail.getEncryptionConditionId() == null) {
	            // CC addresses are trimmed and blank ones dropped; an enabled flag of null counts
	            // as disabled.
	            try {
		            smtpSignCcRepository.getAllOfOrg(orgId)
		            	.stream()
		            	.filter(condition -> Boolean.TRUE.equals(condition.isEnabled()))
		            	.map(SmtpSignCc::getAddress)
		            	.map(String::trim)
		            	.filter(StringUtils::isNotBlank)
		            	.forEach(message::addRecipient);
	            } catch (SecSignException ex) {
	            	throw new ServiceException("Could not add CC addresses to email " + eMail.getId(), ex);
	            }
            }

            // The decoded subject used for matching is replaced by the message subject with the
            // configured regex replacements applied.
            subject = message.getSubjectWithReplacements(subjectMap);

            // An empty or missing subject is stored as the placeholder text below.
            if ((null == subject) || subject.isEmpty()) {
                subject = "<no subject>";
            }
            eMail.setSubject(subject);
            eMail.setMessageId(message.getDate());
            // The stored raw content is the re-encoded message, so it includes the To diversions
            // and any CC recipients added above.
            eMail.setRawContent(message.getEncoded());
        } catch (IOException e) {
            // Only IOException is handled here; a ServiceException thrown inside the block passes
            // through without a debug copy.
            Logger.error(e);

            if (!debugCopy && settings.getServerSettings().isSmtpSignDebugOnError())
                writeDebugCopy(sender, recipients, content, "errorC");

            throw new ServiceException("Cannot parse incoming mail: " + e);
        }
        // Forwarding needs forwarding enabled, no sign condition and no encryption condition. In
        // the multipart branch signed also becomes true when only an encryption condition matched,
        // which keeps such mails in the queue.
        if (forward && !signed && (eMail.getEncryptionConditionId() == null)) {
            Logger.info("Email " + eMail.getId() + " will not be signed or encrypted, sending directly.");

            // Setting debugCopy stops the error path below from writing a second copy of the same
            // mail.
            if (!debugCopy && settings.getServerSettings().isSmtpSignDebugUnsigned()) {
                writeDebugCopy(sender, recipients, content, "unsigned");
                debugCopy = true;
            }

            final StringBuilder recipientList = new StringBuilder();
            // finalRecipients holds each RCPT TO address in angle brackets; recipientList only
            // builds the log line, e.g. sender a@x with b@y and c@z gives a@x-><b@y>, <c@z>: "Hi".
            final String[] finalRecipients = new String[recipients.length];

            recipientList.append(eMail.getSender()).append("->");

            for (int i = 0; i < recipients.length; i++) {
                final String recipient = recipients[i];

                finalRecipients[i] = '<' + recipient + '>';

                if (i > 0) {
                    recipientList.append(", ");
                }
                recipientList.append('<').append(recipient).append('>');
            }
            recipientList.append(": \"").append(eMail.getSubject()).append('"');

            Logger.debug("E-mail will be forwarded: " + recipientList);

            try {
            	// Host, port and STARTTLS flag must be configured; these exceptions are caught
            	// below, may trigger an errorE copy and are rethrown as a forward error.
            	if(StringUtils.isEmpty(smtpSignTO.getSendtoHost()))
	                throw new ServiceException("Send to address was null");
                if (smtpSignTO.getSendtoPort() == null)
                	throw new ServiceException("Send to port was null");
                if (smtpSignTO.getSendtoStartTls() == null)
                	throw new ServiceException("Send to tls was null");
                // Get SMTP host from smtp_sign_to
                SmtpHostPort smtpHostPort = new SmtpHostPort(
            		smtpSignTO.getSendtoHost(),
            		smtpSignTO.getSendtoPort(),
            		smtpSignTO.getSendtoAuthUsername(),
            		smtpSignTO.getSendtoAuthPassword(),
                    smtpSignTO.getAuthMethod(),
            		smtpSignTO.getSendtoStartTls(),
            		settings.getServerSettings().getSmtpSignSendtoTimeout(),
            		settings.getServerSettings().getSmtpSignSendtoRetries());
                // Sends the originally received bytes, not the re-encoded message, so subject
                // replacements and To diversions are not applied to a directly forwarded mail.
                SmtpSender.send('<' + eMail.getSender() + '>', finalRecipients,
                    		smtpHostPort, content, serverInfo.getHost(), serverInfo.getPort(), serverInfo.getSecure());
            } catch (Exception e) {
                Logger.error(e);

                if (!debugCopy && settings.getServerSettings().isSmtpSignDebugOnError())
                    writeDebugCopy(sender, recipients, content, "errorE");

                throw new ServiceException("Cannot forward e-mail: " + e);
            }
        } else {
            // Queued mails start unprocessed; eMail.getId() read after this insert keys every
            // recipient and part row below.
            eMail.setProcessed(false);

            Logger.info("E-mail is put into the signature/encryption queue.");

            try {
                emailRepository.insert(eMail);

                for (String recipient : recipients) {
                	// Addresses are lower-cased before the diversion lookup and the stored address
                	// is the diverted one when a mapping exists.
                	recipient = recipient.toLowerCase();
                	final String diverted = toMap.get(recipient);
                	EmailRecipient toRecipient = new EmailRecipient();
                	toRecipient.setEmailId(eMail.getId());
                	toRecipient.setAddress(diverted == null ? recipient : diverted);
                	emailRecipientRepository.insert(toRecipient);
                }
               
                // With an empty recipient array no recipient rows are written and this throws
                // after the email row was inserted; the catch below rethrows it as a
                // ServiceException.
                if (recipients.length < 1) {
                    throw new ServiceException("No recipients given for incoming e-mail.");
                }
                
                // Unlike the CC addresses added to the message, these addresses are neither
                // trimmed nor checked for blanks.
                if(eMail.getSignConditionId() != null && eMail.getEncryptionConditionId() == null) {
                	// Every enabled SmtpSignCc entry of the organisation becomes a recipient row. The same
                	// signed-and-unencrypted rule applies as for the CC addresses added to the
                	// message.
                	List<EmailRecipient> ccreceipients = smtpSignCcRepository.getAllOfOrg(eMail.getOrgId())
                		.stream()
                		.filter(smtpSignCc -> Boolean.TRUE.equals(smtpSignCc.isEnabled()))
                		.map(smtpSignCc -> {
	                        final EmailRecipient recipient = new EmailRecipient();
	                        recipient.setEmailId(eMail.getId());
	                        recipient.setAddress(smtpSignCc.getAddress());
	                        return recipient;
                		}).collect(Collectors.toList());
                	emailRecipientRepository.insertAll(ccreceipients);
                }

                for (int i = 0; i < parts.size(); i++) {
                    final MimePart requestContext = parts.get(i);
                    final EmailPart part           = new EmailPart();
                    byte[] partContent;
                    String partName = null;
                    // -1 stands for no mode, so a mail without a mode takes the per-part branch
                    // below.
                    int eMailMode = (null==eMail.getMode()) ? -1 : eMail.getMode();

                    // modes 2 and 3 use the whole mail content, all others the content of the part
                    if ((eMailMode == 2)
                    		|| (eMailMode == 3)) {
                        partContent = eMail.getContent();
                    } else {
                        partContent = requestContext.getBytes();
                        partName = requestContext.getFileName();
                    }

                    if ((eMailMode == 4) && (!StringUtils.isPdf(partContent))) {
                    	// If user wants to sign this part as PDF, the content must be a PDF document.
                    	throw new ServiceException("To be signed part of this e-mail part not a PDF document, so no PDF signature can be created.");
                    }

                    // Reached after the mode 4 PDF check, so for mode 4 a null content is judged
                    // by StringUtils.isPdf first.
                    if (null == partContent) {
                        throw new ServiceException("To be signed part of this e-mail part is null");
                    }
                    part.setEmailId(eMail.getId());
                    part.setContent(partContent);
                    Logger.info("To be signed part " + (i + 1) + " has length " + partContent.length);

                    // Parts without a file name, and every part in modes 2 and 3, are stored under
                    // the name signature.
                    if (null == partName) {
                        partName = "signature";
                    }
                    part.setName(partName);

                    emailPartRepository.insert(part);
                }
                Logger.info("Wrote the received e-mail " + eMail.getId() + " to the database");
            } catch (Exception e) {
                // Any failure while writing rows, including the recipient and content checks
                // above, may write an errorF copy before rethrowing.
                Logger.error(e);

                if (!debugCopy && settings.getServerSettings().isSmtpSignDebugOnError())
                    writeDebugCopy(sender, recipients, content, "errorF");
                throw new ServiceException("Cannot insert email into database: " + e);
            }
        }
    }

    /**
     * Writes a copy of the e-mail to an optional debug directory.
     *
     * @param sender E-mail MAIL FROM address
     * @param recipients E-mail RCPT TO addresses
     * @param content E-mail content (still SMTP-enveloped)
     * @param reason Reason, why the e-mail is stored, added to the file name
     */
    public void writeDebugCopy(final String sender, final String[] recipients, final byte[] content, final String reason) {
        // Without a configured debug directory nothing is written.
        final File dir = settings.getServerSettings().getDebugDirectory();

        if (null == dir) {
            return;
        }

        try {
            // The timestamp has second resolution; createTempFile adds a unique part, so copies
            // written within the same second do not collide, e.g.
            // email-<timestamp>-errorF-<unique>.eml.
            final String           ts         = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final File           debugMail  = File.createTempFile("email-" + ts + '-' + reason + '-', ".eml", dir);

            Logger.info("Writing a copy of the e-mail to " + debugMail.getAbsolutePath());
            try (final FileOutputStream mailStream = new FileOutputStream(debugMail)) {
            // The file replays the SMTP session: EHLO, MAIL FROM, one RCPT TO per recipient, DATA,
            // the content, the terminating dot line and QUIT.
            mailStream.write((SmtpCommands.EHLO + " SecPKI debug\r\n").getBytes(StandardCharsets.UTF_8));
            mailStream.write((SmtpCommands.MAIL_FROM + ":<" + sender + ">\r\n").getBytes());
            if (null != recipients) {
                for (final String recipient : recipients) {
                    mailStream.write((SmtpCommands.RCPT_TO + ":<" + recipient + ">\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            mailStream.write((SmtpCommands.DATA + "\r\n").getBytes(StandardCharsets.UTF_8));
            mailStream.write(content);
            mailStream.write(".\r\n".getBytes(StandardCharsets.UTF_8));
            mailStream.write((SmtpCommands.QUIT + "\r\n").getBytes(StandardCharsets.UTF_8));
            mailStream.close();
            }
        } catch (Exception e) {
            // Failures are only logged, so a failed debug copy never replaces the error that
            // caused it.
            Logger.warn("Cannot store e-mail in debug directory: " + e);

        }
    }


    /**
     * Acts only for a mail without a sign condition whose encryption condition has mode 1, where
     * unencrypted sending is allowed. It looks up a certificate for each recipient and, if any is
     * missing, clears the encryption condition id so the mail counts as neither signed nor
     * encrypted and can be forwarded directly. In every other case the id stays set and the mail
     * is queued; MailEncryptionService.encrypt repeats the mode check when it finds missing
     * certificates. An empty recipient list makes getRecipientCertificates throw a
     * ServiceException.
     */
    private final void encryptIfNeeded(@NotNull final Email email, final List<String> recipients, @NotNull final EmailEncrCon encryptionCondition, @NotNull final Long orgId) throws ServiceException {
    	Objects.requireNonNull(email, "Email cannot be null");
    	Objects.requireNonNull(encryptionCondition, "EncryptionCondition cannot be null");
    	Objects.requireNonNull(encryptionCondition.getMode(), "EncryptionMode of encryptionCondition cannot be null");
    	Objects.requireNonNull(orgId, "OrgId cannot be null");

		// When a sign condition is set, the mail is queued in any case, so no certificates are
		// looked up here.
		if(email.getSignConditionId() == null && encryptionCondition.getMode() == 1) {
            final byte[][] recipientCertificates = mailEncryptionService.getRecipientCertificates(orgId, recipients);
            final List<String> missingRecipientCertificates = mailEncryptionService.findMissingRecipients(recipients, recipientCertificates);

        	//Email encryption "is still allowed on error" is selected and it is possible that the cert could not be found.
			//We have to remove the encryption condition, as later, we will check, if the condition has been set and
			//only if we have a condition we will encrypt.
			if (!missingRecipientCertificates.isEmpty()) {
				email.setEncryptionConditionId((Long)null);
				Logger.info("Received email that should be encrypted, but no suitable certificate found for at least one recipient. Sending unencrypted is allowed, so might send the mail directly.");
			}
        }
    }

}
