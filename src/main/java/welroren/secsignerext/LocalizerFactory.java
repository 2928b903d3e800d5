package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the layouts (themes) by their ID. A layout that has not been loaded is the empty
 * default layout.
 */
public final class LocalizerFactory {

	private static final Map<Long, TemplateMetaParser> LAYOUTS = new ConcurrentHashMap<>();
	private static final TemplateMetaParser DEFAULT_LAYOUT = new TemplateMetaParser();
	private static final Map<Long, Localizer> LOCALIZERS = new ConcurrentHashMap<>();
	private static final Map<Long, OrgTheme> THEMES = new ConcurrentHashMap<>();

	private LocalizerFactory() {
	}

	@NotNull
	public static TemplateMetaParser forLayout(Long layoutId) {
		return layoutId == null ? DEFAULT_LAYOUT : LAYOUTS.getOrDefault(layoutId, DEFAULT_LAYOUT);
	}

	/** The texts and settings of the org. */
	@NotNull
	public static Localizer getLocalizer(@NotNull Long orgId) {
		return LOCALIZERS.computeIfAbsent(orgId, Localizer::new);
	}

	/** The theme of the org, created once and then shared. */
	@NotNull
	public static OrgTheme getTheme(@NotNull Long orgId) {
		return THEMES.computeIfAbsent(orgId, OrgTheme::new);
	}

	/** Drops the org's cached texts and settings, so that they are read again on next use. */
	public static void refresh(@NotNull Long orgId, Connection con) {
		LOCALIZERS.remove(orgId);
		THEMES.remove(orgId);
	}

	/** The layout of the organisation: layouts are stored under the organisation's ID. */
	@NotNull
	public static TemplateMetaParser getThemeSource(Long orgId) {
		return forLayout(orgId);
	}
}
