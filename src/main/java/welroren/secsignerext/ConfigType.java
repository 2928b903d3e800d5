package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of per-organisation configuration that tenants can inherit. The display name is the
 * config name stored in OrgInheritConfig and used in requests ("name.value").
 */
public enum ConfigType
{
	CUSTOM_THEME_CONFIG("CustomTheme"),
	CUSTOM_THEME_TEXT_CONFIG("CustomThemeText"),
	CUSTOM_THEME_STYLE_CONFIG("CustomThemeStyle"),
	CUSTOM_THEME_FONT_CONFIG("CustomThemeFont"),
	CUSTOM_EMAIL_THEME_CONFIG("CustomEmailTheme"),
	IDPROFILE_CONFIG("IdProfile"),
	DIGITAL_SEAL_CONFIG("DigitalSeal"),
	DIGITAL_SIGN_CONFIG("DigitalSign"),
	CERTIFICATE_SERVICE_MANAGER_CONFIG("CertificateServiceManager"),
	CERTIFICATE_PROFILE_CONFIG("CertificateProfile"),
	SOFT_SIGNUNIT_CONFIG("SoftSignUnit"),
	TRUSTCENTER_CONFIG("TrustCenter"),
	REMOTE_SIGNATURE_RPOVIDER_CONFIG("RemoteSignatureProvider"),
	REMOTE_SIG_SIGNATURE_CONFIG("RemoteSignatureSignature"),
	SIGNATURE_ANNOTATION_CONFIG("SignatureAnnotation"),
	METADATA_TYPE_CONFIG("MetadataType"),
	STRIPE_CONFIG("Stripe"),
	SMS_PROVIDER_CONFIG("SmsProvider"),
	SIGNUP_CONFIG("SignUp"),
	SAML_IDP_CONFIG("SamlIdp"),
	OIDC_IDP_CONFIG("OidcIdp"),
	OIDC_SP_CONFIG("OidcSp");

	private final String displayName;

	ConfigType(String displayName)
	{
		this.displayName = displayName;
	}

	@NotNull
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @return the type with this display name (case-insensitive) or constant name
	 * @throws IllegalArgumentException if no type has that name
	 */
	@NotNull
	public static ConfigType fromName(String name)
	{
		for (ConfigType t : values())
		{
			if (t.displayName.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name))
			{
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown config name: " + name);
	}

	public static boolean isKnownName(String name)
	{
		try
		{
			fromName(name);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
