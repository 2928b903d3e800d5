package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe config (table StripeConfig).
 */
public class StripeConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "enabled", "testMode", "testApiKey", "liveApiKey", "apiKeyTest", "apiKeyLive", "webHookKeyTest", "webHookKeyLive", "live", "userContEnabled", "invoiceEnabled", "orgId", "liveEnv", "apiKey", "active", "config", "stripeApiKeyLive", "stripeApiKeyTest" };

	private Boolean enabled;
	private Boolean testMode;
	private String testApiKey;
	private String liveApiKey;
	private String apiKeyTest;
	private String apiKeyLive;
	private String webHookKeyTest;
	private String webHookKeyLive;
	private Boolean live;
	private Boolean userContEnabled;
	private Boolean invoiceEnabled;
	private Long orgId;
	private Boolean liveEnv;
	private String apiKey;
	private Boolean active;
	private String config;
	private String stripeApiKeyLive;
	private String stripeApiKeyTest;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getTestMode() {
		return testMode;
	}

	public void setTestMode(Boolean testMode) {
		this.testMode = testMode;
	}

	public String getTestApiKey() {
		return testApiKey;
	}

	public void setTestApiKey(String testApiKey) {
		this.testApiKey = testApiKey;
	}

	public String getLiveApiKey() {
		return liveApiKey;
	}

	public void setLiveApiKey(String liveApiKey) {
		this.liveApiKey = liveApiKey;
	}

	public String getApiKeyTest() {
		return apiKeyTest;
	}

	public void setApiKeyTest(String apiKeyTest) {
		this.apiKeyTest = apiKeyTest;
	}

	public String getApiKeyLive() {
		return apiKeyLive;
	}

	public void setApiKeyLive(String apiKeyLive) {
		this.apiKeyLive = apiKeyLive;
	}

	public String getWebHookKeyTest() {
		return webHookKeyTest;
	}

	public void setWebHookKeyTest(String webHookKeyTest) {
		this.webHookKeyTest = webHookKeyTest;
	}

	public String getWebHookKeyLive() {
		return webHookKeyLive;
	}

	public void setWebHookKeyLive(String webHookKeyLive) {
		this.webHookKeyLive = webHookKeyLive;
	}

	public Boolean getLive() {
		return live;
	}

	public void setLive(Boolean live) {
		this.live = live;
	}

	public Boolean getUserContEnabled() {
		return userContEnabled;
	}

	public void setUserContEnabled(Boolean userContEnabled) {
		this.userContEnabled = userContEnabled;
	}

	public Boolean getInvoiceEnabled() {
		return invoiceEnabled;
	}

	public void setInvoiceEnabled(Boolean invoiceEnabled) {
		this.invoiceEnabled = invoiceEnabled;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getLiveEnv() {
		return liveEnv;
	}

	public void setLiveEnv(Boolean liveEnv) {
		this.liveEnv = liveEnv;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getStripeApiKeyLive() {
		return stripeApiKeyLive;
	}

	public void setStripeApiKeyLive(String stripeApiKeyLive) {
		this.stripeApiKeyLive = stripeApiKeyLive;
	}

	public String getStripeApiKeyTest() {
		return stripeApiKeyTest;
	}

	public void setStripeApiKeyTest(String stripeApiKeyTest) {
		this.stripeApiKeyTest = stripeApiKeyTest;
	}
}
