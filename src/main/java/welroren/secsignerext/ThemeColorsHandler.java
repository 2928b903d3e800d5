/*
 * REST handler for an organisation's theme colors. GET merges the stored colors into responseData,
 * POST passes all request parameters to the update, and DELETE calls the reset. render builds an
 * HTML form with one list item per color.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles the requests for the theme colors.
 */
public class ThemeColorsHandler extends BaseThemeHandler
{
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{
		// putAll merges into the existing responseData instead of replacing it.
		responseData.putAll(getThemeColors(context, connection));
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		updateThemeColors(getParameters(), context, connection);
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		resetThemeColors(context, connection);
	}

	@Override
	public StringBuilder render()
	{
		// each colour of the GET in the form that saves them
		StringBuilder colors = new StringBuilder();
		// Copying the colors map into a TreeMap lists the items sorted by name. A null value
		// becomes an empty string in its list item.
		new TreeMap<>((Map<?, ?>) responseData.get("colors")).forEach((name, value) -> colors.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_colors_listitem.html"),
				Map.of("%name%", name, "%value%", StringUtils.nullToEmpty((String) value)), true)));
		return StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_colors.html"), Map.of("%colors%", colors));
	}
}
