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
		// Colors are merged into the existing responseData rather than replacing it.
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
		// DELETE takes no resource path; it resets the theme colors.
		resetThemeColors(context, connection);
	}

	@Override
	public StringBuilder render()
	{
		// each variable of the org's theme (its own colour, else the default) in the form that saves them
		final StringBuilder colors = new StringBuilder();
		new TreeMap<>(LocalizerFactory.getTheme(getOrgId()).getThemeVariables()).forEach((name, value) -> colors.append("<label>").append(StringUtils.escapeHtml(name))
				.append(" <input type=\"text\" name=\"").append(StringUtils.escapeHtml(name)).append("\" value=\"").append(StringUtils.escapeHtml(StringUtils.nullToEmpty(value)))
				.append("\"></label>\n"));
		return StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_colors.html"), Map.of("%colors%", colors.toString()));
	}
}
