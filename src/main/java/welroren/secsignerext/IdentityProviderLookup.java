package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * A SAML identity provider of an organization, looked up by its name for the SAML identity broker,
 * with its local users; also keeps the authentication requests sent to the identity providers until
 * their responses arrive.
 */
public class IdentityProviderLookup {

	/** How long a sent authentication request waits for its response. */
	private static final long REQUEST_LIFETIME_MS = 10 * 60 * 1000L;

	/** An authentication request sent to an identity provider. */
	public static final class RequestInfo {
		public final String requestId;
		public final String idpName;
		public final Long orgId;
		public final Date issuedAt;
		public final boolean testLogin;

		public RequestInfo(@NotNull String requestId, @NotNull String idpName, @Nullable Long orgId, boolean testLogin) {
			this.requestId = requestId;
			this.idpName = idpName;
			this.orgId = orgId;
			this.issuedAt = new Date();
			this.testLogin = testLogin;
		}
	}

	private static final Map<String, RequestInfo> REQUESTS = new ConcurrentHashMap<>();
	/** The last response of a test login, by identity provider, for the administrator to look at. */
	private static final Map<Long, SamlResponse> TEST_RESPONSES = new ConcurrentHashMap<>();

	@Nullable
	private final SamlIdentityProv provider;

	/** Reads the provider of the org with the name; a provider that cannot be read is logged and null. */
	public IdentityProviderLookup(@Nullable Long orgId, @NotNull Connection con, @NotNull String name) {
		SamlIdentityProv found = null;
		SamlIdentityProv filter = new SamlIdentityProv();
		filter.setOrgId(orgId);
		filter.setName(name);
		try {
			List<SamlIdentityProv> rows = new SamlIdentityProvDao(RequestContext.getCurrent(), null).findByExample(filter, con);
			found = rows.isEmpty() ? null : rows.get(0);
		} catch (SQLException e) {
			Logger.error(e, "Cannot read the SAML identity provider '" + name + "' of org " + orgId);
		}
		provider = found;
	}

	@Nullable
	public SamlIdentityProv getProvider() {
		return provider;
	}

	/** @return the SecSign ID of the name in the provider's org, or null */
	@Nullable
	public SecSignID findLocalUser(@NotNull String name, @NotNull Connection con) throws IdentityBrokerException {
		try {
			return new SecSignIdLookup(RequestContext.getCurrent(), null).findByName(name, provider.getOrgId(), con);
		} catch (SQLException e) {
			throw new IdentityBrokerException("Cannot look up the SecSign ID '" + name + "': " + e.getMessage(), 6, e);
		}
	}

	/** Creates the SecSign ID of a user who logs in through the provider for the first time. */
	@NotNull
	public SecSignID createUser(@NotNull String name, @NotNull Connection con) throws IdentityBrokerException {
		try {
			return ServiceLocator.getInstance().getUserDetailsService().createUser(name, null, provider.getOrgId(), null, false, null, false, null, null,
					new AuditEntry(4, "SAML (" + provider.getName() + ")"), con, false);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new IdentityBrokerException("Cannot create the SecSign ID '" + name + "' for the SAML login: " + e.getMessage(), 6, e);
		}
	}

	/** Takes the user's names and e-mail address from the SAML response into the ID profile. */
	public void updateFromSaml(@NotNull SecSignID secSignId, @NotNull SamlResponse saml, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		IdProfileUpdater updater = new IdProfileUpdater(RequestContext.getCurrent(), null);
		IdProfile profile = updater.getProfile(secSignId.getUserIdId(), con);
		if (profile == null) {
			return;
		}
		IdProfile values = new IdProfile();
		values.setFirstName(claim(saml, "givenName", "urn:oid:2.5.4.42", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"));
		values.setLastName(claim(saml, "sn", "urn:oid:2.5.4.4", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"));
		values.setEmailAddress(claim(saml, "mail", "urn:oid:0.9.2342.19200300.100.1.3", "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"));
		if (values.getFirstName() != null || values.getLastName() != null || values.getEmailAddress() != null) {
			IdProfile filter = new IdProfile();
			filter.setId(profile.getId());
			updater.update(values, filter, con);
		}
	}

	/** The first of the claims the response has. */
	@Nullable
	private static String claim(@NotNull SamlResponse saml, @NotNull String... names) {
		for (String name : names) {
			String value = saml.getClaim(name);
			if (StringUtils.isNotBlank(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The entity ID of this server as SAML service provider of the identity provider of the org:
	 * the URL of its service provider metadata. Requests name it as issuer, responses as audience.
	 */
	@NotNull
	public static String buildRequestId(@Nullable Long orgId, @NotNull String idpName) {
		return UrlUtils.getServiceUrl(orgId) + "/SamlServiceProviderMeta/" + StringUtils.urlEncode(idpName);
	}

	/** Remembers an authentication request until its response arrives. */
	public static void storeRequest(@NotNull RequestInfo request) {
		long now = System.currentTimeMillis();
		REQUESTS.values().removeIf(r -> now - r.issuedAt.getTime() > REQUEST_LIFETIME_MS);
		REQUESTS.put(request.requestId, request);
	}

	/** @return the request with the ID, which is forgotten then; null if unknown or timed out */
	@Nullable
	public static RequestInfo findStoredRequest(@NotNull String requestId) {
		RequestInfo request = REQUESTS.remove(requestId);
		return request == null || System.currentTimeMillis() - request.issuedAt.getTime() > REQUEST_LIFETIME_MS ? null : request;
	}

	/** Keeps the response of a test login through the provider. */
	public static void storeResponse(@NotNull Long idpId, @NotNull SamlResponse saml) {
		TEST_RESPONSES.put(idpId, saml);
	}
}
