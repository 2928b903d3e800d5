/*
 * Versioned message carrying one device index to delete. The index is stored as a long and written
 * as an ASN.1 integer right after the versioned base parameters, and the parse and write sides
 * must keep that position in step.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteDeviceIndexRequest extends VersionedMessage {

    private long deviceIndexToDelete;

    public DeleteDeviceIndexRequest(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // Base parameters are read first; the returned index points at the device index slot.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asnParameter = sequence.get(index++);
        if (!(asnParameter instanceof ASN1Integer))
            throw new ParseException("Parameter 'deviceIndexToDelete' is not of type ASNInteger", 0);
        // longValue keeps parsed indexes in the same range as the long field they were written
        // from.
        deviceIndexToDelete = ((ASN1Integer)asnParameter).getValue().longValue();
        return index;
    }

    @Override
    public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        // BigInteger.valueOf keeps the full signed long, including negative values.
        ASN1Integer asnDeviceIndexToDelete = new ASN1Integer(BigInteger.valueOf(deviceIndexToDelete));
        sequence.add(asnDeviceIndexToDelete);
    }

    public long getDeviceIndexToDelete() {
        return deviceIndexToDelete;
    }
}
