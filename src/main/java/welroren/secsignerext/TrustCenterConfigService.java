/*
 * Supplies the trust center config type through fixed answers: its config type constant, its
 * entity and repository classes, and the names of the operations that read or write it. It also
 * makes new empty TrustedCA entities. Unlike types with a per-org default, getDefaultConfig
 * answers null for every tenant.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCA;

/**
 * Config type of the trust centers (trusted CAs) of an org. It has no per-org default.
 */
public class TrustCenterConfigService
    extends AbstractConfigType<TrustedCA, TrustedCaRepository>
{

    /**
     * Operation names that only read trust centers: their list, details and CRL download.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
            "welroren.secsignid.rest.v1.TrustCenter.downloadCRL"
            });

    /**
     * Operation names that change trust centers or import certificates and CRLs; they are kept
     * apart from the read set.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
            "welroren.secsignid.rest.v1.TrustCenter.importCACert",
            "welroren.secsignid.rest.v1.TrustCenter.importCRL",
            "welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",
            "welroren.secsignid.rest.v1.TrustCenter.deleteCACert"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.TRUSTCENTER_CONFIG;
    }


    @Override
    @NotNull
    public Class<TrustedCA> getEntityClass()
    {
        return TrustedCA.class;
    }


    @Override
    @NotNull
    public Class<TrustedCaRepository> getRepositoryClass()
    {
        return TrustedCaRepository.class;
    }


    @Override
    @NotNull
    public Set<String> getReadOperations()
    {
        // Returns the static set itself, not a copy, so every instance shares it.
        return readOperations;
    }


    @Override
    @NotNull
    public Set<String> getWriteOperations()
    {
        return writeOperations;
    }


    @Override
    public TrustedCA getDefaultConfig (@NotNull Long tenantId)
    {
        // Null whatever the tenant id, since trust centers have no default entity.
        return null;
    }


    @Override
    @NotNull
    public TrustedCA newEntity()
    {
        return new TrustedCA();
    }
}
