package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * What an SMS was about: the entity it was sent for, the entity it concerns and a text.
 */
public class SmsEventDetails {

    @Nullable
    private final Entity source;
    @Nullable
    private final Entity target;
    @Nullable
    private final String details;

    public SmsEventDetails(@Nullable Entity source, @Nullable Entity target, @Nullable String details) {
        this.source = source;
        this.target = target;
        this.details = details;
    }

    @Nullable
    public Entity getSource() {
        return source;
    }

    @Nullable
    public Entity getTarget() {
        return target;
    }

    @Nullable
    public String getDetails() {
        return details;
    }
}
