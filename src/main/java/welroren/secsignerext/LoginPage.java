package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code LoginPage} represents a page displayed to the user before
 * and during the login process.
 */
public class LoginPage extends AdminPage {

	/**
	 * Creates a new {@code LoginPage} that will process incoming requests.
	 * 
	 * @param requestHandler
	 *            the servlet used to generate the output
	 * @param connection
	 *            the JDBC connection used to access the database
	 */
	public LoginPage(BaseRequestHandler requestHandler, Connection connection) {
		/* Call the super constructor */
		super(requestHandler, "login.html", connection);
		
		/* If the server is not ready for logins, display an error page */
		if (!settings.getServerSettings().isStarted() || !settings.getServerSettings().isReady()) {
			// The error pattern replaces login.html until the server is both started and ready.
			setPattern("login/ErrorPage.html");
		}
	}

	@Override
	protected void fillPlaceholders(StringBuilder output) {
		// This uses the same condition as the constructor, so these placeholders only fill the
		// error pattern.
		if (!settings.getServerSettings().isStarted() || !settings.getServerSettings().isReady()) {
			String orgid = getOrgKey();
			Map map = new HashMap();
			map.put("%errormsg%", config.translate("50012217", orgid));
			map.put("%errorcodemsg%", config.translate("50012218", orgid));
			map.put("%errorheading%", config.translate("50012218", orgid));
			map.put("%errorcode%", "");
			map.put("%errorentity%", "");
			map.put("%stacktrace%", "");
			// Tells the error page to reload by itself.
			map.put("%automaticreload%", "true");
			StringUtils.replaceTokens(output, map, true);
		}
		addErrorOfUrl();
		// the link to the choice of the login method, where the login session allows more than one
		BaseSession session = getSession();
		if (session instanceof LoginSession && ((LoginSession) session).isPrepared() && ((LoginSession) session).hasMultipleLoginMethods()) {
			StringUtils.removeMarkers(output, List.of("%loginmethodchange%"));
		} else {
			StringUtils.removeSection(output, "%loginmethodchange%");
		}
		super.fillPlaceholders(output);
	}
	
	/**
	 * Shows the error the page's URL names (see {@link Messages#errorUrl}): the text of the message
	 * number "errorcode", with "errordetail" put in for {0} or else after it, unless the detail
	 * begins with the text.
	 */
	private void addErrorOfUrl() {
		String code = request.getParameter("errorcode");
		if (code == null || !code.matches("\\d{1,9}")) {
			return;
		}
		String detail = request.getParameter("errordetail");
		String text = detail == null ? Messages.getMessage(getLanguage(), Integer.parseInt(code))
				: Messages.getMessage(getLanguage(), Integer.parseInt(code), detail);
		request.addErrorMessage(StringUtils.escapeHtml(detail == null || text.contains(detail) ? text : detail.startsWith(text) ? detail : text + " " + detail));
	}
}
