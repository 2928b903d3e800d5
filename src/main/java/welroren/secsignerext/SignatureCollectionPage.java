/*
 * Prepares and renders the signature collection page. The GET runs the base handling, puts the
 * feature flags, resolves the collection ID and, if the signer config knows that collection, adds
 * its workflow action. It also passes the portfolio and step IDs from the pid and sid parameters,
 * plus the external signer's secret.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller for signature collection page used for external signer session.
 */

public class SignatureCollectionPage extends SignaturePortalBase2 {
	
	/**
	 * Prepares the data.
	 */
	
	@Override
	protected void doGet(RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, WorkflowException {
		super.doGet(requestContext, dbConnection);
		
		putFeatureFlags(responseData, requestContext, dbConnection);
		// The collection ID comes from the first path segment, or else from the cid parameter. If
		// neither is given it stays null: collectionid is then put as null and no action type is
		// added.
		String i = getPathSegment(0);
		if (i == null) {
			i = getParameter("cid");	
		}
		if (i != null && ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().getCollection(i) != null) {
			Long wrklfactiontype = ServiceLocator.getInstance().getSignerConfigSupplier().getSignerConfig().getCollection(i).getWorkflowAction();
			responseData.put("wrklfactiontype", wrklfactiontype);
		}
		// the collection's ids and, for an external signer, the secret her forms send back
		responseData.put("collectionid", i);
		responseData.put("collectionportfolioid", getParameter("pid"));
		responseData.put("collectionstepid", getParameter("sid"));
		responseData.put("externalsessionsecret", session instanceof ExternalSignerSession ? ((ExternalSignerSession) session).getExternalSecret() : null);
	}

	/**
	 * Renders the collection pattern page.
	 */
	
	@Override
	public StringBuilder render() {
		List<String> templatesToInclude = new ArrayList<>(3);
		
		templatesToInclude.add("signatureportal/signatureportal_signature_collection.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_otp_pattern.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_eid_pattern.html");
		
		
		// The collection, OTP and eID templates are combined in this order into one page.
		return buildPage(templatesToInclude.toArray(new String[]{}));
	}
}
