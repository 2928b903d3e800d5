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

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Makes the tokens and claims of the server's OpenID provider: JWTs signed RS256 with the key of
 * {@link OAuthTokenService}, which serve as access and id token.
 */
public final class TokenFactory {

	private TokenFactory() {
	}

	/**
	 * Returns the signed token for a subject's log-in at a client: issuer, subject, audience, issue,
	 * expiry and log-in times, and the nonce, email_verified, sid and mobile device claims when given.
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
	 * Returns the UserInfo claims of a subject (a SecSign ID) from its profile: sub, name, given_name,
	 * family_name, email, email_verified and phone_number, those that have a value.
	 */
	@NotNull
	public static OidcAttributeValue[] createUserInfoClaims(@NotNull OidcClient client, @NotNull String subject, @NotNull DbSessionConfig db,
			@NotNull Connection con) throws ServiceException, WorkflowException {
		RequestContext context = RequestContext.getCurrent();
		List<OidcAttributeValue> claims = new ArrayList<>();
		claims.add(new OidcAttributeValue("sub", subject));
		try {
			SecSignID secSignId = new SecSignIdLookup(context, db).findSecSignId(subject, null, true, true, con);
			IdProfile profile = new IdProfileUpdater(context, db).loadProfile(secSignId, con);
			if (profile != null) {
				add(claims, "name", profile.getDisplayString());
				add(claims, "given_name", profile.getFirstName());
				add(claims, "family_name", profile.getLastName());
				add(claims, "email", profile.getEmailAddress());
				add(claims, "email_verified", profile.getEmailAddressVerifd());
				add(claims, "phone_number", profile.getMobilePhoneNr());
			}
		} catch (SQLException e) {
			throw new ServiceException("Could not read the profile of '" + subject + "' for the client " + client.getClientId(), e);
		}
		return claims.toArray(new OidcAttributeValue[0]);
	}

	private static void add(List<OidcAttributeValue> claims, String name, Object value) {
		if (value != null) {
			claims.add(new OidcAttributeValue(name, value));
		}
	}
}
