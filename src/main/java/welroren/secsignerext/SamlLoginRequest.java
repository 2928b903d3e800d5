package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserRole;

/**
 * The SAML AuthnRequest a service provider sends to the server as SAML identity provider: its ID,
 * issuer, assertion consumer URL and relay state, and the configured service provider it names.
 */
public class SamlLoginRequest {

	/** The person data type holding a user's SecSign ID where it differs from the LDAP account name. */
	public static final String ldapSecSignIdDataType = "SecSign ID";

	private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@NotNull
	private final RequestContext requestContext;
	@Nullable
	private String relayState;
	@Nullable
	private String requestId;
	@Nullable
	private String assertionConsumerUrl;
	@Nullable
	private SamlServiceProv serviceProvider;

	public SamlLoginRequest(@NotNull RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public void setRelayState(@Nullable String relayState) {
		this.relayState = relayState;
	}

	@Nullable
	public String getRelayState() {
		return relayState;
	}

	/** The ID of the request, which the response answers. */
	@Nullable
	public String getRequestId() {
		return requestId;
	}

	/** The URL the response is posted to: the request's, else the service provider's. */
	@Nullable
	public String getAssertionConsumerUrl() {
		return assertionConsumerUrl;
	}

	/** The configured service provider that sent the request; null before {@link #parseRequest}. */
	@Nullable
	public SamlServiceProv getServiceProvider() {
		return serviceProvider;
	}

	/**
	 * Reads the SAMLRequest parameter (Base64, deflated for the redirect binding) and finds the
	 * service provider of the organization whose entity ID or URL is the request's issuer.
	 */
	public void parseRequest(@Nullable String samlRequest, @Nullable InetAddress clientAddress, @Nullable String userAgent, @NotNull Long orgId, @NotNull Connection con) throws SamlException {
		if (samlRequest == null || samlRequest.isBlank()) {
			throw new SamlException("The SAML log-in request has no SAMLRequest parameter.");
		}
		Element root;
		try {
			byte[] xml = inflate(Base64.getMimeDecoder().decode(samlRequest.trim()));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new SamlException("The SAML log-in request cannot be read: " + e.getMessage(), e);
		}
		if (!PROTOCOL_NS.equals(root.getNamespaceURI()) || !"AuthnRequest".equals(root.getLocalName())) {
			throw new SamlException("The SAML log-in request is no AuthnRequest.");
		}
		requestId = root.getAttribute("ID");
		NodeList issuers = root.getElementsByTagNameNS(ASSERTION_NS, "Issuer");
		String issuer = issuers.getLength() == 0 ? null : issuers.item(0).getTextContent().trim();
		if (issuer == null || issuer.isEmpty()) {
			throw new SamlException("The SAML log-in request names no issuer.");
		}
		try {
			SamlServiceProv filter = new SamlServiceProv();
			filter.setOrgId(orgId);
			for (SamlServiceProv sp : new SamlServiceProvDao(requestContext, null).findByExample(filter, con)) {
				if (issuer.equals(sp.getAudienceUri()) || issuer.equals(sp.getSrvProvUrl())) {
					serviceProvider = sp;
				}
			}
		} catch (SQLException e) {
			throw new SamlException("Cannot read the SAML service providers: " + e.getMessage(), e);
		}
		if (serviceProvider == null) {
			throw new SamlException("The SAML service provider '" + issuer + "' is not configured for organisation " + orgId + ".");
		}
		String acsUrl = root.getAttribute("AssertionConsumerServiceURL");
		if (!acsUrl.isEmpty() && !acsUrl.equals(serviceProvider.getAssertionConsumerUrl())) {
			throw new SamlException("The assertion consumer URL of the SAML log-in request is not the one configured for '" + issuer + "'.");
		}
		assertionConsumerUrl = acsUrl.isEmpty() ? serviceProvider.getAssertionConsumerUrl() : acsUrl;
		Logger.info("SAML log-in request " + requestId + " of '" + issuer + "' from " + clientAddress + " (" + userAgent + ").");
	}

	/**
	 * Checks that the user may log in to the service provider: a provider restricted to user groups
	 * (SamlSPUserGroup) admits only their members.
	 *
	 * @param orgId the org of the SecSign ID
	 * @param secSignIdEntry the SecSign ID's record if already read, else null
	 */
	public static void checkServiceProviderAccess(@NotNull String secSignId, @Nullable Long orgId, @NotNull Long spId, @NotNull RequestContext context,
			@NotNull Connection con, @Nullable SecSignID secSignIdEntry) throws WorkflowException {
		try {
			SamlSPUserGroup filter = new SamlSPUserGroup();
			filter.setSrvProvId(spId);
			Set<Long> allowed = new HashSet<>();
			for (SamlSPUserGroup group : new SamlSPUserGroupDao(context, null).findByExample(filter, con)) {
				allowed.add(group.getUserGroupId());
			}
			if (allowed.isEmpty()) {
				return;
			}
			SecSignID entry = secSignIdEntry != null ? secSignIdEntry : new SecSignIdLookup(context, null).findByName(secSignId, orgId, con);
			if (entry != null) {
				UserRole member = new UserRole();
				member.setUserIdId(entry.getUserIdId());
				for (UserRole role : new UserGroupMemberDao(context, null).findByExample(member, con)) {
					if (allowed.contains(role.getUserGroupId())) {
						return;
					}
				}
			}
		} catch (SQLException e) {
			throw new WorkflowException("Cannot check the access of '" + secSignId + "' to the SAML service provider " + spId + ": " + e.getMessage(), 500, e);
		}
		throw new WorkflowException("The SecSign ID '" + secSignId + "' may not log in to the SAML service provider " + spId + ".", 403);
	}

	/** The inflated bytes of a deflated request (redirect binding), or the bytes themselves (POST binding). */
	@NotNull
	private static byte[] inflate(@NotNull byte[] data) {
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return data;
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			return data;
		} finally {
			inflater.end();
		}
	}
}
