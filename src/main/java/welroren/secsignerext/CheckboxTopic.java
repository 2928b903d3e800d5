package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The checkboxes of the configuration exchange: one per config type, grouped into numbered topics.
 * Labels, keys and descriptions are the message keys the page shows (the description's key is the
 * checkbox key followed by "Description").
 */
public enum CheckboxTopic {

	CUSTOM_THEME(1, 1, "Theme", ConfigType.CUSTOM_THEME_CONFIG),
	CUSTOM_THEME_TEXT(1, 2, "Theme", ConfigType.CUSTOM_THEME_TEXT_CONFIG),
	CUSTOM_THEME_STYLE(1, 3, "Theme", ConfigType.CUSTOM_THEME_STYLE_CONFIG),
	CUSTOM_THEME_FONT(1, 4, "Theme", ConfigType.CUSTOM_THEME_FONT_CONFIG),
	CUSTOM_EMAIL_THEME(1, 5, "Theme", ConfigType.CUSTOM_EMAIL_THEME_CONFIG),
	DIGITAL_SEAL(2, 1, "Signature", ConfigType.DIGITAL_SEAL_CONFIG),
	DIGITAL_SIGN(2, 2, "Signature", ConfigType.DIGITAL_SIGN_CONFIG),
	SIGNATURE_ANNOTATION(2, 3, "Signature", ConfigType.SIGNATURE_ANNOTATION_CONFIG),
	METADATA_TYPE(2, 4, "Signature", ConfigType.METADATA_TYPE_CONFIG),
	REMOTE_SIGNATURE_PROVIDER(2, 5, "Signature", ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG),
	REMOTE_SIGNATURE_SIGNATURE(2, 6, "Signature", ConfigType.REMOTE_SIG_SIGNATURE_CONFIG),
	CERTIFICATE_SERVICE_MANAGER(3, 1, "Certificates", ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG),
	CERTIFICATE_PROFILE(3, 2, "Certificates", ConfigType.CERTIFICATE_PROFILE_CONFIG),
	SOFT_SIGNUNIT(3, 3, "Certificates", ConfigType.SOFT_SIGNUNIT_CONFIG),
	TRUSTCENTER(3, 4, "Certificates", ConfigType.TRUSTCENTER_CONFIG),
	IDPROFILE(4, 1, "Login", ConfigType.IDPROFILE_CONFIG),
	SIGNUP(4, 2, "Login", ConfigType.SIGNUP_CONFIG),
	SAML_IDP(4, 3, "Login", ConfigType.SAML_IDP_CONFIG),
	OIDC_IDP(4, 4, "Login", ConfigType.OIDC_IDP_CONFIG),
	OIDC_SP(4, 5, "Login", ConfigType.OIDC_SP_CONFIG),
	STRIPE(5, 1, "Providers", ConfigType.STRIPE_CONFIG),
	SMS_PROVIDER(5, 2, "Providers", ConfigType.SMS_PROVIDER_CONFIG);

	private final int topicNumber;
	private final int entryNumber;
	@NotNull
	private final String topicLabel;
	@NotNull
	private final ConfigType configType;

	CheckboxTopic(int topicNumber, int entryNumber, @NotNull String topicLabel, @NotNull ConfigType configType) {
		this.topicNumber = topicNumber;
		this.entryNumber = entryNumber;
		this.topicLabel = topicLabel;
		this.configType = configType;
	}

	public int getTopicNumber() {
		return topicNumber;
	}

	/** The position of the checkbox within its topic. */
	public int getEntryNumber() {
		return entryNumber;
	}

	@NotNull
	public String getTopicLabel() {
		return topicLabel;
	}

	/** The key of the checkbox: the name of its config type, also the request parameter that selects it. */
	@NotNull
	public String getCheckboxKey() {
		return configType.getDisplayName();
	}

	@NotNull
	public String getDescription() {
		return getCheckboxKey() + "Description";
	}

	@NotNull
	public ConfigType getConfigType() {
		return configType;
	}
}
