package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Fluent builder for emails that use either a pattern kind or a content builder. send builds and
 * sends one message per recipient.
 */
public class EmailBuilder
{
  @NotNull
  private final Long orgId;
  private final EMailPatternKind patternType;
  private final EmailContentBuilder contentBuilder;
  private String language;
  private Map<String, String> params;
  private Set<String> attachmentNames;
  private List<SignerIdentity> recipients;
  private String subject;
  private SignableDocumentList embeddedImages;
  private Long workflowId;
  private String sender;
  private String replyTo;
  private SentEmail result;
  private boolean sendLogging;


  /**
   * The pattern may be null here. In that case send rejects the builder, since no content builder
   * is set either.
   */
  public EmailBuilder(@NotNull Long orgId, EMailPatternKind pattern)
  {
    this(orgId, pattern, null);
  }


  public EmailBuilder(@NotNull Long orgId, @NotNull EmailContentBuilder contentBuilder)
  {
    this(
        orgId,
        null,
        Objects.requireNonNull(
            contentBuilder,
            "Cannot create email builder. Email content builder is null"
        )
    );
  }


  private EmailBuilder(@NotNull Long orgId, EMailPatternKind pattern, @Nullable EmailContentBuilder contentBuilder)
  {
    this.orgId = Objects.requireNonNull(
        orgId,
        "Cannot create email builder. OrgId is null."
    );
    this.patternType = pattern;
    this.contentBuilder = contentBuilder;
  }


  /**
   * Merges into existing params, and a later value for the same key replaces the earlier one. A
   * null map is ignored.
   */
  public EmailBuilder withParams(Map<String, String> parameters)
  {
    if (parameters == null) {
      return this;
    }
    if (this.params == null) {
      this.params = new HashMap<>();
    }
    this.params.putAll(parameters);

    return this;
  }


  /**
   * A null key is rejected, but a null value is stored.
   */
  public EmailBuilder withParam(String key, String value)
  {
    if (key == null) {
      throw new IllegalArgumentException("Cannot add pattern in email builder. Key is null.");
    }

    if (this.params == null) {
      this.params = new HashMap<>();
    }
    this.params.put(key, value);

    return this;
  }


  /**
   * Names are merged into a set, so duplicates collapse. A null set is ignored.
   */
  public EmailBuilder withAttachmentNames(Set<String> attachName)
  {
    if (attachName == null) {
      return this;
    }

    if (attachmentNames == null) {
      attachmentNames = new HashSet<>();
    }
    attachmentNames.addAll(attachName);

    return this;
  }


  /**
   * Recipients keep insertion order and duplicates are kept, so an identity added twice gets two
   * emails.
   */
  public EmailBuilder addRecipient(SignerIdentity recipient) 
  {
    if (recipient == null) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient is null.");
    }

    if (recipients == null) {
      recipients = new LinkedList<>();
    }
    recipients.add(recipient);

    return this;
  }


  public EmailBuilder addRecipient(UserId userId)
  {
    if (userId == null) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
    }
    return addRecipient(SignerIdentity.forUser(userId));
  }


  public EmailBuilder addRecipient(UserId userId, String eMailAddress)
  {
    if (userId == null) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
    }
    return addRecipient(SignerIdentity.forUserAndEmail(userId, eMailAddress));
  }


  public EmailBuilder addRecipient(SecSignID secSignId)
  {
    if (secSignId == null) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
    }
    return addRecipient(SignerIdentity.forSecSignId(secSignId));
  }


  public EmailBuilder addRecipient(SecSignID secSignId, String eMailAddress)
  {
    if (secSignId == null) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
    }
    return addRecipient(SignerIdentity.forSecSignIdAndEmail(secSignId, eMailAddress));
  }


  public EmailBuilder addRecipient(String eMailAddress)
  {
    if (StringUtil.isEmpty(eMailAddress)) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
    }
    return addRecipient(SignerIdentity.forEmail(eMailAddress));
  }


  public EmailBuilder withSubject(String subj)
  {
    this.subject = subj;

    return this;
  }


  public EmailBuilder enableSendLogging()
  {
    sendLogging = true;
    return this;
  }


  /**
   * The first image creates the list, and later images are appended to it.
   */
  public EmailBuilder addImage(DocumentContent image) 
  {
    if (image == null) {
      return this;
    }

    if (embeddedImages == null) {
      embeddedImages = new SignableDocumentList(image);
    }
    else {
      embeddedImages.add2(image);
    }

    return this;
  }


  public EmailBuilder addImages(List<DocumentContent> images)
  {
    if (images == null) {
      return this;
    }

    if (embeddedImages == null) {
      embeddedImages = new SignableDocumentList(images);
    }
    else {
      embeddedImages.addAll2(images);
    }

    return this;
  }


  /**
   * The lock flag is only ever raised here. Adding an unlocked set never unlocks images that are
   * already locked.
   */
  public EmailBuilder addImageSet(SignableDocumentList images)
  {
    if (images == null) {
      return this;
    }

    addImages(images.getItems());
    if (images.isLocked()) {
      this.embeddedImages.setLocked(true);
    }

    return this;
  }


  public EmailBuilder withWorkflowId(Long workflowId)
  {
    this.workflowId = workflowId;

    return this;
  }


  public EmailBuilder withLanguage(String language)
  {
    this.language = language;

    return this;
  }


  public EmailBuilder withSender(String sender)
  {
    this.sender = sender;

    return this;
  }


  public EmailBuilder withReplyTo(String replyTo)
  {
    this.replyTo = replyTo;

    return this;
  }


  /**
   * Uses the language set by withLanguage. If that is null, the fallback order in the other send
   * applies.
   */
  public boolean send(Connection con) throws MailException, ServiceException
  {
    return send(language, con);
  }


  public boolean send(String defaultLangCode, Connection con) throws MailException, ServiceException
  {
    // Checked before the workflow config is loaded, so an empty recipient list fails early.
    if (recipients == null || recipients.isEmpty()) {
      throw new ServiceException(
          "Cannot send email with email pattern type '"
              + patternType
              + "' because no recipients are given."
      );
    }

    if (patternType == null && contentBuilder == null) {
      throw new ServiceException(
          "Cannot send email. Neither an email pattern type id nor an email content builder are given."
      );
    }

    RequestContext cntxt = RequestContext.current();

    // Language order: the argument, then the org default language, then the language of the
    // request locale.
    String overallLang = defaultLangCode;
    if (overallLang == null) {
      overallLang = StringUtil.defaultIfNull(
          LocalizerFactory.forOrg(orgId, con).getDefaultLanguage(),
          cntxt.getLocale().getLanguage()
      );
    }

    DependencyRegistry registered = null;
    boolean result = true;
    WorkflowConf workflowConfig;
    try {
      // The connection is registered request-scoped so services resolved while sending can reach
      // it. It is unregistered in the finally block after the loop.
      registered = ServiceRegistry.getInstance().registerRequestScopedAll(
          DependencyRegistration.create(Connection.class, con)
      );
      workflowConfig = ServiceRegistry.getInstance().getWorkflowConfLoader().load(orgId);
      
    }
    catch (WorkflowException e) {
      throw new ServiceException(
          "Could not load workflow config for org '"
              + orgId
              + "' for pattern with type '"
              + patternType
              + "': "
              + e.getMessage(),
          e
      );
    }
    
    try {
      // Find the pattern type id
      int patternTypeId = -1;
      if (patternType != null) {
        patternTypeId = DefaultEMailProvider.getProvider(patternType).getTypeId();
      }
      else if (contentBuilder != null) {
        patternTypeId = contentBuilder.getType();
      }
      // Send emails
      for (SignerIdentity recipient : recipients) {
        // Find the language and address of the recipient 
        String usedLang = overallLang;
        String usedEmailaddress = recipient.getEmailAddress();
        // For SecSign ID recipients an explicit address beats the profile address, while the
        // profile language beats the overall language.
        if (recipient.getSecSignId() != null) {
          IdProfile idProfile = EmailDelivery.loadIdProfile(recipient, con);
          usedEmailaddress = StringUtil.defaultIfEmpty(recipient.getEmailAddress(), idProfile.getEmailAddress());
          usedLang = StringUtil.defaultIfEmpty(idProfile.getLanguage(), overallLang);
        }

        // Recipients with no address at all are skipped with a warning and do not make the result
        // false.
        if (StringUtil.isEmpty(usedEmailaddress)) {
          Log.warn(
              "No email addess known for email recipient " + recipient + "."
          );
          continue;
        }

        EmailMessage message = new EmailMessage();
        message.setLanguage(usedLang);
        message.setImageCount(SignableDocumentList.size(embeddedImages));
        message.setImagesLocked(SignableDocumentList.isListLocked(embeddedImages));
        message.setMustSetInvalidMsg(BooleanUtil.toInt((Number) workflowConfig.getMustSetInvalidMsg(), -1));
        // Document delivery flags are set only for type id 3 with one of the listed roles. Other
        // roles leave them unset by this code. The dashboard flag is set for any non-null role.
        if (patternTypeId == 3 && recipient.getRole() != null) {
          switch (recipient.getRole()) {
            case SIGNER:
              message.setDocumentsAsDownloadLink(workflowConfig.getSettingBoolean(
                  "signer_mail_documents_as_download_link"
              ));
              message.setDocumentsAsAttachment(workflowConfig.getSettingBoolean(
                  "signer_mail_documents_as_attachment"
              ));
              break;
            case EXTERN_SIGNER:
              message.setDocumentsAsDownloadLink(workflowConfig.getSettingBoolean(
                  "external_user_mail_documents_as_download_link"
              ));
              message.setDocumentsAsAttachment(workflowConfig.getSettingBoolean(
                  "external_user_mail_documents_as_attachment"
              ));
              break;
            case WORKFLOW_STARTER:
              message.setDocumentsAsDownloadLink(workflowConfig.getSettingBoolean(
                  "workflow_starter_mail_documents_as_download_link"
              ));
              message.setDocumentsAsAttachment(workflowConfig.getSettingBoolean(
                  "workflow_starter_mail_documents_as_attachment"
              ));
              break;
            case WORKFLOW_MANAGER:
              message.setDocumentsAsDownloadLink(workflowConfig.getSettingBoolean(
                  "workflow_manager_mail_documents_as_download_link"
              ));
              message.setDocumentsAsAttachment(workflowConfig.getSettingBoolean(
                  "workflow_manager_mail_documents_as_attachment"
              ));
              break;
            case WORKFLOW_OBSERVER:
              message.setDocumentsAsDownloadLink(workflowConfig.getSettingBoolean(
                  "workflow_observer_mail_documents_as_download_link"
              ));
              message.setDocumentsAsAttachment(workflowConfig.getSettingBoolean(
                  "workflow_observer_mail_documents_as_attachment"
              ));
              break;
          }
          message.setShowWorkflowInDashboard(BooleanUtil.toBoolean(workflowConfig.getShowWrkflInDashbrd()));
        }

        // This is overwritten for every recipient, so getResult returns the message built for the
        // last recipient that had an address.
        if (patternType != null) {
          // Retrieve the data that has to be included in the email
          this.result = EmailDelivery.createPatternEmail(
              recipient,
              workflowId,
              patternType,
              message,
              subject,
              sender,
              replyTo,
              this.params,
              attachmentNames,
              orgId,
              cntxt,
              con
          );
        }
        else {
          try {
            this.result = EmailDelivery.createContentEmail(
                recipient,
                message,
                contentBuilder,
                subject,
                sender,
                replyTo,
                this.params,
                attachmentNames,
                orgId,
                cntxt,
                con
            );
          }
          catch (ServiceException | MailException | WorkflowException e) {
            // Content-builder failures are wrapped in ServiceException and stop sending to the
            // remaining recipients.
            throw new ServiceException(
                "Could not send email for org '"
                    + orgId
                    + "' with email content builder: "
                    + e.getMessage(),
                e
            );
          }
        }

        // Any send returning false makes the overall result false, but the remaining recipients
        // are still tried.
        result &= EmailDelivery.sendEmail(
            usedEmailaddress,
            this.result,
            this.embeddedImages,
            EmailAddressUtil.fromLanguage(usedLang),
            cntxt
        );

        // A logging failure ends the loop with MailException. Emails already sent to earlier
        // recipients stay sent.
        if (sendLogging && recipient.getSecSignId() != null) {
          UsageLogBl logger = new UsageLogBl(cntxt, null);
          SecSignIDUse entry = new SecSignIDUse();
          entry.setSecSignId(recipient.getSecSignId().getId());
          entry.setUseType(SecSignIDUseType.Kind.USE_TYPE_SEND_EMAIL);
          try {
            logger.insert(entry, con);
          }
          catch (Exception e) {
            throw new MailException(
                "Could not log the sending of an email in the database: " + e.getMessage(),
                10,
                e
            );
          }
        }
      }
    }
    finally {
      ServiceRegistry.getInstance().unregisterNested(registered);
    }

    return result;
  }


  /**
   * Null until send has built a message for at least one recipient.
   */
  public SentEmail getResult()
  {
    return result;
  }
}
