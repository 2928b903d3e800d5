package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request to create a seal. Config, org and origin are fixed and checked at construction, and the
 * seal id is filled in after creation.
 */
public class SealRequest {

    @NotNull
    private final Long orgId;

    @NotNull
    private final SealSignConfig config;

    @NotNull
    private final SealEvent.Origin origin;

    private Long sealId;

    private String profileName;

    @NotNull
    public static SealRequest create(@NotNull SealSignConfig config, SealEvent.Origin origin) {
        return new SealRequest(config, origin);
    }

    /**
     * Creates a request for seal creation.
     *
     * @see #create(SealSignConfig, SealEvent.Origin)
     */
    public SealRequest(@NotNull SealSignConfig config, SealEvent.Origin origin) {
        // The org id is taken from the config, so the config must carry one. Each missing value
        // fails with a NullPointerException carrying its own message.
        this.config = Objects.requireNonNull(config, "Cannot create seal request. Seal or sign config is null.");
        this.orgId = Objects.requireNonNull(config.getOrgId(), "Cannot create seal request. No org in seal or sign config set.");
        this.origin = Objects.requireNonNull(origin, "Cannot create seal request. No seal origin set.");
    }

    /**
     * Returns the org.
     */
    @NotNull
    public Long getOrgId() {
        return orgId;
    }

    /**
     * Returns the origin.
     */
    @NotNull
    public SealEvent.Origin getOrigin() {
        return origin;
    }

    /**
     * Returns the unit id of the seal or sign config.
     */
    public Long getConfigUnitId() {
        return config.getRemoteSigProvId();
    }

    /**
     * @see #getConfigUnitId()
     */
    public Long getConfigFolderId() {
        return config.getSigCertUserIdId();
    }

    /**
     * Returns the template id of the seal or sign config.
     */
    public Long getConfigTemplateId() {
        return config.getSignUnitId();
    }

    /**
     * Sets the id of the created seal.
     */
    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    /**
     * Return the id of the created seal.
     */
    @Nullable
    public Long getSealId() {
        return sealId;
    }

    /**
     * Returns the profile name, if set.
     */
    @Nullable
    public String getProfileName() {
        return profileName;
    }
}
