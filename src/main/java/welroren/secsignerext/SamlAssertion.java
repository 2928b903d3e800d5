/*
 * Reads a SAML Assertion element once, in the constructor. It collects the AuthnStatement
 * elements, the subject NameID and the Attributes of all AttributeStatements, and notes whether a
 * Signature child is present. If Conditions exist, their time window and audience are checked, and
 * a failure throws ParseException, so no object is built. Getters then expose the collected parts;
 * the covered flag is kept apart from signed and only changes through setCovered.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One Assertion of a SAML response: subject, authentication statements and attributes. Its
 * conditions (validity period, audience) are checked when it is read.
 */
public class SamlAssertion {

	private final XmlElement element;
	private final boolean signed;
	private final List<XmlElement> authnStatements = new ArrayList<>();
	private final List<SamlAttribute> attributes = new ArrayList<>();
	@Nullable
	private String nameId;
	private boolean covered;

	/**
	 * @param assertion the Assertion element
	 * @param spEntityId this service provider; if the assertion names audiences, it must be one
	 */
	public SamlAssertion(XmlElement assertion, String spEntityId) throws ParseException {
		element = assertion;
		// Only records that a Signature child exists; nothing here verifies it.
		signed = assertion.hasChild("Signature");
		XmlElement[] statements = assertion.getChildrenByName("AuthnStatement");
		if (statements != null) {
			authnStatements.addAll(Arrays.asList(statements));
		}
		XmlElement subject = assertion.getChild("Subject");
		// nameId stays null when Subject or its NameID child is missing.
		if (subject != null && subject.hasChild("NameID")) {
			nameId = subject.getChild("NameID").getTextContent();
		}
		XmlElement[] attributeStatements = assertion.getChildrenByName("AttributeStatement");
		// Absent children come back as null arrays, which are swapped for empty ones so the loops
		// simply skip.
		for (XmlElement statement : attributeStatements == null ? new XmlElement[0] : attributeStatements) {
			XmlElement[] attrs = statement.getChildrenByName("Attribute");
			for (XmlElement a : attrs == null ? new XmlElement[0] : attrs) {
				attributes.add(new SamlAttribute(a));
			}
		}
		XmlElement conditions = assertion.getChild("Conditions");
		if (conditions != null) {
			checkConditions(conditions, spEntityId);
		}
	}

	private static void checkConditions(XmlElement conditions, String spEntityId) throws ParseException {
		Instant now = Instant.now();
		String notBefore = conditions.getAttributeValue("NotBefore");
		// Allows 180 s of skew: a NotBefore 180 s ahead of now passes, but 181 s ahead is
		// rejected. A malformed timestamp makes Instant.parse throw DateTimeParseException instead
		// of ParseException.
		if (notBefore != null && Instant.parse(notBefore).isAfter(now.plusSeconds(180L))) {
			throw new ParseException("SAML Assertion is not valid before " + notBefore, 0);
		}
		String notOnOrAfter = conditions.getAttributeValue("NotOnOrAfter");
		// The assertion must still be valid at now minus 180 s, so a NotOnOrAfter exactly 180 s in
		// the past already counts as expired.
		if (notOnOrAfter != null && !Instant.parse(notOnOrAfter).isAfter(now.minusSeconds(180L))) {
			throw new ParseException("SAML Assertion expired at " + notOnOrAfter, 0);
		}
		XmlElement[] restrictions = conditions.getChildrenByName("AudienceRestriction");
		for (XmlElement restriction : restrictions == null ? new XmlElement[0] : restrictions) {
			XmlElement[] audiences = restriction.getChildrenByName("Audience");
			// Each AudienceRestriction that has Audience children must list spEntityId, compared
			// after trimming; String.valueOf turns missing text into "null".
			if (audiences != null && Arrays.stream(audiences).noneMatch(a -> spEntityId.equals(String.valueOf(a.getTextContent()).trim()))) {
				throw new ParseException("SAML Assertion is not meant for audience " + spEntityId, 0);
			}
		}
	}

	public XmlElement getElement() {
		return element;
	}

	/** True if the assertion carries its own Signature element. */
	public boolean isSigned() {
		return signed;
	}

	public List<XmlElement> getAuthnStatements() {
		return authnStatements;
	}

	public List<SamlAttribute> getAttributes() {
		return attributes;
	}

	@Nullable
	public String getNameId() {
		return nameId;
	}

	/** True once a verified signature is known to cover this assertion. */
	public boolean isCovered() {
		return covered;
	}

	public void setCovered(boolean covered) {
		this.covered = covered;
	}
}
