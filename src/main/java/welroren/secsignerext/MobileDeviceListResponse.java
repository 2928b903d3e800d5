/*
 * Response that encodes a list of mobile devices as one nested ASN.1 sequence after the base
 * response parameters. The constructor fixes major version 51 and keeps the caller's array.
 * writeRequiredParams then builds one inner sequence per device holding a version number, the
 * SecSignID, two numeric values, the label, a restore time, a timestamp and a text field.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

public class MobileDeviceListResponse extends BaseResponse {

    private MobileDevice[] devices;
    /**
     * 0x10000 is written as the first element of every device entry.
     */
    private int version = 0x10000;

    public MobileDeviceListResponse(int secSignIdErrorCode, MobileDevice[] devices) {
        super(secSignIdErrorCode);
        setMajorVersion(51);
        this.devices = devices;
    }

    @Override public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        ASN1Sequence devicesSeq = new ASN1Sequence(true);
        // With a null array the devices sequence is still added, empty, so the element always
        // occupies its position.
        if (null != devices) {
            for (MobileDevice device :  devices) {
                ASN1Sequence secSignIdSeq = new ASN1Sequence(true);
                devicesSeq.add(secSignIdSeq);
                ASN1Integer asnVersion = new ASN1Integer(BigInteger.valueOf(version));
                secSignIdSeq.add(asnVersion);
                Asn1Ia5Text asnSecSignId = new Asn1Ia5Text(device.getSecSignId());
                secSignIdSeq.add(asnSecSignId);
                ASN1Integer asnCdt = new ASN1Integer(BigInteger.valueOf(device.getCdt()));
                secSignIdSeq.add(asnCdt);
                ASN1Integer asnCrt = new ASN1Integer(BigInteger.valueOf(device.getCrt()));
                secSignIdSeq.add(asnCrt);
                Asn1Ia5Text asnDeviceLabel = new Asn1Ia5Text(device.getDeviceLabel());
                secSignIdSeq.add(asnDeviceLabel);
                Asn1Time asnCanBeRestored = new Asn1Time(device.getCanBeRestored(), false);
                secSignIdSeq.add(asnCanBeRestored);
                // These last two slots take the time of encoding and a fixed text, not values from
                // the device.
                Asn1Time lastUsedServiceCdt = new Asn1Time(new Date(), false);
                secSignIdSeq.add(lastUsedServiceCdt);
                Asn1Ia5Text lastUsedServiceName = new Asn1Ia5Text("RFU: Last used service");
                secSignIdSeq.add(lastUsedServiceName);
            }
        }
        sequence.add(devicesSeq);
    }
}
