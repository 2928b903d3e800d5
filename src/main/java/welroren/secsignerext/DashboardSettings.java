package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dashboard settings of an organisation (table DashboardSettings): default language, the text
 * IDs of the service and user entity names, the dashboard font, the logo image IDs and their
 * alignments, and further named settings (e.g. "login_trusted_device") kept as JSON.
 */
public class DashboardSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "defaultLang", "serviceNameId", "userEntityNameId", "dashboardFontId", "serviceLogoId",
			"serviceLogoAlignm", "loginLogoId", "loginLogoAlignm", "extSigLogoId", "favIconId", "secSignAppLogoId", "settingValues" };

	private Long orgId;
	private String defaultLang;
	private Long serviceNameId;
	private Long userEntityNameId;
	private Long dashboardFontId;
	private Long serviceLogoId;
	private String serviceLogoAlignm;
	private Long loginLogoId;
	private String loginLogoAlignm;
	private Long extSigLogoId;
	private Long favIconId;
	private Long secSignAppLogoId;
	private String settingValues;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The named settings, name to value. */
	public Map<String, String> getValues() {
		Map<String, String> values = new LinkedHashMap<>();
		if (settingValues != null && !settingValues.isBlank() && JsonUtil.parse(settingValues) instanceof Map) {
			((Map<?, ?>) JsonUtil.parse(settingValues)).forEach((k, v) -> values.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
		}
		return values;
	}

	public boolean containsSetting(String name) {
		return getValues().containsKey(name);
	}

	public void setSetting(String name, Object value) {
		Map<String, String> values = getValues();
		values.put(name, value == null ? null : String.valueOf(value));
		settingValues = JsonUtil.toJson(values);
	}

	/** Whether a trusted device is needed for the login ("login_trusted_device"). */
	public boolean isTrustedDevice() {
		return Boolean.parseBoolean(getValues().get("login_trusted_device"));
	}

	private boolean isSet(String name, boolean defaultValue) {
		String value = getValues().get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value) || "1".equals(value);
	}

	private int getInt(String name, int defaultValue) {
		String value = getValues().get(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean isDisplayDetailedErrorMessages() {
		return isSet("login_display_detailed_error_messages", false);
	}

	public boolean isAllowOnboardingWithoutAuth() {
		return isSet("login_allow_onboarding_without_auth", false);
	}

	public boolean isFakePwLogin() {
		return isSet("login_fake_pw_login", false);
	}

	/** Whether users of no directory may log in with their local password ("login_sso"). */
	public boolean isSsoEnabled() {
		return isSet("login_sso", false);
	}

	/** Whether login errors are shown with their cause ("login_error_visible"). */
	public boolean isErrorVisible() {
		return isSet("login_error_visible", false);
	}

	/** Whether an unknown user is answered like a wrong password ("login_password_hidden"). */
	public boolean isPasswordHidden() {
		return isSet("login_password_hidden", true);
	}

	/** Whether users need an e-mail address, e.g. for a password reset ("login_email_required"). */
	public boolean isEmailRequired() {
		return isSet("login_email_required", false);
	}

	/** Whether a wrong password warns when few tries are left before the lock ("login_pin_lock"). */
	public boolean isPinLockEnabled() {
		return isSet("login_pin_lock", false);
	}

	/** Whether hashes of refused passwords are logged ("login_password_hash_logging"). */
	public boolean isPasswordHashLogging() {
		return isSet("login_password_hash_logging", false);
	}

	/** Whether the server is a test environment, marked as such on its pages ("is_test_env"). */
	public boolean isTestEnv() {
		return isSet("is_test_env", false);
	}

	/** Whether SecSign IDs cannot be locked by a mailed lock ticket ("lock_by_ticket_disabled"). */
	public boolean isLockByTicketDisabled() {
		return isSet("lock_by_ticket_disabled", false);
	}

	/** Minutes an external signer's session lives without requests ("sp_session_timeout"). */
	public int getSessionTimeoutMinutes() {
		return getInt("sp_session_timeout", 30);
	}

	/** Minutes an onboarding stays valid ("onboarding_minutes"). */
	public int getOnboardingMinutes() {
		return getInt("onboarding_minutes", 60);
	}

	/** Whether one of the logos (service, login, ext. signature, favicon, app) is not set. */
	public boolean hasUnsetLogos() {
		return serviceLogoId == null || loginLogoId == null || extSigLogoId == null || favIconId == null || secSignAppLogoId == null;
	}

	/** Sets the image ID of the logo with the code ("servicelogo", "loginlogo", "extsiglogo", "favicon", "secsignapplogo"). */
	public void setLogoId(String code, Long imageId) {
		switch (code) {
			case "servicelogo": serviceLogoId = imageId; break;
			case "loginlogo": loginLogoId = imageId; break;
			case "extsiglogo": extSigLogoId = imageId; break;
			case "favicon": favIconId = imageId; break;
			case "secsignapplogo": secSignAppLogoId = imageId; break;
			default: throw new IllegalArgumentException("Unknown logo " + code);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getDefaultLang() {
		return defaultLang;
	}

	public void setDefaultLang(String defaultLang) {
		this.defaultLang = defaultLang;
	}

	public Long getServiceNameId() {
		return serviceNameId;
	}

	public void setServiceNameId(Long serviceNameId) {
		this.serviceNameId = serviceNameId;
	}

	public Long getUserEntityNameId() {
		return userEntityNameId;
	}

	public void setUserEntityNameId(Long userEntityNameId) {
		this.userEntityNameId = userEntityNameId;
	}

	public Long getDashboardFontId() {
		return dashboardFontId;
	}

	public void setDashboardFontId(Long dashboardFontId) {
		this.dashboardFontId = dashboardFontId;
	}

	public Long getServiceLogoId() {
		return serviceLogoId;
	}

	public void setServiceLogoId(Long serviceLogoId) {
		this.serviceLogoId = serviceLogoId;
	}

	public String getServiceLogoAlignm() {
		return serviceLogoAlignm;
	}

	public void setServiceLogoAlignm(String serviceLogoAlignm) {
		this.serviceLogoAlignm = serviceLogoAlignm;
	}

	public Long getLoginLogoId() {
		return loginLogoId;
	}

	public void setLoginLogoId(Long loginLogoId) {
		this.loginLogoId = loginLogoId;
	}

	public String getLoginLogoAlignm() {
		return loginLogoAlignm;
	}

	public void setLoginLogoAlignm(String loginLogoAlignm) {
		this.loginLogoAlignm = loginLogoAlignm;
	}

	public Long getExtSigLogoId() {
		return extSigLogoId;
	}

	public void setExtSigLogoId(Long extSigLogoId) {
		this.extSigLogoId = extSigLogoId;
	}

	public Long getFavIconId() {
		return favIconId;
	}

	public void setFavIconId(Long favIconId) {
		this.favIconId = favIconId;
	}

	public Long getSecSignAppLogoId() {
		return secSignAppLogoId;
	}

	public void setSecSignAppLogoId(Long secSignAppLogoId) {
		this.secSignAppLogoId = secSignAppLogoId;
	}
}
