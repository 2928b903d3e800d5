/*
 * Models a response that adds a required integer result code and an optional server message,
 * message type and email address to the client info fields. Parsing and writing both call the
 * superclass first, so the result code sits right after the parent's required parameters and
 * subclasses append their own fields after it. Optional fields are matched by tag number (100,
 * 101, 120), and any other tag falls through to ClientInfoMessage. describeResultCode is static
 * and maps a code to its symbolic name without needing an instance.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class BaseResponse extends ClientInfoMessage {

	/**
	 * Set by the constructors and overwritten by parseRequiredParams with the value read from the
	 * wire.
	 */
	private int resultCode;
	private String serverMessage;
	/**
	 * Stays 0 unless set or parsed, and is written only when serverMessage is non-null.
	 */
	private int serverMessageType = 0;
	private String emailAddress;

	/** Constructor */
	public BaseResponse(int resultCode) {
		// Uses version 0.1 with the given result code.
		this(0, 1, resultCode);
	}

	public BaseResponse(int major, int minor) {
		// Result code 0, which describeResultCode names "OK".
		this(major, minor, 0);
	}

	public BaseResponse(int major, int minor, int result) {
		super(major, minor);
		this.resultCode = result;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		// The superclass returns the index of the first element it did not read, so the result
		// code is read from exactly that position.
		int index = super.parseRequiredParams(rawParameters);
		// resultCode
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Integer) {
			// BigInteger.intValue keeps only the low 32 bits, so an out-of-range code is truncated
			// rather than rejected.
			this.resultCode = ((ASN1Integer) asn1Object).getValue().intValue();
		} else {
			throw new ParseException(
					"Parameter 'resultCode' is not of type ASNInteger",0);
		}
		return index;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {
		switch (tagged.getTagNo()) {
		case 100: // Server Message
			// A null result leaves the field as it was and is only logged, so parsing of the
			// remaining optional parameters continues.
			Asn1Ia5Text serverMessage = (Asn1Ia5Text)tagged.getObject(12);
			if (serverMessage != null) {
				this.serverMessage = serverMessage.toString();
			} else {
				Logger.info("Could not parse parameter tagged as 'serverMessage'.");
			}
			break;
		case 101: // Server Message Type
			ASN1Enumerated serverMessageType = (ASN1Enumerated)tagged
					.getObject(10);
			if (serverMessageType != null) {
				this.serverMessageType = serverMessageType
						.getValue().intValue();
			} else {
				Logger
						.info("Could not parse parameter tagged as 'serverMessageType'.");
			}
			break;
		case 120:
			Asn1Ia5Text emailAddress = (Asn1Ia5Text)tagged
					.getObject(12);
			if (emailAddress != null) {
				this.emailAddress = emailAddress.toString();
			} else {
				Logger.info("Could not parse parameter tagged as 'emailAddress'.");
			}
			break;
		default:
			// Tags not handled here go to ClientInfoMessage, which handles 115 to 118 and passes
			// the rest further up.
			super.parseOptionalParam(tagged);
		}
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Appended after the parent's required values, mirroring the order parseRequiredParams
		// reads them in.
		parameters.add(new ASN1Integer(BigInteger.valueOf(resultCode)));

	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// The message type is written only together with the message, so a type set without a
		// message is dropped and a reader keeps its default of 0.
		if (serverMessage != null) {
			// Server Message
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(
					serverMessage), 100, true));
			// Server Message Type
			parameters.add(new ASN1TaggedObject(new ASN1Enumerated(
					BigInteger.valueOf(serverMessageType)), 101, true));

		}
		// The email address is written only when non-null, so a reader that never sees tag 120
		// leaves its own field null.
		if (emailAddress != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(emailAddress),
					120, true));
		}

	}

	// Setters
	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	public void setServerMessageType(int serverMessageType) {
		this.serverMessageType = serverMessageType;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/** Returns the symbolic name of a result code, or an empty string if it is unknown. */
	public static String describeResultCode(int result) {
		// Codes without a case return an empty string; for example 23 gives "ID_LOCKED" while 35
		// or 11 give "".
		switch (result) {
		case 0:
			return "OK";
		case 1:
			return "UNSUPPORTED_MESSAGE_TYPE";
		case 2:
			return "UNEXPECTED_MESSAGE";
		case 3:
			return "SECSIGN_APP_VERSION_TOO_OLD";
		case 4:
			return "ANONYMOUS_IDENTITY";
		case 5:
			return "CR_AUTHENTICATION_FAILED";
		case 6:
			return "DEVICE_ID_INVALID";
		case 7:
			return "KEY_ID_INVALID";
		case 8:
			return "CONTINUOUS_FAILURES_EXCEEDED";
		case 9:
			return "OVERALL_FAILURES_EXCEEDED";
		case 10:
			return "KEYCHANGE_FAILURES_EXCEEDED";
		case 20:
			return "DUPLICATE_USER_ID";
		case 21:
			return "USER_ID_NOT_FOUND";
		case 22:
			return "NO_SESSION_PENDING";
		case 23:
			return "ID_LOCKED";
		case 24:
			return "ID_IRRECOVERABLY_LOCKED";
		case 25:
			return "READY";
		case 30:
			return "SESSION_ID_NOT_FOUND";
		case 31:
			return "SESSION_EXPIRED";
		case 32:
			return "SESSION_SUSPENDED";
		case 33:
			return "SESSION_CANCELLED";
		case 34:
			return "SESSION_NOT_VALID_FOR_USER";
		case 36:
			return "SESSION_INVALID";
		case 37:
			return "SESSION_DENIED";
		case 38:
			return "FROZEN_ID_UNLOCKED";
		case 39:
			return "USER_ID_FROZEN";
		case 40:
			return "INVALID_SECSIGNID_USERNAME";
		case 100:
			return "SERVER_IN_MAINTENANCE_MODE";
		case 101:
			return "REQUEST_DENIED";
		case 102:
			return "IAP_RECEIPT_VALIDATION_FAILED";
		case 103:
			return "RESTORATION_CODE_WRONG";
		case 104:
			return "EMAIL_ADDRESS_MISSING";
		case 105:
			return "RESTORATION_CODE_TOO_OLD";
		case 106:
			return "NO_RESTORATION_CODE_SET";
		case 107:
			return "CANNOT_DELETE_CURRENT_DEVICE";
		case 108:
			return "CANNOT_SEND_EMAIL";
		case 200:
			return "SIGNING_IS_DISABLED";
		/** LDAP Errors */
		case 300:
			return "LDAP_PASSWORD_WRONG";
		case 301:
			return "LDAP_PASSWORD_MISSING";
		case 302:
			return "LDAP_PASSWORD_GIVEN";
		case 303:
			return "PASSWORD_POLICY_NOT_FOUND";
		case 304:
			return "LDAP_USER_NOT_IN_GROUP";
		case -1:
			return "OTHER_ERROR";
		default:
			return "";
		}

	}

}
