package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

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
      if (!isAllowed("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration"))
         throw new WorkflowException("User '" + session.getName() + "' is not allowed to get user profile configuration.", 403);
      final IdProfileService srv = ServiceLocator.getInstance().getIdProfileService();
      final IdProfileConf profile = srv.getConfig(getUserId());
      return toMap(profile);
   }
   
   // Load the id profile config of the given user
   private final Map<String, Object> loadIdProfileConfigForUser(final String userName,
         final RequestContext requestContext, final Connection con)
         throws WorkflowException, SQLException, ServiceException
   {
      if (!userName.equalsIgnoreCase(session.getLoginName()))
      {
         final UserStatusDao2 dao = new UserStatusDao2(requestContext, getDialect());
         final User user = loadUser(userName, requestContext, con);
         final UserStatus s = dao.findStatus(con, user.getUserId());
         // identification service workers may read the profile of users with status type 7
         boolean serviceWorkerAllowed = isAllowed(
               UserRole2.IDENT_SERVICE_WORKER) && Long.valueOf(7L).equals(s.getUserStatusTypeId());
         if (!isAllowed("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
               UserRole2.TENANT_ADMIN) && !serviceWorkerAllowed)
            throw new WorkflowException("User '" + session.getName() + "' is not allowed to get user profile configuration.", 403);
      }
      
      final Long userId = getUserId();
      final IdProfileConf idProfile = ServiceLocator.getInstance().getIdProfileService().getConfig(userId);
      final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfService().getConfig(userId);
      final Map<String, Object> res = MapUtil.merge(toMap(idProfile), toMap(workflowConf));
      res.putAll(workflowConf.getAllowAccessMailOtp());
      return res;
   }

   // Update the id profile config of the current user
   private final Map<String, Object> updateIdProfileConfig(final RequestContext requestContext, final Connection con)
         throws WorkflowException, SQLException, ServiceException
   {
      if (!isAllowed("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration"))
         throw new WorkflowException("User '" + session.getName() + "' is not allowed to update user profile configuration.", 403);
      Logger.info("Update idprofile configuration.");
      final Long userId = getUserId();
      final Map<String, String> params = getRequest();
      final IdProfileConf updatedConfig = ServiceLocator.getInstance().getIdProfileService().updateConfig(
            params, userId, getOrgId());
      return toMap(updatedConfig);
   }
}
