/*
 * Drives the terms-of-service confirmation step of a login. GET gathers the org's TOS link and
 * version, a test-environment flag and a redirect target into responseData, and render fills the
 * confirmation page pattern from those entries. POST to the confirmtos path stores the org's
 * current TOS version as confirmed by the session's SecSign ID. The static needsTosConfirmation
 * decides whether a user must see this step at all, comparing the org's TOS version first with the
 * passed SecSign ID and then with a freshly loaded one. render reads only keys that doGet writes,
 * so it relies on doGet having run in the same request.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserConfig;

public class TosConfirmationHandler extends LoginStepBase
{
   @Override
   protected Set<Integer> getAllowedSessionTypes()
   {
      // Only login session types may reach this step.
      return LOGIN_SESSION_TYPES;
   }

   @Override
   protected void doGet(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      final UserConfig userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId());
      responseData.put("tos_version", userConfig.getTosVersion());
      responseData.put("tos_url", userConfig.getTosUrl());
      // The test-environment flag is read for the org carried by the user id when there is one,
      // otherwise for the request's org; the TOS config above is always loaded for getOrgId().
      Long orgId = getOrgId();
      if (getUserId() != null && getUserId().getOrgId() != null)
         orgId = getUserId().getOrgId();

      DashboardSettings settings = ServiceLocator.getInstance().resolve(DashboardSettingsService.class).loadSettings(orgId);
      responseData.put("is_test_env", Boolean.valueOf(settings.isTestEnv()));

      // A blank redirect falls back to "/", so the page gets a non-blank target to continue to.
      if (StringUtils.isNotBlank(getRedirect()))
      {
         responseData.put("redirect", getRedirect());
      }
      else
         responseData.put("redirect", "/");
   }

   @Override
   protected void doPost(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      // Only a POST whose first path segment is confirmtos, in any case, writes anything; any
      // other POST returns without error and changes nothing.
      if (hasPathSegments() && "confirmtos".equalsIgnoreCase(getPathSegment(0)))
      {
         // Both checks fail fast with a NullPointerException before any write, because the
         // confirmation is stored against the session's SecSign ID.
         Objects.requireNonNull(session, "Can't confirm TOS, session is null");
         Objects.requireNonNull(session.getSecSignId(), "Can't confirm TOS, logged in SecSign ID is null");
         final UserConfig userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(getOrgId());

         // Stores the version from the same org config that doGet shows, so a later
         // needsTosConfirmation finds it matching and skips the step.
         DaoFactory.getDao(SecSignIdLookup.class).saveTosConfirmation(session.getSecSignId().getUserId(), userConfig.getTosVersion(), con);
         Logger.info("The user " + session.getSecSignId().getName() + " confirmed TOS version " + userConfig.getTosVersion());
      }
   }

   @Override
   protected void doDelete(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      throw methodNotAllowed();
   }

   @Override
   public StringBuilder render()
   {
      StringBuilder sb = loadPattern("pattern/pattern_user_confirmation.html");
      final Map<String, String> att = new HashMap<String, String>();

      att.put("%tos_url%", (String) responseData.get("tos_url"));
      att.put("%is_test_env%", ((Boolean) responseData.get("is_test_env")).toString());
      att.put("%redirect%", (String) responseData.get("redirect"));   
      StringUtils.replaceTokens(sb, att);
      return sb;
   }

   @Override
   public PatternPage createPage(final Connection con)
   {
      BasePage page = (BasePage) super.createPage(con);
      // Marks the page built by the base class as a confirmation page.
      page.setConfirmationRequired(true);
      return page;
   }

   public static boolean needsTosConfirmation(final SecSignID secSignId, Connection con) throws WorkflowException
   {
      Objects.requireNonNull(secSignId, "Can't confirm if the logged in user needs to confirm data because the secsign id is null");
      Objects.requireNonNull(secSignId.getOrgId(), "Can't confirm if the logged in user needs to confirm data because the org id is null");
      
      String tosVersion = null;
      try
      {
         // Objects.toString with a null default keeps a missing TOS version as null, and a null
         // version means no confirmation is needed.
         tosVersion = Objects.toString(ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(secSignId.getOrgId()).getTosVersion(), null);
      }
      catch (RestException e)
      {
         // A RestException from loading the config becomes a WorkflowException with status 500.
         throw new WorkflowException("Can't get the TOS version for org " + secSignId.getOrgId(), 500, e);
      }

      // A quick first check against the version held by the passed object; the comparison ignores
      // case, so a stored "v2" matches a configured "V2".
      boolean needsTosConfirmation = tosVersion != null && !tosVersion.toLowerCase().equalsIgnoreCase(secSignId.getConfirmedTosVersion());

      if (needsTosConfirmation)
      {
         // re-read the SecSign ID to check against the stored confirmation
         final SecSignID sId = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(secSignId.getName(), secSignId.getOrgId(), true, false);
         // The freshly loaded ID decides the result: if the passed object was stale and the user
         // has confirmed since, the result turns to false and nothing is logged.
         needsTosConfirmation = !tosVersion.toLowerCase().equalsIgnoreCase(sId.getConfirmedTosVersion());
         if (needsTosConfirmation)
            Logger.info(sId.getName() + " needs to confirm the TOS of the server in version " + tosVersion + ". The user has currently confirmed version "
                  + sId.getConfirmedTosVersion() + " on " + sId.getConfirmedTosDate() + ".");
      }

      return needsTosConfirmation;
   }
}
