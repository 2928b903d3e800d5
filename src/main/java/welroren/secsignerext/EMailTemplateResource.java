/*
 * Serves the email, SMS and push templates (email patterns) of an organisation's email groups. GET
 * lists the templates of a group or shows one language version, POST creates a template or updates
 * or resets one by id, and DELETE removes one language version. The handlers check a permission,
 * then read or write patterns through the org theme service or the pattern DAO, turn them into
 * maps with toTemplateMap and store the result in responseData. render later turns responseData
 * into an HTML list or details page. loadTemplateDetails sets theme and versionLanguageCodes
 * during the GET, and renderDetails reads them, so rendering comes after request handling.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;

public class EMailTemplateResource extends LoginStepBase {
   private static final String[] listOnly = {"list"};
   /**
    * Theme of the shown version's email group for that version's language, set by
    * loadTemplateDetails. It stays null after a list request, and renderDetails then adds no group
    * CSS.
    */
   private SupportInfo theme;
   /** The language codes of the versions of the template on the details page, set by loadTemplateDetails. */
   private Set<String> versionLanguageCodes;

   /**
    * Gives the org theme service, which does the email group and pattern lookups and updates used
    * throughout this resource.
    */
   private final OrgThemeService getPatternService() throws WorkflowException {
      return ServiceLocator.getInstance().getOrgThemeService();
   }

   @Override
   protected void doGet(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      if (this.hasPathSegments()) {
         // A group parameter that holds a percent sign ends the GET here, with no response data
         // set.
         if (StringUtils.contains(this.getParameter("EMailGroup"), "%")) {
            return;
         }

         EMailPatternKind patternKind = EMailPatternKind.fromId(this.getIntParameter("EMailPatternType"));
         Long groupId = this.getLongParameter("EMailGroup");
         // When Language yields no numeric id but is present, its value is read as a language
         // code, so Language=de is looked up as the code de.
         Long languageId = this.getLongParam("Language");
         if (languageId == null && this.hasParameter(new String[]{"Language"}))
            languageId = Long.valueOf(EmailAddressUtil.getLanguageId(this.getParameter("Language")));

         // A type or a group must be given. Without a language the group's templates are listed;
         // with one, the single matching version is loaded.
         if (patternKind == null && groupId == null)
            throw this.missingParam("id");
         else if (languageId == null)
            this.responseData = this.loadTemplateList(groupId, patternKind, (String)null, context, connection);
         else
            this.responseData = this.loadTemplateDetails(groupId, patternKind, languageId, context, connection);
      } else {
         this.responseData = this.loadTemplateList((Long)null, (EMailPatternKind)null, (String)null, context, connection);
      }

   }

   @Override
   protected void doPost(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      if (this.hasPathSegments()) {
         // The first path segment is the id of the pattern to update. Without path segments a new
         // template is built from the request parameters.
         Long id = this.getPathSegmentAsLong(0);
         if (id == null)
            throw this.missingParam("id");
         else
            this.responseData = this.updateTemplate(id, context, connection);
      } else {
         this.responseData = this.createTemplate(context, connection);
      }

   }

   @Override
   protected void doDelete(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      // Only request type 1 (one pattern by its id) deletes, and any other value is rejected.
      if (this.getRequestType() == 1) {
         Long id = this.getPathSegmentAsLong(0);
         if (id != null) {
            this.deleteTemplate(id, context, connection);
            return;
         }

         // A delete with no id path segment is answered as a missing id.
         throw this.missingParam("id");
      } else {
         throw this.methodNotAllowed();
      }
   }

   /**
    * Points at the page of the email group named by the EMailGroup parameter, not at the template
    * itself.
    */
   @Override
   public String getResourceUrl(RequestContext context, Connection connection) {
      String groupParam = this.getParameter("EMailGroup");
      return EMailGroupResource.PATH + "/" + groupParam;
   }

   /**
    * Builds a map from pattern id to template map for one group, optionally narrowed to a type and
    * a language code. A type given without a group falls back to the org's default group for that
    * type. A type given with a group must match the group's type.
    */
   private final Map<String, Object> loadTemplateList(Long groupId, EMailPatternKind patternKind, String languageCode, RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList");
      final HashMap result = new HashMap();
      Object patterns;
      if (patternKind != null) {
         if (groupId == null)
            groupId = DefaultEMailProvider.getDefaultEMailGroupId(patternKind, this.getOrgId());
         else
            this.checkTypeBelongsToGroup(patternKind, this.getPatternService().getEMailGroup(groupId, this.getOrgId()));
      }

      if (groupId == null)
         throw new WorkflowException("Cannot get email template list for email group. The email group id is null.", 400);
      else if (StringUtils.isNotEmpty(languageCode))
         patterns = this.getPatternService().findPatternsByLanguage(groupId, patternKind, EmailAddressUtil.getLanguageId(languageCode), false, this.getOrgId());
      else
         patterns = this.getPatternService().findPatterns(groupId, patternKind, false, this.getOrgId());

      if (!((List)patterns).isEmpty()) {
         HashMap codesByType = new HashMap();
         HashMap namesByType = new HashMap();
         Iterator iterator = ((List)patterns).iterator();

         while(true) {
            EMailPattern pattern;
            Map templateMap;
            Set languageCodes;
            Set languageNames;
            // Patterns without a type are skipped, and the loop ends by returning result once the
            // iterator is exhausted.
            do {
               if (!iterator.hasNext())
                  return result;

               pattern = (EMailPattern)iterator.next();
            } while(pattern.getPatternKind() == null);

            templateMap = this.toTemplateMap(DefaultEMailProvider.createEMail(pattern), context, connection);
            String typeKey = String.valueOf(pattern.getPatternKind());
            // All templates of one type share the same two set objects, so after the loop each of
            // them lists every language code and name of its type, in first-seen order with
            // duplicates dropped. For example, type A in en and de gives both A maps the
            // languagecodes [en, de].
            languageCodes = (Set)codesByType.computeIfAbsent(typeKey, (key) -> {
               return new LinkedHashSet();
            });
            languageCodes.add((String)templateMap.get("languagecode"));
            languageNames = (Set)namesByType.computeIfAbsent(typeKey, (key) -> {
               return new LinkedHashSet();
            });
            languageNames.add((String)templateMap.get("language"));
            templateMap.put("languagecodes", languageCodes);
            templateMap.put("languagenames", languageNames);
            result.put(pattern.getId().toString(), templateMap);
         }
      } else {
         return result;
      }
   }

   /**
    * Works like loadTemplateList, but over every type of the group and with no language filter,
    * and it also skips patterns of the unknown type. Templates of one type again share their
    * language code and name sets.
    */
   final Map<String, Object> loadAllTemplates(Long groupId, String languageCode, RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList");
      HashMap result = new HashMap();
      List patterns = this.getPatternService().findPatterns(groupId, (EMailPatternKind)null, false, this.getOrgId());
      HashMap codesByType = new HashMap();
      HashMap namesByType = new HashMap();
      Iterator iterator = patterns.iterator();

      while(true) {
         EMailPattern pattern;
         Map templateMap;
         Set languageCodes;
         Set languageNames;
         do {
            do {
               if (!iterator.hasNext())
                  return result;

               pattern = (EMailPattern)iterator.next();
            } while(pattern.getPatternKind() == null);
         } while(pattern.getPatternKind() == EMailPatternKind.UNKNOWN_EMAIL_PATTERN_TYPE_ID);

         templateMap = this.toTemplateMap(DefaultEMailProvider.createEMail(pattern), context, connection);
         String typeKey = String.valueOf(pattern.getPatternKind());
         languageCodes = (Set)codesByType.computeIfAbsent(typeKey, (key) -> {
            return new LinkedHashSet();
         });
         languageCodes.add((String)templateMap.get("languagecode"));
         languageNames = (Set)namesByType.computeIfAbsent(typeKey, (key) -> {
            return new LinkedHashSet();
         });
         languageNames.add((String)templateMap.get("language"));
         templateMap.put("languagecodes", languageCodes);
         templateMap.put("languagenames", languageNames);
         result.put(pattern.getId().toString(), templateMap);
      }
   }

   /**
    * Rejects with 400 a type whose default provider belongs to a different kind of email group
    * than the given one.
    */
   private final void checkTypeBelongsToGroup(EMailPatternKind patternKind, EMailGroup group) throws WorkflowException, ServiceException {
      DefaultEMailProvider provider = DefaultEMailProvider.getProvider(patternKind);
      if (group.getTypeId().intValue() != provider.getTypeId())
         throw new WorkflowException("The email pattern " + patternKind + " does not belong to the type of email group " + group.getTypeId() + ".", 400);
   }

   /**
    * Loads the single version of a type in one language and adds the group, theme and language
    * data for the details page. No match gives 404, and several matches give 500. It also sets
    * theme and versionLanguageCodes, which renderDetails reads.
    */
   private final Map<String, Object> loadTemplateDetails(Long groupId, EMailPatternKind patternKind, Long languageId, RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails");
      if (groupId == null) {
         throw new WorkflowException("Email group id is null.", 400);
      } else if (patternKind == null) {
         throw new WorkflowException("Email pattern type id is null.", 400);
      } else if (languageId == null) {
         throw new WorkflowException("Could not find instance of email pattern with type id '" + patternKind + "' for email group with ID '" + groupId + "'. Language id is null.", 400);
      } else {
         Long orgId = this.getOrgId();
         List patterns = this.getPatternService().findPatternsByLanguage(groupId, patternKind, languageId.intValue(), true, orgId);
         if (patterns.isEmpty())
            throw new WorkflowException("Could not find instance of email pattern with type ID '" + patternKind + "' for email group with ID '" + groupId + "' for language '" + EmailAddressUtil.getLanguageCode(languageId.intValue()) + " (" + languageId + ")'", 404);
         else if (patterns.size() > 1)
            throw new WorkflowException("Found " + patterns.size() + " instances of email pattern with type ID '" + patternKind + "' for email group with ID '" + groupId + "' for language '" + EmailAddressUtil.getLanguageCode(languageId.intValue()) + " (" + languageId + ")' in database.", 500);
         else {
            Map templateMap = this.toTemplateMap(DefaultEMailProvider.createEMail((EMailPattern)patterns.get(0)), context, connection);
            String languageCode = MapUtil.getString(templateMap, new String[]{"languagecode"});
            EMailGroup group = this.getPatternService().getEMailGroup(groupId, orgId);
            this.theme = OrgThemeService.loadTheme(group, languageCode, connection);
            this.checkTypeBelongsToGroup(patternKind, group);
            // renderDetails offers a new version in the languages the template has none in.
            this.versionLanguageCodes = new HashSet<>();
            // A version with no language id counts as en, the same fallback toTemplateMap uses.
            for (EMailPattern version : this.getPatternService().findPatterns(groupId, patternKind, false, orgId))
               this.versionLanguageCodes.add(version.getLanguageId() == null ? "en" : EmailAddressUtil.getLanguageCode(version.getLanguageId()));

            templateMap.put("emailgroup", AbstractDao.toMap(group));
            templateMap.put("emailtheme", MapUtil.withEntry(TransferObject.toMap(this.theme), "emaillogo", LocalizerFactory.getTheme(orgId).getEmailLogoEncoded(this.theme)));
            // The lists are replaced by just this version's code and name, keeping the shape that
            // list rows use.
            templateMap.put("languagecodes", Collections.singletonList(languageCode));
            templateMap.put("languagenames", Collections.singletonList(templateMap.get("language")));
            return templateMap;
         }
      }
   }

   /**
    * Updates one pattern from the request, or resets it when a reset parameter is present. The
    * HTML body conversion is forced when the stored pattern is a default one. The response is
    * built from the pattern as loaded before the update, then overlaid with the sent values by
    * addPatternValues.
    */
   private final Map<String, Object> updateTemplate(Long id, RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate");
      Long orgId = this.getOrgId();
      EMailPattern pattern = this.getPatternService().getPattern(id, orgId);
      if (pattern == null)
         throw this.notFound("EMailPattern", (Object)id);
      else if (this.hasParameter("reset")) {
         return this.resetTemplate(id, connection);
      } else {
         EMailPattern update = this.buildPatternFromRequest(ObjectUtil.isTrue(pattern.isDefault()));
         this.getPatternService().updatePattern(id, update, orgId);
         Long groupId = pattern.getEmailGroupId();
         EMailPatternKind patternKind = pattern.getPatternKind();
         // the description is applied to all patterns of this type in the group
         EMailPattern descriptionUpdate = new EMailPattern();
         descriptionUpdate.setDescription(update.getDescription());
         // The description is shared by the language versions, so a change on one version is
         // written to every pattern of that type in the group. The count is only logged.
         long updatedCount = this.getPatternService().updatePatternsOfType(groupId, patternKind, descriptionUpdate, orgId);
         Logger.info("Updated description of " + updatedCount + " email pattern of type '" + patternKind + "' in email pattern group with ID '" + groupId + "' in org with ID '" + orgId + "'.");
         Map templateMap = this.toTemplateMap(DefaultEMailProvider.createEMail(pattern), context, connection);
         return this.addPatternValues(templateMap, update);
      }
   }

   /**
    * Overwrites subject, message, description and the default flag with the values
    * DefaultEMailProvider gives for the pattern's type, language, group and org, and stamps the
    * time and user. Type and language are both required; a language with no default gives 422.
    * Unlike the update path, it returns the DAO map of the pattern, not a template map.
    */
   private final Map<String, Object> resetTemplate(Long id, Connection connection) throws WorkflowException, ServiceException, SQLException {
      EMailPattern pattern = this.getPatternService().getPattern(id, this.getOrgId());
      if (pattern == null)
         throw this.notFound("EMailPattern", (Object)id);
      else {
         Date now = new Date();
         Long userId = this.getUserId() == null ? null : this.getUserId().getId();
         if (pattern.getPatternKind() != null && pattern.getLanguageId() != null) {
            int languageId = pattern.getLanguageId();
            List defaults = DefaultEMailProvider.getEMailPatterns(pattern.getPatternKind(), languageId, pattern.getEmailGroupId(), pattern.getOrgId(), connection);
            if (defaults.isEmpty())
               throw new WorkflowException("Did not find an email pattern for language '" + EmailAddressUtil.getLanguageCode(languageId) + "'.", 422);
            else {
               Logger.info("Reset email pattern '" + pattern + "' and update with values loaded from server jar.");
               (new EMailPattern()).setId(pattern.getId());
               // Only the first default found is used.
               EMailPattern defaultPattern = (EMailPattern)defaults.get(0);
               EMailPattern update = new EMailPattern();
               update.setSubject(defaultPattern.getSubject());
               update.setMessage(defaultPattern.getMessage());
               update.setDescription(defaultPattern.getDescription());
               update.setDefault(defaultPattern.isDefault());
               update.setLastModified(now);
               update.setLastModifiedBy(userId);
               try {
                  this.getPatternService().updatePattern(pattern.getId(), update, this.getOrgId());
               } catch (ServiceException | SQLException e) {
                  throw this.newException("Could not update email pattern in database", e);
               }

               // The new values are copied into the loaded pattern, so the response shows the
               // reset state without reading it again.
               AbstractDao.copyFields(update, pattern, true);
               return AbstractDao.toMap(pattern);
            }
         } else {
            throw this.badRequest("Email pattern with ID '" + pattern + "' does not have an email pattern type or a language.");
         }
      }
   }

   /**
    * Creates a non-default pattern from the request, always converting the body from HTML. Group
    * and type are required and give 400 when missing. The org id comes from the group, which is
    * looked up within the caller's org.
    */
   private final Map<String, Object> createTemplate(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate");
      EMailPattern pattern = this.buildPatternFromRequest(true);
      if (pattern.getEmailGroupId() == null)
         throw new WorkflowException("Cannot create a new email template. The email group id is null.", 400);
      else if (pattern.getPatternKind() == null)
         throw new WorkflowException("Cannot create a new email template. The email pattern type id is null.", 400);
      else {
         pattern.setDefault(Boolean.FALSE);
         pattern.setOrgId(this.getPatternService().getEMailGroup(pattern.getEmailGroupId(), this.getOrgId()).getOrgId());

         try {
            // A ValidationException from the insert is wrapped into a workflow exception. The
            // response is the template map of the pattern as built from the request.
            DaoFactory.getDao(EMailPatternDao.class).insert(pattern, connection);
         } catch (ValidationException e) {
            throw this.newException("Could not create a new email template", e);
         }

         return this.toTemplateMap(DefaultEMailProvider.createEMail(pattern), context, connection);
      }
   }

   /**
    * Deletes one language version by id, but first counts the patterns of the same type and group.
    * A count of 1 gives 403 and a count of 0 gives 404. After the delete by id, 0 removed rows
    * give 404 and more than 1 give 500. The response is the DAO map of the deleted pattern.
    */
   private final Map<String, Object> deleteTemplate(Long id, RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
      this.requirePermission("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate");
      EMailPatternDao dao = DaoFactory.getDao(EMailPatternDao.class);
      EMailPattern pattern = this.getPatternService().getPattern(id, this.getOrgId());
      if (pattern == null) {
         throw this.notFound("EMailPattern", (Object)id);
      } else {
         EMailPattern versionFilter = new EMailPattern();
         versionFilter.setPatternKind(pattern.getPatternKind());
         versionFilter.setEmailGroupId(pattern.getEmailGroupId());
         long versionCount = dao.count(versionFilter, connection);
         if (versionCount == 0L) {
            throw this.notFound("EMailPattern", (Object)id);
         } else if (versionCount == 1L) {
            throw new WorkflowException("Cannot delete email template with ID '" + id + "'. It is the only version of this email template in th email group with ID '" + pattern.getEmailGroupId() + "'.", 403);
         } else {
            EMailPattern idFilter = new EMailPattern();
            idFilter.setId(id);
            long deletedCount = dao.delete(idFilter, connection);
            if (deletedCount > 1L) {
               throw new WorkflowException("Could not delete email template. Found " + deletedCount + " instances with ID '" + id + "' in database. Must be exactly 1.", 500);
            } else if (deletedCount == 0L) {
               throw this.notFound("EMailPattern", (Object)id);
            } else {
               return AbstractDao.toMap(pattern);
            }
         }
      }
   }

   /**
    * Turns a workflow transfer object into the flat map used by responses and page placeholders.
    * This is its fields with emailpttrntypeid replaced by the type's numeric id, plus subject,
    * type, id, default senders, a channel label, language id, code and display name, and the
    * decoded message.
    */
   final Map<String, Object> toTemplateMap(BaseWorkflowTO template, RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
      ConversionContext conversions = new ConversionContext();
      conversions.addRule("emailpttrntypeid", (key, value) -> {
         return Collections.singletonMap(key, ((BaseWorkflowTO)value).getPatternKind().getId());
      }, true);
      Map templateMap = TransferObject.toMap(template, conversions);
      templateMap.put("subject", template.getSubject());
      templateMap.put("type", template.getPatternKind());
      templateMap.put("emailtemplateid", template.getId());
      templateMap.put("defaultsenderaddress", new MailConfig().getSettings().getSender());
      templateMap.put("defaultsendersms", ServiceLocator.getInstance().getSmsProviderConfigService().getDefaultSender(this.getOrgId()));
      // SMS wins over push when a type enables both; all other types are labelled email.
      if (template.getPatternKind().isSmsEnabled()) {
         templateMap.put("smsemail-localized", this.localize("71000028"));
         templateMap.put("smsemail", "sms");
      } else if (template.getPatternKind().isPushEnabled()) {
         templateMap.put("smsemail-localized", this.localize("70004760"));
         templateMap.put("smsemail", "push");
      } else {
         templateMap.put("smsemail-localized", this.localize("71000026"));
         templateMap.put("smsemail", "email");
      }

      Integer languageId = template.getLanguageId();
      // A template without a language counts as English, and the code and name lookups below use
      // this id.
      if (languageId == null)
         languageId = EmailAddressUtil.getLanguageId("en");

      templateMap.put("languageid", languageId);
      templateMap.put("languagecode", EmailAddressUtil.getLanguageCode(languageId.intValue()));
      // The message is decoded as UTF-8, matching how buildPatternFromRequest encodes it.
      if (template.getContent() != null)
         templateMap.put("message", new String(template.getContent(), StandardCharsets.UTF_8));

      String languageTag = EmailAddressUtil.getLanguageCode(languageId.intValue());
      Locale language = languageTag == null ? null : Locale.forLanguageTag(languageTag);
      // The language name is given in German when the user's language is de, otherwise in English,
      // so the code fr gives Französisch or French. A code that resolves to no locale shows as
      // unknown followed by the id.
      if (language != null) {
         if (this.getLanguage().equals("de"))
            templateMap.put("language", language.getDisplayLanguage(Locale.GERMAN));
         else
            templateMap.put("language", language.getDisplayLanguage(Locale.ENGLISH));
      } else {
         templateMap.put("language", "unknown (" + languageId + ")");
      }

      return templateMap;
   }

   /**
    * Lays the values the update sets (subject, message, description) over the template map.
    */
   private final Map<String, Object> addPatternValues(Map<String, Object> templateMap, EMailPattern update) {
      if (update.getSubject() != null)
         templateMap.put("subject", update.getSubject());

      if (update.getMessage() != null)
         templateMap.put("message", new String(update.getMessage(), StandardCharsets.UTF_8));

      // The description is always written, and it is empty when none was sent, because
      // buildPatternFromRequest defaults it to an empty string. The subject keeps its stored value
      // when none was sent.
      templateMap.put("description", update.getDescription());
      return templateMap;
   }

   /**
    * Builds an unsaved pattern from the request parameters. Type, group and language are set only
    * when sent, the description defaults to empty, and active is always true. convertHtml forces
    * the body conversion, which otherwise runs unless oldformat is true.
    */
   @NotNull
   private final EMailPattern buildPatternFromRequest(boolean convertHtml) throws WorkflowException {
      EMailPattern pattern = new EMailPattern();
      Integer typeId = this.getIntParameter("emailpttrntypeid");
      if (typeId != null)
         pattern.setPatternKind(EMailPatternKind.fromId(typeId));

      Long groupId = this.getLongParameter(new String[]{"emailgroupid"});
      if (groupId != null)
         pattern.setEmailGroupId(groupId);

      String languageIdParam = this.getParameter(new String[]{"languageid"});
      String languageCodeParam = this.getParameter(new String[]{"languagecode"});
      // languageid and languagecode exclude each other, and sending both gives 400.
      if (languageIdParam != null && languageCodeParam != null) {
         throw new WorkflowException("Both values languageid and languagecode cannot be set at the same time.", 400);
      } else {
         int languageId;
         if (languageIdParam != null) {
            // the language id may also be given as a language code
            languageId = EmailAddressUtil.getLanguageId(languageIdParam);
            // A lookup result above zero means the value was a code. Otherwise the value is read
            // by Integer.decode, which also accepts forms such as 0x2, and anything it cannot
            // parse gives 400.
            if (languageId > 0)
               pattern.setLanguageId(languageId);
            else {
               try {
                  pattern.setLanguageId(Integer.decode(languageIdParam));
               } catch (NumberFormatException e) {
                  throw new WorkflowException("Could not get language id from language id '" + languageIdParam + "'.", 400);
               }
            }
         } else if (languageCodeParam != null) {
            languageId = EmailAddressUtil.getLanguageId(languageCodeParam);
            // A code lookup that returns 0 means an unknown code and is rejected with 400.
            if (languageId == 0)
               throw new WorkflowException("Could not get language id from language code '" + languageCodeParam + "'.", 400);

            pattern.setLanguageId(languageId);
         }

         String description = this.getParameter(new String[]{"description"});
         if (description == null) {
            description = "";
         }

         pattern.setDescription(description);
         pattern.setActive(Boolean.TRUE);
         pattern.setSubject(this.getParameter(new String[]{"subject"}));
         String body = StringUtils.nullToEmpty(this.getParameter(new String[]{"body"}));
         boolean oldFormat = false;
         // Only the value true, in any case, counts as old format, as Boolean.parseBoolean reads
         // it.
         if (this.hasParameter("oldformat") && Boolean.parseBoolean(this.getParameter(new String[]{"oldformat"})))
            oldFormat = true;

         // Opening div and p tags are dropped and closing ones become line breaks before the text
         // conversion, so <p>Hi</p><div>Bye</div> becomes Hi, newline, Bye, newline. The result
         // then has its line breaks normalized and blank lines limited before it is trimmed.
         if (convertHtml || !oldFormat)
            body = StringUtils.limitBlankLines(StringUtils.normalizeLineBreaks(StringUtils.htmlToText(body.replaceAll("(<div>|<p>)", "").replaceAll("(</div>|</p>)", "\n"))), 2).trim();

         pattern.setMessage(body.getBytes(StandardCharsets.UTF_8));
         return pattern;
      }
   }

   @Override
   public StringBuilder render() {
      // Path segments mean a details page, even when the GET loaded a list; otherwise the list
      // table is rendered.
      return this.hasPathSegments() ? this.renderDetails() : this.renderList();
   }

   protected String[] getListParams() {
      return listOnly;
   }

   @Override
   protected Set<Integer> getAllowedSessionTypes() {
      return DASHBOARD_SESSION_TYPES;
   }

   private final StringBuilder renderList() {
      return this.buildTemplateTable(this.responseData.values(), true);
   }

   /**
    * Shows one row per type. A template in the user's language or in en always takes its type's
    * slot, while any other only fills an empty slot, so among user-language and en versions the
    * last one iterated wins. For example, with user language de and versions fr, en, de in that
    * order, the slot holds fr, then en, then de. The rows then get language links and go to
    * renderList.
    */
   final StringBuilder buildTemplateTable(Collection<?> templates, boolean includeHeader) {
      String userLanguage = this.getLanguage();
      HashMap byType = new HashMap();
      Iterator iterator = templates.iterator();

      // one template per type, preferring the user's language or English
      while(true) {
         Map template;
         String languageCode;
         String typeKey;
         if (!iterator.hasNext())
            return this.renderList(putLanguageLinks(byType), "emailtemplate", includeHeader);

         template = (Map)iterator.next();
         languageCode = MapUtil.getString(template, new String[]{"languagecode"});
         typeKey = MapUtil.getString(template, new String[]{"emailpttrntypeid"});
         if (!userLanguage.equalsIgnoreCase(languageCode) && !"en".equalsIgnoreCase(languageCode)) {
            if (!byType.containsKey(typeKey))
               byType.put(typeKey, template);

            continue;
         }

         byType.put(typeKey, template);
      }
   }

   /**
    * Puts into each row, under "languagelinks", the links to the pages of its template's language
    * versions (its languagecodes, named by its languagenames).
    */
   private Map<String, Map<String, Object>> putLanguageLinks(Map<String, Map<String, Object>> rows) {
      StringBuilder linkPattern = this.loadPattern("pattern/pattern_emailtemplate_languagelink.html");
      for (Map<String, Object> row : rows.values()) {
         StringBuilder links = new StringBuilder();
         // Names are walked alongside the codes, and a code with no matching name uses the code
         // itself as its label. For example, codes [en, de] with names [English] label de as de.
         Iterator<?> names = ((Collection<?>) row.getOrDefault("languagenames", List.of())).iterator();
         for (Object code : (Collection<?>) row.getOrDefault("languagecodes", List.of())) {
            // Each link is filled from a copy of the row, so the row's own language fields stay
            // unchanged. Links are joined with a comma and a space.
            Map<String, Object> link = new HashMap<>(row);
            link.put("languagecode", code);
            link.put("language", names.hasNext() ? names.next() : code);
            links.append(links.length() == 0 ? "" : ", ").append(StringUtils.replaceTokens(new StringBuilder(linkPattern), toPlaceholderMap(link), true));
         }
         row.put("languagelinks", links.toString());
      }
      return rows;
   }

   private final StringBuilder renderDetails() {
      StringBuilder builder = new StringBuilder();
      // Group CSS is added only when loadTemplateDetails set a theme. A failure to build it is
      // logged, and the page is still rendered without it.
      if (this.theme != null) {
         try {
            builder.append("<style>").append(ServiceLocator.getInstance().resolve(ThemeCssGenerator.class).getEmailGroupCss(this.theme)).append(this.loadPattern("css/secsignid_email_pattern.css")).append("</style>");
         } catch (RestException e) {
            Logger.error(e, "Cannot add email group specific CSS code.");
         }
      }

      builder.append(this.loadPattern("pattern/pattern_emailtemplate_details.html"));
      Map template = null;
      // A details response carries emailpttrntypeid at top level. A list response is keyed by
      // pattern id, so one of its templates is picked.
      if (this.responseData.get("emailpttrntypeid") == null) {
         // prefer the English version, otherwise the first one
         for(Iterator iterator = this.responseData.values().iterator(); iterator.hasNext(); ) {
            Map entry = (Map)iterator.next();
            if (template == null)
               template = entry;

            if (template != null && !entry.get("languagecode").equals("en"))
               continue;

            template = entry;
            break;
         }
      } else {
         template = this.responseData;
      }

      // no template of the kind in the group
      if (template == null)
         return this.renderList();

      Map placeholders = this.toPlaceholderMap(template);
      // The create form offers the languages the template has no version in.
      Collection<?> versionCodes = this.versionLanguageCodes != null ? this.versionLanguageCodes : (Collection<?>) template.getOrDefault("languagecodes", List.of());
      StringBuilder optionPattern = this.loadPattern("pattern/pattern_emailtemplate_languageoption.html");
      StringBuilder options = new StringBuilder();
      // Language ids are walked from 1 until the first id that has no code, so ids past a gap are
      // never offered.
      for (int languageId = 1; EmailAddressUtil.getLanguageCode(languageId) != null; languageId++) {
         String code = EmailAddressUtil.getLanguageCode(languageId);
         if (!versionCodes.contains(code))
            options.append(StringUtils.replaceTokens(new StringBuilder(optionPattern), Map.of("%languagecode%", code, "%language%",
                  Locale.forLanguageTag(code).getDisplayLanguage(this.getLanguage().equals("de") ? Locale.GERMAN : Locale.ENGLISH)), true));
      }

      placeholders.put("%newlanguageoptions%", options.toString());
      // The sender address is HTML-escaped and defaults to empty before the placeholders are
      // filled into the page.
      placeholders.put("%defaultsenderaddress%", StringUtils.escapeHtml(ObjectUtil.defaultIfNull(MapUtil.getString(template, new String[]{"defaultsenderaddress"}), "")));
      StringUtils.replaceTokens(builder, placeholders, false);
      return builder;
   }
}
