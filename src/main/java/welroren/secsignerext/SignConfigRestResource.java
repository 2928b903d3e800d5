/*
 * Handles REST calls for the organization's sign configurations and leaves storage and conversion
 * to the SealSignConfigService obtained from the ServiceLocator. GET lists configurations,
 * optionally filtered by use type, or returns the one whose id is in the first path segment. POST
 * creates a configuration from the request parameters, or updates the one with that id. DELETE
 * removes the ids named in the first segment. Each action checks its own permission and stores its
 * result in responseData, and render picks a template by whether a path segment is present.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.SignConfig;

public class SignConfigRestResource extends LoginStepBase
{
  /**
   * The service is fetched from the ServiceLocator on every call rather than held in a field.
   */
  private final SealSignConfigService getSignConfigService() throws WorkflowException
  {
    return ServiceLocator.getInstance().getSealSignConfigService();
  }
  
  @Override
  protected void doGet(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, WorkflowException
  {
    if (hasPathSegments()) {
      responseData = getSignConfigDetails(getPathSegmentAsLong(0));
    } else {
      responseData = getSignConfigList();
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected void doPost(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, WorkflowException
  {
    if (hasPathSegments()) {
      // An update returns the re-read details, so the caller also needs the getSignConfigDetails
      // permission.
      responseData = updateSignConfig(getPathSegmentAsLong(0));
    } else {
      responseData = createSignConfig();
    }
  }
  
  @Override
  protected void doDelete(final RequestContext ctx, final Connection con) throws WorkflowException, ServiceException, SQLException
  {
    if (hasPathSegments()) {
      // The ids come from the first segment, and DELETE without any segment is refused.
      deleteSignConfigs(getIdsFromPath(0).toArray(new Long[0]));
    } else {
      throw unknownEndpoint();
    }
  }
  
  private final Map<String, Object> updateSignConfig(final Long signConfigId) throws WorkflowException, ServiceException, SQLException
  {
    requirePermission("welroren.secsignid.rest.v1.SignConfig.updateSignConfig");
    
    Logger.info("Updating the sign configuration with ID " + signConfigId + ".");
    
    final SignConfig config = readSignConfig(true);
    // readSignConfig validates before the service is called, so invalid data fails with a 400
    // before any update call.
    getSignConfigService().updateSignConfig(signConfigId, getOrgId(), config);
    
    return getSignConfigDetails(signConfigId);
  }
  
  private final Map<String, Object> createSignConfig() throws WorkflowException, SQLException, ServiceException
  {
    requirePermission("welroren.secsignid.rest.v1.SignConfig.createSignConfig");
    
    final SignConfig config = readSignConfig(false);
    
    Logger.info("Creating the sign config '" + config.getName() + "'.");
    try {
      getSignConfigService().createSignConfig(config, getOrgId());
    } catch (Exception e) {
      // Any failure from the service becomes a 400 that carries the failure's message.
      throw new WorkflowException("sign configuration could not be created: " + e.getMessage(), 400, e);
    }
    
    // Returns the map of the submitted config, without the visibleintenantname entry that the
    // details view adds.
    return getSignConfigService().configToMap(config);
  }
  
  private final void deleteSignConfigs(final Long[] signConfigs) throws WorkflowException, ServiceException, SQLException 
  {
    requirePermission("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig");
    
    // A null array passes the permission check and deletes nothing.
    if (signConfigs == null) {
      return;
    }
    
    // Ids are deleted one at a time, and an exception on one id stops the loop after the earlier
    // ids have already been handed to the service.
    for (Long signConfigId : signConfigs) {
      Logger.info("Deleting sign configuration " + signConfigId + ".");
        getSignConfigService().deleteSignConfig(signConfigId, getOrgId());
    }
  }
  
  private final Map<String, Object> getSignConfigDetails(Long signConfigId) throws WorkflowException, SQLException, ServiceException
  {
    requirePermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails");
    
    // Only a single id segment is accepted, so a path such as /5/x gives unknownEndpoint after the
    // permission check.
    if (getPathSegmentCount() > 1) {
      throw unknownEndpoint();
    }
    
      SignConfig config;
      try {
        config = getSignConfigService().getSignConfigById(signConfigId, getOrgId());
      } catch (Exception e) {
        // Any lookup failure, not just a missing id, is reported as a 404.
        throw new WorkflowException("SignConfig with ID " + signConfigId + " could not be found", 404, e);
      }
      // Adds the localized tenant-visibility name in the request language to the service's map.
      return MapUtil.withEntry(getSignConfigService().configToMap(config), 
          "visibleintenantname", TenantVisibilityBL.describeLocalized(config.getTenantVisibilityId(), getLanguage(), getOrgId()));
  }
  
  private final Map<String, Object> getSignConfigList() throws SQLException, ServiceException, WorkflowException
  {
    requirePermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigList");
    
    final Map<String, Object> map = new HashMap<>();
    final SealSignConfigService service = getSignConfigService();
    
    SealConfigUserType signConfigUsertype = null;
    // The use-type filter is optional. Without it, or when getIntParameter returns null, null is
    // passed to the service.
    if (hasParameter("usetype")) {
      final Integer signConfigUsertypeId = getIntParameter("usetype");
      if (signConfigUsertypeId != null) {
        signConfigUsertype = SealConfigUserType.fromCode(signConfigUsertypeId);
      }
    }
    
    final List<SignConfig> configs = service.getSignConfigsByUseType(signConfigUsertype, getOrgId());
    
    Map<String, Object> configMap;
    for (Iterator<SignConfig> it = configs.iterator(); it.hasNext();) {
      final SignConfig config = it.next();
      configMap = service.configToMap(config);
      map.put(String.valueOf(config.getId()), configMap);
    }
    
    return map;
  }
  
  private final SignConfig readSignConfig(final boolean update) throws WorkflowException
  {
    final Map<String, Object> parameters = getParameters();
    
    SignConfig config;
    try {
      config = getSignConfigService().toSignConfig(parameters, getOrgId());
    } catch (NumberFormatException | ValidationException e) {
      throw new WorkflowException("Could not create sign configuration from request data: " + e.getMessage(), 400, e);
    }
    // The creator is set to the current user on updates as well as on creation.
    config.setCreatedBy(getUserId().getId());
    
    // Verifying if the provided data is plausible
    if (!config.isValid())
    {
      throw new WorkflowException("The set values of the sign configuration are not plausible.", 400);
    }
    
    return config;
  }
  
  @Override
  public StringBuilder render()
  {
    // With an id segment, the details pattern follows the dialog pattern. Without one, the dialog
    // is followed by a details list built from responseData.
    if (hasPathSegments()) {
      return renderSignConfigDetails();
    } else {
      return renderSignConfigDialog();
    }
  }
  
  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return DASHBOARD_SESSION_TYPES;
  }
  
  private final StringBuilder renderSignConfigDialog()
  {
    final StringBuilder template = loadPattern("pattern/pattern_signconfig_dialog_create_update.html");
    return template.append(PatternRenderer.buildDetailsList(this, responseData, "signconfig", true));
  }
  
  private final StringBuilder renderSignConfigDetails()
  {
    final StringBuilder template = loadPattern("pattern/pattern_signconfig_dialog_create_update.html");
    template.append(loadPattern("pattern/pattern_signconfig_details.html"));

    StringUtils.appendBlock(template, toText(responseData));
    return template;
  }
}
