package welroren.secsignerext;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeStyle;

/** A page that generates the theme css at runtime */
public class  ThemeCssPage extends PatternPage {
		
	/** An indication that the used file should be reloaded */
	private boolean dynamic;
	
	private UploadedFile pattern2;

	public ThemeCssPage(BaseRequestHandler request, String pattern, Connection connection) {
		super(request, pattern, connection);		
		// Only these four file names are static. Every other pattern is dynamic.
		String fileName = FileUtils.getFileName(pattern);
		
		// determine whether the pattern is dynamic or static
		dynamic = !fileName.equals("secsignid_variables.css") 
				&& !fileName.equals("login.css")
				&& !fileName.equals("secsignid_id.css")
				&& !fileName.equals("secsignid_dashboard_signatureportal.css");
	}
	
	
	@Override
	public boolean needsReload() {
		return dynamic;
	}	
	
	@Override
	protected StringBuilder loadPattern(String pattern) {
		/* Load static or dynamic pattern */
		if (dynamic) {
			try {
				// dynamic patterns are loaded as a resource, no string builder is returned
				pattern2 = WebServer.loadResource(pattern, getOrgId(), true);
			} catch (Exception exc) {
				Logger.error(exc, "Cannot get pattern '" + pattern + "'");
			}

			// Dynamic patterns return no text; getTemplate provides them instead.
			return null;

		} else {
			return request.getPattern(pattern, true);
		}
	}

	@Override
	public UploadedFile getTemplate() {
		// load the dynamic template lazily
		if(dynamic && pattern2 == null) {
			// If loading fails, pattern2 stays null, and the load is tried again on every call.
			loadPattern(pattern);
		}
		
		return pattern2;
	}
	
	@Override
	protected void fillPlaceholders(StringBuilder output) {
		super.fillPlaceholders(output);
		
		ThemeSettings theme = null;
		
		// check to see if we use preview handling..
		boolean usePreview = "preview".equals(request.getRequest().getParameter("v"));
		Map colors = null;
		
		// Preview colors need both an active session and the request parameter v=preview.
		if (usePreview && session != null) {
			try {
				// Get the theme settings object and check for the presence of stored colors..
				theme = ServiceLocator.getInstance().resolve(ThemeSettings.class);
			} catch (RestException ex) {
				Logger.error(ex);
			}

			if (theme != null && theme.has("colors")) {
				/* Get the colors */
				colors = theme.getColors();
			}
		}
		
		// Falls back to the organisation colors when the preview has none.
		if (colors == null) {
			colors = config.getThemeVariables();
		}
		
		// now we use the builder and process the map
		CssBuilder builder = CssBuilder.create();
		for (Iterator iter = colors.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			// The casts require both keys and values to be Strings.
			builder.addProperty((String) entry.getKey(), (String) entry.getValue());
		}
		
		Map<String, OrgThemeStyle> styles = config.getStyles();
		// now use the font-styles and generate properties for each of the styles
		for(var style: styles.values()) {
			var parts = StringUtils.split(style.getName(), ' ');
			// Only the last space-separated word of the style name is used, so "Heading Title" is
			// keyed by the normalized "Title".
			String finalComponent2 = StringUtils.normalize(parts[parts.length - 1]);
			// Styles whose last word normalizes to empty are skipped.
			if(finalComponent2.isEmpty()) continue;
		
			builder
				.addPrefixedProperty("--fs-", finalComponent2, style.getFontSize())
				.addPrefixedProperty("--fw-", finalComponent2, style.getFontWeight())
				.addPrefixedProperty("--c-", finalComponent2, style.getColor()
			);
		}	
		
		builder
			.addProperty("--logo-position", config.getLogoPosition())
			.addProperty("--logo-login-position", config.getLogoLoginPosition());
				
		// add the custom font of the theme
		if(config.getOrgConfig().getDashboardFontId() != null) {
			OrgThemeFont font = config.getDefaultFont();
			if(font != null) {
				builder.addFontFace(FileUtils.getBaseName(font.getName()), font.getStyle(), font.getWeight(), config.getDefaultFontEncoded()
				);				
			}			
		}
		
		// finally replace the value 
		replaceMarker(builder.buildStyleBlock(), output, "--orgthemecssstyles:0");
		// Both markers are filled from the same builder, so the variables and the font faces stay
		// in step.
		replaceMarker(builder.getFontFaceCss(), output, "@orgthemefontfaces{}");
		
		// replace the remaining placeholders of the organisation's settings
		Map<String, String> geoMapsReplacements = LoginStepBase.toPlaceholderMap(config.getOrgConfig().getValues());
		// Custom values are replaced after the theme CSS has been inserted.
		StringUtils.replaceTokens(output, geoMapsReplacements, false);
	}
}
