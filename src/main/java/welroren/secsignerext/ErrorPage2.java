package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This page handles error requests.
 * 
 */
public class ErrorPage2 extends SignaturePortalBase2 {

	/** The page on its own shows no step's error: the keys the signature editor fills for its error stay empty. */
	@Override
	protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
		super.doGet(context, con);
		for (String key : new String[] { "errorheading", "errorcode", "errorentity", "errormsg" }) {
			responseData.putIfAbsent(key, "");
		}
	}

	@Override
	public StringBuilder render() {
		// The shared portal config and licence fragments come first, as with every buildPage call.
		return buildPage("signatureportal/signatureportal_error.html");
	}

}
