/*
 * Serves the status page of an identification process. The GET runs the base handling, refuses a
 * session that is not usable, and looks up the process named by the IdentificationProcess path
 * segment. An identstate parameter that maps to an event code is written onto that process, and
 * with CheckIdentProcess the remote identity state becomes the response.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class IdentificationStatusPage extends SignaturePortalBase2 {

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		super.doGet(requestContext, connection);
		if (!hasUsableSession()) {
			throw new WorkflowException("The session may not use this resource.", 403);
		}
		
		String identPrcessId = requestUrl.getPathParam("IdentificationProcess");
		IdentEventCode identStatus = IdentEventCode.fromValue(getParameter("identstate"));
		SignMeIdentProcess identProcess = ServiceLocator.getInstance().getRemoteSignatureService().getIdentProcess(identPrcessId);
		if (null != identProcess && null != identStatus) {
			identProcess.setIdentStatus(identStatus);
		}
		responseData.put("identprocessid", identPrcessId);
		
		if (hasParameter("CheckIdentProcess") && identProcess != null) {
			// The whole response map is replaced here, so the process ID is put back afterwards,
			// together with the process's verification ID as referrer.
			responseData = ServiceLocator.getInstance().getRemoteSignatureService().getIdentityState(identPrcessId).toMap();
			responseData.put("identprocessid", identPrcessId);
			responseData.put("referrer", identProcess.getVerificationId());
		}
		
		
	}
	@Override
	public StringBuilder render() {
		return buildPage("signatureportal/signatureportal_identificationprocess_status.html");
	}
	
}
