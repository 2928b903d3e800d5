/*
 * Describes how remote signature provider entities are handled as a tenant configuration type: the
 * config type tag, the REST operation names that read or write it, the entity and repository
 * classes, and the key field. Instances start blank from newEntity and pass through prepare
 * unchanged. isVisible filters them per tenant, hiding provider types whose tenant feature setting
 * is off.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Configuration type for remote signature provider entities, stored through RemoteSigProvRepository.
 * No default entity is created for a tenant.
 */
@ConfigMarkerD
public class RemoteSigProviderConfig extends AbstractConfigType<RemoteSigProv, RemoteSigProvRepository> {

    /**
     * Fully qualified REST operation names that only read remote signature providers;
     * getReadOperations returns this set as is.
     */
    @NotNull
    private static final Set<String> readOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails");

    /**
     * Operation names that create, update or delete providers; getWriteOperations returns this
     * set.
     */
    @NotNull
    private static final Set<String> writeOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider");

    /** Entries are keyed by their tenant visibility, as sign and seal configs are by tenantVisibilityId. */
    @NotNull
    private static final List<String> keyFields = Collections.singletonList("tenantVisibility");

    @Override
    @NotNull public ConfigType getConfigType() { return ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG; }

    @Override
    @NotNull public Set<String> getReadOperations() { return readOperations; }

    @Override
    @NotNull public Set<String> getWriteOperations() { return writeOperations; }

    @Override
    public RemoteSigProv getDefaultConfig(@NotNull final Long tenantId) {
        return null;
    }

    @Override
    @NotNull public RemoteSigProv newEntity() { return new RemoteSigProv(); }

    /**
     * No fields of this entity are reported as audit user fields.
     */
    @NotNull
    @Override
    public List<String> getAuditUserFields() {
        return Collections.emptyList();
    }

    @NotNull
    @Override public List<String> getKeyFields() { return keyFields; }

    @Override @NotNull public Class<RemoteSigProv> getEntityClass() { return RemoteSigProv.class; }
    @Override @NotNull public Class<RemoteSigProvRepository> getRepositoryClass() {
        return RemoteSigProvRepository.class;
    }

    /**
     * Returns the same instance it is given, null included; no fields are changed before storage.
     */
    @Override
    public RemoteSigProv prepare(final RemoteSigProv src) {
        if (src == null) return src;

        return src;
    }

    /**
     * A provider is hidden only when its type belongs to a family whose feature is off. With
     * SWISSCOM_REM_SIG_PROVIDER disabled, a Swisscom provider yields false; with all three
     * features enabled, every provider is visible. Each feature check runs before the type check,
     * so provider is read only when a feature is disabled.
     */
    @Override
    public boolean isVisible(RemoteSigProv provider, @NotNull final ConfigResolver configResolver) {
        if (!configResolver.isFeatureEnabled(TenantSettingsName.SIGNME_REM_SIG_PROVIDER)
                && RemSigProvTypeRepository.isSignMeProvider(provider.getProviderType()))
            return false;
        if (!configResolver.isFeatureEnabled(TenantSettingsName.SWISSCOM_REM_SIG_PROVIDER)
                && RemSigProvTypeRepository.isSwisscomProvider(provider.getProviderType()))
            return false;
        if (!configResolver.isFeatureEnabled(TenantSettingsName.CLOUD_SIG_CONSORTIUM_REM_SIG_PROVIDER)
                && RemSigProvTypeRepository.isCloudSignatureProvider(provider.getProviderType()))
            return false;

        // Types outside the three checked families fall through to visible.
        return true;
    }
}
