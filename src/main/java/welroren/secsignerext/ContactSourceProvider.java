package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ContactSourceProvider {
    @Injected
    private WorkflowConfigService2 workflowService;
    @Injected
    private SettingsService settingsService;

    /**
     * Resolves the set of contact sources available for the given organisation,
     * removing the addressbook source when the user's
     * {@code suggest_contacts_from_contact_directories} setting is off.
     *
     * @param orgId  organisation ID, must not be null
     * @param userId user ID, must not be null
     * @return the filtered set of available EntityTypes
     * @throws WorkflowException
     */
    public Set<EntityType> getAvailableSources(@NotNull Long orgId,
                                               @NotNull Long userId) throws WorkflowException {
        // ADDRESSBOOK is removed from this set as returned, so the set must be modifiable.
        Set<EntityType> sources = this.workflowService.getContactSources(orgId);

        // The setting defaults to true, so the address book stays available unless the user has
        // turned it off.
        if (!this.settingsService.getBooleanSetting(
                SettingKeys.BooleanKey.suggest_contacts_from_contact_directories, userId, true)) {
            sources.remove(EntityType.ADDRESSBOOK);
        }

        return sources;
    }
}
