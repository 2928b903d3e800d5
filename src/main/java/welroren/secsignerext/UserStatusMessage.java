/*
 * Parses and writes a user status message. After the BaseResponse entries come a user ID, a status
 * value, a server info text and a version text, in that order. Optional tags 102, 103 and 104
 * carry an identity info text, a server info text and a ticket expiry date. The constructor fixes
 * version 26.1 and presets the four required values, which parsing overwrites. Writing emits the
 * required entries in parse order, then each optional one only when it is set.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * ASN.1 definition: <br/>
 * <pre>{@code <br/>
 * C_UserStatus ::= CONSTRUCTOR {
 * 	INHERIT BaseResponse,
 * 	REQUIRED
 * 		userID  UTF8String ,
 * 		userStatus   ENUMERATED ,
 * 		serverInfo           UTF8String ,
 * 		secPKIVersion UTF8String,
 * 	OPTIONAL
 * 		identityInfoMessage [102] UTF8String ,
 * 		serverInfoMessage [103] UTF8String ,
 * 		ticketExpiry [104] ASNTime ,
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * <br/>
 * See also:<br/>
 * {@link BaseResponse}
 */
public class UserStatusMessage extends BaseResponse {

	/**
	 * userId and userStatus are protected, so subclasses can read and change them directly; the
	 * other fields are private.
	 */
	protected String userId;
	protected int userStatus;
	private String serverInfo;
	private String secPKIVersion;

	private String infoMessage;
	private String serverInfoMessage;
	/**
	 * Set by tag 104 during parsing or by setTicketExpiry. When non-null, it is written as an
	 * Asn1Time constructed with false as its second argument.
	 */
	private Date ticketExpiry;

	/**
	 * The serverMessageType argument is passed to BaseResponse together with the fixed version
	 * 26.1; the other arguments preset the required fields.
	 */
	public UserStatusMessage(String userId, int serverMessageType, int userStatus, String serverInfo, String secPKIVersion) {
		super(26, 1, serverMessageType);
		this.userId = userId;
		this.userStatus = userStatus;
		this.serverInfo = serverInfo;
		this.secPKIVersion = secPKIVersion;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		// The parent consumes its own entries and returns the index of the user ID.
		int firstIndex = super.parseRequiredParams(seq);

		ASN1Object userIdObj = seq.get(firstIndex++);
		if (userIdObj instanceof Asn1Ia5Text) {
			this.userId = userIdObj.toString();
		} else {
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		}

		ASN1Object userStatusObj = seq.get(firstIndex++);
		if (userStatusObj instanceof ASN1Enumerated) {
			ASN1Integer userStatus = (ASN1Integer) userStatusObj;
			// intValue keeps the low 32 bits of the decoded value.
			this.userStatus = userStatus.getValue().intValue();
		} else {
			throw new ParseException("Parameter 'userStatus' is not of type ASNEnumerated", 0);
		}

		ASN1Object serverInfoObj = seq.get(firstIndex++);
		if (serverInfoObj instanceof Asn1Ia5Text) {
			this.serverInfo = serverInfoObj.toString();
		} else {
			throw new ParseException("Parameter 'serverInfo' is not of type ASNUTF8String", 0);
		}

		ASN1Object secPkiVersionObj = seq.get(firstIndex++);
		if (secPkiVersionObj instanceof Asn1Ia5Text) {
			this.secPKIVersion = secPkiVersionObj.toString();
		} else {
			throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
		}

		// Returns four positions past the parent's index. parseMessage then sends any remaining
		// entries to parseOptionalParam.
		return firstIndex;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();

		// Each tag is handled on its own, so the optional entries may arrive in any order. A
		// repeated tag overwrites the earlier value.
		switch (tagNo) {

		case 102:
			ASN1Object infoContainer = optionalObject.getObject(12);
			if (infoContainer != null) {
				if (infoContainer instanceof Asn1Ia5Text) {
					this.infoMessage = infoContainer.toString();
				} else {
					throw new ParseException("Parameter 'identityInfoMessage' is not of type ASNUTF8String", 0);
				}
			} else {
				// Null content is only logged, and infoMessage keeps its earlier value; tags 103
				// and 104 behave the same way.
				Logger.info("Could parameter tagged as 'identityInfoMessage' is null.");
			}
			break;

		case 103:
			ASN1Object serverInfoContainer = optionalObject.getObject(12);
			if (serverInfoContainer != null) {
				if (serverInfoContainer instanceof Asn1Ia5Text) {
					this.serverInfoMessage = serverInfoContainer.toString();
				} else {
					throw new ParseException("Parameter 'serverInfoMessage' is not of type ASNUTF8String", 0);
				}
			} else {
				Logger.info("Could parameter tagged as 'serverInfoMessage' is null.");
			}
			break;

		case 104:
			ASN1Object ticketExpiryObj = optionalObject.getObject(23);
			if (ticketExpiryObj != null) {
				if (!(ticketExpiryObj instanceof Asn1Ia5Text)) {
					this.ticketExpiry = ((Asn1Time) ticketExpiryObj).getDate();
				} else {
					throw new ParseException("Parameter 'ticketExpiry' is not of type ASNUTF8String", 0);
				}
			} else {
				Logger.info("Could parameter tagged as 'ticketExpiry' is null.");
			}
			// return here has the same effect as break, since nothing follows the switch.
			return;

		default:
			// Unknown tags go to BaseResponse, which decides whether they are ignored or rejected.
			super.parseOptionalParam(optionalObject);
			break;
		}

	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);

		// Appended after the parent's entries in the order parseRequiredParams reads them.
		seq.add(new Asn1Ia5Text(this.userId));
		seq.add(new ASN1Enumerated(BigInteger.valueOf(this.userStatus)));
		seq.add(new Asn1Ia5Text(this.serverInfo));
		seq.add(new Asn1Ia5Text(this.secPKIVersion));
	}

	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);

		// Optional entries go out in tag order 102, 103, 104, each only when its field is
		// non-null.
		if (this.infoMessage != null) {
			ASN1TaggedObject encInfoMessage = new ASN1TaggedObject(new Asn1Ia5Text(this.infoMessage), 102, true);
			seq.add(encInfoMessage);
		}

		if (this.serverInfoMessage != null) {
			ASN1TaggedObject encServerInfoMessage = new ASN1TaggedObject(new Asn1Ia5Text(this.serverInfoMessage), 103, true);
			seq.add(encServerInfoMessage);
		}

		if (this.ticketExpiry != null) {
			ASN1TaggedObject encTicketExpiry = new ASN1TaggedObject(new Asn1Time(this.ticketExpiry, false), 104, true);
			seq.add(encTicketExpiry);
		}
	}

	/**
	 * The only setter in the class. The other fields come from the constructor or from parsing.
	 */
	public void setTicketExpiry(Date ticketExpiry) {
		this.ticketExpiry = ticketExpiry;
	}
}
