package welroren.secsignerext;

import welroren.user.bo.UserConfig;

/** Checks contact directories. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryChecker {

	@Injected
	private UserConfigDao userConfigDao;

	@Injected
	private WorkflowConfigService2 workflowConfigService;

	/** @return the data access for the UserConfig rows */
	public static AbstractDao<UserConfig> createBo() {
		return new EntityTypeDao<>(UserConfig::new);
	}

	/** @return whether the org's user configuration enables user contingents */
	public boolean areContingentsEnabled(Long orgId) throws ServiceException {
		try {
			UserConfig userConfig = userConfigDao.loadUserConfig(orgId);
			return userConfig != null && Boolean.TRUE.equals(userConfig.getEnableUserContngnt());
		} catch (WorkflowException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** @return the org's user configuration */
	public UserConfig getUserConfig(Long orgId) throws WorkflowException {
		return userConfigDao.loadUserConfig(orgId);
	}

	/** Stores the org's user configuration: inserts it if it is new, else updates it. */
	public void saveUserConfig(UserConfig userConfig, Long orgId) throws WorkflowException {
		userConfig.setOrgId(orgId);
		try {
			if (userConfig.getId() == null) {
				userConfigDao.insert(userConfig);
			} else {
				userConfigDao.update(userConfig);
			}
		} catch (SecSignException e) {
			throw new WorkflowException("The user configuration of org " + orgId + " could not be saved: " + e.getMessage(), 500, e);
		}
	}

	/** @return whether the org lets users search its contact directory (the address book source) */
	public boolean isContactDirectoryEnabled(Long orgId) {
		return workflowConfigService.getContactSources(orgId).contains(EntityType.ADDRESSBOOK);
	}
}
