package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An X.509 AlgorithmIdentifier: the algorithm's object identifier and optional parameters.
 */
public class AlgorithmIdentifier extends ASN1Object implements ASN1Encodable {

    private final ObjectIdentifier algorithm;

    private final ASN1Object parameters;

    public AlgorithmIdentifier(ASN1Sequence seq) {
        this(seq.size() > 0 ? (ObjectIdentifier) seq.get(0) : null, seq.size() > 1 ? seq.get(1) : null);
    }

    /**
     * @param algorithm the algorithm
     * @param parameters the parameters, or null to leave them out
     */
    public AlgorithmIdentifier(ObjectIdentifier algorithm, ASN1Object parameters) {
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    public ObjectIdentifier getAlgorithm() {
        return algorithm;
    }

    /** Returns the parameters, or null if there are none. */
    public ASN1Object getParameters() {
        return parameters;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(algorithm);
        if (parameters != null) {
            seq.add(parameters);
        }
        seq.encode(out);
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        return (first ? indent : "") + algorithm.getOidString()
                + (parameters == null ? "" : " " + parameters.toDisplayString(indent + "  ", false));
    }
}
