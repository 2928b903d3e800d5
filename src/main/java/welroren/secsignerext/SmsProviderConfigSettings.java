/*
 * Declares the SMS provider settings as a tenant configuration type with one read and one write
 * operation under the v2 SmsProviderConfiguration endpoint. Its default config is a new entity
 * bound to the tenant with WebSmsMaxSmsPerMsg set to 3, while newEntity gives a blank one.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

@WorkflowConfigMarker
public class SmsProviderConfigSettings  extends AbstractConfigType<SmsProvConfig, SmsProviderConfigDto> {
    
    @NotNull private static Set<String> readOperations = Collections.singleton(
            "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings");

    @NotNull private static Set<String> writeOperations = Collections.singleton(
            "welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings");
    
    @Override
    @NotNull public ConfigType getConfigType() { return ConfigType.SMS_PROVIDER_CONFIG; }


    @Override
    @NotNull public Class<SmsProvConfig> getEntityClass() { return SmsProvConfig.class; }

    @Override
    @NotNull public Class<SmsProviderConfigDto> getRepositoryClass() { return SmsProviderConfigDto.class; }

    @Override
    @NotNull public Set<String> getReadOperations() {
        return readOperations;
    }

    @Override
    @NotNull public Set<String> getWriteOperations() {
        return writeOperations;
    }

    /**
     * A null tenantId throws NullPointerException. Otherwise the org id becomes the tenant id and
     * only the per-message limit is set; other fields keep their constructor values.
     */
    @Override
    public SmsProvConfig getDefaultConfig(@NotNull final Long tenantId) {
        Objects.requireNonNull(tenantId, () -> "Cannot get default config for " + getConfigType() + ". TenantId is null.");
        
        final SmsProvConfig c = new SmsProvConfig();
        c.setOrgId(tenantId);
        
        // checkstyle: MagicNumber off
        c.setWebSmsMaxSmsPerMsg(3L);
        // checkstyle: MagicNumber on

        return c;
    }

    /**
     * Unlike the default, this entity has no org id set.
     */
    @Override
    @NotNull public SmsProvConfig newEntity() { return new SmsProvConfig(); }

}
