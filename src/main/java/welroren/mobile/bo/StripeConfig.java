package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe config (table StripeConfig), one per organization: the secret API keys
 * (stripeApiKeyTest, stripeApiKeyLive), the webhook secrets and the environment in use (liveEnv:
 * true live, false test, null disabled).
 */
public class StripeConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "webHookKeyTest", "webHookKeyLive", "userContEnabled", "invoiceEnabled", "orgId", "liveEnv", "active", "config", "stripeApiKeyLive", "stripeApiKeyTest" };

	private String webHookKeyTest;
	private String webHookKeyLive;
	private Boolean userContEnabled;
	private Boolean invoiceEnabled;
	private Long orgId;
	private Boolean liveEnv;
	private Boolean active;
	private String config;
	private String stripeApiKeyLive;
	private String stripeApiKeyTest;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "orgId";
	}

	@Override
	public boolean isIdGenerated() {
		return false;
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	public String getApiKeyTest() {
		return stripeApiKeyTest;
	}

	public void setApiKeyTest(String apiKeyTest) {
		this.stripeApiKeyTest = apiKeyTest;
	}

	public String getApiKeyLive() {
		return stripeApiKeyLive;
	}

	public void setApiKeyLive(String apiKeyLive) {
		this.stripeApiKeyLive = apiKeyLive;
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

	/** Whether Stripe is enabled, in the live or the test environment (liveEnv set); null while disabled. */
	public Boolean getEnabled() {
		return liveEnv == null ? null : Boolean.TRUE;
	}

	/** The secret API key of the environment in use (see liveEnv); null while Stripe is disabled. */
	public String getApiKey() {
		return liveEnv == null ? null : liveEnv ? stripeApiKeyLive : stripeApiKeyTest;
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

}
