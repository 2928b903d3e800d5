/*
 * A BaseResponse that reports whether a user id exists and carries a ServerInfo, both required
 * after the result code in that order. An optional note is written under tag 125 when set and
 * parsed back from the same tag. Other tags fall through to BaseResponse.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UserExistsResponse extends BaseResponse {
	private boolean userIdExists;
	private ServerInfo serverInfo;
	private String note;

	/** Constructor */
	public UserExistsResponse(boolean userIdExists, String serverSecret,
			int clientStorage, String appUrl) {
		// Builds the ServerInfo from its parts and delegates to the other constructor.
		this(userIdExists, new ServerInfo(serverSecret, clientStorage, appUrl));
	}

	/** Constructor */
	public UserExistsResponse(boolean userIdExists, ServerInfo serverInfo) {
		// Version 18.1 with result code 0.
		super(18, 1);
		this.userIdExists = userIdExists;
		this.serverInfo = serverInfo;
	}

	/** Parses required parameters */
	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Boolean) {
			this.userIdExists = ((ASN1Boolean) asn1Object).getValue();
		} else {
			throw new ParseException(
					"Parameter 'userIDExists' is not of type ASNBoolean",0);
		}
		// The second required value must be a sequence, which is decoded into a new ServerInfo.
		asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Sequence) {
			this.serverInfo = new ServerInfo((ASN1Sequence) asn1Object);
		} else {
			throw new ParseException(
					"Parameter 'serverInfo' is not of type ASNSequenceOrSet",0);
		}
		return index;
	}

	/** Writes required parameters */
	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Boolean then ServerInfo, the order parseRequiredParams reads them in.
		parameters.add(ASN1Boolean.valueOf(userIdExists));
		parameters.add(serverInfo.toAsn());
	}

	/** Writes optional parameters */
	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// The note is written only when non-null.
		if (note != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(note), 125,
					true));
		}
	}

	/** Parses an optional parameter */
	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {

		// Tag 125 sets the note from the tagged text; any other tag goes to BaseResponse.
		if (tagged.getTagNo() == 125) {
			this.note = ((Asn1Ia5Text) tagged.getObject(12))
					.toString();
		} else
			super.parseOptionalParam(tagged);
	}

	// Getters
	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
