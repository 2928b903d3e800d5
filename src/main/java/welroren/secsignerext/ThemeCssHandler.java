package welroren.secsignerext;

import java.sql.Connection;

/**
 * Serves the theme style sheets ({@code /secsignid_variables.css}) through {@link ThemeCssPage},
 * which fills in the colours, text styles, logo positions and font of the organization's theme.
 */
public class ThemeCssHandler extends BaseRequestHandler {

	@Override
	protected void processRequest() {
		RequestContext context = RequestContext.getCurrent();
		Connection connection = null;
		try {
			connection = openConnection(context);
			String path = getPath().startsWith("/") ? getPath().substring(1) : getPath();
			ThemeCssPage page = new ThemeCssPage(this, path, connection);
			UploadedFile template = page.getTemplate();
			if (template != null) {
				setContentType("text/css; charset=UTF-8");
				setResponseBody(template.getContent() == null ? new byte[0] : template.getContent());
			} else {
				String css = page.render().toString();
				setStatus(200);
				setContentType("text/css; charset=UTF-8");
				setResponseBody(css);
			}
			context.commit(connection);
		} catch (Exception e) {
			context.rollback(connection, e);
			sendError(500, "The style sheet could not be built: " + e.getMessage(), false, e, connection);
		} finally {
			context.closeConnection(connection);
		}
	}
}
