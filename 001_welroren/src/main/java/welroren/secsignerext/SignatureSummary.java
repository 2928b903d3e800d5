package welroren.secsignerext;

import java.io.Serial;

/**
 * Id and name of a digital signature
 */
public class SignatureSummary extends TransferObject {

    /**
     * Fixed so instances serialized earlier still deserialize after compatible class changes.
     */
    @Serial
    private static final long serialVersionUID = -1156041172147117707L;
    private Long signId;
    private String signName;

    public Long getSignId() {
        return signId;
    }

    public String getSignName() {
        return signName;
    }
}
