/*
 * Serves listing, reading, creating, updating and deleting the organization's OIDC clients over
 * REST, with the number of path segments choosing between the collection and a single client. Each
 * operation first checks its permission, then calls OidcClientService with getOrgId. findClient
 * looks a client up by organization and ID and turns a miss into a 404. readClient copies only the
 * parameters present, and describe strips the secret from every answer.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcClient;

/**
 * REST resource of the OIDC clients of the current organization, for which the server is the
 * OpenID provider ({@code /rest/v1/OidcClient[/<id>]}), handed on to {@link OidcClientService}. Each
 * operation checks its permission key {@code welroren.secsignid.rest.v1.OidcClient.<operation>}.
 */
public class OidcClientResource extends AbstractRestResource2 {

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		// No segment lists all clients, and one segment is a client ID. Deeper paths go to
		// badRequest.
		if (getPathSegmentCount() == 0) {
			checkPermission("getOidcClientList", "get the list of OIDC clients");
			Map<String, Object> clients = new HashMap<>();
			for (OidcClient client : ServiceLocator.getInstance().getOidcClientService().listOidcClients(getOrgId())) {
				// Keyed by the ID as text, so the answer maps each ID to that client's fields.
				clients.put(String.valueOf(client.getId()), describe(client));
			}
			responseData = clients;
		} else if (getPathSegmentCount() == 1) {
			checkPermission("getOidcClientDetails", "get the OIDC client '" + getPathSegment(0) + "'");
			// findClient throws the 404 when the organization has no client with this ID.
			responseData = describe(findClient(getPathSegmentAsLong(0)));
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		OidcClientService service = ServiceLocator.getInstance().getOidcClientService();
		if (getPathSegmentCount() == 0) {
			checkPermission("createOidcClient", "create an OIDC client");
			// A new client gets only the fields the request sends; the rest keep the entity's
			// defaults.
			OidcClient client = readClient(new OidcClient());
			service.createOidcClient(client, getOrgId());
			responseData = describe(client);
		} else if (getPathSegmentCount() == 1) {
			checkPermission("updateOidcClient", "update the OIDC client '" + getPathSegment(0) + "'");
			Long id = getPathSegmentAsLong(0);
			// Loading the stored client first means omitted parameters keep their values, and an
			// unknown ID fails with 404 before any write.
			OidcClient client = readClient(findClient(id));
			service.updateOidcClient(client, id, getOrgId());
			responseData = describe(client);
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		// Exactly one segment is allowed, but getIdsFromPath may yield several IDs from it. Each
		// is handled in turn.
		if (getPathSegmentCount() != 1) {
			throw badRequest();
		}
		checkPermission("deleteOidcClient", "delete the OIDC client '" + getPathSegment(0) + "'");
		OidcClientService service = ServiceLocator.getInstance().getOidcClientService();
		for (Long id : getIdsFromPath(0)) {
			// Called only for its 404. A failing ID stops the loop after earlier IDs have already
			// been passed to deleteOidcClient.
			findClient(id);
			service.deleteOidcClient(getOrgId(), id);
		}
	}

	/** Refuses the request (403) unless the user holds the permission key of the operation. */
	private void checkPermission(@NotNull String operation, @NotNull String action) throws WorkflowException {
		if (!hasPermission("welroren.secsignid.rest.v1.OidcClient." + operation)) {
			// With no session, the message names user 'null'.
			throw new WorkflowException("User '" + (session == null ? null : session.getLoginName()) + "' is not allowed to " + action + ".", 403);
		}
	}

	@NotNull
	private OidcClient findClient(@NotNull Long id) throws SQLException, ServiceException, WorkflowException {
		OidcClient client = ServiceLocator.getInstance().getOidcClientService().getOidcClient(getOrgId(), id);
		if (client == null) {
			throw notFound("OidcClient", id);
		}
		return client;
	}

	/** Sets the client's fields that the request names. */
	@NotNull
	private OidcClient readClient(@NotNull OidcClient client) {
		if (hasParameter("clientName")) {
			client.setClientName(getParameter("clientName"));
		}
		if (hasParameter("clientId")) {
			client.setClientId(getParameter("clientId"));
		}
		if (hasParameter("clientSecret")) {
			client.setClientSecret(getParameter("clientSecret"));
		}
		if (hasParameter("redirectUri")) {
			client.setRedirectUri(getParameter("redirectUri"));
		}
		if (hasParameter("pkceRequired")) {
			// Boolean.valueOf yields true only for "true" in any case; any other text, including
			// an empty value, sets false.
			client.setPkceRequired(Boolean.valueOf(getParameter("pkceRequired")));
		}
		return client;
	}

	/** The client's fields without its secret. */
	@NotNull
	private static Map<String, Object> describe(@NotNull OidcClient client) {
		Map<String, Object> map = AbstractDao.toMap(client);
		// The secret is removed under the map key "clientsecret", so neither GET nor POST answers
		// return it.
		map.remove("clientsecret");
		return map;
	}
}
