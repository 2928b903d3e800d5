/*
 * A response with no fields of its own; type and version go to SimpleMessage.
 */
package welroren.secsignersigg;

/**
 * Generic response message.
 *
 */
public class GenericResponse extends SimpleMessage {

    /*
     * GenericResponse ::= SEQUENCE {
     * ...
     * }
     */

    public GenericResponse(int type, int version) {
        super(type, version);
    }

}
