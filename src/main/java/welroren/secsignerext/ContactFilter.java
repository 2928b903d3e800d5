/*
 * Runs contact and group searches through the injected user search service. When the organisation
 * has filtering turned on and an object id is given, it keeps only the entries that the access
 * checker admits for that object. Each public search has the same shape: it fetches a map keyed by
 * user or group key, then either returns that map unchanged or copies the admitted entries into a
 * new HashMap. listContacts also chooses which group sources to query, based on the organisation's
 * workflow configuration and contact directory state. The instance is request-scoped, and its
 * collaborators, including the JDBC connection, are injected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ContactFilter {
    @Injected
    private WorkflowConfigService2 configService;
    @Injected
    private UserSearchService contactRepository;
    @Injected
    private WorkflowAccessChecker contactAccessChecker;
    @Injected
    private ServerConfig sessionContext;
    @Injected
    private ContactDirectoryChecker contactDirectoryChecker;
    @Injected
    private Connection connection;

    /**
     * Supplies the organisation id for every filter switch, access check and configuration lookup
     * below. It is read from the injected server config's getPort value on each call and is not
     * cached.
     */
    private Long getOrgId() {
        return sessionContext.getPort();
    }

    public Map<String, Map<String, Object>> filterContacts(String term, Integer objectId, String lang, Set<EntityType> allowedSources) throws ServiceException {
        Map<String, Map<String, Object>> results = this.contactRepository.searchUsers(term, lang, allowedSources);
        // Filtering needs both the org-level switch and a non-null objectId. If either is missing,
        // the repository map is returned as the same instance, so callers see every match.
        if (this.configService.isFilterEnabled(getOrgId()) && objectId!= null) {
            Map<String, Map<String, Object>> filteredResults = new HashMap<>();
            results.forEach((userId, userData) -> {
                        // Checks each user against the object, re-reading getOrgId for every
                        // entry. Entries that fail are dropped silently, so a search finding 10
                        // users of which 3 pass yields a 3-entry map.
                        if (contactAccessChecker.checkUserDataAccess(objectId, userId, getOrgId())) {
                            filteredResults.put(userId, userData);
                        }
                    }
            );
            return filteredResults;
        }
        return results;
    }

    public Map<String, Map<String, Object>> listContacts(
            String term, Integer objectId,
            String lang, Set<EntityType> allowedSources) throws SQLException, ServiceException {

        this.contactRepository.searchLocalGroups(term, lang, allowedSources);
        WorkflowConf conf = this.configService.getWorkflowConf(this.getOrgId());
        boolean showPublicGroups = conf.getAllowPermalink();
        boolean contactDirGroups = conf.getSettingBoolean("allowcontactdirgroups");

        // When the contact directory is on for the org and the org is not a tenant, personal
        // groups are never offered, whatever the permalink flag says.
        boolean isContactDirEnabledAndNotTenant =
                contactDirectoryChecker.isContactDirectoryEnabled( this.getOrgId() ) && !OrgManager.isTenant( this.getOrgId(), this.connection);

        // In this branch the allowcontactdirgroups setting alone decides. If it is false, the
        // result is an immutable empty map, so callers must not add to it.
        if( isContactDirEnabledAndNotTenant)
           return contactDirGroups  ? this.getContactDirGroupContacts( term, objectId, lang, allowedSources): Collections.emptyMap();
        else {
            // Otherwise both sources are merged into one mutable map; if both flags are off, the
            // map stays empty.
            Map<String, Map<String, Object>> combined = new HashMap<>();
            if (showPublicGroups)
                combined.putAll(getPersonalContacts(term, objectId, lang, allowedSources));

            // Directory groups are added second, so a key present in both sources ends up with the
            // directory group's data.
            if (contactDirGroups)
                combined.putAll(getContactDirGroupContacts(term, objectId, lang, allowedSources));

            return combined;
        }
    }

    /**
     * Uses the same filter rule as filterContacts, but runs over the groups from searchAllGroups
     * and checks each group key with checkGroupDataAccess.
     */
    private final Map<String, Map<String, Object>> getPersonalContacts(String term, Integer objectId, String lang, Set<EntityType> allowedSources) throws ServiceException {
        Map<String, Map<String, Object>> results = this.contactRepository.searchAllGroups(term, lang, allowedSources);
        if (this.configService.isFilterEnabled(getOrgId()) && objectId != null) {
            Map<String, Map<String, Object>> filteredResults = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : results.entrySet()) {
                String groupKey = entry.getKey();
                if (this.contactAccessChecker.checkGroupDataAccess( objectId, groupKey, this.getOrgId())) {
                    filteredResults.put(groupKey, entry.getValue());
                }
            }
            return filteredResults;
        } else {
            return results;
        }
    }

    private final Map<String, Map<String, Object>> getContactDirGroupContacts(String term, Integer objectId, String lang, Set<EntityType> allowedSources) {

        Map<String, Map<String, Object>> results = this.contactRepository.searchContactDirectoryGroups(term, lang, allowedSources);
        if (this.configService.isFilterEnabled(getOrgId()) && objectId != null) {
            Map<String, Map<String, Object>> filteredResults = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : results.entrySet()) {
                // Access is decided by the contactdirgroupid value inside each entry, not by the
                // map key, although an admitted entry is stored under its original key.
                Long groupId = ((MapUtil.getLong(entry.getValue(), "contactdirgroupid")));
                // Only the first component of the checker's result decides whether the entry is
                // kept.
                if (this.contactAccessChecker.checkContactDirectoryGroupAccess(objectId, groupId, this.getOrgId()).getFirst()) {
                    filteredResults.put(entry.getKey(), entry.getValue());
                }
            }

            return filteredResults;
        } else {
            return results;
        }
    }



    /**
     * Searches external groups and, when filtering applies, checks each group key with
     * checkGroupDataAccess.
     */
    public Map<String, Map<String, Object>> filterDirectoryContacts(String term, Integer objectId, String lang) {
        Map<String, Map<String, Object>> results = this.contactRepository.searchExternalGroups(term, lang);
        if (this.configService.isFilterEnabled(getOrgId()) && objectId != null) {
            Map<String, Map<String, Object>> filteredResults = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : results.entrySet()) {
                if (this.contactAccessChecker.checkGroupDataAccess( objectId, entry.getKey(), this.getOrgId())) {
                    filteredResults.put(entry.getKey(), entry.getValue());
                }
            }
            return filteredResults;
        } else {
            return results;
        }
    }

    /**
     * Runs an LDAP prefix search for users, then applies the same per-user access check as
     * filterContacts.
     */
    public Map<String, Map<String, Object>> filterOtherContacts(String query, Integer objectId, String lang) {
        Map<String, Map<String, Object>> results = this.contactRepository.searchLdapUsersByPrefix(query, lang);
        if (this.configService.isFilterEnabled(getOrgId()) && objectId != null) {
            Map<String, Map<String, Object>> filteredMap = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : results.entrySet()) {
                if (this.contactAccessChecker.checkUserDataAccess( objectId, entry.getKey(), this.getOrgId())) {
                    filteredMap.put(entry.getKey(), entry.getValue());
                }
            }
            return filteredMap;
        } else {
            return results;
        }
    }

    /**
     * No access filtering is applied here; the repository result is passed straight through.
     */
    public Map<String, Map<String, Object>> getAllContacts(String query, String lang, Set<EntityType> allowedSources) throws ServiceException {
        return contactRepository.searchExternalUsers(query, lang, allowedSources);
    }

    public Map<String, Object> findContactEntry(String key, Map<String, Map<String, Object>> map) {
        return this.contactRepository.orderResults(key, map);
    }

}
