/*
 * Parses and writes a message whose body holds three strings after the ClientInfoMessage entries:
 * a SecSign ID, a service name and a service address, in that fixed order. Each entry must be an
 * Asn1Ia5Text when read and is stored with toString. Writing appends the three values as
 * Asn1Utf8String in the same order after the parent's entries.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents the ASN.1 structure:<br/>
 * <pre>{@code
 *   SSServiceMessage ::= CONSTRUCTOR {
 * 	INHERIT ClientInfoMessage,
 * 	REQUIRED
 * 		secSignID    UTF8String ,
 * 		serviceName   UTF8String ,
 * 		serviceAddress    UTF8String ,
 * 	OPTIONAL
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * <br/>
 * See also:<br/>
 * {@link ClientInfoMessage}
 */
public class SecSignServiceMessage extends ClientInfoMessage {
	
	/**
	 * Filled only by parseRequiredParams, since no setter is declared.
	 */
	private String secSignId;
	private String serviceName, serviceAddress;
	
	public SecSignServiceMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		
		// The entries are read in order from the parent's returned index. A wrong type in any of
		// them stops the parse, and the fields already read keep their new values.
		ASN1Object secSignId_ = seq.get(firstIndex++);
		if (secSignId_ instanceof Asn1Ia5Text) {
			this.secSignId = secSignId_.toString();
		} else {
			throw new ParseException("Parameter 'secSignID' is not of type ASNUTF8String", 0);
		}
		
		ASN1Object serviceName_ = seq.get(firstIndex++);
		if (serviceName_ instanceof Asn1Ia5Text) {
			this.serviceName = serviceName_.toString();
		} else {
			throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
		}
		
		ASN1Object serviceAddress_ = seq.get(firstIndex++);
		if (serviceAddress_ instanceof Asn1Ia5Text) {
			this.serviceAddress = serviceAddress_.toString();
		} else {
			throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
		}
		
		// Returns the index just past the three strings. parseMessage hands any later entries to
		// parseOptionalParam, which this class does not override.
		return firstIndex;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		// Same order as parseRequiredParams, so the ID, name and address keep their positions when
		// the message is read again.
		seq.add(new Asn1Utf8String(this.secSignId));
		seq.add(new Asn1Utf8String(this.serviceName));
		seq.add(new Asn1Utf8String(this.serviceAddress));
	}
	
	/**
	 * @return the SecSignID.
	 */
	public String getSecSignId() {
		return secSignId;
	}
	
	/**
	 * @return the service name.
	 */
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * @return the service address.
	 */
	public String getServiceAddress() {
		return serviceAddress;
	}

}
