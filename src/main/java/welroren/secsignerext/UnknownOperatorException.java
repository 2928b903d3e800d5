package welroren.secsignerext;

/**
 * Thrown when a content stream holds an operator token that is not a known PDF operator.
 */
public class UnknownOperatorException extends ContentStreamException {

    public UnknownOperatorException(String msg) {
        super(msg);
    }
}
