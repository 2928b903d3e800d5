/*
 * Immutable view of one tenant configuration entry: tenant id, name, namespace label, value as
 * text and a data type number. Factories build it from one of four kinds of setting definitions
 * for an organisation, or from a stored TenantConfig whose name is looked up in those kinds to
 * find its label and data type. Construction rejects a null tenant id, name or data type.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.TenantConfig;

public class TenantConfigTO extends TransferObject
{
	private static final long serialVersionUID = 2026_03_19_001L;

	@NotNull private final Long tenantId;
	@NotNull private final String name;
	private final String namespace;
	private final String value;
	@NotNull private final Integer dataType;
	
	public static TenantConfigTO fromSecretConfig(TenantSettingsName config, @NotNull Long orgId)
	{
		// Only this definition-based factory sets a value, the default as text, so the
		// definition's default must not be null.
		return new TenantConfigTO(orgId, config.getName(), config.getLabel(), config.getDefaultValue().toString());
	}
	
	public static TenantConfigTO fromCertConfig(TenantOrganisationAttribute config, @NotNull Long orgId)
	{
		return new TenantConfigTO(orgId, config.getName(), config.getLabel(), null);
	}
	
	public static TenantConfigTO fromTokenConfig(TenantOrganisationTspAttribute config, @NotNull Long orgId)
	{
		return new TenantConfigTO(orgId, config.getName(), config.getLabel(), null);
	}

	public static TenantConfigTO fromDataTypeConfig(TenantAdminAttribute config, @NotNull Long orgId)
	{
		// Admin attributes alone pass their own data type; the other definition factories get
		// AttributeDatatype.DEFAULT.
		return new TenantConfigTO(orgId, config.getName(), config.getLabel(), null, config.getDatatype());
	}
	
	public static TenantConfigTO fromTenantConfig(@NotNull TenantConfig conf)
	{
		String namespace = null;
		Integer datatype = AttributeDatatype.DEFAULT;
		// Kinds are tried in a fixed order and the first that knows the name wins; an unknown name
		// keeps a null namespace and the default data type.
		if (TenantSettingsName.hasName(conf.getName()))
		{
			namespace = TenantSettingsName.fromName(conf.getName()).getLabel();
		}
		else if (TenantOrganisationAttribute.hasName(conf.getName()))
		{
			namespace = TenantOrganisationAttribute.fromName(conf.getName()).getLabel();
		}
		else if (TenantOrganisationTspAttribute.hasName(conf.getName()))
		{
			namespace = TenantOrganisationTspAttribute.fromName(conf.getName()).getLabel();
		}
		else if (TenantAdminAttribute.hasName(conf.getName()))
		{
			var tos = TenantAdminAttribute.fromName(conf.getName());
			namespace = tos.getLabel();
			datatype = tos.getDatatype();
		}
		
		return new TenantConfigTO(conf.getTenantId(), conf.getName(), namespace, conf.getValue(), datatype);
	}
	
	protected TenantConfigTO(@NotNull Long tenantId, @NotNull String name, String namespace, String value)
	{
		this(tenantId, name, namespace, value, AttributeDatatype.DEFAULT);
	}
	
	protected TenantConfigTO(@NotNull Long tenantId, @NotNull String name, String namespace, String value, Integer datatype)
	{
		// A null here throws NullPointerException with this message, so no instance has a null
		// tenant id, name or data type; namespace and value may be null.
		this.tenantId = Objects.requireNonNull(tenantId, "Cannot create the tenant config TO. TenantId is null.");
		this.name = Objects.requireNonNull(name, "Cannot create the tenant config TO. Name is null.");
		this.namespace = namespace;
		this.value = value;
		this.dataType = Objects.requireNonNull(datatype, "Cannot create the tenant config TO. DataType is null.");
	}

	/**
	 * @return the name
	 */
	@NotNull
	public String getName()
	{
		return name;
	}

	/**
	 * @return the namespace or, if not available, the name
	 */
	@NotNull
	public String getDisplayName()
	{
		return StringUtils.firstNotEmpty(this.namespace, this.name);
	}
	
	/**
	 * @return the value
	 */
	@Nullable
	public String getValue()
	{
		return value;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Name "a" with value "1" prints as a(1); a null value prints as a(null).
		return this.name+'('+this.value+')';
	}
}
