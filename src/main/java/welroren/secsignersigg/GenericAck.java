/*
 * An acknowledgement with no fields of its own; type and version go to SimpleMessage.
 */
package welroren.secsignersigg;

/**
 * Generic acknowledgement message.
 *
 */
public class GenericAck extends SimpleMessage {

    /*
     * GenericAck ::= SEQUENCE {
     * ...
     * }
     */

    public GenericAck(int type, int version) {
        super(type, version);
    }

}
