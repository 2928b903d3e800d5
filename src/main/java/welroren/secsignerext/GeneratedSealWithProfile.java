/*
 * Holds a generated key result together with the certificate profile and CertServiceMgr it belongs
 * to, rejecting null for any of the three at construction.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.CertServiceMgr;

public class GeneratedSealWithProfile {

    @NotNull
    private final CertProfile certProfile;

    @NotNull
    private final CertificateResult generatedKey;

    @NotNull
    private final CertServiceMgr certServiceMgr;


    /**
     * Checks run profile, key, manager rather than in parameter order, so with several nulls the
     * profile's message appears; the fields are final and have no setters.
     */
    public GeneratedSealWithProfile(@NotNull CertificateResult generatedKey,
                                    @NotNull CertProfile certProfile,
                                    @NotNull CertServiceMgr certServiceMgr
    ) {
        this.certProfile = Objects.requireNonNull(
                certProfile, "Cannot create wrapper GeneratedSealWithProfile. Certificate profile is null."
        );
        this.generatedKey = Objects.requireNonNull(
                generatedKey, "Cannot create wrapper GeneratedSealWithProfile. Generated key is null."
        );
        this.certServiceMgr = Objects.requireNonNull(
                certServiceMgr, "Cannot create wrapper GeneratedSealWithProfile. CertServiceMgr is null."
        );
    }


    @NotNull
    public CertProfile getCertProfile() {
        return certProfile;
    }


    @NotNull
    public CertificateResult getGeneratedKey() {
        return generatedKey;
    }


    @NotNull
    public CertServiceMgr getCertServiceMgr() {
        return certServiceMgr;
    }
}
