/*
 * Enumerates the boolean tenant settings that gate features: eleven constants, each with a stored
 * name, a label code and a default value. RemoteSigProviderConfig.isVisible checks the first three
 * through ConfigResolver to hide remote signature provider types. TenantSettingsRestriction
 * combines lists of these settings. A name index built at class load serves fromName, hasName and
 * getAllNames.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum TenantSettingsName {

    /**
     * Defaults on, while SWISSCOM_REM_SIG_PROVIDER and CLOUD_SIG_CONSORTIUM_REM_SIG_PROVIDER below
     * default off.
     */
    SIGNME_REM_SIG_PROVIDER(
            "signme_allowed_remote_signature_provider",
            "70005119",
            Boolean.TRUE
    ),
    SWISSCOM_REM_SIG_PROVIDER(
            "swisscom_allowed_remote_signature_provider",
            "70005120",
            Boolean.FALSE
    ),
    CLOUD_SIG_CONSORTIUM_REM_SIG_PROVIDER(
            "csc_allowed_remote_signature_provider",
            "70005121",
            Boolean.FALSE
    ),
    REQUEST_Q_SEAL_ID_BDR_ADVANCED_SEAL(
            "register_qseal_id_advanced_seal",
            "70005174",
            Boolean.FALSE
    ),
    REQUEST_Q_SEAL_ID_BDR_QUALIFIED_SEAL(
            "register_qseal_id_qualified_seal",
            "70005175",
            Boolean.FALSE
    ),
    UPLOAD_EXISTING_Q_SEAL_ID_BDR(
            "upload_existing_qseal_id",
            "70005180",
            Boolean.FALSE
    ),
    MULTIPLE_SEALS_ALLOWED(
            "multiple_seals_allowed",
            "70005182",
            Boolean.FALSE
    ),
    /**
     * Four constants default to TRUE: this one, SEAL_USABLE_IN_API, SIGNME_REM_SIG_PROVIDER and
     * REGISTER_USER_WORKS_FOR_TENANT_COMPANY; the other seven default to FALSE.
     */
    SEAL_USABLE_IN_WORKFLOWS(
            "seal_usable_in_workflows",
            "70005176",
            Boolean.TRUE
    ),
    SEAL_USABLE_IN_API(
            "seal_usable_in_api",
            "70005177",
            Boolean.TRUE
    ),
    SEAL_USABLE_FOR_AUTOMATICALLY_SEALING(
            "seal_usable_for_automatically_sealing",
            "70005178",
            Boolean.FALSE
    ),
    REGISTER_USER_WORKS_FOR_TENANT_COMPANY(
            "register_user_worksfor_company",
            "70005125",
            Boolean.TRUE
    );

    /**
     * Keys are the stored names, such as multiple_seals_allowed, not the constant names.
     */
    @NotNull private static Map<String, TenantSettingsName> attributesByName =
            EnumMapUtils.indexBy(TenantSettingsName.values(), TenantSettingsName::getName);

    /**
     * Throws IllegalArgumentException for an unknown name instead of returning null.
     */
    @NotNull
    public static TenantSettingsName fromName(@NotNull final String name) {
      TenantSettingsName e = attributesByName.get(name);
      if (e == null) {
          throw new IllegalArgumentException("No TenantSettingsName exists for name " + name);
      }
      return e;
    }

    public static boolean hasName(final String name) {
      return attributesByName.containsKey(name);
    }

    public static Set<String> getAllNames() {
        return attributesByName.keySet();
    }

    /**
     * The default is a Boolean checked for null, so getDefaultValue can be unboxed without a null
     * check.
     */
    private TenantSettingsName(@NotNull String name, @NotNull String label, @NotNull Boolean defaultVal) {
        settingName = Objects.requireNonNull(name, "Name of tenant settings must not be null.");
        settingLabel = Objects.requireNonNull(label, "Label of tenant settings must not be null.");
        defaultValue = Objects.requireNonNull(defaultVal, "Default value of tenant settings must not be null.");
    }

    @NotNull private final String settingName;

    @NotNull private final String settingLabel;

    @NotNull private final Boolean defaultValue;

    @NotNull
    public String getName() {
        return settingName;
    }

    @NotNull
    public String getLabel() {
        return settingLabel;
    }

    @NotNull
    public Boolean getDefaultValue() {
        return defaultValue;
    }

}
