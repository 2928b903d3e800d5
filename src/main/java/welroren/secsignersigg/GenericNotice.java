/*
 * A notice with no fields of its own; type and version go to SimpleMessage.
 */
package welroren.secsignersigg;

/**
 * Generic notice message.
 *
 */
public class GenericNotice extends SimpleMessage {

    /*
     * GenericNotice ::= SEQUENCE {
     * ...
     * }
     */

    public GenericNotice(int type, int version) {
        super(type, version);
    }

}
