package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Data access for SMS provider configurations, one per organisation.
 */
public class SmsProviderConfigDto extends AbstractDao<SmsProvConfig> {

	public SmsProviderConfigDto(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@NotNull
	@Override
	protected SmsProvConfig newEntity() {
		return new SmsProvConfig();
	}

	/** @return the number of SMS provider configurations of all organisations */
	public long count(@NotNull Connection con) throws SQLException {
		return count(new SmsProvConfig(), con);
	}
}
