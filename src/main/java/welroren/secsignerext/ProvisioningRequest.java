/*
 * Carries twelve required text fields and one optional byte payload on top of the BaseResponse
 * parameters, with major version 59. Setters fill the fields before writeRequiredParams and
 * writeOptionalParams build the sequence, and parseRequiredParams and parseOptionalParam read the
 * same values back. The required strings follow the base class's own parameters in one fixed
 * order, which the writer and the parser both keep. The payload travels separately under context
 * tag 112.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class ProvisioningRequest extends BaseResponse {

	private String sessionId;
	private String userId;
	private String orgId;
	private String clientId;
	private String appId;
	private String deviceName;
	private String osVersion;
	private String locale;
	private String timeZone;
	private String token;
	private String nonce;
	private String signature;
	/**
	 * Optional: it stays null unless it is set or read from a tag-112 object, and it is written
	 * only when it is not null.
	 */
	private byte[] payload;
	
	public ProvisioningRequest(int type) {
		super(type);
		setMajorVersion(59);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		int index = super.parseRequiredParams(array);
		// The twelve strings must come in exactly this order right after the base parameters. The
		// first one that is not a UTF8 string stops the whole parse with a ParseException, and the
		// fields read before it keep their new values. On success, index has moved twelve places
		// past where the base class stopped, for example from 3 to 15.
		ASN1Object p = array.get(index++);
		if (p instanceof Asn1Utf8String) {
			sessionId = p.toString();
			p = array.get(index++);
			if (p instanceof Asn1Utf8String) {
				userId = p.toString();
				p = array.get(index++);
				if (p instanceof Asn1Utf8String) {
					orgId = p.toString();
					p = array.get(index++);
					if (p instanceof Asn1Utf8String) {
						clientId = p.toString();
						p = array.get(index++);
						if (p instanceof Asn1Utf8String) {
							appId = p.toString();
							p = array.get(index++);
							if (p instanceof Asn1Utf8String) {
								deviceName = p.toString();
								p = array.get(index++);
								if (p instanceof Asn1Utf8String) {
									osVersion = p.toString();
									p = array.get(index++);
									if (p instanceof Asn1Utf8String) {
										locale = p.toString();
										p = array.get(index++);
										if (p instanceof Asn1Utf8String) {
											timeZone = p.toString();
											p = array.get(index++);
											if (p instanceof Asn1Utf8String) {
												token = p.toString();
												p = array.get(index++);
												if (p instanceof Asn1Utf8String) {
													nonce = p.toString();
													p = array.get(index++);
													if (p instanceof Asn1Utf8String) {
														signature = p.toString();
													} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
												} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
											} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
										} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
									} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
								} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
							} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
						} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
					} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
				} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
			} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		} else throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		return index;
	}
	
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged) throws ParseException {
		// Tag 112 holds the payload; any other tag is handed to the base class, so inherited
		// optional parameters still parse.
		switch (tagged.getTagNo()) {
			case 112:
				try {
					payload = ((ASN1OctetString)tagged.getObject(4)).getOctets();
				} catch (Exception ex) {
					// A tag-112 object that cannot be read as an octet string is only logged: the
					// parse goes on and payload keeps its earlier value.
					Logger.error(ex);
				}
				break;
			default:
				super.parseOptionalParam(tagged);
				break;
		}
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
		// Null fields are written as empty strings, so all twelve positions are always present and
		// parseRequiredParams finds each value at its expected index. After a round trip, such a
		// field comes back as an empty string, not null.
		array.add(new Asn1Utf8String(sessionId == null ? "" : sessionId));
		array.add(new Asn1Utf8String(userId == null ? "" : userId));
		array.add(new Asn1Utf8String(orgId == null ? "" : orgId));
		array.add(new Asn1Utf8String(clientId == null ? "" : clientId));
		array.add(new Asn1Utf8String(appId == null ? "" : appId));
		array.add(new Asn1Utf8String(deviceName == null ? "" : deviceName));
		array.add(new Asn1Utf8String(osVersion == null ? "" : osVersion));
		array.add(new Asn1Utf8String(locale == null ? "" : locale));
		array.add(new Asn1Utf8String(timeZone == null ? "" : timeZone));
		array.add(new Asn1Utf8String(token == null ? "" : token));
		array.add(new Asn1Utf8String(nonce == null ? "" : nonce));
		array.add(new Asn1Utf8String(signature == null ? "" : signature));
	}
		
	
	@Override
	public void writeOptionalParams(ASN1Sequence array) {
		super.writeOptionalParams(array);
		// The payload is added only when set, after the base class's optional parameters, under
		// tag 112 to match parseOptionalParam.
		if (payload != null) {
			array.add(new ASN1TaggedObject(new ASN1OctetString(payload), 112, true));
		}
	}

	/**
	 * @param sessionId The sessionId to set.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @param orgId The orgId to set.
	 */
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * @param clientId The clientId to set.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	/**
	 * @param emailAddress The emailAddress to set.
	 */
	@Override
	public void setEmailAddress(String emailAddress) {
		// The value passed here is stored in appId, the fifth string written and parsed.
		this.appId = emailAddress;
	}
	/**
	 * @param deviceName The deviceName to set.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	/**
	 * @param osVersion The osVersion to set.
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * The digest argument becomes signature, the last of the twelve required strings.
	 */
	public void setSignature(String digest) {
		this.signature = digest;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

}
