package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The sender of a notification: the user it comes from.
 */
public class SignerCertificate {

    private final Long senderId;

    public SignerCertificate(@NotNull Long senderId) {
        this.senderId = senderId;
    }

    @NotNull
    public Long getSenderId() {
        return senderId;
    }
}
