package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

/**
 * -------------------------------------------------------------------------
 *
 * SignatureConfigService provides methods to access the workflow configuration of the signature configuration.
 *
 * -------------------------------------------------------------------------
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignatureConfigService {

  @Injected private Connection conn;
  @Injected private WorkflowConfigService2 workflowConfigService2;
  @Injected private OrgConfigService orgConfigService;

  /**
   * Saves the given workflow configuration.
   *
   * @param config The object to handle the workflow settings of the signature module in portal. Must not be <code>null</code>.
   * @param orgId The id of the organization. Must not be <code>null</code>.
   * @throws WorkflowException When there was a technical || logical problem.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public void saveConfig(@NotNull final WorkflowConf config, @NotNull final Long orgId)
      throws WorkflowException, SQLException, ServiceException {
    // The whole config goes through orgConfigService under REMOTE_SIG_SIGNATURE_CONFIG.
    // saveSetting and removeConfig call workflowConfigService2 directly instead.
    orgConfigService.updateOrgConfig(orgId, ConfigType.REMOTE_SIG_SIGNATURE_CONFIG, config, conn);
  }

  /**
   * Saves a single workflow setting.
   *
   * @param settingName The name of the setting to store. Must not be <code>null</code>.
   * @param value The value of the setting to store. Can be <code>null</code>.
   * @param orgId The id of the organization. Must not be <code>null</code>.
   * @throws WorkflowException When there was a technical || logical problem.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public void saveSetting(@NotNull final String settingName, final String value, @NotNull Long orgId)
      throws WorkflowException, SQLException, ServiceException {
    // The config type is fixed here, so callers can only write settings of the signature config.
    workflowConfigService2.saveSetting(settingName, value, ConfigType.REMOTE_SIG_SIGNATURE_CONFIG, orgId);
  }

  /**
   * Removes the workflow configuration for signature module in portal from the database.
   *
   * @param orgId The org id to remove the configuration for. Must not be <code>null</code>.
   * @throws ServiceException When there was a problem with the service or db connection.
   * @throws SQLException When there was a problem with the service or db connection.
   */
  public void removeConfig(@NotNull final Long orgId)
      throws ServiceException, SQLException {
    // Only the org id is passed, with no config type, so the config type this removes is left to
    // workflowConfigService2.
    workflowConfigService2.removeConfig(orgId);
  }

  /**
   * Loads the workflow configuration for signature in portal ({@link ConfigType#REMOTE_SIG_SIGNATURE_CONFIG}) for the given organization.
   *
   * @param orgId The id of the organization.  Must not be <code>null</code>.
   * @return The loaded workflow configuration.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public WorkflowConf loadConfig(@NotNull final Long orgId)
      throws SQLException, ServiceException {
    // The loader gets its org id from the wrapper handed in by getConfigValue, not from orgId
    // directly.
    return orgConfigService.getConfigValue(orgId, ConfigType.REMOTE_SIG_SIGNATURE_CONFIG, 
    orgIdWrapper -> workflowConfigService2.getWorkflowConf(orgIdWrapper.getOrgId()), conn);
  }

  /**
   * Loads a single workflow setting from the configuration object for the given organization.
   *
   * @param settingName The name of the setting to be retrieved. Must not be <code>null</code>.
   * @param orgId        The id of the organization. Must not be <code>null</code>.
   * @return The value of the setting. Can be <code>null</code>.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public String getSetting(@NotNull final String settingName, @NotNull final Long orgId)
      throws ServiceException {
    // There is no try/catch here because this callback lets no checked exception escape.
    return orgConfigService.getStringValue(orgId, ConfigType.REMOTE_SIG_SIGNATURE_CONFIG, 
    orgIdWrapper -> workflowConfigService2.getSetting(settingName, orgIdWrapper.getOrgId()), conn);
  }

  /**
   * Loads the selected option for anonymizing document names during remote signing process.
   *
   * @param orgId The id of the organization. Must not be <code>null</code>.
   * @return The selected option.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public DocumentNameType getDocumentNameType(@NotNull final Long orgId) throws ServiceException {
    // An unset setting reaches fromValue as null; the resulting option is whatever fromValue
    // returns for null.
    String documentNameValue = getSetting("signme_anonymize_document_names", orgId);
    return DocumentNameType.fromValue(documentNameValue);
  }

}
