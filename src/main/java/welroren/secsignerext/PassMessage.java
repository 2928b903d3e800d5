/*
 * Builds and reads a response that carries these required elements: a session number, four PNG
 * icon byte arrays, a service name, a service address and a trust level. It also carries tagged
 * optional elements for sharing, an auth token, a locale, key/value transaction info and an
 * expiry-notice flag. The constructor takes the session number from the given authentication
 * session, and the other values come from setters before writing or from parsing. Required
 * elements are written and read in one fixed order, while optional ones are dispatched by tag
 * number, and tags this class does not know go to the parent.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PassMessage extends BaseResponse {

	/**
	 * Taken from the session at construction and replaced when parsing.
	 */
	private long sessionId;
	private byte[] passIconPngData;
	private byte[] otherIcon1PngData;
	private byte[] otherIcon2PngData;
	private byte[] otherIcon3PngData;
	private String serviceName;
	private String serviceAddress;
	/**
	 * Sent as an enumerated value. There is no setter, so an outgoing message carries 0 unless
	 * parsing changed it.
	 */
	private int serverTrust = 0;
	
	private boolean allowSharing;
	private byte[] authToken;
	private String locale;
	private List<String[]> transactionMetaInfo;
	/**
	 * Written only when true, so on receipt an absent tag leaves it false.
	 */
	private boolean notifyOnExpire;

	public PassMessage(int sid, AuthenticationSession authSession) {
		super(sid);
		// Major version 0x1D is set for every instance.
		setMajorVersion(0x1D);
		sessionId = authSession.getSessionId();
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object objectSessionId = seq.get(pos++);
		if(objectSessionId instanceof ASN1Integer){
			this.sessionId = ((ASN1Integer)objectSessionId).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);		
		// The four icon reads share one try. An IOException from any of them gives the same 'PNG
		// image data' message, and the type-mismatch ParseExceptions pass through unchanged
		// because only IOException is caught.
		try{
			ASN1Object objectPassIconPngData = seq.get(pos++);
			if(objectPassIconPngData instanceof ASN1OctetString){
				passIconPngData = ((ASN1OctetString)objectPassIconPngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);	
			
			ASN1Object objectOtherIcon1PngData = seq.get(pos++);
			if(objectOtherIcon1PngData instanceof ASN1OctetString){
				otherIcon1PngData = ((ASN1OctetString)objectOtherIcon1PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);	
			
			ASN1Object objectOtherIcon2PngData = seq.get(pos++);
			if(objectOtherIcon2PngData instanceof ASN1OctetString){
				otherIcon2PngData = ((ASN1OctetString)objectOtherIcon2PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);	
			
			ASN1Object objectOtherIcon3PngData = seq.get(pos++);
			if(objectOtherIcon3PngData instanceof ASN1OctetString){
				otherIcon3PngData = ((ASN1OctetString)objectOtherIcon3PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);	
		}
		catch (IOException e) {
			throw new ParseException("Could not decode 'PNG image data': " + e.getMessage(), 0);
		}
		ASN1Object objectServiceName = seq.get(pos++);
		if(objectServiceName instanceof Asn1Ia5Text){
			this.serviceName = objectServiceName.toString();
		}
		else
			throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);	
		ASN1Object objectServiceAddress = seq.get(pos++);
		if(objectServiceAddress instanceof Asn1Ia5Text){
			this.serviceAddress = objectServiceAddress.toString();
		}
		else
			throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);	
		// Trust must arrive as an enumerated element, the same kind writeRequiredParams emits.
		ASN1Object objectServetTrust = seq.get(pos++);
		if(objectServetTrust instanceof ASN1Enumerated){
			this.serverTrust = ((ASN1Integer)objectServetTrust).getValue().intValue();
		}
		else
			throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);	
		// The returned position lies past the eight elements read here.
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		// The order here must match parseRequiredParams: session, four icons, name, address,
		// trust. Reordering makes the type checks fail when the message is read back.
		seq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
		seq.add(new ASN1OctetString(this.passIconPngData));
		seq.add(new ASN1OctetString(this.otherIcon1PngData));
		seq.add(new ASN1OctetString(this.otherIcon2PngData));
		seq.add(new ASN1OctetString(this.otherIcon3PngData));
		seq.add(new Asn1Ia5Text(this.serviceName));
		seq.add(new Asn1Ia5Text(this.serviceAddress));
		seq.add(new ASN1Enumerated(BigInteger.valueOf(this.serverTrust)));	
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject obj) throws ParseException {
		switch (obj.getTagNo()) {
		
		case 105:
			// Each tag reads its content with a fixed argument to getObject and then casts it to
			// the type written for that tag in writeOptionalParams.
			ASN1Object ob = obj.getObject(1);
			this.allowSharing = ((ASN1Boolean)ob).getValue();
			break;
		
		case 109:
			ob = obj.getObject(4);
			try {
				this.authToken = ((ASN1OctetString)ob).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
			}
			break;
			
		case 113:
			ob = obj.getObject(12);
			this.locale = ((Asn1Ia5Text)ob).toString();
			break;

		case 114:
			ASN1Sequence infoSeq = (ASN1Sequence) obj.getObject(0x10);
			// Replaces any earlier list, and pairs are kept in sequence order.
			this.transactionMetaInfo = new LinkedList<>();
			for (int i = 0; i < infoSeq.size(); ++i) {
				ASN1Sequence seqPair = (ASN1Sequence) infoSeq.get(i); 
				// Entries that do not have exactly two elements are logged and skipped, and
				// parsing goes on with the rest.
				if (seqPair.size() == 2) {
					this.transactionMetaInfo.add(new String[] {
							seqPair.get(0).toString(),
							seqPair.get(1).toString()
					});
				} else
					Logger.error("transactionMetaInfo element " + i + " has a size of "
							+ seqPair.size() + " but should have a size of 2: " + seqPair);
			}
			break;

		case 123:
			ob = obj.getObject(1);
			this.notifyOnExpire = ((ASN1Boolean) ob).getValue();
			break;

		default:
			// Tags not handled here go to the parent's handler.
			super.parseOptionalParam(obj);
		}
	}

	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		//allowSharing always set
		seq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(this.allowSharing), 105, true));
		
		// authToken and locale are written only when non-null, so a null value comes back as an
		// absent tag and stays null.
		if(null != this.authToken)
			seq.add(new ASN1TaggedObject(new ASN1OctetString(this.authToken), 109, true));		
		
		if(null != this.locale)
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.locale), 113, true));

		
		// The list element is written whenever the list is set, even when every entry is skipped,
		// in which case it is an empty sequence.
		if(null != transactionMetaInfo) {
			ASN1Sequence metaInfoSeq = new ASN1Sequence(true);
			for (int i = 0; i < transactionMetaInfo.size(); ++i) {
				String[] elem = transactionMetaInfo.get(i);
				// Null entries and entries whose length is not two are logged and left out while
				// the loop continues. For example, the list [a,b], null, [c] writes one pair and
				// logs two errors.
				if (elem != null) {
					if (elem.length == 2) {
						ASN1Sequence currentSeq = new ASN1Sequence(true);
						// String.valueOf turns a null key or value into the text "null" instead of
						// failing.
						currentSeq.add(new Asn1Ia5Text(String.valueOf(elem[0])));
						currentSeq.add(new Asn1Ia5Text(String.valueOf(elem[1])));
						metaInfoSeq.add(currentSeq);
					} else 
						Logger.error("transactionMetaInfo element "
								+ i + " has a size of " + elem.length
								+ " but should have a size of 2: " + Arrays.toString(elem));
				} else
					Logger.error("transactionMetaInfo element " + i + " is null.");
			}
			seq.add(new ASN1TaggedObject(metaInfoSeq, 114, true));
		}
		
		if(notifyOnExpire){
			seq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(this.notifyOnExpire), 123, true));
		}
	}

	/**
	 * These setters fill what the write methods send. The four icons, the name and the address are
	 * written unconditionally.
	 */
	public void setPassIconPngData(byte[] passIconPngData) {
		this.passIconPngData = passIconPngData;
	}

	public void setOtherIcon1PngData(byte[] otherIcon1PngData) {
		this.otherIcon1PngData = otherIcon1PngData;
	}

	public void setOtherIcon2PngData(byte[] otherIcon2PngData) {
		this.otherIcon2PngData = otherIcon2PngData;
	}

	public void setOtherIcon3PngData(byte[] otherIcon3PngData) {
		this.otherIcon3PngData = otherIcon3PngData;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setAllowSharing(boolean allowSharing) {
		this.allowSharing = allowSharing;
	}

	public void setAuthToken(byte[] authToken) {
		this.authToken = authToken;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * The list is stored as given, so later changes made by the caller show up in what is written.
	 */
	public void setTransactionMetaInfo(List<String[]> transactionMetaInfo) {
		this.transactionMetaInfo = transactionMetaInfo;
	}

	public void setNotifyOnExpire(boolean notifyOnExpire) {
		this.notifyOnExpire = notifyOnExpire;
	}
}
