/*
 * Shows the signature validator page. The verification permission is required before the base
 * class handles the request.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureVerificationAction extends SignaturePortalBase2 {

	@Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
        this.requirePermission("welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
		super.doGet(requestContext, conn);
	}

	@Override
    public StringBuilder render() {
		return buildPage("signatureportal/signatureportal_signaturevalidator.html");
	}
}
