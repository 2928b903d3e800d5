/*
 * A request with no fields of its own; type and version go to SimpleMessage.
 */
package welroren.secsignersigg;

/**
 * Generic request message.
 *
 */
public class GenericRequest extends SimpleMessage {

    /*
     * GenericRequest ::= SEQUENCE {
     * ...
     * }
     */

    public GenericRequest(int type, int version) {
        super(type, version);
    }

}
