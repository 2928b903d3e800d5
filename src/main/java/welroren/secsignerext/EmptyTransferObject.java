package welroren.secsignerext;

import java.io.Serial;

/**
 * To be used as response when a webservice handler does not need to return any data at all
 * Therefore, this class is empty and has no custom fields.
 */
public class EmptyTransferObject extends TransferObject {

    /**
     * Declared so the serialized form does not depend on a computed default id.
     */
    @Serial
    private static final long serialVersionUID = -2013270267123965791L;
}
