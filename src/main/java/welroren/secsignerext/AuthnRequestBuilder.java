/*
 * Builds a SAML AuthnRequest that sends a user to an identity provider. create makes a builder
 * holding only a fresh random request ID, the only state a builder carries. buildXml then writes
 * the XML, compresses it and records the request through IdentityProviderLookup.storeRequest, so
 * the later response can be matched to it. It returns the redirect URL.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * A SAML 2.0 AuthnRequest of this server as service provider to an identity provider, sent with the
 * HTTP-Redirect binding.
 */
public class AuthnRequestBuilder {

	@NotNull
	private final String requestId;

	private AuthnRequestBuilder(@NotNull String requestId) {
		this.requestId = requestId;
	}

	/** A request with a new random ID to the provider. */
	@NotNull
	public static AuthnRequestBuilder create(@NotNull SamlIdentityProv idp, @Nullable Long orgId) {
		// The 20 random bytes give 40 hex characters. The leading underscore keeps the ID from
		// starting with a digit, which an XML ID value may not do.
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		Logger.debug("New SAML authentication request to '" + idp.getName() + "' of org " + orgId + ".");
		return new AuthnRequestBuilder("_" + HexUtil.toHex(random));
	}

	/**
	 * The URL of the provider's single sign-on service carrying the request (deflated, Base64) and
	 * the relay state; the request is remembered for its response.
	 *
	 * @param nameIdFormat the NameID format asked for, or null for any
	 */
	@NotNull
	public static String buildXml(@NotNull AuthnRequestBuilder request, @Nullable String relayState, @Nullable Long orgId, @Nullable String serviceUrl,
			@NotNull String idpName, boolean testLogin, @Nullable String nameIdFormat) throws IOException, SamlException {
		// A blank service URL fails before anything is stored, so no request is recorded for a
		// provider without a sign-on URL.
		if (StringUtils.isBlank(serviceUrl)) {
			throw new SamlException("The SAML identity provider '" + idpName + "' has no single sign-on URL.");
		}
		// The format is pinned to UTC so that the literal trailing 'Z' in IssueInstant is correct.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String acsUrl = UrlUtils.getServiceUrl(orgId) + "/SamlIdentityBrokerLogin/" + StringUtils.urlEncode(idpName);
		// The destination, ACS URL, issuer and NameID format are XML-escaped, while the hex
		// request ID needs no escaping. Without a format, the unspecified NameID format is
		// requested.
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"" + request.requestId + "\" Version=\"2.0\" IssueInstant=\"" + format.format(new Date()) + "\""
				+ " Destination=\"" + StringUtils.escapeXml(serviceUrl) + "\""
				+ " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
				+ " AssertionConsumerServiceURL=\"" + StringUtils.escapeXml(acsUrl) + "\">"
				+ "<saml:Issuer>" + StringUtils.escapeXml(IdentityProviderLookup.buildRequestId(orgId, idpName)) + "</saml:Issuer>"
				+ "<samlp:NameIDPolicy Format=\"" + StringUtils.escapeXml(nameIdFormat == null ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : nameIdFormat)
				+ "\" AllowCreate=\"true\"/></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// With nowrap set to true, the Deflater writes raw DEFLATE without a zlib header or
		// checksum. Closing the stream in try-with-resources finishes the compressed data before
		// toByteArray reads it.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// The request is stored only after the XML was built and compressed, so an IOException
		// above leaves nothing stored.
		IdentityProviderLookup.storeRequest(new IdentityProviderLookup.RequestInfo(request.requestId, idpName, orgId, testLogin));
		// If the sign-on URL already has a query, the parameter is joined with '&' instead of a
		// second '?'.
		String url = serviceUrl + (serviceUrl.contains("?") ? "&" : "?") + "SAMLRequest="
				+ StringUtils.urlEncode(Base64.getEncoder().encodeToString(deflated.toByteArray()));
		// RelayState comes last and is left out when it is null.
		return relayState == null ? url : url + "&RelayState=" + StringUtils.urlEncode(relayState);
	}
}
