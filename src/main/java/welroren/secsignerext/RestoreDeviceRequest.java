/*
 * Base response carrying a device index as a required integer and, optionally, a restore code and
 * an auth token as tagged values. The constructor fixes major version 41. The setters fill the
 * optional fields before writeOptionalParams emits them, and parseOptionalParam reads them back by
 * tag number.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class RestoreDeviceRequest extends BaseResponse {

    private long deviceIndex;
    private String restoreCode;
    private byte[] authToken;

    /**
     * The first argument goes to the base as an error code; the device index is kept as given.
     */
    public RestoreDeviceRequest(int secSignIdErrorCode, long deviceIndex) {
        super(secSignIdErrorCode);
        setMajorVersion(41);
        this.deviceIndex = deviceIndex;
    }

    @Override public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        // The device index follows the base parameters, and parsing and writing use that same
        // slot.
        int index = super.parseRequiredParams(sequence);
        ASN1Object asn1Parameter = sequence.get(index++);
        if (!(asn1Parameter instanceof ASN1Integer))
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        deviceIndex = ((ASN1Integer)asn1Parameter).getValue().longValue();
        return index;
    }

    @Override public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        // BigInteger.valueOf keeps the full long range, so any index the constructor accepted is
        // written unchanged.
        ASN1Integer asnDeviceIndex = new ASN1Integer(BigInteger.valueOf(deviceIndex));
        sequence.add(asnDeviceIndex);
    }

    @Override public void writeOptionalParams(ASN1Sequence asnSequence) {
        super.writeOptionalParams(asnSequence);
        // Optional values appear only when set: tag 110 for the restore code and tag 109 for the
        // auth token, matching the cases in parseOptionalParam.
        if (restoreCode != null) {
            Asn1Ia5Text asnRestoreCode = new Asn1Ia5Text(restoreCode);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnRestoreCode, 110, true);
            asnSequence.add(asnTaggedParameter);
        }
        if (authToken != null) {
            ASN1OctetString asnAuthToken = new ASN1OctetString(authToken);
            ASN1TaggedObject asnTaggedParameter = new ASN1TaggedObject(asnAuthToken, 109, true);
            asnSequence.add(asnTaggedParameter);
        }
    }

    @Override public void parseOptionalParam(ASN1TaggedObject asnTagged) throws ParseException {
        ASN1OctetString asnAuthToken;
        Asn1Ia5Text asnRestoreCode;
        switch (asnTagged.getTagNo()) {
            case 110:
                asnRestoreCode = (Asn1Ia5Text) asnTagged.getObject(12);
                // A null inner object is logged, and restoreCode is left as it was.
                if (asnRestoreCode != null) {
                    restoreCode = asnRestoreCode.toString();
                } else {
                    Logger.info("Could parameter tagged as 'restoreCode' is null.");
                }
                break;
            case 109:
                asnAuthToken = (ASN1OctetString)asnTagged.getObject(4);
                try {
                    // Decoding problems surface as ParseException, so callers see the same
                    // exception type as for required fields.
                    authToken = asnAuthToken.getOctets();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                }
                break;

            default:
                super.parseOptionalParam(asnTagged);
                break;
        }

    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }
}
