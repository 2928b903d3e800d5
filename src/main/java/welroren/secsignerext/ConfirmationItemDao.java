package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserConfig;

/**
 * The confirmation items of an organization: the terms of service its users confirm (the
 * version each user confirmed is kept with the SecSign ID).
 */
public class ConfirmationItemDao {

	@NotNull
	private final RequestContext requestContext;

	public ConfirmationItemDao(@NotNull RequestContext requestContext, @Nullable DbSessionConfig dbSessionConfig) {
		this.requestContext = requestContext;
	}

	/** Whether the org asks its users for confirmations: its user configuration names a terms-of-service version. */
	public boolean isEnabledFor(@NotNull Long orgId, @Nullable Connection connection) throws RestException, WorkflowException {
		UserConfig userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(orgId);
		return userConfig != null && userConfig.getTosVersion() != null;
	}
}
