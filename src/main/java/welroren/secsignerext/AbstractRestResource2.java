package welroren.secsignerext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the configuration REST resources of the dashboard (e.g. the OIDC identity providers).
 */
public abstract class AbstractRestResource2 extends LoginStepBase {

	/** The permission groups of the signature portal, offered on the dialogs. */
	protected static final List<String> signatureDefaultGroups = namesStartingWith("SIGNATURE_GROUP_");
	/** The permission groups whose signatures use keys of this server (user certificates, time stamps, seals). */
	protected static final List<String> localSignatureDefaultGroups = List.of(DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT.getGroupName(),
			DefaultUserGroupName.SIGNATURE_GROUP_TIMESTAMP_SIGNATURE.getGroupName(), DefaultUserGroupName.SIGNATURE_GROUP_SEAL_CONFIG_ADMIN.getGroupName());
	/** The permission groups of remote callers of the signature portal API. */
	protected static final List<String> remoteSignatureDefaultGroups = namesStartingWith("SIGNATURE_PORTAL_API");

	/** The permission groups the organization has, set by the resource before it uses them. */
	@NotNull
	protected List<String> foundDefaultGroups = new ArrayList<>();

	private static List<String> namesStartingWith(String prefix) {
		return Arrays.stream(DefaultUserGroupName.values()).map(DefaultUserGroupName::getGroupName).filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
	}

	/** @return the URL trimmed, if it is an absolute http(s) URL; a 400 otherwise */
	@NotNull
	protected String checkUrl(@NotNull String url) throws WorkflowException {
		String trimmed = url.trim();
		try {
			URI uri = new URI(trimmed);
			if (uri.getHost() != null && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
				return trimmed;
			}
		} catch (URISyntaxException e) {
			// answered below
		}
		throw new WorkflowException("'" + url + "' is no valid http(s) URL.", 400);
	}
}
