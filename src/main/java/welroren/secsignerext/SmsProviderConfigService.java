/*
 * Reads, saves, deletes and seeds an organization's SMS provider settings through the injected org
 * config store, with every call using the same injected connection. Saving marks each null token,
 * key, secret or sender field as a column to set to NULL, so clearing a value in the object also
 * clears it in storage. importSmsSettings builds a new config from the server settings only when
 * the config table has no rows yet, then stores it through the same save path.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmsProviderConfigService {
	
	private @Injected RequestContext configManager;
	private @Injected Connection connection;
	private @Injected OrgConfigService configStore;
	
	private final SmsProviderConfigDto getConfigDao(){
		// Casts the repository registered for SmsProvConfig to the DTO type, so importSmsSettings
		// can count its rows on the shared connection.
		return (SmsProviderConfigDto) OrgConfigService.repositoryOf(SmsProvConfig.class);
	}
	
	public SmsProvConfig getSmsProviderConfig(@NotNull Long orgId)
			throws SQLException, ServiceException {
		
		return (SmsProvConfig) configStore.getConfigByOrg(orgId, ConfigType.SMS_PROVIDER_CONFIG, connection);
	}
	
	public void saveSmsProviderConfig(@NotNull SmsProvConfig smsProviderConfig, @NotNull Long orgId)
			throws WorkflowException, SQLException, ServiceException {
		
		// set null fields for updates which shall be set to NULL
		if(smsProviderConfig.getWebSmsAccessToken() == null)
			smsProviderConfig.setNullColumns("webSmsAccessToken");
		if(smsProviderConfig.getNexmoApiKey() == null)
			smsProviderConfig.setNullColumns("nexmoApiKey");
		if(smsProviderConfig.getNexmoReqSigSecret() == null)
			smsProviderConfig.setNullColumns("nexmoReqSigSecret");
		if(smsProviderConfig.getSenderNameOrNmbr() == null)
			smsProviderConfig.setNullColumns("senderNameOrNmbr");
	
		configStore.updateOrgConfig(orgId, ConfigType.SMS_PROVIDER_CONFIG, smsProviderConfig, connection);
	}

	/**
	 * Returns the configured default sender address, or null in case of any errors.
	 *
	 * @return Default sender address, or null, if not configured/readable.
	 */
	public String getDefaultSender(@NotNull Long orgId) {
		// Any exception is logged and turned into null. This includes a NullPointerException when
		// the store returns no config, so callers get the same result for "not configured" and
		// "not readable".
		try {
			final SmsProvConfig smsProviderConfig  = this.getSmsProviderConfig(orgId);
			if(smsProviderConfig.getSenderNameOrNmbr() == null) {
				return null;
			} else {
				return smsProviderConfig.getSenderNameOrNmbr();
			}
		} catch(Exception e) {
			Logger.error(e, "Can't get SMS Provider Config to read default sender");
			return null;
		}
	}

	public long deleteAllForOrg(@NotNull Long orgId) throws ServiceException, SQLException {
		return configStore.deleteAllForOrg(orgId, ConfigType.SMS_PROVIDER_CONFIG, connection);
	}
	
	public void importSmsSettings() throws SQLException, ServiceException, WorkflowException{
		// Any existing row, for any organization, stops the import, so it runs at most once per
		// empty table.
		if(getConfigDao().count(connection) > 0){
			return; // Only import settings if the config table is empty.
		}
		Long orgId = configManager.lookUpOrganizationId(null, connection);
		ServerSettings serverSettings = configManager.getServerSettings();
		Logger.info("Importing SMS Provider Settings from the properties to the DB.");
		SmsProvConfig sec = new SmsProvConfig();
		sec.setOrgId(orgId);
		sec.setWebSmsAccessToken(serverSettings.getWebSmsAccessToken());
		sec.setNexmoApiKey(serverSettings.getNexmoApiKey());
		sec.setNexmoReqSigSecret(serverSettings.getNexmoReqSigSecret());
		sec.setSenderNameOrNmbr(serverSettings.getSmsSenderNameOrNmbr());
		
		// Reuses saveSmsProviderConfig, so every property missing from the server settings is
		// stored as a NULL column rather than left unset.
		this.saveSmsProviderConfig(sec, orgId);
	}
}
