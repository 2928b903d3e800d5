package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

/**
 * Handles the requests for the theme font.
 */
public class ThemeFontsHandler extends BaseThemeHandler
{
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{
		responseData = getThemeFonts(context, connection);
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		// With a resource ID, path part 0 is the font ID and only name and description are
		// changed. Without one, the base class handles the update.
		if (hasPathSegments())
		{
			Long themeFontId = getPathSegmentAsLong(0);
			updateThemeFont(themeFontId, context, connection);
		}
		else
		{
			super.doPost(context, connection);
		}
	}

	/**
	 * Updates the theme font.
	 * @param themeFontId the internal database ID of the theme font to update
	 * @param context request context
	 * @param connection a connection to the internal database
	 * @throws WorkflowException an exception thrown during REST service processing
	 */
	private final void updateThemeFont(Long themeFontId, RequestContext context, Connection connection) throws WorkflowException
	{
		// The permission is checked before any input is read.
		if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme fonts " +
					"configuration.", 403);

		Long orgId = getOrgId();

		// remember inputs
		String name = getParameter("name");
		String description = getParameter("description");

		OrgThemeFont orgThemeFont = new OrgThemeFont();
		orgThemeFont.setName(name);
		// A missing description clears the stored field instead of leaving it unchanged.
		if (description == null)
			orgThemeFont.setNullColumns("description");
		else
			orgThemeFont.setDescription(description);
		getThemeService().updateFont(themeFontId, orgThemeFont, orgId);
	}

	/**
	 * Removes a theme font.
	 */
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme fonts " +
				"configuration.", 403);

		final int	pathPartExpectedCount	= 1;
		// The path must consist of exactly one part, the font ID; any other count is an invalid
		// path.
		if (getPathSegmentCount() == pathPartExpectedCount)	// theme font id to remove...
		{
			Long themeFontId = getPathSegmentAsLong(0);
			getThemeService().deleteFont(themeFontId, getOrgId());
			return;
		}

		throw unknownEndpoint();
	}
}
