package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the requests for the theme logos and fonts.
 */
public class ThemeLogosAndFontsHandler extends BaseThemeHandler
{
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{
		responseData = collectThemeAssets(context, connection);
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		// A logo and a font may arrive in one request and are handled independently, each with its
		// own permission. A font permission failure therefore happens after the logo was already
		// added.
		HttpRequest3 	request		= getRequest();
		final String	logoFileName= "logo_file";
		UploadedFile 	logoFile	= request.getUploadedFile(logoFileName);
		if (logoFile != null)
		{
			if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
				throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme images " +
						"configuration.", 403);
			// The file is validated before it is stored.
			LogoValidator.validateLogoFile(logoFile);

			Long logoId = getThemeService().addImage(logoFile.getFileName(), null,
					logoFile.getContent(), getOrgId());
			responseData.put("orgthemeimageid", logoId);

			// Update logo type.
			String type = getParameter("type");
			// A missing or invalid type leaves the new image without a type instead of failing the
			// request.
			if (ThemeImageTypes.isValid(type))
				getThemeService().setImageType(logoId, type, getOrgId());
		}
		final String	fontFileName= "font_file";
		UploadedFile 	fontFile	= request.getUploadedFile(fontFileName);
		if (fontFile != null)
		{
			if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
				throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme fonts " +
						"configuration.", 403);

			// fontValue may be null and is passed on as it is.
			String fontValue	= getParameter("fontValue");
			Long fontId			= getThemeService().addFont(fontFile.getFileName(), null,
					fontFile.getContent(), fontValue, getOrgId());
			responseData.put("orgthemefontid", fontId);
		}
	}

	/**
	 * Handles requests to remove theme fonts or images from the organisation.
	 * The resource types follows the resource ID in the URL and determines what to remove.
	 * @param context transaction context
	 * @param connection a connection to the internal SP database
	 * @throws WorkflowException an exception thrown during REST service processing
	 * @throws ServiceException an exception thrown by the theme services when talking to the database
	 * @throws SQLException an exception thrown by the underlying database connectors
	 */
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		// This handles resources below theme, such as theme/logos and theme/fonts.
		final int pathPartExpectedCount = 2;
		// The path must consist of exactly two parts, type and ID, e.g. parts "Font" and "12"
		// delete font 12. Each type checks its own permission.
		if (getPathSegmentCount() == pathPartExpectedCount)    // resource type and id to remove...
		{
			// path part '0' always holds the theme resource type.
			String resourceType = getPathSegment(0);
			Long resourceId = getPathSegmentAsLong(1);

			if ("Font".equals(resourceType))
			{
				if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
					throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme " +
							"fonts configuration.", 403);

				getThemeService().deleteFont(resourceId, getOrgId());
			}
			else if ("Logo".equals(resourceType))
			{
				if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
					throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update the theme " +
							"images configuration.", 403);

				getThemeService().deleteImage(resourceId, getOrgId());
			}
			else
				throw badRequest("The parameter 'type' is invalid.");
			return;
		}

		throw unknownEndpoint();
	}

	/**
	 * Collects theme fonts and theme images.
	 * @param context request context
	 * @param connection a connection to the internal SP database
	 * @return theme assets for response map
	 * @throws WorkflowException an exception
	 */
	private final Map<String, Object> collectThemeAssets(RequestContext context, Connection connection) throws WorkflowException
	{
		// The response holds exactly two keys: "logos" for the images and "fonts" for the fonts.
		Map<String, Object> themeAssets = new HashMap<>();

		themeAssets.put("logos", getThemeImages(context, connection));
		themeAssets.put("fonts", getThemeFonts(context, connection));

		return themeAssets;
	}

	@Override
	public StringBuilder render()
	{
		// the org's logos and fonts of the GET (of the images' GET, its logos), each list with the form that uploads to it
		Map<String, StringBuilder> lists = new HashMap<>();
		for (String name : new String[] { "logos", "fonts" })
		{
			StringBuilder rows = new StringBuilder();
			Object assets = responseData.get(name);
			List<Map<String, ?>> items = MapUtil.getList(assets instanceof Map ? (Map<?, ?>) assets : responseData, name);
			for (Map<String, ?> item : items == null ? List.<Map<String, ?>>of() : items)
				rows.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_" + name + "_listitem.html"), toPlaceholderMap(item), true));
			lists.put("%" + name + "%", rows);
		}
		return StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_logos_fonts.html"), lists);
	}
}
