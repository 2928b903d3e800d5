/*
 * Reads an access token grant out of an XML element and exposes the values through getters only.
 * Four child nodes are read in a fixed order. The accessToken, tokenGrantedAtUTCMillsec and
 * validityDurationMillsec nodes are required, and authenticationData is optional. Any lookup or
 * number failure is logged and turned into a ParseException with error offset 0. A missing
 * required node also throws a ParseException, without logging.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class AccessTokenGrant {

	private String accessToken;
	private long tokenGrantedAtMillis;
	/**
	 * Both millisecond values are stored as parsed, with no range check, so zero or negative
	 * values are accepted.
	 */
	private long validityDurationMillis;
	private String authenticationData;

	/**
	 * The first and last lookups catch only ParseException, so any other exception from getChild
	 * there passes through unwrapped. The two numeric lookups catch every Exception.
	 */
	public AccessTokenGrant(final XmlElement xmlNode) throws ParseException {
		XmlElement child = null;
		try {
			child = xmlNode.getChild("accessToken");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the accessToken node in sign-me's accessTokenGrant '" + xmlNode + "': " + pe, 0);
		}

		if (null == child) {
			throw new ParseException("accessToken node not found in the sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		this.accessToken = child.getTextContent();

		try {
			child = xmlNode.getChild("tokenGrantedAtUTCMillsec");
		} catch (Exception pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the tokenGrantedAtUTCMillsec node in sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		if (null == child) {
			throw new ParseException("tokenGrantedAtUTCMillsec node not found in the sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		String longText = child.getTextContent();
		try {
			// Text such as "1700000000000" parses; empty text, null text or text with surrounding
			// whitespace throws NumberFormatException, which is rethrown as ParseException.
			this.tokenGrantedAtMillis = Long.parseLong(longText);
		} catch (Exception pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the tokenGrantedAtUTCMillsec node as long in sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		try {
			child = xmlNode.getChild("validityDurationMillsec");
		} catch (Exception pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the validityDurationMillsec node in sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		if (null == child) {
			throw new ParseException("validityDurationMillsec node not found in the sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		longText = child.getTextContent();

		try {
			this.validityDurationMillis = Long.parseLong(longText);
		} catch (Exception pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the validityDurationMillsec node as long in sign-me's accessTokenGrant '" + xmlNode + "'.", 0);
		}

		try {
			child = xmlNode.getChild("authenticationData");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the authenticationData node in sign-me's accessTokenGrant '" + xmlNode + "': " + pe, 0);
		}

		// An absent authenticationData node leaves the field null rather than failing.
		if (null != child) {
			this.authenticationData = child.getTextContent();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getTokenGrantedAtMillis() {
		return tokenGrantedAtMillis;
	}

	public long getValidityDurationMillis() {
		return validityDurationMillis;
	}

	public String getAuthenticationData() {
		return authenticationData;
	}
}
