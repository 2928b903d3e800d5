/*
 * A ping with no body fields of its own; its overrides only delegate to VersionedMessage.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Sequence;

/**
 * Ping message.
 *
 */
public class PingMessage extends VersionedMessage {

    /*
     * PingMessage ::= SEQUENCE {
     * ...
     * }
     */

    public PingMessage() {
        // The no-argument form uses type 56 and version 1.
        this(56, 1);
    }

    public PingMessage(int type, int version) {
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
