/*
 * Wraps a list of signature positions that must be neither null nor empty. Otherwise the
 * constructor throws IllegalArgumentException; it keeps the given list reference, not a copy.
 */
package welroren.secsignerext;

import java.io.Serial;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This TO is used to give access to a list of @{@link SignaturePosition}.
 */
public class SignaturePositionList extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250925001L;

    @NotNull
    private final List<SignaturePosition> signaturePositions;

    public SignaturePositionList(@NotNull List<SignaturePosition> signaturePositions) {
        if (CollectionUtil.isEmpty(signaturePositions)) {
            throw new IllegalArgumentException("Signature positions must not be null or empty");
        }
        this.signaturePositions = signaturePositions;
    }
}
