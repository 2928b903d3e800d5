package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.LicenceInfo.LicenceFeature;

/**
 * The licence terms of one data process: the licence features it needs (any one of them, or all
 * when {@link #requiresAll()}), whether it may be called via SOAP, and whether it is offered as an
 * option in the generated web service definition.
 */
public final class DataProcessLicence
{
	@NotNull
	private final LicenceFeature[] licenceFeatures;
	private final boolean requiresAll;
	private final boolean soapAllowed;
	private final boolean enabled;

	/**
	 * A data process needing one feature, neither callable via SOAP nor offered as an option.
	 */
	public DataProcessLicence(@NotNull LicenceFeature feature)
	{
		this(new LicenceFeature[] { feature }, false, false, false);
	}

	public DataProcessLicence(@NotNull LicenceFeature feature, boolean soapAllowed, boolean enabled)
	{
		this(new LicenceFeature[] { feature }, false, soapAllowed, enabled);
	}

	public DataProcessLicence(@NotNull LicenceFeature[] features, boolean soapAllowed, boolean enabled)
	{
		this(features, false, soapAllowed, enabled);
	}

	public DataProcessLicence(@NotNull LicenceFeature[] features, boolean requiresAll, boolean soapAllowed,
			boolean enabled)
	{
		this.licenceFeatures = features;
		this.requiresAll = requiresAll;
		this.soapAllowed = soapAllowed;
		this.enabled = enabled;
	}

	@NotNull
	public LicenceFeature[] getLicenceFeatures()
	{
		return licenceFeatures;
	}

	public boolean requiresAll()
	{
		return requiresAll;
	}

	public boolean isSoapAllowed()
	{
		return soapAllowed;
	}

	/**
	 * @return whether the data process is offered as an option (a web service operation)
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
}
