package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

/**
 * Data access for the sign-up configurations of the organisations.
 */
public class SignUpConfigDto extends AbstractDao<SignUpConf> {

	public SignUpConfigDto(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@NotNull
	@Override
	protected SignUpConf newEntity() {
		return new SignUpConf();
	}
}
