/*
 * Carries a recipient's id and name for transfer, readable through two getters; this class has no
 * setters.
 */
package welroren.secsignerext;

import java.io.Serial;

/**
 * id and name of a Recipient
 */
public class RecipientInfo extends TransferObject {

    @Serial
    private static final long serialVersionUID = 6864072303609940992L;
    private Long recipientId;
    private String recipientName;

    public Long getRecipientId() {
        return recipientId;
    }

    public String getRecipientName() {
        return recipientName;
    }
}
