/*
 * Collects recipients, placeholder values, images and a subject through chained calls, then send
 * renders and delivers one HTML mail per recipient. The text comes from the org's active stored
 * pattern of the given kind or, when no kind is set, from an EmailContentBuilder, and send refuses
 * to run when neither is present. For each recipient send resolves the address and language, fills
 * an EmailMessage from the org's workflow configuration, and builds a SentEmail through
 * createPatternEmail or createContentEmail. Both of these end in build, which stacks rows onto an
 * HtmlEmailBuilder, and the SentEmail is then handed to EmailDelivery. The static helpers below
 * build replace placeholders using a TemplateContext.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;

public class EmailBuilder
{
  /**
   * Rejected when null at construction; selects the theme, the workflow configuration and the
   * stored patterns.
   */
  @NotNull
  private final Long orgId;
  /**
   * When non-null this takes precedence over contentBuilder in send.
   */
  private final EMailPatternKind patternType;
  private final EmailContentBuilder contentBuilder;
  private String language;
  /**
   * Created on first use; later puts overwrite earlier values for the same key.
   */
  private Map<String, String> params;
  private Set<String> attachmentNames;
  /**
   * Kept in insertion order; duplicates are not removed, so a recipient added twice gets two
   * mails.
   */
  private List<SignerIdentity> recipients;
  private String subject;
  private SignableDocumentList embeddedImages;
  private Long workflowId;
  private String sender;
  private String replyTo;
  /**
   * Overwritten for every recipient in send, so after the loop it holds the mail built last.
   */
  private SentEmail result;
  /**
   * When set, send writes one usage entry per recipient that has a SecSign ID.
   */
  private boolean sendLogging;


  /**
   * The kind may be null here; send then fails because this constructor leaves no content builder.
   */
  public EmailBuilder(@NotNull Long orgId, EMailPatternKind pattern)
  {
    this(orgId, pattern, null);
  }


  /**
   * A null content builder is rejected at once, so send always has a content source when this
   * constructor is used.
   */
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
   * A null map is ignored. Entries are merged, so withParams({A=1}) followed by withParams({A=2})
   * leaves A=2.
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
   * The key must not be null, but a null value is stored as given.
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
   * Names are merged into a set, so the same name passed twice is kept once.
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
   * Every other addRecipient overload wraps its argument in a SignerIdentity and ends here.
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


  /**
   * Both null and "" are rejected before an identity is created.
   */
  public EmailBuilder addRecipient(String eMailAddress)
  {
    if (StringUtils.isEmpty(eMailAddress)) {
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
    }
    return addRecipient(SignerIdentity.forEmail(eMailAddress));
  }


  /**
   * A null subject keeps the stored pattern's subject or the one the content builder produces.
   */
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
   * The first image creates the list, and each later image is appended to it.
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
   * Only the items are copied; the lock flag is carried over only when the given set is locked, so
   * this never unlocks the list.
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


  /**
   * Only the pattern path receives this value.
   */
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
   * Uses the language set through withLanguage; when it is null, the other send overload chooses
   * one.
   */
  public boolean send(Connection con) throws MailException, ServiceException
  {
    return send(language, con);
  }


  /**
   * Returns true only if EmailDelivery reported success for every recipient that was actually sent
   * to. A failure for one recipient does not stop the loop, so with three recipients where the
   * second fails, the third is still sent and the result is false.
   */
  public boolean send(String defaultLangCode, Connection con) throws MailException, ServiceException
  {
    // Checked before any service lookup, so an empty builder fails without touching the
    // configuration.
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

    RequestContext cntxt = RequestContext.getCurrent();

    // Language order is the argument, then the org's configured default, then the language of the
    // current request's locale. For example, with no argument and no org default, a request in
    // German gives "de".
    String overallLang = defaultLangCode;
    if (overallLang == null) {
      overallLang = StringUtils.defaultIfNull(
          LocalizerFactory.getTheme(orgId).getOrgConfig().getDefaultLang(),
          cntxt.getLocale().getLanguage()
      );
    }

    DependencyRegistry registered = null;
    boolean result = true;
    WorkflowConf workflowConfig;
    // The connection is registered request-scoped for the whole send and removed in the finally
    // block below.
    try {
      registered = ServiceLocator.getInstance().registerRequestScopedAll(
          DependencyRegistration.create(Connection.class, con)
      );
      workflowConfig = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(orgId);
      
    }
    catch (RestException e) {
      // This failure happens before the outer try, so the finally block would not run; the
      // registration is removed here instead.
      if (registered != null) {
        ServiceLocator.getInstance().unregisterNested(registered);
      }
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
        // A recipient's own address is preferred; for a SecSign ID recipient the profile supplies
        // the address only when the own address is empty, and the profile language replaces the
        // overall language only when it is non-empty.
        String usedEmailaddress = recipient.getEmailAddress();
        if (recipient.getSecSignId() != null) {
          IdProfile idProfile = ServiceLocator.getInstance().getIdProfileService2().getIdProfile(recipient.getSecSignId());
          usedEmailaddress = StringUtils.defaultIfEmpty(recipient.getEmailAddress(), idProfile.getEmailAddress());
          usedLang = StringUtils.defaultIfEmpty(idProfile.getLanguage(), overallLang);
        }

        // A recipient without any address is skipped with a warning and does not change the
        // combined result.
        if (StringUtils.isEmpty(usedEmailaddress)) {
          Logger.warn(
              "No email addess known for email recipient " + recipient + "."
          );
          continue;
        }

        // A new message per recipient, because language and document options differ per recipient.
        EmailMessage message = new EmailMessage();
        message.setLanguage(usedLang);
        message.setImageCount(SignableDocumentList.size(embeddedImages));
        message.setImagesLocked(SignableDocumentList.isListLocked(embeddedImages));
        message.setMustSetInvalidMsg(BooleanUtil.valueOrDefault(workflowConfig.getAttachSigsOnFinish(), -1));
        // Download-link and attachment options are set only for the signature portal type and a
        // known role; for other types or roles these options are left unset.
        if (patternTypeId == EMailGroupTypeDao.MailGroupTypeKind.SignaturePortal.getCode() && recipient.getRole() != null) {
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
          // Set for every role once the portal branch is taken, including roles the switch does
          // not handle.
          message.setShowWorkflowInDashboard(BooleanUtil.isTrue(workflowConfig.getSignerAreVisible()));
        }

        // The pattern path and the content path are exclusive, following which source the
        // constructor set.
        if (patternType != null) {
          // Retrieve the data that has to be included in the email
          this.result = createPatternEmail(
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
          // Only the content path wraps its errors here; createPatternEmail already throws
          // ServiceException on its own.
          try {
            this.result = createContentEmail(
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
            throw new ServiceException(
                "Could not send email for org '"
                    + orgId
                    + "' with email content builder: "
                    + e.getMessage(),
                e
            );
          }
        }

        // The &= keeps false once any delivery fails, while the loop continues with the remaining
        // recipients.
        result &= EmailDelivery.sendEmail(
            usedEmailaddress,
            this.result,
            this.embeddedImages,
            EmailAddressUtil.getLanguageId(usedLang),
            cntxt
        );

        // A failed log insert throws and ends the loop, so recipients after this one get no mail.
        if (sendLogging && recipient.getSecSignId() != null) {
          UsageLogBl logger = new UsageLogBl(cntxt, null);
          SecSignIDUse entry = new SecSignIDUse();
          entry.setSecSignIdId(recipient.getSecSignId().getId());
          entry.setUseType(SecSignIDUseType.UseType.USE_TYPE_SEND_EMAIL);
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
      // Runs on success and on any exception thrown inside the loop, so the registered connection
      // never outlives the send.
      ServiceLocator.getInstance().unregisterNested(registered);
    }

    return result;
  }


  /**
   * Holds the mail built for the last recipient that was processed, or null before send or when
   * every recipient was skipped.
   */
  public SentEmail getResult()
  {
    return result;
  }

    //<editor-fold desc="EmailBuilder.2">

   private static final char[] PUNCTUATION = { '.', ',', ';', '?', '!', ':' };

   /**
    * Renders a complete HTML email for the given workflow message: optional header and end titles,
    * the theme's logo at the configured position, an optional summary, the body sections and the
    * support info.
    *
    * @param group the {@link EMailGroup} providing the org id for the theme lookup; must not be null.
    * @return the rendered {@link SentEmail} with HTML body and optional logo.
    * @throws WorkflowException if the email pattern cannot be loaded from resources.
    */
   static SentEmail build(BaseWorkflowTO workflow, EmailMessage message, @NotNull EMailGroup group, SignerIdentity signer, TemplateContext context, RequestContext requestContext, Connection connection) throws WorkflowException {
      // Both the group and its org id are required, because the theme below is looked up by org
      // id.
      Objects.requireNonNull(group, "Cannot create email pattern. The email group is null.");
      Long orgId = Objects.requireNonNull(group.getOrgId(), "Cannot create email pattern. The orgId in the email group is null.");
      // Here the subject, not the content, is resolved; it becomes both the HTML title and the
      // summary subject.
      String body = resolveText(workflow.getSubject(), context);

      SupportInfo support = OrgThemeService.loadTheme(group, message.getLanguage(), connection);
      HtmlEmailBuilder htmlBuilder;
      try {
         htmlBuilder = new HtmlEmailBuilder(body);
      } catch (IOException e) {
         throw new WorkflowException("Email pattern could not be loaded from resources.", e);
      }

      OrgTheme theme = LocalizerFactory.getTheme(orgId);
      DocumentContent logo = null;
      // An empty translation adds no heading row.
      String emailTitle = StringUtils.nullToEmpty(theme.translate("94000144", message.getLanguage()));
      if (!emailTitle.isEmpty()) {
         htmlBuilder.addRow(() -> "<center><h2>" + HtmlEmailBuilder.escape(emailTitle) + "</h2></center>");
      }
      // scale the theme's email logo and attach it to the mail
      byte[] embeddedLogoData = null;
      try {
         // The logo is scaled to LOGO_HEIGHT and re-encoded as PNG; a scaling error only logs, and
         // the mail is then sent without a logo.
         java.awt.image.BufferedImage scaled = ImageResizer.scale(theme.getEmailLogoData(support),
            HtmlEmailBuilder.LOGO_HEIGHT.intValue(), true);
         embeddedLogoData = scaled == null ? null : PngEncoder.encode(scaled);
      } catch (IOException e) {
         Logger.error(e, "Cannot scale email logo");
      }
      if (embeddedLogoData != null) {
         // A fresh content id for each mail: "logo." followed by the hex of six random bytes,
         // which is twelve hex characters. It is stored through setContentType, and addLogo reads
         // it back there to build the cid: source.
         String contentId = "logo." + HexUtil.toHex(OAuthTokenService.randomBytes(6));
         logo = new DocumentContent(theme.getEmailLogoName(support), embeddedLogoData);
         logo.setContentType(contentId);
         logo.setTitle(MimeTypeResolver.detectMimeType(embeddedLogoData));
         logo.setPrintable(true);
      } else {
         Logger.warn("Email theme '" + support + "' does not have an email logo (email logo id: " + support.getEmailLogoId() + ")");
      }
      String[] alignments;
      // The alignment is "horizontal,vertical" and must contain a comma; without one,
      // alignments[1] throws. With no value set, the default is center and top.
      if (support.getLogoAlignment() == null) {
         alignments = new String[] { "center", "top" };
      }
      else {
         alignments = support.getLogoAlignment().split(",");
      }
      Long horizontalAlign = AlignmentUtil.parseHorizontal(alignments[0]);
      Long vertical = AlignmentUtil.parseVertical(alignments[1]);
      // A top alignment places the logo above the summary and sections, and a bottom alignment
      // places it below them. Any other vertical value leaves the logo out.
      if (AlignmentUtil.isTop(vertical)) {
         htmlBuilder.addLogo(horizontalAlign, logo);
      }
      if (BooleanUtil.isTrue(support.getSupportEnabled())) {
         String portfolioLink = null;
         String summaryText = null;
         // The portfolio link and summary text are filled only for an active pattern kind, with
         // the portfolio link enabled and a workflow-end event; otherwise the summary row gets no
         // button.
         if (DefaultEMailProvider.isActive(workflow.getPatternKind())) {
            // Only a SignatureHistoryEntry carries an event category; other workflows have none.
            SignatureHistoryEntry.EventCategory category = workflow instanceof SignatureHistoryEntry
               ? ((SignatureHistoryEntry) workflow).getEventCategory() : null;
            if (message.isPortfolioLinkEnabled() && category == SignatureHistoryEntry.EventCategory.WORKFLOW_END) {
               portfolioLink = lookup(context.values, "DOWNLOAD_PORTFOLIO_LINK", "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                  "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
               summaryText = support.getSummaryText();
            }
         }
         htmlBuilder.addSummary(body, summaryText, portfolioLink);
      }

      addSections(htmlBuilder, support, workflow, message, signer, context, theme, connection);

      if (AlignmentUtil.isBottom(vertical)) {
         htmlBuilder.addLogo(horizontalAlign, logo);
      }
      htmlBuilder.addSupportInfo(support);
      String endEmailTitle = StringUtils.nullToEmpty(theme.translate("94000145", message.getLanguage()));
      if (!endEmailTitle.isEmpty()) {
         htmlBuilder.addRow(() -> "<center><h2>" + HtmlEmailBuilder.escape(endEmailTitle) + "</h2></center>");
      }
      // Must run before decorateLinks and applyStyles, because both rewrite the whole body and the
      // closing template needs its style placeholders filled as well.
      htmlBuilder.close();
      htmlBuilder.decorateLinks();
      htmlBuilder.applyStyles(support);
      return SentEmail.create(workflow.getPatternKind(), body, htmlBuilder.toString(), logo);
   }

   /**
    * Builds the HTML mail of the org's active pattern of the kind for the recipient; a given subject
    * replaces the pattern's. The parameters fill the pattern's placeholders.
    */
   @NotNull
   private static SentEmail createPatternEmail(SignerIdentity recipient, Long workflowId, @NotNull EMailPatternKind kind, EmailMessage message,
         String subject, String sender, String replyTo, Map<String, String> params, Set<String> attachmentNames, @NotNull Long orgId,
         RequestContext requestContext, @NotNull Connection con) throws ServiceException {
      // Query by example: an active pattern of this kind for this org. The first match is used
      // when several exist.
      EMailPattern filter = new EMailPattern();
      filter.setPatternKind(kind);
      filter.setOrgId(orgId);
      filter.setActive(true);
      try {
         List<EMailPattern> patterns = new EMailPatternDao(requestContext, null).findByExample(filter, con);
         if (patterns.isEmpty()) {
            throw new ServiceException("No active email pattern of type '" + kind + "' for org " + orgId + ".");
         }
         EMailPattern pattern = patterns.get(0);
         BaseWorkflowTO workflow = new BaseWorkflowTO();
         workflow.setPatternKind(kind);
         // A given subject replaces the stored one, and the stored message bytes become the
         // content.
         workflow.setSubject(subject != null ? subject : pattern.getSubject());
         workflow.setContent(pattern.getMessage());
         return buildEmail(workflow, recipient, message, params, orgId, pattern.getEmailGroupId(), requestContext, con);
      } catch (SQLException | WorkflowException e) {
         throw new ServiceException("Could not create email of type '" + kind + "' for org " + orgId + ": " + e.getMessage(), e);
      }
   }

   /**
    * Builds the HTML mail of the content builder's texts in the message's language; a given subject
    * replaces the built one.
    */
   @NotNull
   private static SentEmail createContentEmail(SignerIdentity recipient, EmailMessage message, @NotNull EmailContentBuilder contentBuilder,
         String subject, String sender, String replyTo, Map<String, String> params, Set<String> attachmentNames, @NotNull Long orgId,
         RequestContext requestContext, @NotNull Connection con) throws ServiceException, MailException, WorkflowException {
      // The content builder translates in the recipient's language, so each recipient gets text in
      // their own language.
      BaseWorkflowTO workflow = contentBuilder.build(message.getLanguage(), orgId);
      if (subject != null) {
         workflow.setSubject(subject);
      }
      try {
         return buildEmail(workflow, recipient, message, params, orgId, null, requestContext, con);
      } catch (SQLException e) {
         throw new ServiceException("Could not create email for org " + orgId + ": " + e.getMessage(), e);
      }
   }

   /** The theme comes from the e-mail group with the ID, or from the org alone if there is none. */
   @NotNull
   private static SentEmail buildEmail(BaseWorkflowTO workflow, SignerIdentity recipient, EmailMessage message, Map<String, String> params,
         @NotNull Long orgId, @Nullable Long groupId, RequestContext requestContext, @NotNull Connection con)
         throws WorkflowException, ServiceException, SQLException {
      // If there is no group id, or no group with that id is found, a new group carrying only the
      // org id is used, so build can still find the org's theme.
      EMailGroup group = groupId == null ? null : new EMailGroupDao(requestContext, null).findById(groupId, con);
      if (group == null) {
         group = new EMailGroup();
         group.setOrgId(orgId);
      }
      // Parameters become the values map; defaults start empty and there is no base text or flags,
      // so resolveText uses the workflow subject.
      TemplateContext context = new EmailBuilder.TemplateContext(null, params == null ? new HashMap<>() : params, new HashMap<>(), null);
      return build(workflow, message, group, recipient, context, requestContext, con);
   }

   /**
    * Substitutes macros in the input and, if {@code addBodyTags} is set and {@code printMode} is not,
    * adds the {@code <html><body>…</body></html>} tags where they are missing.
    *
    * @param in the raw input text to process.
    * @param addBodyTags if true, wraps HTML content in {@code <html><body>} tags.
    * @return the macro-substituted string with optional wrapper tags.
    */
   static String applyContext(String in, TemplateContext ctx, boolean printMode, boolean addBodyTags) {
      // With both flags set appropriately, "Hi" becomes "<html><body>Hi</body></html>", and input
      // already containing "<html" and "</html>" is left unwrapped.
      StringBuilder sb = new StringBuilder(in);
      substituteAll(sb, ctx);
      if (addBodyTags && !printMode) {
         if (sb.indexOf("<html") < 0) {
            sb.insert(0, "<html><body>");
         }
         if (sb.lastIndexOf("</html>") < 0) {
            sb.append("</body></html>");
         }
      }
      return sb.toString();
   }

   /**
    * A non-blank baseText in the context takes the place of the input before substitution.
    */
   static String resolveText(String input, TemplateContext ctx) {
      StringBuilder sb = new StringBuilder();
      if (StringUtils.isNotBlank(ctx.baseText)) {
         sb.append(ctx.baseText);
      }
      else {
         sb.append(input);
      }
      substituteAll(sb, ctx);
      return sb.toString();
   }

   private static void addSections(HtmlEmailBuilder body, SupportInfo support, BaseWorkflowTO workflow, EmailMessage message, SignerIdentity signer, TemplateContext ctx, OrgTheme theme, Connection connection) {
      // Rows are added in this order: support text, with the sender appended when sender info is
      // enabled; group label; body; signup secret; signer info; download info; portfolio button;
      // footer.
      body.addEscapedRow(() -> buildSummary(support.getSupportText(), BooleanUtil.isTrue(support.getSenderInfoEnabled()) ? EmailDelivery.resolveSender(signer, connection) : null, ctx));
      if (workflow.getPatternKind() == EMailPatternKind.SIGNATURE_PORTAL_SIGNATURE_REQUESTED && (signer.getUserGroup() != null || signer.getContactDirGroup() != null)) {
         String signerName = signer.getUserGroup() != null ? signer.getUserGroup().getName() : signer.getContactDirGroup().getName();
         body.addEscapedRow(() -> support.getRequestLabel() + " " + signerName);
      }
      // The body is inserted unescaped because it is HTML; only the substituted values are
      // escaped, through withEscapedValues.
      body.addRow(() -> {
         String theBody = new String(workflow.getContent(), StandardCharsets.UTF_8);
         theBody = ensurePlaceholders(NotificationPlaceholders.getUrlKeys(workflow.getPatternKind()), theBody, support.getLanguage(), theme);
         theBody = applyContext(theBody, withEscapedValues(ctx), false, false).trim();
         // Blank lines are limited before newlines turn into <br>, because after that step no
         // newlines are left to count.
         theBody = StringUtils.limitBlankLines(theBody, 2);
         theBody = StringUtils.toHtmlLineBreaks(theBody);
         return theBody;
      });
      // The secret row is added only for signup invitations that carry a non-blank SIGNUP_SECRET
      // value, which is HTML-escaped before insertion.
      if (workflow.getPatternKind() == EMailPatternKind.SIGNUP_INVITATION && StringUtils.isNotBlank(lookup(ctx.values, "SIGNUP_SECRET"))) {
         body.addRow(() -> StringUtils.nullToEmpty(theme.translate("60001590", message.getLanguage())).replace("%secret%", HtmlEmailBuilder.escape(lookup(ctx.values, "SIGNUP_SECRET"))));
      }
      if (DefaultEMailProvider.isActive(workflow.getPatternKind())) {
         if (message.isWorkflowSignerInfo() && workflow.isSignerChanged()) {
            String previousSignerName = lookup(ctx.values, "WORKFLOW_PREV_SIGNER_NAME");
            if (StringUtils.isNotBlank(previousSignerName)) {
               body.addEscapedRow(() -> support.getPrevSignerLabel() + " " + previousSignerName);
            }
            // Names the next signer when the workflow has one, and the current signer otherwise.
            String nextSignerName = lookup(ctx.values, workflow.isNextSigner() ? "WORKFLOW_NEXT_SIGNER_NAME" : "WORKFLOW_CURRENT_SIGNER_NAME");
            if (StringUtils.isNotBlank(nextSignerName)) {
               body.addEscapedRow(() -> support.getNextSignerLabel() + " " + nextSignerName);
            }
         }
         SignatureHistoryEntry.EventCategory category = workflow instanceof SignatureHistoryEntry
            ? ((SignatureHistoryEntry) workflow).getEventCategory() : null;
         if (message.hasDownloadInfo() && category == SignatureHistoryEntry.EventCategory.WORKFLOW_END) {
            // A size in MB takes precedence over the file-count label; if neither applies, no
            // download row is added.
            if (message.hasSizeInMb()) {
               body.addEscapedRow(() -> support.getDownloadLabel() + " (" + message.getSizeMb() + "MB)");
            }
            else if (message.getFileCount() > 0) {
               body.addEscapedRow(() -> support.getDownloadCountLabel());
            }
         }
         if (message.isPortfolioLinkEnabled() && category == SignatureHistoryEntry.EventCategory.WORKFLOW_END) {
            String portfolioLink = lookup(ctx.values, "DOWNLOAD_PORTFOLIO_LINK", "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
               "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
            body.addSummaryWithButton(support.getSummaryTitle(), support.getSummaryText(), portfolioLink);
         }
      }
      body.addRow(() -> buildFooter(support.getFooter(), ctx));
   }

   /**
    * Substitutes the support text and, when a sender is given, appends it after one space.
    */
   private static String buildSummary(String supportText, String counterparty, TemplateContext ctx) {
      String trimmed = substitute(supportText, ctx);
      String replacement = counterparty == null ? trimmed : trimmed + " " + counterparty;
      return StringUtils.replaceChars(replacement, ",", PUNCTUATION);
   }

   private static String buildFooter(String footerPattern, TemplateContext ctx) {
      // Escapes after substitution, so substituted values are escaped as well, and then converts
      // line breaks.
      return StringUtils.toHtmlLineBreaks(HtmlEmailBuilder.escape(substitute(footerPattern, ctx)));
   }

   /**
    * A null values map is returned unchanged. Otherwise a new context is built with each value
    * HTML-escaped, nulls kept as null, and the same defaults and flags.
    */
   private static TemplateContext withEscapedValues(TemplateContext ctx) {
      if (ctx.values == null) {
         return ctx;
      }
      Map<String, String> escaped = new HashMap<>();
      for (Map.Entry<String, String> entry : ctx.values.entrySet()) {
         String value = entry.getValue();
         escaped.put(entry.getKey(), value == null ? null : HtmlEmailBuilder.escape(value));
      }
      return new TemplateContext(ctx.baseText, escaped, ctx.defaults, ctx.flags);
   }

   private static String lookup(Map<String, String> variables, String... names) {
      // All names are joined with '%' into one key and read from the map.
      return MapUtil.getString(variables, StringUtils.join(names, '%'));
   }

   private static String substitute(String in, TemplateContext ctx) {
      StringBuilder sb = new StringBuilder(in);
      substituteAll(sb, ctx);
      return sb.toString();
   }

   /**
    * Flags are appended first, then tokens are replaced from the values, then the defaults, then
    * the application variables. Only the values pass true as the third argument.
    */
   private static void substituteAll(StringBuilder sb, TemplateContext ctx) {
      if (!CollectionUtil.isEmpty(ctx.flags)) {
         StringUtils.appendAll(sb, ctx.flags);
      }
      StringUtils.replaceTokens(sb, ctx.values, true);
      StringUtils.replaceTokens(sb, ctx.defaults, false);
      StringUtils.replaceTokens(sb, AppConfig.getVariables(), false);
   }

   // For each placeholder key missing from the email body, append its translated text to the end
   private static String ensurePlaceholders(String[] placeholderKeys, String emailBody, String language, OrgTheme localizer) {
      if (placeholderKeys == null) {
         return emailBody;
      }
      StringBuilder sb = new StringBuilder(emailBody);
      // The anyMatch only decides whether to walk the keys; the loop then appends text just for
      // the keys still missing. For example, with keys A and B and a body that contains only A,
      // only B's translated text is appended after "<br><br>".
      boolean atLeastOnePlaceholderMissing = Arrays.stream(placeholderKeys).anyMatch(placeholder -> sb.indexOf(placeholder) == -1);
      if (atLeastOnePlaceholderMissing) {
         for (String placeholderKey : placeholderKeys) {
            if (placeholderKey != null && sb.indexOf(placeholderKey) == -1) {
               String bundleId = NotificationPlaceholders.getBundleIdForPattern(placeholderKey);
               sb.append("<br><br>").append(localizer.translate(bundleId, language));
            }
         }
      }
      return sb.toString();
   }

   /**
    * Holds references to the maps and set as given; withEscapedValues builds a new instance
    * instead of changing one.
    */
   static class TemplateContext {
      final String baseText;
      final Map<String, String> values;
      final Map<String, String> defaults;
      final Set<String> flags;

      public TemplateContext(String baseText, Map<String, String> values, Map<String, String> defaults, Set<String> flags) {
         this.baseText = baseText;
         this.values = values;
         this.defaults = defaults;
         this.flags = flags;
      }
   }
    //</editor-fold>
}
