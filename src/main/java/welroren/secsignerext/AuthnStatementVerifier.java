/*
 * Checks a SAML AuthnStatement element as soon as it is constructed. The constructor stores the
 * element and runs validate. Validate throws ParseException when AuthnInstant is missing or empty,
 * when it lies more than 180 seconds ahead of the current clock, or when AuthnContext is missing.
 * Every failure is logged and rethrown as IdentityBrokerException with code 7.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.time.Instant;

public class AuthnStatementVerifier {

	private XmlElement statement;

	public AuthnStatementVerifier(XmlElement authnStatement) throws IdentityBrokerException {
		statement = authnStatement;
		try {
			// Catching Exception also takes in the unchecked DateTimeParseException from
			// Instant.parse, so a malformed AuthnInstant ends as code 7 too.
			validate();
		} catch (Exception ex) {
			String errorText = "The SAML Identity Broker can't verify the SAML AuthnStatement.";
			Logger.error(ex, errorText);
			// The original cause is only logged, not chained into the thrown exception.
			throw new IdentityBrokerException(errorText, 7);
		}
	}


	private final void validate() throws ParseException {

		// AuthnInstant is required: the time (UTC) at which the authentication took place
		if (statement.getAttributeNode("AuthnInstant") == null || statement.getAttributeNode("AuthnInstant").asText(false).isEmpty()) {
			throw new ParseException("SAML AuthnStatement does not contain required attribute \"AuthnInstant\"", 0);
		}

		// Check date range (180 seconds tolerance)
		Instant responseDate = Instant.parse(statement.getAttributeNode("AuthnInstant").asText(false));
		Instant nowDate = Instant.now();
		// Past instants pass however old they are; with now at 12:00:00, 12:03:00 is accepted and
		// 12:03:01 rejected.
		if (responseDate.isAfter(nowDate.plusSeconds(180L))) {
			throw new ParseException("SAML AuthnStatement attribute \"AuthnInstant\" is after the current date", 0);
		}

		// AuthnContext is required
		if (! statement.hasChild("AuthnContext")) {
			throw new ParseException("SAML AuthnStatement does not contain required element \"AuthnContext\"", 0);
		}

		// Optional - AuthnContextClassRef
		if (statement.getChild("AuthnContext").hasChild("AuthnContextClassRef")) {
		}

		// Optional - AuthnContextDecl
		if (statement.getChild("AuthnContext").hasChild("AuthnContextDecl")) {
		}

		// Optional - AuthnContextDeclRef
		if (statement.getChild("AuthnContext").hasChild("AuthnContextDeclRef")) {
		}

		// Optional - AuthenticatingAuthority
		if (statement.getChild("AuthnContext").hasChild("AuthenticatingAuthority")) {
		}

		// Optional - SessionIndex
		if (statement.getAttributeNode("SessionIndex") != null) {
		}

		// Optional - SessionNotOnOrAfter
		if (statement.getAttributeNode("SessionNotOnOrAfter") != null) {
		}

		// Optional - SubjectLocality
		if (statement.hasChild("SubjectLocality")) {

			// IP Address
			if (statement.getChild("SubjectLocality").getAttributeNode("Address") != null) {
			}

			// DNS Name
			if (statement.getChild("SubjectLocality").getAttributeNode("DNSName") != null) {
			}

		}

	}


}
