/*
 * Bundles the identity of the signed document, the signing time and the signer's verification
 * state in one object. All three fields are final, and Lombok's @Getter generates their accessors.
 */
package welroren.secsignerext;

import java.util.Date;

import lombok.Getter;
import org.jetbrains.annotations.NotNull;

/**
 * holding all relevant information to complete the document signature.
 */
public class SignEvent extends TransferObject {

    @Getter
    @NotNull
    private final Identity document;

    @Getter
    private final Date timestamp;

    @Getter
    @NotNull
    private final IdentityVerificationState signer;

    public SignEvent(@NotNull Identity document, Date timestamp, @NotNull IdentityVerificationState signer) {
        this.document = document;
        this.timestamp = timestamp;
        this.signer = signer;
    }
}
