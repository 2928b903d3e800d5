/*
 * Lists, copies, renames and deletes the org's web forms for portal sessions. A GET with no path
 * segment loads the org's forms through the webform service, maps each form to a transfer object
 * and then to a map, and returns them under "webforms". render turns that list into one list-item
 * pattern per form inside the page pattern. POST handles {id}/copy, which answers with the new
 * form's external id, and {id}/rename, which requires a non-blank name. DELETE removes the form
 * named by the first path segment. SecSignExceptions from the service are rethrown as
 * WorkflowExceptions.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.webforms.bo.WForm;

public class WebformHandler extends AbstractWorkflowPortfolioPreparer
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
      // The read permission is checked first; without it, the answer is 403.
      if (!hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates"))
         throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get webforms.", 403);

      Long userId = getUserId().getId();

      // Only the bare path loads data; a GET with path segments passes the permission check but
      // leaves responseData unchanged.
      if (getPathSegmentCount() == 0)
      {
         try
         {
            responseData = getWebforms(userId);
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("Could not fetch webforms: ", e);
         }
      }
   }

   @Override
   protected void doPost(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      Long orgId = getOrgId();
      Long userId = getUserId().getId();
      
      // Both POST actions need exactly two segments: the form's external id, then the action word
      // in any case. Any other POST path does nothing.
      if (getPathSegmentCount() == 2 && "copy".equalsIgnoreCase(getPathSegment(1))) 
      {
         String wFormExternalId = getPathSegment(0);
         
         try 
         {
            String newWFormExternalId = ServiceLocator.getInstance().getWebformService().getFormTemplate(wFormExternalId, userId, orgId);
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("newWFormExternalId", newWFormExternalId);
            responseData = jsonMap;
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("Could not copy webform: ", e);
         }
      }
      else if (getPathSegmentCount() == 2 && "rename".equalsIgnoreCase(getPathSegment(1)))
      {
         String wFormExternalId = getPathSegment(0);
         String newName = getParameter("name");
         
         // A null or blank name is rejected with 400 before the service is called.
         if (newName == null || newName.trim().isEmpty())
         {
            throw new WorkflowException("Name is required for rename operation.", 400);
         }
         
         try
         {
            // The trimmed name is stored, so "  Offer  " becomes "Offer". The answer is only
            // success true.
            ServiceLocator.getInstance().getWebformService().storeWebform(wFormExternalId, newName.trim(), userId, orgId);
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("success", true);
            responseData = jsonMap;
         }
         catch (SecSignException e)
         {
            throw new WorkflowException("Could not rename webform: ", e);
         }
      }
   }

   @Override
   protected void doDelete(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      if (!hasPermission("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate"))
         throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete webforms.", 403);

      Long orgId = getOrgId();
      Long userId = getUserId().getId();

      // With no path segment, or with a null first segment, DELETE does nothing after the
      // permission check.
      if (hasPathSegments())
      {
         String wFormExternalId = getPathSegment(0);
         if (wFormExternalId != null)
         {
            try
            {
               ServiceLocator.getInstance().getWebformService().deleteWebform(wFormExternalId, userId, orgId);
            }
            catch (SecSignException e)
            {
               throw new WorkflowException("Could not delete webform: ", e);
            }
         }
      }
   }

   private final Map<String, Object> getWebforms(Long userId) throws SecSignException, WorkflowException
   {
      // Load webforms
      List<WForm> webformList = ServiceLocator.getInstance().getWebformService().getForms(getOrgId());
      List<Map<String, Object>> jsonListWebforms = new ArrayList<>();
      for (final WForm wform : webformList)
      {
         // Each form is converted to a WebformTO and then to a plain map, so the JSON answer and
         // render work on the same field maps.
         WebformTO wformDto = WebformMapper.toTransferObject(wform);
         jsonListWebforms.add(WebformMapper.toMap(wformDto));
      }

      Map<String, Object> jsonMap = new HashMap<>();
      jsonMap.put("webforms", jsonListWebforms);

      return jsonMap;
   }

   @Override
   public StringBuilder render()
   {
      StringBuilder rows = new StringBuilder();
      List<Map<String, Object>> webforms = MapUtil.getList(responseData, "webforms");
      // A missing list renders as a page with no rows instead of failing.
      for (Map<String, Object> webform : webforms == null ? List.<Map<String, Object>>of() : webforms)
      {
         // The item pattern is loaded again for every row, because replaceTokens writes into the
         // builder it is given.
         rows.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_webform_listitem.html"), toPlaceholderMap(webform), true));
      }
      // The joined rows fill the %webform-list% token of the page pattern.
      return StringUtils.replaceTokens(loadPattern("pattern/pattern_webform.html"), Map.of("%webform-list%", rows));
   }
}
