package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;

class EmailBuilder {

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
      Objects.requireNonNull(group, "Cannot create email pattern. The email group is null.");
      Long orgId = Objects.requireNonNull(group.getOrgId(), "Cannot create email pattern. The orgId in the email group is null.");
      String body = resolveText(workflow.getBody(), context);

      SupportInfo support = OrgThemeService.loadTheme(group, message.getLanguage(), connection);
      HtmlEmailBuilder htmlBuilder;
      try {
         htmlBuilder = new HtmlEmailBuilder(body);
      } catch (IOException e) {
         throw new WorkflowException("Email pattern could not be loaded from resources.", e);
      }

      OrgTheme theme = LocalizerFactory.getOrgTheme(orgId);
      DocumentContent logo = null;
      String emailTitle = StringUtils.nullToEmpty(theme.translate("94000144", message.getLanguage()));
      // An empty translation suppresses the title row.
      if (!emailTitle.isEmpty()) {
         htmlBuilder.addRow(() -> "<center><h2>" + HtmlEmailBuilder.escape(emailTitle) + "</h2></center>");
      }
      // scale the theme's email logo and attach it to the mail
      byte[] embeddedLogoData = null;
      try {
         embeddedLogoData = PngEncoder.encode(Base64Decoder.resize(theme.getEmailLogoData(support),
            HtmlEmailBuilder.LOGO_HEIGHT.intValue(), true));
      } catch (IOException e) {
         // A scaling failure is only logged, and the mail is still built without an embedded logo.
         Logger.error(e, "Cannot scale email logo");
      }
      if (embeddedLogoData != null) {
         // Six random bytes give twelve hex characters after the "logo." prefix.
         String contentId = "logo." + HexUtil.toHex(OAuthTokenService.randomBytes(6));
         logo = new DocumentContent(theme.getEmailLogoName(support), embeddedLogoData);
         logo.setContentType(contentId);
         logo.setTitle(MimeTypeResolver.detectMimeType(embeddedLogoData));
         logo.setPrintable(true);
      } else {
         Logger.warn("Email theme '" + support + "' does not have an email logo (email logo id: " + support.getEmailLogoId() + ")");
      }
      String[] alignments;
      if (support.getLogoAlignment() == null) {
         alignments = new String[] { "center", "top" };
      }
      else {
         // A configured alignment must hold the horizontal and vertical part separated by a comma,
         // for example "left,bottom". Index 1 is read unconditionally.
         alignments = support.getLogoAlignment().split(",");
      }
      Long horizontalAlign = AlignmentUtil.parseHorizontal(alignments[0]);
      Long vertical = AlignmentUtil.parseVertical(alignments[1]);
      // The logo goes either before the summary and sections or after them. If the vertical value
      // is neither top nor bottom, no logo row is added. The logo may be null when scaling failed.
      if (AlignmentUtil.isTop(vertical)) {
         htmlBuilder.addLogo(horizontalAlign, logo);
      }
      if (BooleanUtil.isTrue(support.getSupportEnabled())) {
         String portfolioLink = null;
         String summaryText = null;
         if (DefaultEMailProvider.isActive(workflow.getKind())) {
            // Whenever the provider is active for this kind, the workflow must be a
            // SignatureHistoryEntry or this cast throws.
            SignatureHistoryEntry.EventCategory category = ((SignatureHistoryEntry) workflow).getEventCategory();
            if (message.isPortfolioLinkEnabled() && category == SignatureHistoryEntry.EventCategory.WORKFLOW_END) {
               portfolioLink = lookup(context.values, "DOWNLOAD_PORTFOLIO_LINK", "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                  "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
               summaryText = support.getSummaryText();
            }
         }
         // The portfolio link and summary text stay null unless the workflow has ended and the
         // portfolio link is enabled.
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
      // Link decoration and styles run only after every row has been added and the document
      // closed.
      htmlBuilder.close();
      htmlBuilder.decorateLinks();
      htmlBuilder.applyStyles(support);
      return SentEmail.create(workflow.getKind(), body, htmlBuilder.toString(), logo);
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
      StringBuilder sb = new StringBuilder(in);
      substituteAll(sb, ctx);
      if (addBodyTags && !printMode) {
         // The prefix "<html" also matches an opening tag with attributes. Opening and closing
         // tags are checked independently.
         if (sb.indexOf("<html") < 0) {
            sb.insert(0, "<html><body>");
         }
         if (sb.lastIndexOf("</html>") < 0) {
            sb.append("</body></html>");
         }
      }
      return sb.toString();
   }

   static String resolveText(String input, TemplateContext ctx) {
      StringBuilder sb = new StringBuilder();
      // A non-blank base text replaces the input entirely.
      if (StringUtils.hasText(ctx.baseText)) {
         sb.append(ctx.baseText);
      }
      else {
         sb.append(input);
      }
      substituteAll(sb, ctx);
      return sb.toString();
   }

   private static void addSections(HtmlEmailBuilder body, SupportInfo support, BaseWorkflowTO workflow, EmailMessage message, SignerIdentity signer, TemplateContext ctx, OrgTheme theme, Connection connection) {
      body.addEscapedRow(() -> buildSummary(support.getSupportText(), BooleanUtil.isTrue(support.getSenderInfoEnabled()) ? EmailDelivery.resolveSender(signer, connection) : null, ctx));
      if (workflow.getKind() == EMailPatternKind.SIGNATURE_PORTAL_SIGNATURE_REQUESTED && (signer.getUserGroup() != null || signer.getContactDirGroup() != null)) {
         // The user group takes precedence over the contact directory group.
         String signerName = signer.getUserGroup() != null ? signer.getUserGroup().getName() : signer.getContactDirGroup().getName();
         body.addEscapedRow(() -> support.getRequestLabel() + " " + signerName);
      }
      body.addRow(() -> {
         String theBody = new String(workflow.getBodyBytes(), StandardCharsets.UTF_8);
         theBody = ensurePlaceholders(workflow.getPlaceholderKeys(), theBody, support.getLanguage(), theme);
         // Context values are HTML-escaped before they are substituted, but the body pattern
         // itself stays raw HTML. Body tags are not added because this text becomes one row inside
         // the builder's document.
         theBody = applyContext(theBody, withEscapedValues(ctx), false, false).trim();
         theBody = StringUtils.limitBlankLines(theBody, 2);
         theBody = StringUtils.toHtmlLineBreaks(theBody);
         return theBody;
      });
      if (workflow.getKind() == EMailPatternKind.SIGNUP_INVITATION && StringUtils.hasText(lookup(ctx.values, "SIGNUP_SECRET"))) {
         // The secret is escaped before it is inserted into the translated text.
         body.addRow(() -> StringUtils.nullToEmpty(theme.translate("60001590", message.getLanguage())).replace("%secret%", HtmlEmailBuilder.escape(lookup(ctx.values, "SIGNUP_SECRET"))));
      }
      if (DefaultEMailProvider.isActive(workflow.getKind())) {
         if (message.isWorkflowSignerInfo() && workflow.isSignerChanged()) {
            String previousSignerName = lookup(ctx.values, "WORKFLOW_PREV_SIGNER_NAME");
            if (StringUtils.hasText(previousSignerName)) {
               body.addEscapedRow(() -> support.getPrevSignerLabel() + " " + previousSignerName);
            }
            // Depending on the workflow, either the next or the current signer's name is shown.
            String nextSignerName = lookup(ctx.values, workflow.isNextSigner() ? "WORKFLOW_NEXT_SIGNER_NAME" : "WORKFLOW_CURRENT_SIGNER_NAME");
            if (StringUtils.hasText(nextSignerName)) {
               body.addEscapedRow(() -> support.getNextSignerLabel() + " " + nextSignerName);
            }
         }
         SignatureHistoryEntry.EventCategory category = ((SignatureHistoryEntry) workflow).getEventCategory();
         if (message.hasDownloadInfo() && category == SignatureHistoryEntry.EventCategory.WORKFLOW_END) {
            // The size label takes precedence. The count label appears only without a size and
            // with at least one file.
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

   private static String buildSummary(String supportText, String counterparty, TemplateContext ctx) {
      String trimmed = substitute(supportText, ctx);
      String replacement = counterparty == null ? trimmed : trimmed + " " + counterparty;
      return StringUtils.replaceChars(replacement, ",", PUNCTUATION);
   }

   private static String buildFooter(String footerPattern, TemplateContext ctx) {
      // Escaping runs after substitution so substituted values are escaped too. Line breaks are
      // converted last so the generated break tags are not escaped themselves.
      return StringUtils.toHtmlLineBreaks(HtmlEmailBuilder.escape(substitute(footerPattern, ctx)));
   }

   private static TemplateContext withEscapedValues(TemplateContext ctx) {
      // Without values there is nothing to escape, so the same context is returned.
      if (ctx.values == null) {
         return ctx;
      }
      Map<String, String> escaped = new HashMap<>();
      for (Map.Entry<String, String> entry : ctx.values.entrySet()) {
         String value = entry.getValue();
         escaped.put(entry.getKey(), value == null ? null : HtmlEmailBuilder.escape(value));
      }
      // A new context is built, so the caller's value map stays unescaped.
      return new TemplateContext(ctx.baseText, escaped, ctx.defaults, ctx.flags);
   }

   private static String lookup(Map<String, String> variables, String... names) {
      // The names are joined into a single key separated by '%'. For example, lookup(m, "A", "B")
      // passes "A%B".
      return MapUtil.getValue(variables, StringUtils.join(names, '%'));
   }

   private static String substitute(String in, TemplateContext ctx) {
      StringBuilder sb = new StringBuilder(in);
      substituteAll(sb, ctx);
      return sb.toString();
   }

   /**
    * Flags are appended before any substitution runs. The maps are then applied in a fixed order:
    * request values, then defaults, then application-wide variables.
    */
   private static void substituteAll(StringBuilder sb, TemplateContext ctx) {
      if (!CollectionUtil.isEmpty(ctx.flags)) {
         StringUtils.appendAll(sb, ctx.flags);
      }
      StringUtils.replaceVariables(sb, ctx.values, true);
      StringUtils.replaceVariables(sb, ctx.defaults, false);
      StringUtils.replaceVariables(sb, AppConfig.getVariables(), false);
   }

   // For each placeholder key missing from the email body, append its translated text to the end
   private static String ensurePlaceholders(String[] placeholderKeys, String emailBody, String language, OrgTheme localizer) {
      if (placeholderKeys == null) {
         return emailBody;
      }
      StringBuilder sb = new StringBuilder(emailBody);
      // Appending only starts when at least one key is absent from the body. Each missing key then
      // gets its translated text appended after two line breaks, in array order. Null keys are
      // skipped in the append loop.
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
    * Holds the inputs for macro substitution. The fields are final, but the maps and set are held
    * by reference.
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
}
