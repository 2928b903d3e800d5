package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemSigProvType;

/**
 * Service to list the remote signature provider types.<br>
 * <br>
 *
 * @see LoginStepBase
 */
public class RemSigProvTypeService extends LoginStepBase {

	/*
	 * Public methods
	 ******************************/

	/**
	 * Get the remote signature provider types from the database.<br>
	 * <br>
	 * <b>Method: </b><i>{@code GET}</i>
	 *
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul>
	 *                           	<li>the respective function does not exist</li>
	 *                           	<li>the filter for the creatable types could not be set</li>
	 *                           </ul>
	 * @throws SQLException if failed to read data from the database
	 * @see #result
	 */
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {

		// Listing types requires the create-provider permission, not a read permission.
		if (!this.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider"))
			throw new WorkflowException("User '" + session.getUserName()
					+ "' is not allowed to get types of remote signature provider.", 403);

		RemSigProvType r = new RemSigProvType();
		// When "Creatable" is present, an attribute is set on the filter object passed to
		// listTypes. If that attribute cannot be set, the error becomes a WorkflowException.
		if (this.hasParameter("Creatable")) {
			try {
				r.addCondition("remSigProvTypeId", Entity.NOT_EQUAL, Long.valueOf(6L));
			} catch (ValidationException e) {
				throw new WorkflowException("Error while fetching all creatable remote signature provider types. Reason: " + e.getLocalizedMessage(), e);
			}
		}
		// Query all items
		for (RemSigProvType m : new RemSigProvTypeRepository(requestContext, getDatabase()).findByExample(r, connection)) {
			Map<String, Object> map = AbstractDao.toMap(m);
			// Add missing fields
			int remotesigprovid = m.getId().intValue();
			// Prefills default endpoint values per type id for the form. Types 1 and 2 set the
			// same three keys with different values. Type 4 adds token and identification URLs
			// that type 3 lacks.
			switch (remotesigprovid) {
			//sign-me providers
			case 1:
				map.put("signmeapiurl", "https://cloud-sp.sign-me.de:443/api/v2");
				map.put("signmeweburl", "https://cloud.sign-me.de/signature/start");
				map.put("prefidentvertype", "FT_E_ID");
				break;
			case 2:
				map.put("signmeapiurl", "https://cloud-ref-sp.sign-me.de:443/api/v2");
				map.put("signmeweburl", "https://cloud-ref.sign-me.de/signature/start");
				map.put("prefidentvertype", "FT_E_ID");
				break;
			//swisscom providers
			case 3:
				map.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				map.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				map.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				map.put("mabwellknownurl", "https://auth.trustservices.swisscom.com/auth/realms/broker/.well-known/openid-configuration");
				break;
			case 4:
				map.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				map.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				map.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				map.put("oauthtokenurl", "https://ras-idp-dev.scapp.swisscom.com/oauth/token");
				map.put("getidentprvidrsurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers");
				map.put("startidenturl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers/");
				map.put("identstatusurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/identifications/");
				break;
			case 7:
				// Type 7 gets no prefilled values.
				break;
			default:
				// An unknown type is still listed; it only triggers a warning.
				Logger.warn("Attributes of unknown remote signature provider type " + remotesigprovid + " queried.");
			}
			map.put("remsigtype", RemSigProvTypeRepository.getProviderName(m.getId()));
			// Uses the same mapping as the provider service, so an unknown type gets an empty icon
			// key.
			map.put("remotesigprov-icon", RemoteSigProvService.getProviderTypeKey(remotesigprovid));

			// Keyed by type name, so a later type with the same name replaces an earlier one.
			responseData.put(m.getName(), map);
		}
	}


	/**
	 * Not supported.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>method is not allowed</li></ul>
	 */
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}

	/**
	 * Not supported.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>method is not allowed</li></ul>
	 */
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}
}
