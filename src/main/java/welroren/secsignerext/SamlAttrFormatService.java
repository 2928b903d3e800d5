package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;

/**
 * Service to get all available types of SAML (Personal) Attributes Values. This Attribute Formats / Types are needed to map predefined SAML (Personal) Attributes to their
 * assigned formal definition.<br>
 * <br>
 * <b>Method: </b><i>{@code GET}</i><br>
 * <br>
 * Simply fetches the attribute types from the database and returns them.<br>
 * <br>
 * <b>Path-Params: </b>- <br>
 * <br>
 * As path param, single requests with this path are not supported.<br>
 * <br>
 *
 * @see LoginStepBase
 */
public class SamlAttrFormatService extends LoginStepBase {


	/**
	 * Get all the saml attribute types.
	 *
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul>
	 *                           	<li>the respective function does not exist</li>
	 *                           </ul>
	 * @throws SQLException if failed to read data from the database
	 * @see #result
	 *
	 */
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {
		// A single request is not rejected here; result is simply left unset.
		if (!hasPathSegments())
			responseData = getAttributeFormats(requestContext, connection);
	}

	/**
	 * Executing this method is not supported.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>method is not allowed (single values do not exist)</li></ul>
	 *
	 */
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}

	/**
	 * Executing this method is not supported.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>method is not allowed (single values do not exist)</li></ul>
	 *
	 */
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}


	/*
	 * Protected/private methods
	 ******************************/

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * Get all available types of SAML (Personal) Attributes Values.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case the function does not exist
	 * @throws SQLException if failed to read data from the database
	 * @return a {@code Map<String, Object>} of all SAML (Personal) Attribute Format Types
	 */
	private final Map<String, Object> getAttributeFormats(RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {

		// Reading the formats requires the permission to create a SAML service provider.
		if (!this.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get list of saml attribute types.", 403);

		Map<String, Object> map = new HashMap<>();
		for (SamlAttrFrmtType type : new SamlServiceProvDao(requestContext, getDatabase()).listFormats(connection)) {
			Map<String, Object> m = AbstractDao.toMap(type);
			// Keyed by the id converted to a string; a repeated id replaces the earlier entry.
			map.put("" + type.getId(), m);
		}
		return map;
	}
}
