/*
 * Registers certificate service managers as a config type by pairing
 * CERTIFICATE_SERVICE_MANAGER_CONFIG with the CertServiceMgr entity and the CertServiceMgrFactory
 * repository. The read and write sets hold the REST operation names for list and detail calls
 * versus create, update and delete. getDefaultConfig yields null for every org, and newEntity
 * returns an empty CertServiceMgr. Unlike the profile type, it is bound through ConfigTypeBinding
 * rather than ExtensionMarker.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CertServiceMgr;

/**
 * The binding annotation names the service manager config type, the same type that getConfigType
 * returns.
 */
@ConfigTypeBinding(configType = ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG)
@RestManagedConfig
@ExportableConfig
@ImportableConfig
@CloneableConfig
public class CertServiceMgrRestService extends AbstractConfigType<CertServiceMgr, CertServiceMgrFactory> {

    /**
     * A static set shared by all instances and returned directly from getReadOperations, not
     * copied.
     */
    @NotNull
    private static Set<String> readOperations = CollectionUtil.toSet(new String[]{
            "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
            "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails"
    });
    /**
     * Returned as is by getWriteOperations.
     */
    @NotNull
    private static Set<String> writeOperations = CollectionUtil.toSet(new String[]{
            "welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager",
            "welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
            "welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager"
    });

    @NotNull
    @Override
    public ConfigType getConfigType() {
        return ConfigType.CERTIFICATE_SERVICE_MANAGER_CONFIG;
    }

    @NotNull
    @Override
    public Class<CertServiceMgr> getEntityClass() {
        return CertServiceMgr.class;
    }

    @NotNull
    @Override
    public Class<CertServiceMgrFactory> getRepositoryClass() {
        return CertServiceMgrFactory.class;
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
     * No default exists, so any orgId gets null and callers must handle its absence.
     */
    @Override
    public CertServiceMgr getDefaultConfig(@NotNull final Long orgId) {
        // no default config
        return null;
    }

    @NotNull
    @Override
    public CertServiceMgr newEntity() {
        return new CertServiceMgr();
    }
}
