/*
 * Defines the soft sign unit configuration type. It names the entity and repository classes and
 * the REST operations that count as reads and writes. It also gives a new entity on request and no
 * tenant default. The two operation sets are built once when the class loads, and their getters
 * return those same set instances.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Soft sign unit configuration, stored through SoftSignUnitDao and carrying two configuration
 * markers.
 */
@ConfigMarkerC
@ConfigMarkerD
public class SoftSignUnitConfig extends AbstractConfigType<SoftSignUnit, SoftSignUnitDao> {

    /**
     * Certificate profile listings are also counted as reads here, so they fall under soft sign
     * unit access.
     */
    @NotNull
    private static Set<String> readOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList");
    
    /**
     * Creating, uploading, updating and deleting soft sign units are the write operations.
     */
    @NotNull
    private static Set<String> writeOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser"
            );

    @Override
    @NotNull public ConfigType getConfigType() {
        // This constant identifies the soft sign unit type among the configuration types.
        return ConfigType.SOFT_SIGNUNIT_CONFIG;
    }

    @NotNull
    @Override
    public Class<SoftSignUnit> getEntityClass() {
        return SoftSignUnit.class;
    }

    @NotNull
    @Override
    public Class<SoftSignUnitDao> getRepositoryClass() {
        return SoftSignUnitDao.class;
    }

    @Override
    @NotNull
    public Set<String> getReadOperations() {
        return readOperations;
    }

    @Override
    @NotNull
    public Set<String> getWriteOperations() {
        return writeOperations;
    }

    /**
     * Returns null, so a tenant starts with no soft sign unit.
     */
    @Override
    public SoftSignUnit getDefaultConfig(@NotNull final Long tenantId) {
        return null;
    }

    @Override
    @NotNull
    public SoftSignUnit newEntity() {
        // Each call builds a new, empty entity, while getDefaultConfig gives none at all.
        return new SoftSignUnit();
    }
}
