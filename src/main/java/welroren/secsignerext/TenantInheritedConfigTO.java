/*
 * Describes how one configuration is inherited for an organisation: an inheritance level, visible
 * and editable flags, and flags, kind, path and ordinal copied from the config type's definition.
 * It is built from a loose map or from a stored OrgInheritConfig, and both routes go through the
 * public constructor, which looks the type up by config name. isLevelOne, isLevelTwo and
 * isLevelThree test the level, and hashCode uses only the config name.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

public class TenantInheritedConfigTO extends TransferObject implements Identifiable
{
	private static final long serialVersionUID = 2025_07_31_001L;

	@NotNull private final Long orgId;
	@NotNull private final String configName;
	@NotNull private final Long inheritanceType;
	@NotNull private final Boolean visible;
	@NotNull private final Boolean allowOverride;
	@NotNull private final Boolean inheritable;
	@NotNull private final Boolean editable;
	@NotNull private final Boolean required;
	@NotNull private final Boolean lockedValue;
	@NotNull private final Boolean hidden;
	@NotNull private final Boolean readOnly;
	private final String configKind;
	private final List<String> configPath;
	private final Integer configOrdinal;
	
	@NotNull
	public static TenantInheritedConfigTO create(@NotNull Long orgId, @NotNull String configName, Map<String, Object> map)
	{
		// A missing inheritancetype value defaults the level to 1; visible and editable are passed
		// on as read, possibly null, which isVisible and isEditable treat as false.
		Long inheritType = BooleanUtil.orElseGet(MapUtil.getLong(map, new String[] {"inheritancetype"}), () -> 1L);
		return new TenantInheritedConfigTO(orgId, configName, inheritType, MapUtil.getBoolean(map, "visible"), MapUtil.getBoolean(map, "editable"));
	}

	@NotNull
	public static TenantInheritedConfigTO fromConfig(@NotNull OrgInheritConfig conf)
	{
		// The stored inheritance level becomes the inheritance type.
		return new TenantInheritedConfigTO(conf.getOrgId(), conf.getConfigName(), conf.getInheritanceLevel(), conf.getVisible(), conf.getEditable());
	}

	public TenantInheritedConfigTO(@NotNull Long orgId, @NotNull String configName, @NotNull Long inheritanceType, @NotNull Boolean visible, @NotNull Boolean editable)
	{
		this.orgId = Objects.requireNonNull(orgId, "Cannot create TenantInheritedConfigTO. OrgId is null.");
		this.configName = Objects.requireNonNull(configName, "Cannot create TenantInheritedConfigTO. Config name is null.");
		this.visible = visible;
		this.editable = editable;
		ConfigType type = ConfigType.fromName(configName);

		AbstractConfigType cType = OrgTenantHelper.getEntityCache(type);
		this.required = cType.isDefaultConfig();
		this.allowOverride = cType.supportsInheritedWrite();
		this.inheritable = cType.supportsInheritedRead();
		this.lockedValue = cType.isSpecial();
		this.hidden = cType.isAdvancedConfig();
		// Both flags come from supportsInheritedWrite, so readOnly is the opposite of
		// allowOverride.
		this.readOnly = !cType.supportsInheritedWrite();
		this.configKind = type.getDisplayName();
		// The path holds the display names of the type's tenant types in array order.
		this.configPath = Arrays.stream(cType.getTenantTypes()).map(ConfigType::getDisplayName).collect(Collectors.toList());
		// As an enum ordinal this changes if ConfigType constants are reordered.
		this.configOrdinal = type.ordinal();
		
		// not inheritable configs always use inheritance type 1
		if (!cType.supportsInheritedRead())
		{
			// The passed level is ignored here, even when null; only types that support inherited
			// read require a non-null level.
			this.inheritanceType = 1L;
		}
		else
		{
			this.inheritanceType = Objects.requireNonNull(inheritanceType, "Cannot create TenantInheritedConfigTO. Inheritance type is null.");
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return this.configName.hashCode();
	}

	/**
	 * @return the configName
	 */
	@NotNull
	public String getConfigName()
	{
		return configName;
	}

	/**
	 * @return the inheritanceType
	 */
	@NotNull
	public Long getInheritanceType()
	{
		return inheritanceType;
	}



	/**
	 * @return the visible
	 */
	public @NotNull Boolean getVisible()
	{
		return visible;
	}

	/**
	 * @return the editable
	 */
	public @NotNull Boolean getEditable()
	{
		return editable;
	}

	/**
	 * @return whether the config is visible to the tenant; a flag not given counts as not visible
	 */
	public boolean isVisible()
	{
		return Boolean.TRUE.equals(visible);
	}

	/**
	 * @return whether the tenant may edit the config; a flag not given counts as not editable
	 */
	public boolean isEditable()
	{
		return Boolean.TRUE.equals(editable);
	}

	public boolean isLevelThree()
	{
		// Compares the primitive value, so a level 3 boxed elsewhere still matches, unlike a
		// reference comparison.
		return inheritanceType.longValue() == 3L;
	}
	
	public boolean isLevelTwo()
	{
		return inheritanceType.longValue() == 2L;
	}
	
	public boolean isLevelOne()
	{
		return inheritanceType.longValue() == 1L;
	}
}
