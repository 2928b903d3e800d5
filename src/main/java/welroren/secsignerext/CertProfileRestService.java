/*
 * Registers certificate profiles as a config type by pairing CERTIFICATE_PROFILE_CONFIG with the
 * CertProfile entity and the CertProfileFactory repository. It splits the REST operation names
 * into a read set and a write set. The class annotations mark the type for REST management,
 * export, import and cloning, and newEntity hands out empty profiles.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;

@ExtensionMarker
@RestManagedConfig
@ExportableConfig
@ImportableConfig
@CloneableConfig
public class CertProfileRestService extends AbstractConfigType<CertProfile, CertProfileFactory> {

    /**
     * The two list and detail names form the read set, while the create, update and delete names
     * below form the write set; both sets are static and returned directly.
     */
    @NotNull
    private static Set<String> readOperations = CollectionUtil.toSet(new String[]{
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails"
    });
    @NotNull
    private static Set<String> writeOperations = CollectionUtil.toSet(new String[]{
            "welroren.secsignid.rest.v1.CertProfile.createCertProfile",
            "welroren.secsignid.rest.v1.CertProfile.updateCertProfile",
            "welroren.secsignid.rest.v1.CertProfile.deleteCertProfile"
    });

    @NotNull
    @Override
    public ConfigType getConfigType() {
        return ConfigType.CERTIFICATE_PROFILE_CONFIG;
    }

    @NotNull
    @Override
    public Class<CertProfile> getEntityClass() {
        return CertProfile.class;
    }

    @NotNull
    @Override
    public Class<CertProfileFactory> getRepositoryClass() {
        return CertProfileFactory.class;
    }

    @NotNull
    @Override
    public Set<String> getReadOperations() {
        return readOperations;
    }

    @NotNull
    @Override
    public Set<String> getWriteOperations() {
        return writeOperations;
    }

    /**
     * Every orgId gets null, so callers receive no default profile and must handle that.
     */
    @Override
    public CertProfile getDefaultConfig(@NotNull final Long orgId) {
        // no default config
        return null;
    }

    @NotNull
    @Override
    public CertProfile newEntity() {
        return new CertProfile();
    }
}
