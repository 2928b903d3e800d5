package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The resource a notification is bound to, for example a shared access: its kind and its id.
 */
public class LicenseContext {

    private final ResourceKind kind;
    private final Long resourceId;

    private LicenseContext(@NotNull ResourceKind kind, @NotNull Long resourceId) {
        this.kind = kind;
        this.resourceId = resourceId;
    }

    @NotNull
    public static LicenseContext create(@NotNull ResourceKind kind, @NotNull Long resourceId) {
        return new LicenseContext(kind, resourceId);
    }

    @NotNull
    public ResourceKind getKind() {
        return kind;
    }

    @NotNull
    public Long getResourceId() {
        return resourceId;
    }
}
