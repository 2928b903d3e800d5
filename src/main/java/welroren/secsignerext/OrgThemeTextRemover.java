package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SecTranslation;

/**
 * Data access for the translations of theme texts (SecTranslation rows): the rows sharing a text
 * ID hold the text in one language each.
 */
public class OrgThemeTextRemover extends AbstractDao<SecTranslation> {

	public OrgThemeTextRemover(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecTranslation newEntity() {
		return new SecTranslation();
	}

	@NotNull
	private static SecTranslation filter(@NotNull Long textId, @Nullable String lang) {
		SecTranslation filter = new SecTranslation();
		filter.setTextId(textId);
		filter.setLang(lang);
		return filter;
	}

	/** @return the translations of the text, language to text */
	@NotNull
	public Map<String, String> loadTranslations(@NotNull Long textId, @NotNull Connection con) throws SQLException, ServiceException {
		Map<String, String> texts = new HashMap<>();
		for (SecTranslation t : findByExample(filter(textId, null), con)) {
			texts.put(t.getLang(), t.getTranslation());
		}
		return texts;
	}

	/** Deletes the translation of the text in the language. @return the number of rows deleted */
	public long deleteTexts(@NotNull Long textId, @NotNull String lang, @NotNull Connection con) throws SQLException, ServiceException {
		return delete(filter(textId, lang), con);
	}

	/** Stores the translations (language to text) under a new text ID. @return the text ID */
	@NotNull
	public Long saveTranslations(@NotNull Map<String, String> translations, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		Long max = selectMax(new SecTranslation(), "textId", con);
		Long textId = max == null ? 1L : max + 1;
		for (Map.Entry<String, String> e : translations.entrySet()) {
			SecTranslation t = filter(textId, e.getKey());
			t.setTranslation(e.getValue());
			insert(t, con);
		}
		return textId;
	}
}
