package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.mobile.bo.SamlRespAttrib;

/**
 * Makes the tokens and claims of the server's OpenID provider: JWTs signed RS256 with the key of
 * {@link OAuthTokenService}, which serve as access and id token.
 */
public final class TokenFactory {

	private TokenFactory() {
	}

	/**
	 * Returns the signed token for a subject's log-in at a client: issuer, subject, audience, issue,
	 * expiry and log-in times, and the nonce, email_verified, sid and mobile device claims when given,
	 * then, with a connection, the claims the client is configured with (those not set already).
	 */
	@NotNull
	public static String createAccessToken(@NotNull String subject, @Nullable Long idProviderId, @Nullable Boolean mailVerified, @Nullable String nonce,
			long authTime, @NotNull OidcClient client, @Nullable String sessionId, @Nullable String mobileDeviceClaims, @Nullable Connection con)
			throws OAuthRequestException {
		OAuthTokenService service = OAuthTokenService.getInstance();
		long now = System.currentTimeMillis() / 1000L;
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("alg", "RS256");
		header.put("typ", "JWT");
		header.put("kid", service.getKeyId());
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("iss", OAuthTokenService.getIssuerUrl(idProviderId));
		claims.put("sub", subject);
		claims.put("aud", client.getClientId());
		claims.put("iat", now);
		claims.put("exp", now + service.getAccessTokenLifetime());
		claims.put("auth_time", authTime / 1000L);
		if (nonce != null) {
			claims.put("nonce", nonce);
		}
		if (mailVerified != null) {
			claims.put("email_verified", mailVerified);
		}
		if (sessionId != null) {
			claims.put("sid", sessionId);
		}
		if (mobileDeviceClaims != null) {
			claims.putAll((Map<String, Object>) JsonUtil.parse(mobileDeviceClaims));
		}
		if (con != null) {
			try {
				for (OidcAttributeValue claim : createUserInfoClaims(client, subject, null, con)) {
					claims.putIfAbsent(claim.getName(), claim.getValues());
				}
			} catch (ServiceException | WorkflowException e) {
				throw new OAuthRequestException("Could not assemble the claims of the client " + client.getClientId() + ": " + e.getMessage(), 6, e);
			}
		}
		String signingInput = Base64Codec.encodeBase64Url(JsonUtil.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
				+ Base64Codec.encodeBase64Url(JsonUtil.toJson(claims).getBytes(StandardCharsets.UTF_8));
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(service.getKeyPair().getPrivate());
			signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
			return signingInput + "." + Base64Codec.encodeBase64Url(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new OAuthRequestException("Could not sign the OAuth token: " + e.getMessage(), 6, e);
		}
	}

	/**
	 * Returns the claims the client is configured with (its OidcTokenAttrib rows) for a subject (a
	 * SecSign ID): each claim's fixed value, else the value of the user attribute it names, as the
	 * SAML responses read it; a claim without a value is left out.
	 *
	 * @param db the DAOs' session configuration, null for the default
	 */
	@NotNull
	public static OidcAttributeValue[] createUserInfoClaims(@NotNull OidcClient client, @NotNull String subject, @Nullable DbSessionConfig db,
			@NotNull Connection con) throws ServiceException, WorkflowException {
		RequestContext context = RequestContext.getCurrent();
		List<OidcAttributeValue> claims = new ArrayList<>();
		OidcAttrClient filter = new OidcAttrClient();
		filter.setOidcClientId(client.getId());
		try {
			for (OidcAttrClient link : new OidcAttrClientDao(context, db).findByExample(filter, con)) {
				OidcTokenAttrib claim = new OidcTokenAttribDao(context, db).findById(link.getOidcTokenAttribId(), con);
				if (claim == null) {
					continue;
				}
				String value = claim.getFixedAttrValue();
				if (value == null) {
					SamlRespAttrib source = new SamlRespAttrib();
					source.setAttribName(claim.getSrcAttrName());
					OidcAttributeValues found = new SamlResponseGenerator().resolveNameIdValue(source, null, claim.getOrgId(), null, subject, false, false, false, false, con);
					value = found == null ? null : found.getValue();
				}
				if (value != null) {
					claims.add(new OidcAttributeValue(claim.getName(), value));
				}
			}
		} catch (SQLException e) {
			throw new ServiceException("Could not read the claims of the client " + client.getClientId() + " for '" + subject + "'", e);
		}
		return claims.toArray(new OidcAttributeValue[0]);
	}
}
