package welroren.secsignerext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeText;

/**
 * The named texts of an organisation's theme (service name, portal names, meta texts, links) and
 * their translations.
 */
public class TextService {

	/** @return the text in the language, or null */
	@Nullable
	public static String translateText(@Nullable OrgThemeText text, String lang) {
		return text == null || text.getTranslations() == null ? null : text.getTranslations().get(lang);
	}

	/** @return the text's name with its translation in the language */
	@NotNull
	public static Map<String, Object> textTranslations(@NotNull OrgThemeText text, String lang) {
		Map<String, Object> map = new HashMap<>();
		map.put(text.getName(), translateText(text, lang));
		return map;
	}

	/** @return the text as an entry of the theme's text list: name, category, position and value */
	@NotNull
	public static Map<String, Object> textEntry(@NotNull OrgThemeText text, String lang) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("name", text.getName());
		entry.put("category", text.getCategory());
		entry.put("position", text.getPositionId());
		entry.put("value", translateText(text, lang));
		return entry;
	}

	@NotNull
	public Map<String, OrgThemeText> loadTexts(@NotNull Long orgId) throws SQLException, ServiceException {
		return new ThemeDao().loadTexts(orgId);
	}

	/** Creates a text of the org with its translations. @return the ID of its translations */
	@NotNull
	public Long createText(@NotNull String name, @NotNull Map<String, String> translations, @NotNull Long orgId) throws SQLException, ServiceException {
		return save(name, name.startsWith("meta") ? "meta" : "text", translations, null, null, orgId);
	}

	/** Creates a link of the org: its labels and its URLs by language, and its position. */
	public void saveLink(@NotNull String name, @NotNull Map<String, String> translations, @NotNull Map<String, String> links, Integer positionId, @NotNull Long orgId) throws SQLException, ServiceException {
		save(name, "link", translations, links, positionId, orgId);
	}

	@NotNull
	private Long save(String name, String category, Map<String, String> translations, Map<String, String> links, Integer positionId, Long orgId) throws SQLException, ServiceException {
		return ThemeDao.transact(con -> {
			OrgThemeTextRemover dao = DaoFactory.getDao(OrgThemeTextRemover.class);
			OrgThemeText text = new OrgThemeText();
			text.setOrgId(orgId);
			text.setName(name);
			text.setCategory(category);
			text.setPositionId(positionId);
			text.setTextId(dao.saveTranslations(translations, con));
			if (links != null) {
				text.setLinkId(dao.saveTranslations(links, con));
			}
			OrgConfigService.repositoryOf(OrgThemeText.class).insert(text, con);
			return text.getTextId();
		});
	}
}
