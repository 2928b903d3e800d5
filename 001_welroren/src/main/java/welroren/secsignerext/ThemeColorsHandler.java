package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Handles the requests for the theme colors.
 */
public class ThemeColorsHandler extends BaseThemeHandler
{
	@Override
	protected void handleRead(RequestContext context, Connection connection) throws WorkflowException
	{
		// Colors are merged into the existing responseData rather than replacing it.
		responseData.putAll(getThemeColors(context, connection));
	}

	@Override
	protected void handleUpdate(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		updateThemeColors(getRequestData(), context, connection);
	}

	@Override
	protected void handleRemove(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		// DELETE takes no resource path; it resets the theme colors.
		resetThemeColors(context, connection);
	}

	@Override
	public StringBuilder createPageContent()
	{
		return loadTemplate("pattern/pattern_custom_colors.html");
	}
}
