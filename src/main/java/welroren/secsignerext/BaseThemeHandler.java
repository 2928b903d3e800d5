package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeText;

/**
 * Base of the REST resources that read and change the theme of the request's organisation:
 * colours, fonts, images and texts.
 */
public abstract class BaseThemeHandler extends LoginStepBase {

	private static final String PERMISSION = "welroren.secsignid.rest.custom.v1.Color.";

	/** Without a sub-resource of its own, a theme resource takes no POST. */
	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException {
		throw methodNotAllowed();
	}

	@NotNull
	protected OrgThemeService getThemeService() {
		return new OrgThemeService();
	}

	/** @return "colors": the org's stored colours, CSS variable name to value */
	@NotNull
	protected Map<String, Object> getThemeColors(RequestContext context, Connection connection) throws WorkflowException {
		requirePermission(PERMISSION + "getThemeColors");
		Map<String, Object> colors = new LinkedHashMap<>();
		colors.put("colors", ColorUtils.toMap(find(new OrgThemeColor(), OrgThemeColor::new, connection)));
		return colors;
	}

	/** Stores the colours of the data whose names are CSS variables ("--..."). */
	protected void updateThemeColors(@NotNull Map<String, Object> data, RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission(PERMISSION + "updateThemeColors");
		EntityTypeDao<OrgThemeColor> dao = new EntityTypeDao<>(OrgThemeColor::new);
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getKey().startsWith("--") && e.getValue() != null) {
				OrgThemeColor filter = ColorUtils.create(e.getKey(), null);
				filter.setOrgId(getOrgId());
				List<OrgThemeColor> stored = dao.findByExample(filter, connection);
				OrgThemeColor color = stored.isEmpty() ? filter : stored.get(0);
				color.setColorValue(e.getValue().toString());
				try {
					dao.save(color, connection);
				} catch (ValidationException ex) {
					throw badRequest("Invalid colour " + e.getKey() + ": " + ex.getMessage());
				}
			}
		}
		// the org's pages and style sheet read the theme anew
		LocalizerFactory.refresh(getOrgId(), connection);
	}

	/** Deletes the org's stored colours, so the defaults apply again. */
	protected void resetThemeColors(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission(PERMISSION + "updateThemeColors");
		OrgThemeColor filter = new OrgThemeColor();
		filter.setOrgId(getOrgId());
		new EntityTypeDao<>(OrgThemeColor::new).delete(filter, connection);
		LocalizerFactory.refresh(getOrgId(), connection);
	}

	/** @return "fonts": the org's fonts with ID, name, description, style and weight */
	@NotNull
	protected Map<String, Object> getThemeFonts(RequestContext context, Connection connection) throws WorkflowException {
		requirePermission(PERMISSION + "getThemeFonts");
		List<Map<String, Object>> fonts = new ArrayList<>();
		for (OrgThemeFont font : find(new OrgThemeFont(), OrgThemeFont::new, connection)) {
			fonts.add(describe(font.getFontId(), font.getName(), font.getDescription(), "style", font.getStyle(), "weight", font.getWeight()));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("fonts", fonts);
		return result;
	}

	/** @return "logos": the org's images with ID, name, description and code */
	@NotNull
	protected Map<String, Object> getThemeImages(RequestContext context, Connection connection) throws WorkflowException {
		requirePermission(PERMISSION + "getThemeLogos");
		List<Map<String, Object>> images = new ArrayList<>();
		for (OrgThemeImage image : find(new OrgThemeImage(), OrgThemeImage::new, connection)) {
			images.add(describe(image.getImageId(), image.getName(), image.getDescription(), "code", image.getCode(), "mimetype", MimeTypeResolver.detectMimeType(image.getImageData())));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("logos", images);
		return result;
	}

	/** @return "texts": the org's texts by name, each with its translations by language */
	@NotNull
	protected Map<String, Object> getThemeTexts(RequestContext context, Connection connection) throws WorkflowException {
		requirePermission("welroren.secsignid.rest.custom.v1.Text.getThemeTexts");
		Map<String, Object> texts = new LinkedHashMap<>();
		try {
			for (OrgThemeText text : new ThemeDao().loadTexts(getOrgId()).values()) {
				texts.put(text.getName(), text.getTranslations());
			}
		} catch (SQLException | ServiceException e) {
			throw newException("The theme texts could not be read", e);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("texts", texts);
		return result;
	}

	/**
	 * Stores the texts of the data: text name to its translations (language to text). A text the
	 * org does not have yet is created.
	 */
	protected void updateThemeTexts(@NotNull Map<String, Object> data, RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException {
		requirePermission("welroren.secsignid.rest.custom.v1.Text.updateThemeTexts");
		OrgThemeTextRemover translations = new OrgThemeTextRemover(context, getDatabase());
		Map<String, OrgThemeText> texts = new ThemeDao().loadTexts(getOrgId());
		// new texts first: each is created in a transaction of its own, which would wait for the translations changed on the connection
		for (Map.Entry<String, Object> e : data.entrySet().stream().sorted(Comparator.comparing(t -> texts.get(t.getKey()) != null && texts.get(t.getKey()).getTextId() != null)).toList()) {
			if (!(e.getValue() instanceof Map)) {
				continue;
			}
			Map<String, String> values = new LinkedHashMap<>();
			((Map<?, ?>) e.getValue()).forEach((lang, text) -> values.put(String.valueOf(lang), text == null ? null : text.toString()));
			OrgThemeText text = texts.get(e.getKey());
			try {
				if (text == null || text.getTextId() == null) {
					new TextService().createText(e.getKey(), values, getOrgId());
				} else {
					for (Map.Entry<String, String> v : values.entrySet()) {
						translations.deleteTexts(text.getTextId(), v.getKey(), connection);
						welroren.bo.SecTranslation t = new welroren.bo.SecTranslation();
						t.setTextId(text.getTextId());
						t.setLang(v.getKey());
						t.setTranslation(v.getValue());
						translations.insert(t, connection);
					}
				}
			} catch (ValidationException ex) {
				throw badRequest("Invalid text " + e.getKey() + ": " + ex.getMessage());
			}
		}
		LocalizerFactory.refresh(getOrgId(), connection);
	}

	@NotNull
	private <T extends Entity> List<T> find(@NotNull T filter, @NotNull java.util.function.Supplier<T> type, Connection connection) throws WorkflowException {
		try {
			return new EntityTypeDao<>(type).findByExample(AbstractDao.populate(Map.of("orgId", getOrgId()), filter), connection);
		} catch (SQLException | ValidationException e) {
			throw newException("The theme could not be read", e);
		}
	}

	@NotNull
	private static Map<String, Object> describe(Long id, String name, String description, String key1, Object value1, String key2, Object value2) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put("name", name);
		map.put("description", description);
		map.put(key1, value1);
		map.put(key2, value2);
		return map;
	}
}
