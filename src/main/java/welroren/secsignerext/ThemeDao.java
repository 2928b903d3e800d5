package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Reads and writes the stored theme of an organisation: its styles, colours, texts (with their
 * translations), images, fonts and dashboard settings. Each call runs in its own transaction.
 */
public class ThemeDao {

	/** A piece of work on a connection. */
	public interface Work<R> {
		R run(@NotNull Connection con) throws SQLException, ServiceException, ValidationException;
	}

	/** Runs the work in a new transaction, committed when it succeeds. */
	public static <R> R transact(@NotNull Work<R> work) throws SQLException, ServiceException {
		RequestContext context = RequestContext.getCurrent();
		Connection con = context.openConnection();
		try {
			R result = work.run(con);
			context.commit(con);
			return result;
		} catch (ValidationException e) {
			context.rollback(con, e);
			throw new ServiceException(e.getMessage(), e);
		} catch (SQLException | ServiceException | RuntimeException e) {
			context.rollback(con, e);
			throw e;
		} finally {
			context.closeConnection(con);
		}
	}

	/** The org's rows of the entity type, keyed by the function. */
	static <T extends Entity, K> Map<K, T> load(@NotNull Supplier<T> type, @NotNull Long orgId, @NotNull Function<T, K> key) throws SQLException, ServiceException {
		return transact(con -> {
			T filter = AbstractDao.populate(Map.of("orgId", orgId), type.get());
			List<T> rows = new EntityTypeDao<>(type).findByExample(filter, con);
			Map<K, T> map = new HashMap<>();
			rows.forEach(r -> map.put(key.apply(r), r));
			return map;
		});
	}

	@NotNull
	public Map<String, OrgThemeStyle> loadStyles(@NotNull Long orgId) throws SQLException, ServiceException {
		return load(OrgThemeStyle::new, orgId, OrgThemeStyle::getName);
	}

	@NotNull
	public Map<String, OrgThemeColor> loadColors(@NotNull Long orgId) throws SQLException, ServiceException {
		return load(OrgThemeColor::new, orgId, OrgThemeColor::getName);
	}

	/** The org's texts by name, with their translations. */
	@NotNull
	public Map<String, OrgThemeText> loadTexts(@NotNull Long orgId) throws SQLException, ServiceException {
		Map<String, OrgThemeText> texts = load(OrgThemeText::new, orgId, OrgThemeText::getName);
		transact(con -> {
			OrgThemeTextRemover translations = DaoFactory.getDao(OrgThemeTextRemover.class);
			for (OrgThemeText text : texts.values()) {
				if (text.getTextId() != null) {
					text.setTranslations(translations.loadTranslations(text.getTextId(), con));
				}
			}
			return null;
		});
		return texts;
	}

	@NotNull
	public Map<Long, OrgThemeImage> loadImages(@NotNull Long orgId) throws SQLException, ServiceException {
		return load(OrgThemeImage::new, orgId, OrgThemeImage::getImageId);
	}

	@NotNull
	public Map<Long, OrgThemeFont> loadFonts(@NotNull Long orgId) throws SQLException, ServiceException {
		return load(OrgThemeFont::new, orgId, OrgThemeFont::getFontId);
	}

	/** The dashboard settings of the org; the defaults if it has none stored. */
	@NotNull
	public DashboardSettings loadOrgConfig(@NotNull Long orgId) throws SQLException, ServiceException {
		Map<Long, DashboardSettings> rows = load(DashboardSettings::new, orgId, DashboardSettings::getId);
		return rows.isEmpty() ? DashboardSettingsService.defaultSettings(orgId) : rows.values().iterator().next();
	}
}
