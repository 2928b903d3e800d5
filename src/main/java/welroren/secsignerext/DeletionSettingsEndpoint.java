/*
 * Reads and saves an organisation's deletion settings; GET and POST both require two delete
 * permissions and accept no path segments. The settings come from two stores: the workflow config
 * holds the keys listed by InvalidationPolicy, and the organisation's user config holds a deletion
 * type id and a set of flags. Loading puts the flags in a "deletionSettings" map within
 * responseData and the type id at its top level. Saving reads them back under the same parameter
 * names.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

public class DeletionSettingsEndpoint extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Both permissions are needed; missing either one ends the request with a ServiceException
        // before the path is checked.
        if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId") || !hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
            throw new ServiceException("Error while processing GET request: 80010030");
        }
        if (hasPathSegments()) throw unknownEndpoint();
        loadDeletionSettings();
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws WorkflowException, ServiceException, SQLException {
        if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId") || !hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
            throw new ServiceException("Error while processing POST request: 80010030");
        }
        if (hasPathSegments()) throw unknownEndpoint();
        saveDeletionSettings();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    /**
     * Workflow settings are written one key at a time, and only for keys present in the body; each
     * is stored as its string form and logged, and body keys outside InvalidationPolicy.getKeys()
     * are ignored.
     */
    private final void saveDeletionSettings() throws WorkflowException, SQLException, ServiceException {
        final Map<String, Object> body = getParameters();

        final WorkflowConfigService2 wfService = ServiceLocator.getInstance().getWorkflowConfigService();
        for (String key : InvalidationPolicy.getKeys()) {
            if (body.containsKey(key)) {
                final String value = body.get(key).toString();
                wfService.setSetting(key, value, getOrgId());
                Logger.info("Updating deletion setting " + key + " to " + value + " for org " + getOrgId() + ".");
            }
        }

        final ContactDirectoryChecker service = ServiceLocator.getInstance().getContactDirectoryChecker();
        final UserConfig userConfig = service.getUserConfig(getOrgId());
        Long secSignIdDelTypeId = getLongParameter("secsigniddeltypeid");
        // A missing type id is saved as 2.
        if (secSignIdDelTypeId == null) secSignIdDelTypeId = 2L;
        userConfig.setSecSignIdDelTypeId(secSignIdDelTypeId);
        // Boolean.valueOf gives true only for "true" in any case, so an absent flag or a value
        // such as "yes" or "1" saves false. A POST must therefore send every flag it wants to keep
        // set.
        userConfig.setDelBlckSecSMobDevs(Boolean.valueOf(getParameter("delblcksecsmobdevs")));
        userConfig.setDelBlckSecSFidoCrd(Boolean.valueOf(getParameter("delblcksecsfidocrd")));
        userConfig.setDelBlckSecSSmartCd(Boolean.valueOf(getParameter("delblcksecssmartcd")));
        userConfig.setDelBlckSecSProfile(Boolean.valueOf(getParameter("delblcksecsprofile")));
        userConfig.setDelBlckSecSHistory(Boolean.valueOf(getParameter("delblcksecshistory")));
        userConfig.setDelBlckSecSRemSigA(Boolean.valueOf(getParameter("delblcksecsremsiga")));
        userConfig.setDelBlckSecSWrkflow(Boolean.valueOf(getParameter("delblcksecswrkflow")));
        userConfig.setDelBlckSecSSoftkey(Boolean.valueOf(getParameter("delblcksecssoftkey")));
        userConfig.setDelBlckSecSCerts(Boolean.valueOf(getParameter("delblcksecscerts")));
        userConfig.setDelBlckSecSPlugReg(Boolean.valueOf(getParameter("delblcksecsplugreg")));
        userConfig.setDelBlckSecSDisRest(Boolean.valueOf(getParameter("delblcksecsdisrest")));
        userConfig.setDelBlckSecSRemUsGr(Boolean.valueOf(getParameter("delblcksecsremusgr")));
        userConfig.setDelBlckSecSDelPass(Boolean.valueOf(getParameter("delblcksecsdelpass")));
        userConfig.setDelBlckSecSResTOTP(Boolean.valueOf(getParameter("delblcksecsrestotp")));
        // The user config is saved once, after all of its fields are set.
        service.saveUserConfig(userConfig, getOrgId());
    }

    private final void loadDeletionSettings() throws WorkflowException, SQLException, ServiceException {
        final WorkflowConf wfConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
        final Map<String, Object> deletionSettings = new HashMap<>();
        for (String key : InvalidationPolicy.getKeys()) {
            // Each workflow key is read back as a boolean, even though saving stores any string.
            deletionSettings.put(key, wfConf.getSettingBoolean(key));
        }


        final ContactDirectoryChecker service = ServiceLocator.getInstance().getContactDirectoryChecker();
        final UserConfig userConfig = service.getUserConfig(getOrgId());
        // The type id goes to the top level of responseData, not into deletionSettings like the
        // flags.
        responseData.put("secsigniddeltypeid", userConfig.getSecSignIdDelTypeId());
        deletionSettings.put("delblcksecsmobdevs", userConfig.getDelBlckSecSMobDevs());
        deletionSettings.put("delblcksecsfidocrd", userConfig.getDelBlckSecSFidoCrd());
        deletionSettings.put("delblcksecssmartcd", userConfig.getDelBlckSecSSmartCd());
        deletionSettings.put("delblcksecsprofile", userConfig.getDelBlckSecSProfile());
        deletionSettings.put("delblcksecshistory", userConfig.getDelBlckSecSHistory());
        deletionSettings.put("delblcksecsremsiga",userConfig.getDelBlckSecSRemSigA());
        deletionSettings.put("delblcksecswrkflow", userConfig.getDelBlckSecSWrkflow());
        deletionSettings.put("delblcksecssoftkey", userConfig.getDelBlckSecSSoftkey());
        deletionSettings.put("delblcksecscerts", userConfig.getDelBlckSecSCerts());
        deletionSettings.put("delblcksecsplugreg", userConfig.getDelBlckSecSPlugReg());
        deletionSettings.put("delblcksecsdisrest", userConfig.getDelBlckSecSDisRest());
        deletionSettings.put("delblcksecsremusgr", userConfig.getDelBlckSecSRemUsGr());
        deletionSettings.put("delblcksecsdelpass", userConfig.getDelBlckSecSDelPass());
        deletionSettings.put("delblcksecsrestotp", userConfig.getDelBlckSecSResTOTP());
        // responseData keeps whatever it already held; both keys are added to it.
        responseData.put("deletionSettings", deletionSettings);
    }
}
