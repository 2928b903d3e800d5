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
	protected void fillDefaults(RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, WorkflowException {
		super.fillDefaults(requestContext, dbConnection);
		
		putFeatureFlags(outputParams, requestContext, dbConnection);
		String i = getPathParam(0);
		if (i == null) {
			i = getParam("cid");	
		}
		if (i != null && ServiceRegistry.getInstance().getCollectionService().getCache().get(i) != null) {
			Long wrklfactiontype = ServiceRegistry.getInstance().getCollectionService().getCache().get(i).getActionType();
			outputParams.put("wrklfactiontype", wrklfactiontype);
		}
	}

	/**
	 * Renders the collection pattern page.
	 */
	
	@Override
	public StringBuilder renderPage() {
		List<String> templatesToInclude = new ArrayList<>(3);
		
		templatesToInclude.add("signatureportal/signatureportal_signature_collection.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_otp_pattern.html");
		templatesToInclude.add("signatureportal/signatureportal_signature_eid_pattern.html");
		
		
		return buildPage(templatesToInclude.toArray(new String[]{}));
	}
}
