package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpItem;

/**
 * Data access for the items (form fields) of the sign-up configurations.
 */
public class SignUpItemDao extends AbstractDao<SignUpItem> {

	public SignUpItemDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@NotNull
	@Override
	protected SignUpItem newEntity() {
		return new SignUpItem();
	}
}
