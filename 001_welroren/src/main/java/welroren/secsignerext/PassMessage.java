package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Response describing a pass. Session id, four icons, service name, service address and server
 * trust are required, in that order. Everything else travels as optional tags 105, 109, 113, 114
 * and 123.
 */
public class PassMessage extends BaseResponse {

	private long sessionId;
	private byte[] passIconPngData;
	private byte[] otherIcon1PngData;
	private byte[] otherIcon2PngData;
	private byte[] otherIcon3PngData;
	private String serviceName;
	private String serviceAddress;
	/**
	 * Zero until set through parsing.
	 */
	private int serverTrust = 0;
	
	private boolean allowSharing;
	private byte[] authToken;
	private String locale;
	private List<String[]> transactionMetaInfo;
	private boolean notifyOnExpire;

	/**
	 * Only the session id is taken from the auth session. Icons, service name and address must be
	 * set before writing.
	 */
	public PassMessage(int sid, AuthenticationSession authSession) {
		super(sid);
		setMajorVersion(0x1D);
		sessionId = authSession.getSessionId();
	}
	
	@Override
	public int parseRequiredParams(ASNSequenceOrSet seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASNObject objectSessionId = seq.get(pos++);
		if(objectSessionId instanceof ASNInteger){
			this.sessionId = ((ASNInteger)objectSessionId).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);		
		// The four icons share one try block, so an IOException from any of them gives the same
		// message.
		try{
			ASNObject objectPassIconPngData = seq.get(pos++);
			if(objectPassIconPngData instanceof ASNOctetString){
				passIconPngData = ((ASNOctetString)objectPassIconPngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);	
			
			ASNObject objectOtherIcon1PngData = seq.get(pos++);
			if(objectOtherIcon1PngData instanceof ASNOctetString){
				otherIcon1PngData = ((ASNOctetString)objectOtherIcon1PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);	
			
			ASNObject objectOtherIcon2PngData = seq.get(pos++);
			if(objectOtherIcon2PngData instanceof ASNOctetString){
				otherIcon2PngData = ((ASNOctetString)objectOtherIcon2PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);	
			
			ASNObject objectOtherIcon3PngData = seq.get(pos++);
			if(objectOtherIcon3PngData instanceof ASNOctetString){
				otherIcon3PngData = ((ASNOctetString)objectOtherIcon3PngData).getOctets();
			}
			else
				throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);	
		}
		catch (IOException e) {
			throw new ParseException("Could not decode 'PNG image data': " + e.getMessage(), 0);
		}
		// These reads follow the icons and must stay in the same order as in write.
		ASNObject objectServiceName = seq.get(pos++);
		if(objectServiceName instanceof Asn1Ia5Text){
			this.serviceName = objectServiceName.toString();
		}
		else
			throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);	
		ASNObject objectServiceAddress = seq.get(pos++);
		if(objectServiceAddress instanceof Asn1Ia5Text){
			this.serviceAddress = objectServiceAddress.toString();
		}
		else
			throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);	
		ASNObject objectServetTrust = seq.get(pos++);
		if(objectServetTrust instanceof ASNEnumerated){
			this.serverTrust = ((ASNInteger)objectServetTrust).getValue().intValue();
		}
		else
			throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASNSequenceOrSet seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASNInteger(BigInteger.valueOf(this.sessionId)));
		seq.add(new ASNOctetString(this.passIconPngData));
		seq.add(new ASNOctetString(this.otherIcon1PngData));
		seq.add(new ASNOctetString(this.otherIcon2PngData));
		seq.add(new ASNOctetString(this.otherIcon3PngData));
		seq.add(new Asn1Ia5Text(this.serviceName));
		seq.add(new Asn1Ia5Text(this.serviceAddress));
		// Written as an enumerated value, matching the type check in parse.
		seq.add(new ASNEnumerated(BigInteger.valueOf(this.serverTrust)));	
	}
	
	@Override
	public void parseOptionalParam(ASNTaggedObject obj) throws ParseException {
		switch (obj.getTagNo()) {
		
		// A wrong content type in any optional tag fails its cast. Only wrong-sized entries under
		// 114 are tolerated.
		case 105:
			ASNObject ob = obj.getObject(1);
			this.allowSharing = ((ASNBoolean)ob).isTrue();
			break;
		
		case 109:
			ob = obj.getObject(4);
			try {
				this.authToken = ((ASNOctetString)ob).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
			}
			break;
			
		case 113:
			ob = obj.getObject(12);
			this.locale = ((Asn1Ia5Text)ob).toString();
			break;

		case 114:
			// Each entry must be a two-element sequence. Other sizes are logged and skipped, so
			// the list can be shorter than the input.
			ASNSequenceOrSet infoSeq = (ASNSequenceOrSet) obj.getObject(0x10);
			this.transactionMetaInfo = new LinkedList<>();
			for (int i = 0; i < infoSeq.size(); ++i) {
				ASNSequenceOrSet seqPair = (ASNSequenceOrSet) infoSeq.get(i); 
				if (seqPair.size() == 2) {
					this.transactionMetaInfo.add(new String[] {
							seqPair.get(0).toString(),
							seqPair.get(1).toString()
					});
				} else
					SignerLog.error("transactionMetaInfo element " + i + " has a size of "
							+ seqPair.size() + " but should have a size of 2: " + seqPair);
			}
			break;

		case 123:
			ob = obj.getObject(1);
			this.notifyOnExpire = ((ASNBoolean) ob).isTrue();
			break;

		default:
			// Unknown tags are handed to the base class.
			super.parseOptionalParam(obj);
		}
	}

	@Override
	public void writeOptionalParams(ASNSequenceOrSet seq) {
		// allowSharing is always written, false unless set.
		super.writeOptionalParams(seq);
		//allowSharing always set
		seq.add(new ASNTaggedObject(ASNBoolean.valueOf(this.allowSharing), 105, true));
		
		if(null != this.authToken)
			seq.add(new ASNTaggedObject(new ASNOctetString(this.authToken), 109, true));		
		
		if(null != this.locale)
			seq.add(new ASNTaggedObject(new Asn1Ia5Text(this.locale), 113, true));

		
		// Null entries and entries not holding exactly two strings are logged and dropped. The tag
		// is still written, possibly with an empty sequence.
		if(null != transactionMetaInfo) {
			ASNSequenceOrSet metaInfoSeq = new ASNSequenceOrSet(true);
			for (int i = 0; i < transactionMetaInfo.size(); ++i) {
				String[] elem = transactionMetaInfo.get(i);
				if (elem != null) {
					if (elem.length == 2) {
						ASNSequenceOrSet currentSeq = new ASNSequenceOrSet(true);
						// String.valueOf turns a null key or value into the text "null".
						currentSeq.add(new Asn1Ia5Text(String.valueOf(elem[0])));
						currentSeq.add(new Asn1Ia5Text(String.valueOf(elem[1])));
						metaInfoSeq.add(currentSeq);
					} else 
						SignerLog.error("transactionMetaInfo element "
								+ i + " has a size of " + elem.length
								+ " but should have a size of 2: " + Arrays.toString(elem));
				} else
					SignerLog.error("transactionMetaInfo element " + i + " is null.");
			}
			seq.add(new ASNTaggedObject(metaInfoSeq, 114, true));
		}
		
		// Written only when true, so an absent tag parses back as false.
		if(notifyOnExpire){
			seq.add(new ASNTaggedObject(ASNBoolean.valueOf(this.notifyOnExpire), 123, true));
		}
	}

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

	public void setTransactionMetaInfo(List<String[]> transactionMetaInfo) {
		this.transactionMetaInfo = transactionMetaInfo;
	}

	public void setNotifyOnExpire(boolean notifyOnExpire) {
		this.notifyOnExpire = notifyOnExpire;
	}
}
