package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * An SMS the server sent: the id of what it was sent for and the phone number it went to.
 */
public class SmsEvent {

    @Nullable
    private final Long sourceId;
    @Nullable
    private final String mobilePhoneNr;

    public SmsEvent(@Nullable Long sourceId, @Nullable String mobilePhoneNr) {
        this.sourceId = sourceId;
        this.mobilePhoneNr = mobilePhoneNr;
    }

    @Nullable
    public Long getSourceId() {
        return sourceId;
    }

    @Nullable
    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }
}
