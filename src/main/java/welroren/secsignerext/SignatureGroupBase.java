package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A permission group of the signature portal; available only where the signature portal is
 * licensed.
 */
public abstract class SignatureGroupBase extends ApiBindingBase {

	protected SignatureGroupBase(@NotNull DefaultUserGroupName userGroup, @Nullable String nameTextId, @Nullable String descriptionTextId, String... endpoints) {
		super(userGroup, nameTextId, descriptionTextId, endpoints);
	}

	@Override
	protected boolean isEnabled(RequestContext requestContext) {
		return requestContext.getLicence().hasSecsignidSignaturePortal();
	}
}
