/*
 * Client-info message with the same layout as the auth request: user id text, device index integer
 * and auth token octets follow the base fields. Each parsed element is type-checked, with a
 * ParseException on a mismatch. Writing emits the three in the same order, so a written message
 * parses back into equal values.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UserDeviceAuthResponse extends ClientInfoMessage {

    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public UserDeviceAuthResponse(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // The base class reads its own elements and returns the index where this class starts.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof Asn1Ia5Text))
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        userId = asn1Parameter.toString();

        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1Integer))
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        deviceIndex = ((ASN1Integer)asn1Parameter).getValue().longValue();

        // The token must be an octet string; decoding errors become ParseException.
        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1OctetString))
            throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
        try {
            authToken = ((ASN1OctetString)asn1Parameter).getOctets();
        } catch (IOException e) {
            throw new ParseException("Cannot parse parameter 'authToken'", 0);
        }
        return index;
    }

    @Override
    public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        Asn1Ia5Text asn1UserId = new Asn1Ia5Text(userId);
        sequence.add(asn1UserId);
        // The long index is widened to BigInteger without loss before it is encoded.
        ASN1Integer asnDeviceIndex = new ASN1Integer(BigInteger.valueOf(deviceIndex));
        sequence.add(asnDeviceIndex);
        ASN1OctetString asnAuthToken = new ASN1OctetString(authToken);
        sequence.add(asnAuthToken);
    }

    public String getUserId() {
        return userId;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Returns the internal array directly rather than a copy.
     */
    public byte[] getAuthToken() {
        return authToken;
    }
}
