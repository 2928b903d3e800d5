package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * ASN.1 definition: <br/>
 * <pre>{@code <br/>
 * PassIconsMessage ::= CONSTRUCTOR {
 *   INHERIT ClientInfoMessage,
 *   REQUIRED
 *   	authSessionID   INTEGER ,
 *   	expirationDate  ASNTime,
 *   	passIcons OCTET STRING,
 *   OPTIONAL
 *   BODY
 *   	nil }
 * }</pre>
 * 
 * <br/>
 * See also:<br/>
 * {@link ClientInfoMessage}
 */
public class PassIconsMessage extends ClientInfoMessage {
	
	private long authSessionId;
	private Date expirationDate;
	private byte[] passIcons;
	/**
	 * Only stored; it is neither written to nor read from the ASN.1 body.
	 */
	private int operationCode;
	
	/**
	 * Constructor to obtain message with operation code.
	 * @param operationCode see {@link #operationCode}
	 */
	public PassIconsMessage(int operationCode) {
		// The version is always 5001.1, whatever operationCode is.
		super(5001, 1);
		this.operationCode = operationCode;
	}
	
	/**
	 * Reads authSessionID, expirationDate and passIcons in this order after ClientInfoMessage's
	 * entries.
	 */
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		
		ASN1Object authSessionId_ = seq.get(firstIndex++);
		if (authSessionId_ instanceof ASN1Integer) {
			this.authSessionId = ((ASN1Integer) authSessionId_).getValue().longValue();
		} else {
			throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
		}
		
		ASN1Object expirationDate_ = seq.get(firstIndex++);
		// The date must arrive as an Asn1Time; any other element type fails the parse.
		if (expirationDate_ instanceof Asn1Time) {
			this.expirationDate = ((Asn1Time) expirationDate_).getDate();
		} else {
			throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
		}
		
		ASN1Object passIcons_ = seq.get(firstIndex++);
		if (passIcons_ instanceof ASN1OctetString) {
			try {
				// A read failure is logged and then aborts the parse.
				this.passIcons = ((ASN1OctetString) passIcons_).getOctets();
			} catch (IOException e) {
				Logger.error(e);
				throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		// Same order as parseRequiredParams. All three values come from the setters.
		seq.add(new ASN1Integer(BigInteger.valueOf(this.authSessionId)));
		seq.add(new Asn1Time(this.expirationDate, true));
		seq.add(new ASN1OctetString(this.passIcons));
	}
	
	public void setAuthSessionId(long authSessionId) {
		this.authSessionId = authSessionId;
	}
	
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setPassIcons(byte[] passIcons) {
		this.passIcons = passIcons;
	}
}
