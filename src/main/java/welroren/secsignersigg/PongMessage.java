/*
 * A pong with no body fields of its own; its overrides only delegate to SimpleMessage.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Sequence;

/**
 * Pong message.
 *
 */
public class PongMessage extends SimpleMessage {

    /*
     * PongMessage ::= SEQUENCE {
     * ...
     * }
     */

    public PongMessage() {
        // The no-argument form uses type 54 and version 1.
        this(54, 1);
    }

    public PongMessage(int type, int version) {
        super(type, version);
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        return super.parseFields(seq);
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
    }

}
