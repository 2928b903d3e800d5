/*
 * Builds a transfer object for one organisation's inherited settings. create stores the org and
 * parent ids, keeps only the configs whose org id matches, and turns each into a
 * TenantInheritedConfigTO keyed by config name. getInheritedConfigs then hands out a read-only
 * view of that map, or an empty map when none was set.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

public class OrgInheritedConfigTO extends TransferObject
{
	private static final long serialVersionUID = 2026_03_02_001L;

	private Long orgId;
	private Long parentId;
	private Map<String, TenantInheritedConfigTO> inheritedConfigs;
	
	/**
	 * Keeps only the given org's configs, keyed by config name. Two configs with the same name for
	 * one org make Collectors.toMap throw IllegalStateException.
	 */
	private static Map<String, TenantInheritedConfigTO> collectInherited(@NotNull Set<OrgInheritConfig> configs, @NotNull Long orgId)
	{
		return configs.stream().filter(i -> BooleanUtil.isEqual(i.getOrgId(), orgId)).map(TenantInheritedConfigTO::fromConfig).collect(Collectors.toMap(TenantInheritedConfigTO::getConfigName, Function.identity()));
	}
	
	public static OrgInheritedConfigTO create(@NotNull Long orgId, Long parentId, @NotNull Set<OrgInheritConfig> configs)
	{
		OrgInheritedConfigTO to = new OrgInheritedConfigTO();
		to.setOrgId(orgId);
		// parentId is stored as given, with no null check; only orgId is used to filter the
		// configs.
		to.setParentId(parentId);
		to.setInheritedConfigs(collectInherited(configs, orgId));
		return to;
	}
	
	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setParentId(Long parentId)
	{
		this.parentId = parentId;
	}

	@NotNull
	public Map<String, TenantInheritedConfigTO> getInheritedConfigs()
	{
		// Never null. Callers get a read-only view; changes go through setInheritedConfigs.
		if (inheritedConfigs == null)
		{
			return Collections.emptyMap();
		}
		else
		{
			return Collections.unmodifiableMap(this.inheritedConfigs);
		}		
	}

	public void setInheritedConfigs(Map<String, TenantInheritedConfigTO> inheritedConfigs)
	{
		// The map is stored without copying, so later changes to the caller's map show through the
		// view from getInheritedConfigs.
		this.inheritedConfigs = inheritedConfigs;
	}
}
