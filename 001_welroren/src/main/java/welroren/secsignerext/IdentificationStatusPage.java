package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class IdentificationStatusPage extends SignaturePortalBase2 {

	@Override
	protected void fillDefaults(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		super.fillDefaults(requestContext, connection);
		if (!isAccessGranted()) {
			throw accessDenied();
		}
		
		String identPrcessId = getPathValue("IdentificationProcess");
		IdentEventCode identStatus = IdentEventCode.fromValue(getParam("identstate"));
		SignMeIdentProcess identProcess = ServiceRegistry.getInstance().getIdentProcessService().findProcess(identPrcessId);
		if (null != identProcess && null != identStatus) {
			identProcess.setIdentStatus(identStatus);
		}
		outputParams.put("identprocessid", identPrcessId);
		
		if (isParamSet("CheckIdentProcess") && identProcess != null) {
			outputParams = ServiceRegistry.getInstance().getIdentProcessService().getProcessStatus(identPrcessId).toMap();
			outputParams.put("referrer", identProcess.getVerificationId());
		}
		
		
	}
	@Override
	public StringBuilder renderPage() {
		return buildPage("signatureportal/signatureportal_identificationprocess_status.html");
	}
	
}
