/*
 * Serves the org's ID profile configuration to dashboard sessions. A GET with no path segment
 * returns the org's profile config. A GET with one segment names a user and returns the profile
 * config merged with the workflow config and its settings, after permission checks whenever that
 * user is not the logged-in one. More segments are rejected. POST without path segments passes the
 * request parameters to the service as an update and returns the stored result, and DELETE is not
 * allowed. Every branch reads config for getOrgId(); the named user matters only to the permission
 * check.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.WorkflowConf;

public class UserProfileConfigHandler extends LoginStepBase
{
   @Override
   protected Set<Integer> getAllowedSessionTypes()
   {
      return DASHBOARD_SESSION_TYPES;
   }

   @Override
   protected void doGet(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      if (getPathSegmentCount() == 1)
      {
         // responseData is replaced as a whole, not merged into.
         responseData = loadIdProfileConfigForUser(getPathSegment(0), requestContext, con);
      }
      else if (getPathSegmentCount() == 0)
      {
         responseData = loadIdProfileConfig(requestContext, con);
      }
      else
      {
         throw badRequest();
      }
   }

   @Override
   protected void doPost(final RequestContext requestContext, final Connection con)
         throws SQLException, ServiceException, WorkflowException
   {
      if (hasPathSegments())
      {
         throw badRequest();
      }
      responseData = updateIdProfileConfig(requestContext, con);
   }

   @Override
   protected void doDelete(final RequestContext requestContext, final Connection con)
         throws WorkflowException
   {
      throw methodNotAllowed();
   }

   // Load the id profile config of the current session
   private final Map<String, Object> loadIdProfileConfig(final RequestContext requestContext,
         final Connection con) throws WorkflowException, SQLException, ServiceException
   {
      // The read permission is checked before anything is loaded; without it the request fails
      // with 403.
      if (!hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration"))
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to get user profile configuration.", 403);
      final IdProfileConfigService srv = ServiceLocator.getInstance().getIdProfileConfigService();
      final IdProfileConf profile = srv.getConfig(getOrgId());
      // The config object is flattened into a map, which becomes the answer.
      return AbstractDao.toMap(profile);
   }
   
   // Load the id profile config of the given user
   private final Map<String, Object> loadIdProfileConfigForUser(final String userName,
         final RequestContext requestContext, final Connection con)
         throws WorkflowException, SQLException, ServiceException
   {
      // The user's own profile, with the login name compared ignoring case, needs no permission;
      // any other name goes through the checks below.
      if (!userName.equalsIgnoreCase(session.getLoginName()))
      {
         final UserStatusDao2 dao = new UserStatusDao2(requestContext, getDatabase());
         final SecSignID user = findSecSignId(userName, true, requestContext, con);
         // The named user's current status is loaded only for the service-worker rule below.
         // Long.equals returns false for a null status type, so a missing type denies that route
         // without failing.
         final UserStatus s = dao.findCurrentStatus(con, user.getUserIdId());
         // identification service workers may read the profile of users with status type 7
         boolean serviceWorkerAllowed = ServiceLocator.getInstance().getPermissionChecker().hasRole(
               UserRole2.IDENT_SERVICE_WORKER) && Long.valueOf(7L).equals(s.getUserStatusTypeId());
         // Another user's profile is readable with the read permission together with the
         // tenant-admin role, or through the service-worker rule; any other caller gets 403.
         if (!(hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration")
               && ServiceLocator.getInstance().getPermissionChecker().hasRole(UserRole2.TENANT_ADMIN)) && !serviceWorkerAllowed)
            throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to get user profile configuration.", 403);
      }
      
      final Long orgId = getOrgId();
      final IdProfileConf idProfile = ServiceLocator.getInstance().getIdProfileConfigService().getConfig(orgId);
      final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(orgId);
      // Profile fields and workflow fields are merged into one map.
      final Map<String, Object> res = MapUtil.merge(AbstractDao.toMap(idProfile), AbstractDao.toMap(workflowConf));
      // The workflow settings are put last, so a setting whose key matches a field name overwrites
      // that field in the answer.
      res.putAll(workflowConf.getSettings());
      return res;
   }

   // Update the id profile config of the current user
   private final Map<String, Object> updateIdProfileConfig(final RequestContext requestContext, final Connection con)
         throws WorkflowException, SQLException, ServiceException
   {
      // Updating needs its own permission, separate from the read permission.
      if (!hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration"))
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to update user profile configuration.", 403);
      Logger.info("Update idprofile configuration.");
      final Long userId = getUserId().getId();
      final Map<String, Object> params = getParameters();
      // The raw request parameters go to the service unchanged, together with the org and the
      // acting user's id, and the returned config becomes the answer.
      final IdProfileConf updatedConfig = ServiceLocator.getInstance().getIdProfileConfigService().updateConfig(
            params, getOrgId(), userId);
      return AbstractDao.toMap(updatedConfig);
   }
}
