package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The portfolio lists a view setting (PFViewSettings) belongs to, each with its stored value.
 */
public enum PortfolioSettingViewType {
	PORTFOLIO_LIST(1),
	ARCHIVE_LIST(2);

	private final Integer value;

	PortfolioSettingViewType(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return this.value;
	}

	/** @return the view type stored as the value, or null for an unknown one */
	@Nullable
	public static PortfolioSettingViewType fromValue(@Nullable Integer value) {
		for (PortfolioSettingViewType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
