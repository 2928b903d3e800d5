/*
 * Prepares the public signature verification page. It checks the licence option and makes sure the
 * request runs in a session of type 10. It then fills the response data that the validator
 * templates read and names the two templates to render. An internal session of another type is
 * replaced, while a mismatched external session is rejected, so every path that reaches the cast
 * ends with a type-10 session.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PublicValidatorAction extends ExternalSignaturePage {

	@Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
        if (!requestContext.getLicence().hasPublicSignatureVerificationPage()) {
            throw new WorkflowException("Signature Validator Public is not allowed. Licence option is missing. " +
                    "Inform the administrator.", 403);
        }
        // Only an internal session of another type is dropped. An external session of the wrong
        // type ends the request with 400 instead of being closed.
        if(this.session != null && this.session.getSessionType() != 10) {
            if(this.session.isExternalSession()) {
                throw new WorkflowException("Could not process public signature request. Session is of wrong type.", 400);
            }
            // drop the session of the wrong type
            this.session.close();
            this.session = null;
        }
        final ValidationSignerSession session;
        // Both branches leave this.session and the local variable pointing at the same type-10
        // session. A new one is created with null for its first two arguments.
        if (this.session == null) {
            this.session = session = (ValidationSignerSession) this.createSession(null, null, 10, true);
        }
        else {
            session = (ValidationSignerSession) this.session;
        }
        this.loadWorkflowConf(this.responseData, requestContext, conn);

        // set parameters...
		this.responseData.put("externalsession", Boolean.TRUE);
        this.responseData.put("externalhash", ((ExternalSignerSession) this.session).getSessionId());
        this.responseData.put("externalsessionsecret", null);
        this.responseData.put("encrexternalsessionsecret", null);
        this.responseData.put("workflowactiontypeid", Integer.valueOf(1));
        this.responseData.put("currentpage", "Verify");
        // The Verify subtask is added only once, so repeated GETs in the same session keep the
        // existing one.
        if (session.getAttribute("Verify") == null) {
            session.addAttribute(new SubTask("Verify"));
        }
	}

	@Override
    protected List<String> getTemplatePaths(final String string) {
        final List<String> result = new ArrayList<>();
        result.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        result.add("signatureportal/signatureportal_signaturevalidator.html");
		return result;
	}

}
