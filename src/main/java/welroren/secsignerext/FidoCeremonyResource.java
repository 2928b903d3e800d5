package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * The FIDO ceremonies of the logged-in user's SecSign ID ({@code /rest/v2/FIDO}): POST to
 * "register" registers an authenticator, POST to "authenticate" authenticates with one. A POST
 * without credential ("id") begins the ceremony and answers the options for the browser, a POST
 * with the credential the browser made finishes it. Both need the permission
 * {@code welroren.secsignid.rest.v2.FIDO.<op>} and the data process of that name in the licence.
 */
public class FidoCeremonyResource extends LoginStepBase {

	/** The register operation ("register" segment). */
	public static final String REGISTER = "register";
	/** The authenticate operation ("authenticate" segment). */
	public static final String AUTHENTICATE = "authenticate";

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws Exception {
		String operation = getPathSegmentCount() == 1 ? getPathSegment(0) : null;
		if (!REGISTER.equalsIgnoreCase(operation) && !AUTHENTICATE.equalsIgnoreCase(operation)) {
			throw unknownEndpoint();
		}
		boolean register = REGISTER.equalsIgnoreCase(operation);
		requirePermission("welroren.secsignid.rest.v2.FIDO." + (register ? REGISTER : AUTHENTICATE));
		checkLicence(register ? REGISTER : AUTHENTICATE, context);
		SecSignID secSignId = session.getAuthenticatedSecSignId();
		if (secSignId == null) {
			throw new WorkflowException("The session has no logged-in SecSign ID.", 403);
		}
		responseData.putAll(register ? register(this, secSignId, context, conn) : authenticate(this, secSignId, context, conn));
	}

	/**
	 * Refuses (503) the operation unless the licence allows its data process
	 * {@code welroren.secsignid.rest.v2.FIDO.<operation>}.
	 */
	public static void checkLicence(@NotNull String operation, @NotNull RequestContext context) throws WorkflowException {
		if (!context.getLicence().isDataProcessAllowed("welroren.secsignid.rest.v2.FIDO." + operation, false, false)) {
			Logger.error("FIDO is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new WorkflowException("FIDO not enabled on the server.", 503);
		}
	}

	/**
	 * Begins the registration of an authenticator for the SecSign ID, or with the credential
	 * ("id", "clientDataJSON", "attestationObject") finishes it.
	 *
	 * @return the credential creation options, or "registered"
	 */
	@NotNull
	public static Map<String, Object> register(@NotNull LoginStepBase handler, @NotNull SecSignID secSignId, @NotNull RequestContext context, @NotNull Connection conn)
			throws WorkflowException {
		FidoCredentialDao credentials = new FidoCredentialDao(context, handler.getDatabase());
		Map<String, Object> result = new HashMap<>();
		try {
			if (!handler.hasParameter("id")) {
				String name = secSignId.getSecSignId();
				CredentialCreationOptions options = FidoCeremonyService.beginRegistration(getRpDomainName(handler),
						LocalizerFactory.getTheme(handler.getOrgId()).lookupServiceName(handler.getLanguage(), conn), secSignId, name, name,
						handler.getParameter("nickname"), handler.getParameter("authenticatorattachment"), handler.getBaseUrl(), credentials, conn);
				result.putAll(options.toJsonObject());
			} else {
				FidoCeremonyService.finishRegistration(secSignId, handler.getParameter("id"), decode(getCredentialValue(handler, "clientDataJSON")),
						getCredentialValue(handler, "attestationObject"), credentials, conn);
				result.put("registered", Boolean.TRUE);
			}
		} catch (Exception e) {
			throw new WorkflowException("The FIDO registration of '" + secSignId.getSecSignId() + "' failed: " + e.getMessage(), 400, e);
		}
		return result;
	}

	/**
	 * Begins the authentication of the SecSign ID with one of its authenticators, or with the
	 * credential ("id", "clientDataJSON", "authenticatorData", "signature", "userHandle") finishes
	 * it; a credential that does not verify is refused (403).
	 *
	 * @return the credential request options, or "authenticated" with the time
	 */
	@NotNull
	public static Map<String, Object> authenticate(@NotNull LoginStepBase handler, @NotNull SecSignID secSignId, @NotNull RequestContext context,
			@NotNull Connection conn) throws WorkflowException {
		FidoCredentialDao credentials = new FidoCredentialDao(context, handler.getDatabase());
		Map<String, Object> result = new HashMap<>();
		if (!handler.hasParameter("id")) {
			try {
				result.putAll(FidoCeremonyService.beginAuthentication(getRpDomainName(handler), secSignId, handler.getParameter("authenticatorattachment"),
						credentials, conn).toJsonObject());
			} catch (Exception e) {
				throw new WorkflowException("The FIDO authentication of '" + secSignId.getSecSignId() + "' cannot begin: " + e.getMessage(), 400, e);
			}
			return result;
		}
		Date authenticated;
		try {
			authenticated = FidoCeremonyService.finishAuthentication(secSignId, handler.getParameter("id"), decode(getCredentialValue(handler, "clientDataJSON")),
					getCredentialValue(handler, "authenticatorData"), getCredentialValue(handler, "signature"), getCredentialValue(handler, "userHandle"),
					credentials, conn);
		} catch (Exception e) {
			throw new WorkflowException("The FIDO authentication of '" + secSignId.getSecSignId() + "' failed: " + e.getMessage(), 403, e);
		}
		result.put("authenticated", Boolean.TRUE);
		result.put("time", authenticated == null ? null : authenticated.getTime());
		return result;
	}

	/** The host name the browser reached the server under: the relying party's domain. */
	@NotNull
	private static String getRpDomainName(@NotNull BaseRequestHandler handler) {
		String host = handler.getBaseUrl().replaceFirst("^[a-z]+://", "");
		return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.replaceFirst(":\\d+$", "");
	}

	/** A value of the credential: a parameter, or a member of its "response" object. */
	@Nullable
	private static String getCredentialValue(@NotNull BaseRequestHandler handler, @NotNull String name) {
		Object response = handler.getParameters().get("response");
		if (response instanceof Map && ((Map<?, ?>) response).get(name) != null) {
			return String.valueOf(((Map<?, ?>) response).get(name));
		}
		Object value = handler.getParameters().get(name);
		return value == null ? null : String.valueOf(value);
	}

	/** The client data, sent base64url-encoded, as JSON text. */
	@Nullable
	private static String decode(@Nullable String clientData) {
		return clientData == null ? null : new String(Base64Codec.decodeBase64Url(clientData), java.nio.charset.StandardCharsets.UTF_8);
	}
}
