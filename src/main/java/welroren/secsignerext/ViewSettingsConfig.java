package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view settings of an organisation for one portfolio list, as read from a PFViewSettings row.
 */
public class ViewSettingsConfig {

	/** The settings type of an organisation's template row. */
	public static final String TEMPLATE = "TEMPLATE";

	private final Long id;
	private final Long orgId;
	private final PortfolioSettingViewType viewType;
	private final String settingsType;

	/** A new template of the organisation for the view type, not stored yet. */
	public ViewSettingsConfig(@NotNull Long orgId, @NotNull PortfolioSettingViewType viewType) {
		this(null, orgId, viewType, TEMPLATE);
	}

	public ViewSettingsConfig(@Nullable Long id, Long orgId, PortfolioSettingViewType viewType, String settingsType) {
		this.id = id;
		this.orgId = orgId;
		this.viewType = viewType;
		this.settingsType = settingsType;
	}

	/** @return the id of the stored row, or null if not stored yet */
	@Nullable
	public Long getId() {
		return id;
	}

	public Long getOrgId() {
		return orgId;
	}

	public PortfolioSettingViewType getViewType() {
		return viewType;
	}

	public String getSettingsType() {
		return settingsType;
	}

	@Override
	public String toString() {
		return "ViewSettingsConfig[id=" + id + ", orgId=" + orgId + ", viewType=" + viewType + ", settingsType=" + settingsType + "]";
	}
}
