package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * One login through an external OpenID Connect provider (the identity broker): the provider of the
 * organization named in the request path, the authorization URL the browser is sent to, the
 * exchange of the returned code for tokens and the claims of the user.
 */
public class IdentityBrokerRequest {

	@NotNull
	private final String providerName;
	@NotNull
	private final Long orgId;
	@Nullable
	private OidcIdentityProv identityProvider;
	@Nullable
	private DelegatedTokenInfo token;
	@NotNull
	private final Map<String, Object> claims = new LinkedHashMap<>();

	public IdentityBrokerRequest(@NotNull String providerName, @NotNull Long orgId) {
		this.providerName = providerName;
		this.orgId = orgId;
	}

	/** The provider, once {@link #buildAuthorizationUrl} or {@link #requestToken} has read it; else null. */
	@Nullable
	public OidcIdentityProv getIdentityProvider() {
		return identityProvider;
	}

	/**
	 * The URL of the provider's authorization endpoint that starts the login (authorization code
	 * flow), or null if the organization has no enabled provider of the name.
	 *
	 * @param relayState the state the provider hands back to the login call, or null
	 */
	@Nullable
	public String buildAuthorizationUrl(@Nullable String relayState, @NotNull Connection con) throws IdentityBrokerException {
		OidcIdentityProv idp = loadProvider(con);
		if (idp == null || StringUtils.isBlank(idp.getAuthorizationUrl())) {
			return null;
		}
		StringBuilder url = new StringBuilder(idp.getAuthorizationUrl());
		url.append(idp.getAuthorizationUrl().contains("?") ? '&' : '?');
		url.append("response_type=code&client_id=").append(StringUtils.urlEncode(idp.getClientId()));
		url.append("&redirect_uri=").append(StringUtils.urlEncode(getRedirectUri(idp)));
		url.append("&scope=").append(StringUtils.urlEncode(StringUtils.isBlank(idp.getAuthScope()) ? "openid profile email" : idp.getAuthScope()));
		if (StringUtils.isNotBlank(idp.getAuthPrompt())) {
			url.append("&prompt=").append(StringUtils.urlEncode(idp.getAuthPrompt()));
		}
		if (relayState != null) {
			url.append("&state=").append(StringUtils.urlEncode(relayState));
		}
		return url.toString();
	}

	/**
	 * Exchanges the authorization code at the provider's token endpoint and reads the user's claims
	 * from its user-info endpoint, or else from the access token if that is a JWT.
	 */
	@NotNull
	public DelegatedTokenInfo requestToken(@Nullable String code, @NotNull Connection con) throws IdentityBrokerException {
		OidcIdentityProv idp = loadProvider(con);
		if (idp == null) {
			throw new IdentityBrokerException("There is no OpenID Connect identity provider '" + providerName + "' in the organisation " + orgId + ".", 6);
		}
		RequestContext context = RequestContext.getCurrent();
		boolean useJdk = context.getServerSettings().isUseJdkUrlConnection();
		String userInfoUrl = StringUtils.isNotBlank(idp.getUserInfoEndpoint()) ? idp.getUserInfoEndpoint() : idp.getUserInfoUrl();
		try {
			token = new OAuthClient(idp.getTokenUrl(), userInfoUrl, context.getConnectionSettings(), null, idp.getClientId(), idp.getClientSecret(),
					idp.getAuthScope(), null, useJdk).exchangeAuthorizationCode(code, getRedirectUri(idp), null);
			claims.clear();
			if (StringUtils.isNotBlank(userInfoUrl)) {
				claims.putAll(new OAuthClient(idp.getTokenUrl(), userInfoUrl, context.getConnectionSettings(), null, idp.getClientId(), idp.getClientSecret(),
						idp.getAuthScope(), token, useJdk).fetchUserInfo().toMap());
			} else {
				claims.putAll(readJwtClaims(token.getAccessToken()));
			}
		} catch (ParseException | IOException | ServiceException | JsonParseException e) {
			throw new IdentityBrokerException("The login at the identity provider '" + providerName + "' failed: " + e.getMessage(), 6, e);
		}
		return token;
	}

	/** Whether the token endpoint answered with no usable access token. */
	public static boolean isErrorToken(@Nullable String accessToken) {
		return accessToken == null || accessToken.isBlank();
	}

	public boolean hasAccessToken() {
		return token != null && !isErrorToken(token.getAccessToken());
	}

	/**
	 * The value of a claim of the user, lists joined by commas. "username" and "groups" stand for
	 * the claims the provider is configured to send them in.
	 */
	@Nullable
	public String getClaim(@Nullable String name) {
		if (name == null) {
			return null;
		}
		if ("username".equals(name) && identityProvider != null) {
			String configured = StringUtils.isNotBlank(identityProvider.getUsernameClaim()) ? identityProvider.getUsernameClaim() : identityProvider.getClaimIdentity();
			name = StringUtils.isNotBlank(configured) ? configured : claims.containsKey("preferred_username") ? "preferred_username" : "email";
		} else if ("groups".equals(name) && identityProvider != null && StringUtils.isNotBlank(identityProvider.getGroupClaim())) {
			name = identityProvider.getGroupClaim();
		}
		Object value = claims.get(name);
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
		}
		return value == null ? null : value.toString();
	}

	@NotNull
	public Map<String, Object> getClaims() {
		return claims;
	}

	/**
	 * The URL that ends the user's session at the provider: the end-session endpoint of Azure AD
	 * for Graph API providers (authority = tenant); null for others, which have none configured.
	 */
	@Nullable
	public String getEndSessionUrl(@NotNull Connection con) throws IdentityBrokerException {
		OidcIdentityProv idp = loadProvider(con);
		if (idp == null || !Boolean.TRUE.equals(idp.isGraphApi()) || StringUtils.isBlank(idp.getAuthority())) {
			return null;
		}
		String url = "https://login.microsoftonline.com/" + StringUtils.urlEncode(idp.getAuthority()) + "/oauth2/v2.0/logout";
		String after = UrlUtils.getBaseUrl(orgId);
		return after == null ? url : url + "?post_logout_redirect_uri=" + StringUtils.urlEncode(after);
	}

	/** The enabled provider of the organization with the name, read once. */
	@Nullable
	private OidcIdentityProv loadProvider(@NotNull Connection con) throws IdentityBrokerException {
		if (identityProvider == null) {
			try {
				for (OidcIdentityProv idp : ServiceLocator.getInstance().getOidcIdentityProvService().listEnabledOidcIdentityProviders(orgId)) {
					if (providerName.equals(idp.getName())) {
						identityProvider = idp;
						break;
					}
				}
			} catch (SQLException | ServiceException | WorkflowException e) {
				throw new IdentityBrokerException("Cannot read the OpenID Connect identity provider '" + providerName + "': " + e.getMessage(), 6, e);
			}
		}
		return identityProvider;
	}

	/** The URI the provider sends the browser back to: the configured one, else this server's login call. */
	@NotNull
	private String getRedirectUri(@NotNull OidcIdentityProv idp) {
		if (StringUtils.isNotBlank(idp.getRedirectUri())) {
			return idp.getRedirectUri();
		}
		String base = UrlUtils.getBaseUrl(orgId);
		return (base == null ? "" : base) + "/OpenIDIdentityBrokerLogin/" + StringUtils.urlEncode(providerName);
	}

	/** The claims in the payload of a JWT; none if the token is no JWT. */
	@NotNull
	private static Map<String, Object> readJwtClaims(@Nullable String jwt) throws JsonParseException {
		String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
		if (parts.length != 3) {
			return new LinkedHashMap<>();
		}
		return JsonParser.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).toMap();
	}
}
