package welroren.secsignerext;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The texts and settings of one org.
 */
public class Localizer {

	@Nullable
	private final Long orgId;

	/** @param orgId the org; null for none, whose settings are all defaults */
	public Localizer(@Nullable Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The org's dashboard settings as stored now; empty settings (every value its default) when the
	 * org has none or they can't be read (logged).
	 */
	@NotNull
	public DashboardSettings getDashboardSettings() {
		RequestContext context = RequestContext.getCurrent();
		DashboardSettings filter = new DashboardSettings();
		filter.setOrgId(orgId);
		if (orgId == null) {
			return filter;
		}
		Connection con = null;
		try {
			con = context.openConnection();
			List<DashboardSettings> rows = OrgConfigService.repositoryOf(DashboardSettings.class).findByExample(filter, con);
			context.commit(con);
			return rows.isEmpty() ? filter : rows.get(0);
		} catch (Exception e) {
			context.rollback(con, "Dashboard settings of org " + orgId + " could not be read: " + e.getMessage(), e);
			return filter;
		} finally {
			context.closeConnection(con);
		}
	}

	/**
	 * The org's named dashboard settings: each setting the org stores, and each other setting the
	 * dashboard settings read with the value it has when not stored.
	 */
	@NotNull
	public Map<String, Object> getDefaults() {
		DashboardSettings none = new DashboardSettings();
		Map<String, Object> defaults = new LinkedHashMap<>();
		defaults.put("login_trusted_device", none.isTrustedDevice());
		defaults.put("login_display_detailed_error_messages", none.isDisplayDetailedErrorMessages());
		defaults.put("login_allow_onboarding_without_auth", none.isAllowOnboardingWithoutAuth());
		defaults.put("login_fake_pw_login", none.isFakePwLogin());
		defaults.put("login_sso", none.isSsoEnabled());
		defaults.put("login_error_visible", none.isErrorVisible());
		defaults.put("login_password_hidden", none.isPasswordHidden());
		defaults.put("login_email_required", none.isEmailRequired());
		defaults.put("login_pin_lock", none.isPinLockEnabled());
		defaults.put("login_password_hash_logging", none.isPasswordHashLogging());
		defaults.put("is_test_env", none.isTestEnv());
		defaults.put("lock_by_ticket_disabled", none.isLockByTicketDisabled());
		defaults.put("sp_session_timeout", none.getSessionTimeoutMinutes());
		defaults.put("onboarding_minutes", none.getOnboardingMinutes());
		defaults.putAll(getDashboardSettings().getValues());
		return defaults;
	}
}
