/*
 * Narrows the logos-and-fonts handler to theme images. GET returns only the images. POST with an
 * image ID in the path updates that image's name, description and types, and otherwise falls back
 * to the parent's upload handling. DELETE removes one image by ID. Both the update and the delete
 * require the update-logos permission and answer 403 without it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeImage;

public class ThemeImagesHandler extends ThemeLogosAndFontsHandler
{
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{
		responseData = getThemeImages(context, connection);
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		// With a path segment, segment 0 is the image ID. Without one, the request is an upload
		// handled by the parent, which checks its own permissions.
		if (hasPathSegments())
		{
			Long themeImageId = getPathSegmentAsLong(0);
			updateThemeImage(themeImageId, context, connection);
		}
		else
			super.doPost(context, connection);
	}

	private final void updateThemeImage(Long themeImageId, RequestContext context, Connection connection) throws WorkflowException
	{
		if (!hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme images " +
					"configuration.", 403);

		Long orgId = getOrgId();
		String name = getParameter("name");
		String description = getParameter("description");

		OrgThemeImage orgThemeImage = new OrgThemeImage();
		orgThemeImage.setName(name);
		// A missing description is marked as a null column rather than set, so the update is told
		// about that column explicitly.
		if (description == null)
			orgThemeImage.setNullColumns("description");
		else
			orgThemeImage.setDescription(description);
		getThemeService().updateImage(themeImageId, orgThemeImage, orgId);

		// Types are optional and are set one by one after the name and description update. The
		// first failure stops the loop, wrapped with its cause, while earlier types and the name
		// update stay applied.
		if (hasParameter("types"))
		{
			for (String themeImageType : MapUtil.getList(getParameters(), "types", String.class))
			{
				try
				{
					getThemeService().setImageType(themeImageId, themeImageType, orgId);
				}
				catch (Exception e)
				{
					throw newException("Cannot update type of org theme image", e);
				}
			}
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		if (!hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme images " +
				"configuration.", 403);

		final int pathPartExpectedCount = 1;
		// Exactly one segment is accepted; for example, a DELETE with path 42 removes image 42 of
		// the current org. Zero or two segments give an unknown endpoint.
		if (getPathSegmentCount() == pathPartExpectedCount)    // theme logo id to remove...
		{
			Long themeImageId = getPathSegmentAsLong(0);
			getThemeService().deleteImage(themeImageId, getOrgId());
		}
		else
			throw unknownEndpoint();
	}
}
