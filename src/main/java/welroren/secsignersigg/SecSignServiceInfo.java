package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * A SecSignServiceInfo record contains information about the SecSign ID of the
 * service provider, the name and address of the service.
 * 
 */

public class SecSignServiceInfo extends ServerApiMessage {
	private String secSignId;
	private String serviceName;
	private String serviceAddress;

	/**
	 * Creates a new SecSignServiceInfo.
	 * 
	 * @param type Type of protocol message.
	 * @param version Protocol message version.
	 */
	public SecSignServiceInfo(int type, int version) {
		super(type, version);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		// Three UTF-8 strings are required after the parent's fields, in the fixed order ID, name,
		// address. Any other element type at those positions stops parsing with a ParseException
		// that names the field.
		int i = super.parseFields(sequence);
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String)
			secSignId = ((Asn1Utf8String) obj).toString();
		else
			throw new ParseException("Parameter 'secSignID' is not of type ASNUTF8String", 0);
		obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String)
			serviceName = ((Asn1Utf8String) obj).toString();
		else
			throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
		obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String)
			serviceAddress = ((Asn1Utf8String) obj).toString();
		else
			throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		// Order must stay ID, name, address to match parseFields, which treats none of the three
		// as optional.
		super.writeFields(toSequence);
		toSequence.add(new Asn1Utf8String(secSignId));
		toSequence.add(new Asn1Utf8String(serviceName));
		toSequence.add(new Asn1Utf8String(serviceAddress));
	}

	/**
	 * Returns the SecSignId.
	 * 
	 * @return an String containing the SecSignId
	 */
	public String getSecSignId() {
		return secSignId;
	}

	/**
	 * Returns the ServiceName.
	 * 
	 * @return an String containing the ServiceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Returns the ServiceAddress.
	 * 
	 * @return an String containing the ServiceAddress
	 */
	public String getServiceAddress() {
		return serviceAddress;
	}
}
