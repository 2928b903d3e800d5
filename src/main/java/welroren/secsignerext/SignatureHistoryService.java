package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemSigHstryView;

/**
 * Orgconfig-related business logic for SignatureHistory.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignatureHistoryService {
	
	/**
	 * Service providing the licence.
	 */
	private @Injected RequestContext licenceService;
	
	/**
	 * Repository for the signature history configs.
	 */
	private @Injected RemSigHstryConfRepository configRepository;
	
	/**
	* Gets the SignHistoryConfig for an organization, or returns a default config object, if nothing is configured.
	* @param pOrgId The orgId to get the config for.
	* @return The signature history-config for this organization. If nothing is yet configured, a default config
		will be returned, but not written to DB.
	* @throws ServiceException Signature History config could not be read.
	* @throws SecSignException Signature History config could not be read.
	* 
	*/
	public RemSigHstryConf getSignatureHistoryConfig(@NotNull Long pOrgId) throws ServiceException, SecSignException {
		// Fails fast on a null organization id, before the repository is queried.
		Objects.requireNonNull(pOrgId, "Cannot get SignatureHistoryConfig for organization. Given orgID must not be null.");
		RemSigHstryConf remSigHstryConf =  configRepository.findByOrgId(pOrgId);
		if(remSigHstryConf == null) {
			Logger.debug("No SignatureHistoryConfig found for orgID '" + pOrgId + "'. Returning default config.");
			// The default is built in memory only and is not persisted, so every call for an
			// unconfigured organization gets a new instance.
			remSigHstryConf = createDefaultConfig(pOrgId);
		}
		return remSigHstryConf;
	}
	
	/**
	 * Builds the fallback config: history enabled, every data group included, both exports enabled
	 * and a deletion period of 0.
	 */
	private static RemSigHstryConf createDefaultConfig(Long pOrgId) {
		final RemSigHstryConf remSigHstryConf = new RemSigHstryConf();
		remSigHstryConf.setOrgId(pOrgId);
		remSigHstryConf.setEnabled(Boolean.TRUE);
		remSigHstryConf.setDeletionPeriod(Integer.valueOf(0));
		remSigHstryConf.setIncludeUserData(Boolean.TRUE);
		remSigHstryConf.setIncludeDocumentData(Boolean.TRUE);
		remSigHstryConf.setIncludeIdentData(Boolean.TRUE);
		remSigHstryConf.setIncludeBrowserData(Boolean.TRUE);
		remSigHstryConf.setIncludeSmsData(Boolean.TRUE);
		remSigHstryConf.setIncludeWorkflowData(Boolean.TRUE);
		remSigHstryConf.setIncludeActionData(Boolean.TRUE);
		remSigHstryConf.setIncludeSignatureData(Boolean.TRUE);
		remSigHstryConf.setCsvExportEnabled(Boolean.TRUE);
		remSigHstryConf.setPdfExportEnabled(Boolean.TRUE);
		// The pattern yields second precision plus a zone offset written as "Z" or "+01:00".
		remSigHstryConf.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		remSigHstryConf.setExportDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		return remSigHstryConf;
	}
	
	/**
	* @return The default list of fields for the signature history.
	*/
	private static List<String> getDefaultFields() {
		// Arrays.asList returns a fixed-size list, so callers must copy it before adding or
		// removing entries.
		return Arrays.asList("id", "useridid", "username", "firstname", "lastname", "emailaddress",
		"department", "orgid", "documentname", "datecreated", "identificationtype",
		"remsigprovtypeid", "shortname", "remsigactiontypeid", "identstatus", "browseripaddr",
		"browseruseragent", "smscount", "status", "portfolioid", "workflowstepid", "wflactiontypeid",
		"usedsoftkeyid", "actiontypeid", "actiontypedesc", "signaturetype");
	}
	
	/**
	* Gets a List of Signature History fields that are included in the config of an organization.
	* Default fields are always present in the result.
	* @param pRemSigHstryConf SignatureHistoryConfig object, containing the fields included for current an organization.
	* @return Signature History Fields included in the config of an organization.
	*/
	@NotNull
	public List<String> getSignatureHistoryFields(@NotNull RemSigHstryConf pRemSigHstryConf) {
		Objects.requireNonNull(pRemSigHstryConf, "Given signature history config must not be null.");
		// Configured fields go first in their configured order, then the defaults that are not
		// already present are appended.
		List<String> result = getDefaultFields();
		final List<String> fieldArray = pRemSigHstryConf.getIncludedFields() != null ?
		Arrays.asList(pRemSigHstryConf.getIncludedFields().split(",")) : new ArrayList<>();
		// The LinkedHashSet drops duplicates and keeps first-seen order. For example,
		// "smscount,extra" gives smscount, extra, useridid, username, and so on.
		final Set<String> sortedFieldsIncludingDebugOnes = new LinkedHashSet<>(fieldArray);
		sortedFieldsIncludingDebugOnes.addAll(result);
		// "id" is always removed, even when it is configured explicitly.
		sortedFieldsIncludingDebugOnes.remove("id");
		// The copy is a mutable ArrayList, which getVisibleFields depends on when it adds and
		// removes entries.
		result = new ArrayList<>(sortedFieldsIncludingDebugOnes);
		return result;
	}
	
	
	/**
	* Creates a RemSigHstryView instance with default (dummy) data.
	* @return the RemSigHstryView instance created
	*/
	public static RemSigHstryView createDefaultView(){
		// Fills the view with placeholders: every id and the SMS count are 1, text fields are
		// empty and the creation date is the current time.
		final RemSigHstryView result = new RemSigHstryView();
		result.setRemSigActionTypeId(Long.valueOf(1));
		result.setDepartment("");
		result.setRemSigProvTypeId(Long.valueOf(1));
		result.setFirstname("");
		result.setDateCreated(new Date());
		result.setEmailAddress("");
		result.setLastname("");
		result.setUsername("");
		result.setUserIdId(Long.valueOf(1));
		result.setOrgId(Long.valueOf(1));
		result.setShortname("");
		result.setBrowserIpAddr("");
		result.setIdentStatus("");
		result.setDocumentName("");
		result.setIdentificationType("");
		result.setBrowserUserAgent("");
		result.setPortfolioId(Long.valueOf(1));
		result.setWflActionTypeId(Long.valueOf(1));
		result.setWorkflowStepId(Long.valueOf(1));
		result.setUsedSoftkeyId(Long.valueOf(1));
		result.setStatus("");
		result.setSmsCount(Integer.valueOf(1));
		result.setActionTypeDesc("");
		result.setSignatureType("");
		result.setActionTypeId(Long.valueOf(1));
		
		return result;
	}
	
	/**
	* Returns the included fields as array.
	* @param pRemSigHstryConf SignHistoryConfig object.
	* @return The included fields of a signature history as an array.
	*/
	public String[] getSignatureHistoryFieldArray(@NotNull RemSigHstryConf pRemSigHstryConf) {
		return getSignatureHistoryFields(pRemSigHstryConf).toArray(new String[0]);
	}
	
	/**
	* Gets a List of Signature History fields that are included in the config of an organization,
	* with "id" added and a fixed set of fields removed.
	* @param pRemSigHstryConf SignatureHistoryConfig object, containing the fields included for current an organization.
	* @return Signature History Fields included in the config of an organization, reduced by the removed fields.
	*/
	@NotNull
	public List<String> getVisibleFields(@NotNull RemSigHstryConf pRemSigHstryConf) {
		// Since "id" was removed upstream, adding it here puts it exactly once, at the end of the
		// list.
		Objects.requireNonNull(pRemSigHstryConf, "Given signature history config must not be null.");
		final List<String> regularUserFields = getSignatureHistoryFields(pRemSigHstryConf);
		regularUserFields.add("id");
		
		// Each field occurs once because the list came from a set, so one remove() call drops it
		// completely.
		regularUserFields.remove("useridid");
		regularUserFields.remove("firstname");
		regularUserFields.remove("lastname");
		regularUserFields.remove("orgid");
		
		regularUserFields.remove("datecreated");
		regularUserFields.remove("identificationtype");
		regularUserFields.remove("remsigprovtypeid");
		regularUserFields.remove("remsigactiontypeid");
		regularUserFields.remove("identstatus");
		
		regularUserFields.remove("browseruseragent");
		regularUserFields.remove("status");
		regularUserFields.remove("workflowstepid");
		regularUserFields.remove("wflactiontypeid");
		regularUserFields.remove("usedsoftkeyid");
		
		regularUserFields.remove("actiontypedesc");
		regularUserFields.remove("signaturetype");
		return regularUserFields;
	}
	
	/**
	* This controls whether the signature history deletion thread should be started.
	* @return true if the signature history is enabled in the licence, false otherwise
	*/
	public boolean isDeletionEnabled() {
		// The licence is read on every call, and the info message is logged on every call that
		// returns false.
		final boolean remSigHstryEnabled = licenceService.getLicence().hasSignAtRemoteTrustcenter();
		if(!remSigHstryEnabled){
			Logger.info("SignatureHistory deletion thread not started, because it is disabled in the licence.");
		}
		return remSigHstryEnabled;
	}
}
