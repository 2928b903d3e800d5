/*
 * Client-info message carrying a user id, a device index and an auth token as three required
 * elements after the base fields. parseRequiredParams checks each element's type and throws
 * ParseException on a mismatch. writeRequiredParams emits the elements in the same order, so the
 * two methods must change together.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UserDeviceAuthRequest extends ClientInfoMessage {

    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public UserDeviceAuthRequest(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // Base fields are read first; the returned index points at the user id.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof Asn1Ia5Text))
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        userId = asn1Parameter.toString();

        asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1Integer))
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        // longValue keeps the range of the long field that writeRequiredParams encodes.
        deviceIndex = ((ASN1Integer)asn1Parameter).getValue().longValue();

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
        ASN1Integer asnDeviceIndex = new ASN1Integer(BigInteger.valueOf(deviceIndex));
        sequence.add(asnDeviceIndex);
        // authToken is written as an octet string, the type the parser requires in this slot.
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
     * Returns the stored array itself, so changes made by the caller show up in this message.
     */
    public byte[] getAuthToken() {
        return authToken;
    }
}
