/*
 * Manages the organization's ID token claims over REST, together with the links that say which
 * OIDC clients receive each claim. Claims are OidcTokenAttrib rows tied to an organization, and
 * links are OidcAttrClient rows holding a claim ID and a client ID. A POST first inserts or
 * updates the claim. For an update that sends oidcClientIds, it then deletes the old links.
 * Finally it inserts one link per listed client after checking that the client exists in the
 * organization. A DELETE removes a claim's links before the claim. DAO validation errors become
 * 400 and unknown or foreign IDs become 404.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;

/**
 * REST resource of the claims of the ID tokens the current organization's OIDC clients get
 * ({@code /rest/v1/OidcIDTokenClaim[/<id>]}): the claims (OidcTokenAttrib: parameters {@code name},
 * {@code srcAttrName}, {@code fixedAttrValue}) with the clients they are issued to (OidcAttrClient,
 * parameter {@code oidcClientIds}). Each operation checks its
 * permission key {@code welroren.secsignid.rest.v1.OidcIDTokenClaim.<operation>}.
 */
public class OidcIDTokenClaimResource extends AbstractRestResource2 {

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		if (getPathSegmentCount() == 0) {
			checkPermission("getOidcIDTokenClaimList", "get the list of ID token claims");
			OidcTokenAttrib filter = new OidcTokenAttrib();
			// The filter carries only the organization ID, so the lookup is limited to this
			// organization's claims.
			filter.setOrgId(getOrgId());
			Map<String, Object> claims = new HashMap<>();
			for (OidcTokenAttrib claim : DaoFactory.getDao(OidcTokenAttribDao.class).findByExample(filter, con)) {
				// describe runs one link query per claim, so the list costs one extra query for
				// each claim.
				claims.put(String.valueOf(claim.getId()), describe(claim, con));
			}
			responseData = claims;
		} else if (getPathSegmentCount() == 1) {
			checkPermission("getOidcIDTokenClaimDetails", "get the ID token claim '" + getPathSegment(0) + "'");
			responseData = describe(findClaim(getPathSegmentAsLong(0), con), con);
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		OidcTokenAttrib claim;
		if (getPathSegmentCount() == 0) {
			checkPermission("createOidcIDTokenClaim", "create an ID token claim");
			claim = readClaim(new OidcTokenAttrib());
			// Set after readClaim, so request parameters cannot choose the organization.
			claim.setOrgId(getOrgId());
			try {
				DaoFactory.getDao(OidcTokenAttribDao.class).insert(claim, con);
			} catch (ValidationException e) {
				// The DAO's validation message is passed on as a 400 answer.
				throw new WorkflowException(e.getMessage(), 400, e);
			}
		} else if (getPathSegmentCount() == 1) {
			checkPermission("updateOidcIDTokenClaim", "update the ID token claim '" + getPathSegment(0) + "'");
			// findClaim runs before any field changes, so a missing or foreign ID gives 404 first.
			// Omitted parameters keep their stored values.
			claim = readClaim(findClaim(getPathSegmentAsLong(0), con));
			try {
				DaoFactory.getDao(OidcTokenAttribDao.class).update(claim, claim, con);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 400, e);
			}
			// The old links are removed only when the request sends oidcClientIds, so the IDs
			// inserted below replace the links rather than add to them.
			if (hasParameter("oidcClientIds")) {
				deleteClientLinks(claim.getId(), con);
			}
		} else {
			throw badRequest();
		}
		OidcClientService clients = ServiceLocator.getInstance().getOidcClientService();
		// Each listed ID is checked and linked in turn. A client outside the organization raises
		// 404 after the claim and any earlier links have already gone to the DAO. A repeated ID is
		// inserted again.
		for (Long clientId : getLongListParam("oidcClientIds")) {
			if (clients.getOidcClient(getOrgId(), clientId) == null) {
				throw notFound("OidcClient", clientId);
			}
			OidcAttrClient link = new OidcAttrClient();
			link.setOidcTokenAttribId(claim.getId());
			link.setOidcClientId(clientId);
			try {
				DaoFactory.getDao(OidcAttrClientDao.class).insert(link, con);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 400, e);
			}
		}
		// Read back through the link query, so the answer shows the client IDs as stored.
		responseData = describe(claim, con);
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
		if (getPathSegmentCount() != 1) {
			throw badRequest();
		}
		checkPermission("deleteOidcIDTokenClaim", "delete the ID token claim '" + getPathSegment(0) + "'");
		for (Long id : getIdsFromPath(0)) {
			OidcTokenAttrib claim = findClaim(id, con);
			// Links go before the claim, so no link is left naming a deleted claim. A foreign ID
			// raises 404 after earlier IDs in the list are already deleted.
			deleteClientLinks(id, con);
			DaoFactory.getDao(OidcTokenAttribDao.class).delete(claim, con);
		}
	}

	/** Refuses the request (403) unless the user holds the permission key of the operation. */
	private void checkPermission(@NotNull String operation, @NotNull String action) throws WorkflowException {
		if (!hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim." + operation)) {
			// With no session, the message names user 'null'.
			throw new WorkflowException("User '" + (session == null ? null : session.getLoginName()) + "' is not allowed to " + action + ".", 403);
		}
	}

	/** Sets the claim's fields that the request names: its name, and its source attribute or fixed value. */
	@NotNull
	private OidcTokenAttrib readClaim(@NotNull OidcTokenAttrib claim) {
		if (hasParameter("name")) {
			// Each field changes only when its parameter is present, so a POST to an ID is a
			// partial update. Both the source attribute and the fixed value can be set in one
			// request.
			claim.setName(getParameter("name"));
		}
		if (hasParameter("srcAttrName")) {
			claim.setSrcAttrName(getParameter("srcAttrName"));
		}
		if (hasParameter("fixedAttrValue")) {
			claim.setFixedAttrValue(getParameter("fixedAttrValue"));
		}
		return claim;
	}

	/** @return the organization's claim of the ID; a 404 if there is none */
	@NotNull
	private OidcTokenAttrib findClaim(@NotNull Long id, @NotNull Connection con) throws SQLException, ServiceException, WorkflowException {
		OidcTokenAttrib claim = DaoFactory.getDao(OidcTokenAttribDao.class).findById(id, con);
		// A claim of another organization is reported exactly like an unknown ID, so the answer
		// does not reveal that it exists.
		if (claim == null || !getOrgId().equals(claim.getOrgId())) {
			throw notFound("OidcIDTokenClaim", id);
		}
		return claim;
	}

	private static void deleteClientLinks(@NotNull Long claimId, @NotNull Connection con) throws SQLException, ServiceException {
		OidcAttrClient links = new OidcAttrClient();
		links.setOidcTokenAttribId(claimId);
		// The example entity has only the claim ID set, and the DAO delete is given it to remove
		// that claim's links.
		DaoFactory.getDao(OidcAttrClientDao.class).delete(links, con);
	}

	/** The claim's fields and the IDs of the clients it is issued to. */
	@NotNull
	private static Map<String, Object> describe(@NotNull OidcTokenAttrib claim, @NotNull Connection con) throws SQLException {
		OidcAttrClient filter = new OidcAttrClient();
		filter.setOidcTokenAttribId(claim.getId());
		List<OidcAttrClient> links = DaoFactory.getDao(OidcAttrClientDao.class).findByExample(filter, con);
		Map<String, Object> map = AbstractDao.toMap(claim);
		// The key matches the POST parameter, so a client can send back the list it received. The
		// IDs keep the order the link query returns.
		map.put("oidcClientIds", links.stream().map(OidcAttrClient::getOidcClientId).collect(Collectors.toList()));
		return map;
	}
}
