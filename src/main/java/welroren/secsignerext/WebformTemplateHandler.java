/*
 * Manages web form templates and their versions for portal sessions. GET dispatches on the path:
 * {id}/versions lists a template's versions, {id} loads one template, and the bare path lists all
 * of the org's templates. Each result passes through the service's buildTemplateData and
 * WebformTemplateMapper.toMap and is stored under its own key. POST handles {id}/publish and
 * {id}/rollback, both answering with the external id of a new draft. Any other POST builds a
 * template from the request parameters, then updates it if its external id exists for the org or
 * saves it as new. DELETE removes a template by its first path segment, and render lists whatever
 * template maps GET left under any of the three keys.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.webforms.bo.WFormTemplate;

public class WebformTemplateHandler extends AbstractWorkflowPortfolioPreparer
{

   @Override
   protected Set<Integer> getAllowedSessionTypes()
   {
      return PORTAL_SESSION_TYPES;
   }

   @Override
   protected void doGet(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      // GET needs the read permission, checked before dispatch; without it, the request fails with
      // 403.
      if (!hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates"))
         throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get webform templates.", 403);

      getOrgId();
      Long userId = getUserId().getId();

      // The two-segment versions case is tested first. More segments, or two segments not ending
      // in versions, leave responseData unchanged.
      if (getPathSegmentCount() == 2 && "versions".equalsIgnoreCase(getPathSegment(1)))
      {

         try
         {
            // Each case catches SecSignException and rethrows it with a message naming that case.
            responseData = listWebformTemplateVersions(getPathSegment(0), requestContext, con, userId);
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("Versions for the specified form could not be found: ", e);
         }
      }
      else if (getPathSegmentCount() == 1)
      {
         try
         {
            responseData = loadWebformTemplate(getPathSegment(0), requestContext, con, userId);
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("The webformTemplate with the specified ID could not be found: ", e);
         }
      }
      else if (getPathSegmentCount() == 0)
      {

         try
         {
            responseData = listWebformTemplates(requestContext, userId);
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("No webformTemplates could be found: ", e);
         }
      }
   }

   @Override
   protected void doPost(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      // Publish and rollback each return on success, so neither reaches the save path below.
      if (getPathSegmentCount() == 2 && "publish".equalsIgnoreCase(getPathSegment(1)))
      {
         String wFormTemplateExternalId = getPathSegment(0);
         Long orgId = getOrgId();
         Long userId = getUserId().getId();
         try
         {
            // Publishing answers with the new draft's external id under newdraftexternalid, the
            // same key that rollback uses.
            String newDraftExternalId = ServiceLocator.getInstance().getWebformTemplateService().publishTemplate(wFormTemplateExternalId, userId, orgId);
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("newdraftexternalid", newDraftExternalId);
            responseData = jsonMap;
            return;
         }
         catch (final SecSignException e)
         {
            throw new WorkflowException("The webformTemplate could not be published: ", e);
         }
      }
      if (getPathSegmentCount() == 2 && "rollback".equalsIgnoreCase(getPathSegment(1)))
      {
         String wFormTemplateExternalId = getPathSegment(0);
         Long orgId = getOrgId();
         Long userId = getUserId().getId();
         try
         {
            // A rollback is done by creating a new draft version from the given template id.
            String newDraftExternalId = ServiceLocator.getInstance().getWebformTemplateService()
                  .createDraftVersion(wFormTemplateExternalId, userId, orgId);

            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("newdraftexternalid", newDraftExternalId);
            responseData = jsonMap;
            return;
         }
         catch (final SecSignException e)
         {
            throw new WorkflowException("The rollback could not be performed: ", e);
         }
      }

      // Any other POST, whatever its path, is handled as a save of a template built from the
      // parameters.
      Map<String, Object> params = getParameters();
      // Only the parameter names are logged, not their values.
      Logger.info("Received request. Keys: " + params.keySet());

      // The external id comes from the built template; when it is null, the template is saved as
      // new.
      final WebformTemplateDto templateDto = WebformTemplateMapper.buildTemplate(params, getOrgId());
      String possibleExternalId = templateDto.getExternalId();

      Long orgId = getOrgId();
      Long userId = getUserId().getId();
      try
      {
         saveWebformTemplate(possibleExternalId, templateDto, orgId, userId);
      }
      catch (SecSignException e)
      {
         throw new WorkflowException("The webformTemplate could not be saved: ", e);
      }

   }

   private final void saveWebformTemplate(String organializationExternalId, final WebformTemplateDto templateDto, Long orgId, Long userId)
         throws SecSignException, WorkflowException
   {
      final WebformTemplateService srv = ServiceLocator.getInstance().getWebformTemplateService();

      // A template is updated only when an external id is given and the service reports that it
      // exists in this org. An unknown id falls back to saving a new template instead of failing.
      if (organializationExternalId != null && srv.templateExists(organializationExternalId, orgId))
         srv.updateTemplate(organializationExternalId, templateDto, userId, orgId);
      else
         srv.saveTemplate(templateDto, userId, orgId);
   }

   @Override
   protected void doDelete(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      if (!hasPermission("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate"))
         throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete a webform.", 403);

      WebformTemplateService srv = ServiceLocator.getInstance().getWebformTemplateService();
      Long orgId = getOrgId();
      Long userId = getUserId().getId();

      // With no path segment, or with a null first segment, nothing is deleted after the
      // permission check.
      if (hasPathSegments())
      {
         String organizationExternalId = getPathSegment(0);
         if (organizationExternalId != null)
         {
            try
            {
               srv.deleteTemplate(organizationExternalId, userId, orgId);
            }
            catch (SecSignException e)
            {
               throw new WorkflowException("The webformTemplate with specified ID could not be deleted: ", e);
            }
         }
      }
   }

   private final Map<String, Object> loadWebformTemplate(String wFormTemplateExternalId, final RequestContext requestContext, final Connection con,
         Long userId) throws SecSignException, WorkflowException
   {
      // Load webform template
      WebformTemplateService srv = ServiceLocator.getInstance().getWebformTemplateService();
      WebformTemplateDto templateData;
      // Load errors are rethrown here as WorkflowException with their own message, so they pass
      // through doGet's SecSignException catch for this case.
      try
      {
         WFormTemplate wFormTemplate = srv.getTemplate(wFormTemplateExternalId, getOrgId());
         templateData = srv.buildTemplateData(wFormTemplate, getOrgId());
      }
      catch (SecSignException e)
      {
         throw new WorkflowException("Could not fill webformTemplate with details", e);
      }

      Map<String, Object> jsonMap = new HashMap<>();
      // The single template is answered under webformtemplate, one of the three keys that render
      // reads.
      jsonMap.put("webformtemplate", WebformTemplateMapper.toMap(templateData));

      return jsonMap;
   }

   private final Map<String, Object> listWebformTemplateVersions(String wFormTemplateExternalId, final RequestContext requestContext, final Connection con,
         Long userId) throws SecSignException, WorkflowException
   {
      WebformTemplateService srv = ServiceLocator.getInstance().getWebformTemplateService();
      // Versions are read for the given id within the session's org.
      List<WFormTemplate> wFormTemplates = srv.getTemplateVersions(wFormTemplateExternalId, getOrgId());

      List<Map<String, Object>> jsonListWebformTemplates = new ArrayList<>();
      // Each version is built into full template data separately, with one buildTemplateData call
      // per version.
      for (final WFormTemplate template : wFormTemplates)
      {
         WebformTemplateDto templateData = srv.buildTemplateData(template, getOrgId());
         jsonListWebformTemplates.add(WebformTemplateMapper.toMap(templateData));
      }

      // return webform templates
      Map<String, Object> jsonMap = new HashMap<>();
      jsonMap.put("versions", jsonListWebformTemplates);

      return jsonMap;
   }

   private final Map<String, Object> listWebformTemplates(final RequestContext requestContext, Long userId) throws SecSignException, WorkflowException
   {
      WebformTemplateService srv = ServiceLocator.getInstance().getWebformTemplateService();
      // Templates are listed for the session's org only.
      List<WFormTemplate> wFormTemplateList = srv.getTemplates(getOrgId());
      List<Map<String, Object>> jsonListWebformTemplates = new ArrayList<>();
      for (final WFormTemplate template : wFormTemplateList)
      {
         // As with versions, every template is expanded through buildTemplateData before mapping,
         // so list entries carry the same fields as a single-template answer.
         WebformTemplateDto templateData = srv.buildTemplateData(template, getOrgId());
         jsonListWebformTemplates.add(WebformTemplateMapper.toMap(templateData));
      }

      // return webform templates
      Map<String, Object> jsonMap = new HashMap<>();
      jsonMap.put("webformtemplates", jsonListWebformTemplates);

      return jsonMap;
   }

   /** The page lists the templates of the answer: the org's, a web form's versions, or the one template asked for. */
   @Override
   public StringBuilder render()
   {
      StringBuilder rows = new StringBuilder();
      // Each GET case sets just one of these keys, so the loop renders whichever answer is
      // present; a missing key counts as an empty list.
      for (String key : new String[] { "webformtemplates", "versions", "webformtemplate" })
      {
         List<Map<String, Object>> templates = MapUtil.getList(responseData, key);
         for (Map<String, Object> template : templates == null ? List.<Map<String, Object>>of() : templates)
         {
            // The item pattern is loaded again for every row, because replaceTokens fills the
            // builder it is given.
            rows.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_webform_template_listitem.html"), toPlaceholderMap(template), true));
         }
      }
      // All rows, from whichever key was present, fill the %webformtemplate-list% token of the
      // page pattern.
      return StringUtils.replaceTokens(loadPattern("pattern/pattern_webform_template.html"), Map.of("%webformtemplate-list%", rows));
   }
}
