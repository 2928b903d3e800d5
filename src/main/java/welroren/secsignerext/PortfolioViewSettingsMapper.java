/*
 * Converts PFViewSettings rows to ViewSettingsConfig and back, copying the id, organisation and
 * settings type and translating the view type between its stored Integer and
 * PortfolioSettingViewType.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.PFViewSettings;

/**
 * Converts between PFViewSettings rows and ViewSettingsConfig.
 */
public final class PortfolioViewSettingsMapper {

	private PortfolioViewSettingsMapper() {
	}

	@NotNull
	public static ViewSettingsConfig toConfig(@NotNull PFViewSettings entity) {
		// A stored value that matches no view type becomes a null view type.
		return new ViewSettingsConfig(entity.getId(), entity.getOrgId(),
				PortfolioSettingViewType.fromValue(entity.getViewType()), entity.getSettingsType());
	}

	@NotNull
	public static PFViewSettings toEntity(@NotNull ViewSettingsConfig config) {
		PFViewSettings entity = new PFViewSettings();
		entity.setId(config.getId());
		entity.setOrgId(config.getOrgId());
		// A null view type is stored as null.
		entity.setViewType(config.getViewType() == null ? null : config.getViewType().getValue());
		entity.setSettingsType(config.getSettingsType());
		return entity;
	}
}
