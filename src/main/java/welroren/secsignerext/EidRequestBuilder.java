/*
 * Collects which identity-card attributes and eID options a request asks for. It then renders that
 * same selection in two forms: a SAML-style XML tree through buildAttributes and an OIDC query
 * string through buildScope. The setters only store values and return the builder for chaining;
 * nothing is validated or rendered until a build method runs. Each option field is nullable, and
 * null means the option was never set, so both build methods and toString skip it. The builder
 * keeps no output state, so build methods can be called repeatedly and in any order.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EidRequestBuilder {
	/**
	 * Each Boolean flag has three states: null leaves the attribute out of every output, while
	 * true or false becomes its required value in the XML; buildScope only checks whether the flag
	 * is non-null.
	 */
	private Boolean documentValidity;
	private Boolean documentType;
	private Boolean issuingState;
	private Boolean dateOfExpiry;
	private Boolean givenNames;
	private Boolean familyNames;
	private Boolean artisticName;
	private Boolean academicTitle;
	private Boolean dateOfBirth;
	private Boolean placeOfBirth;
	private Boolean nationality;
	private Boolean birthName;
	private Boolean placeOfResidence;
	private Boolean communityId;
	private Boolean residencePermit;
	private Boolean restrictedId;
	private Boolean ageVerification;
	/**
	 * Only read when ageVerification is non-null; otherwise the default 0 is never emitted.
	 */
	private int age;
	private Boolean placeVerification;
	/**
	 * Copied as given into the eid:CommunityID text and after &placeVerification= in the scope
	 * string.
	 */
	private String placeVerificationCommunityId;
	private String transactionInfo;
	/**
	 * A non-null format is what triggers the TransactionAttestation output; a context on its own
	 * produces nothing.
	 */
	private String transactionAttestationFormat;
	private String transactionContext;
	/**
	 * Used only by the XML form; buildScope just logs a warning when it is set.
	 */
	private LevelOfAssurance levelOfAssurance;
	/**
	 * The four eID type flags share one output. Any non-null flag causes the EIDType element in
	 * the XML or the claims parameter in the scope, and in the scope only true flags count.
	 */
	private Boolean cardCertified;
	private Boolean seCertified;
	private Boolean seEndorsed;
	private Boolean hwKeyStore;

	/**
	 * Each single-flag setter autoboxes its argument, so once called the field can no longer
	 * return to null and the attribute stays in every output; a later call only replaces the
	 * true/false value.
	 */
	@NotNull
	public EidRequestBuilder setDocumentType(boolean required) {
		this.documentType = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setIssuingState(boolean required) {
		this.issuingState = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setDateOfExpiry(boolean required) {
		this.dateOfExpiry = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setGivenNames(boolean required) {
		this.givenNames = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setFamilyNames(boolean required) {
		this.familyNames = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setArtisticName(boolean required) {
		this.artisticName = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setAcademicTitle(boolean required) {
		this.academicTitle = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setDateOfBirth(boolean required) {
		this.dateOfBirth = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setPlaceOfBirth(boolean required) {
		this.placeOfBirth = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setNationality(boolean required) {
		this.nationality = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setBirthName(boolean required) {
		this.birthName = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setPlaceOfResidence(boolean required) {
		this.placeOfResidence = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setCommunityId(boolean required) {
		this.communityId = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setResidencePermit(boolean required) {
		this.residencePermit = required;
		return this;
	}

	@NotNull
	public EidRequestBuilder setRestrictedId(boolean required) {
		this.restrictedId = required;
		return this;
	}

	/**
	 * Example: setAgeVerification(true, 18) yields RequiredAttribute true with eid:Age 18 in the
	 * XML, and +AgeVerification plus &ageVerification=18 in the scope.
	 */
	@NotNull
	public EidRequestBuilder setAgeVerification(boolean required, int age) {
		this.ageVerification = required;
		this.age = age;
		return this;
	}

	@NotNull
	public EidRequestBuilder setPlaceVerification(boolean required, String placeVerificationCommunityId) {
		this.placeVerification = required;
		this.placeVerificationCommunityId = placeVerificationCommunityId;
		return this;
	}

	/**
	 * Passing null removes the TransactionInfo output again, which the boolean setters cannot do.
	 */
	@NotNull
	public EidRequestBuilder setTransactionInfo(String info) {
		this.transactionInfo = info;
		return this;
	}

	@NotNull
	public EidRequestBuilder setLevelOfAssurance(LevelOfAssurance levelOfAssurance) {
		this.levelOfAssurance = levelOfAssurance;
		return this;
	}

	/**
	 * These four flags name allowed eID types. True renders ALLOWED and false renders DENIED in
	 * the XML, while the scope lists only the true ones.
	 */
	@NotNull
	public EidRequestBuilder setCardCertified(boolean value) {
		this.cardCertified = value;
		return this;
	}

	@NotNull
	public EidRequestBuilder setSeCertified(boolean value) {
		this.seCertified = value;
		return this;
	}

	@NotNull
	public EidRequestBuilder setSeEndorsed(boolean value) {
		this.seEndorsed = value;
		return this;
	}

	@NotNull
	public EidRequestBuilder setHwKeyStore(boolean value) {
		this.hwKeyStore = value;
		return this;
	}

	/**
	 * The context may be null, in which case the TransactionContext child is omitted. A null
	 * format suppresses the whole attestation even when a context is given.
	 */
	@NotNull
	public EidRequestBuilder setTransactionAttestation(String format, String context) {
		this.transactionAttestationFormat = format;
		this.transactionContext = context;
		return this;
	}

	/**
	 * Builds eid:RequestedAttributes with one saml2:Attribute child per set option. Children
	 * follow the fixed order of the checks below, not the order in which the setters were called.
	 */
	@NotNull
	public XmlElement buildAttributes() {
		XmlElement eidElement = new XmlElement("eid", "RequestedAttributes");

		if (documentValidity != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(documentValidity, "DocumentValidity"));
		}
		if (documentType != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(documentType, "DocumentType"));
		}
		if (issuingState != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(issuingState, "IssuingState"));
		}
		if (dateOfExpiry != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(dateOfExpiry, "DateOfExpiry"));
		}
		if (givenNames != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(givenNames, "GivenNames"));
		}
		if (familyNames != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(familyNames, "FamilyNames"));
		}
		if (artisticName != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(artisticName, "ArtisticName"));
		}
		if (academicTitle != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(academicTitle, "AcademicTitle"));
		}
		if (dateOfBirth != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(dateOfBirth, "DateOfBirth"));
		}
		if (placeOfBirth != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(placeOfBirth, "PlaceOfBirth"));
		}
		if (nationality != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(nationality, "Nationality"));
		}
		if (birthName != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(birthName, "BirthName"));
		}
		if (placeOfResidence != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(placeOfResidence, "PlaceOfResidence"));
		}
		if (communityId != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(communityId, "CommunityID"));
		}
		if (residencePermit != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(residencePermit, "ResidencePermitI"));
		}
		if (restrictedId != null) {
			eidElement.addChild((XmlNode) createBooleanAttribute(restrictedId, "RestrictedID"));
		}
		if (ageVerification != null) {
			eidElement.addChild((XmlNode) createAgeVerificationAttribute());
		}
		// Age and place verification have their own builders because they carry a nested value
		// besides the required flag.
		if (placeVerification != null) {
			eidElement.addChild((XmlNode) createPlaceVerificationAttribute());
		}
		if (transactionAttestationFormat != null) {
			eidElement.addChild((XmlNode) createTransactionAttestationAttribute());
		}
		if (levelOfAssurance != null) {
			eidElement.addChild((XmlNode) createLevelOfAssuranceAttribute());
		}
		// One combined EIDType attribute covers all four eID type flags and is emitted when at
		// least one of them is set.
		if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
			eidElement.addChild((XmlNode) createEidTypeAttribute());
		}
		if (transactionInfo != null) {
			eidElement.addChild((XmlNode) createTransactionInfoAttribute());
		}
		return eidElement;
	}

	/**
	 * Plain attributes carry only Name and eid:RequiredAttribute, with the Boolean printed as true
	 * or false. required must be non-null, and every caller checks that first.
	 */
	@NotNull
	private static XmlElement createBooleanAttribute(Boolean required, String name) {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", name);
		attribute.setAttribute("eid:RequiredAttribute", required.toString());
		return attribute;
	}

	/**
	 * Nests eid:Age, the int age as decimal text, inside a typed AttributeValue. Relies on
	 * buildAttributes having checked ageVerification for null, since toString is called on it.
	 */
	@NotNull
	private XmlElement createAgeVerificationAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "AgeVerification");
		attribute.setAttribute("eid:RequiredAttribute", this.ageVerification.toString());

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "eid:AgeVerificationRequestType");
		attribute.addChild((XmlNode) attributeValue);

		XmlElement age = new XmlElement("eid", "Age");
		age.addChild(new XmlText(String.valueOf(this.age)));
		attributeValue.addChild((XmlNode) age);

		return attribute;
	}

	/**
	 * Same shape as the age check, with the stored community ID as the text of eid:CommunityID
	 * inside the typed AttributeValue.
	 */
	@NotNull
	private XmlElement createPlaceVerificationAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "PlaceVerification");
		attribute.setAttribute("eid:RequiredAttribute", this.placeVerification.toString());

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "eid:PlaceVerificationRequestType");
		attribute.addChild((XmlNode) attributeValue);

		XmlElement age = new XmlElement("eid", "CommunityID");
		age.addChild(new XmlText(placeVerificationCommunityId));
		attributeValue.addChild((XmlNode) age);

		return attribute;
	}

	/**
	 * Unlike the boolean attributes, this one has no eid:RequiredAttribute. The format is always
	 * written and the context only when present.
	 */
	@NotNull
	private XmlElement createTransactionAttestationAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "TransactionAttestation");

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "eid:TransactionAttestationRequestType");
		attribute.addChild((XmlNode) attributeValue);

		XmlElement transactionAttestationFormat= new XmlElement("eid", "TransactionAttestationFormat");
		transactionAttestationFormat.addChild(new XmlText(this.transactionAttestationFormat));
		attributeValue.addChild((XmlNode) transactionAttestationFormat);

		if(this.transactionContext != null) {
			XmlElement transactionContext = new XmlElement("eid", "TransactionContext");
			transactionContext.addChild(new XmlText(this.transactionContext));
			attributeValue.addChild((XmlNode) transactionContext);
		}

		return attribute;
	}

	/**
	 * The text is whatever levelOfAssurance.getValue() returns, placed directly in the typed
	 * AttributeValue.
	 */
	@NotNull
	private XmlElement createLevelOfAssuranceAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "LevelOfAssurance");

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "eid:LevelOfAssuranceType");
		attribute.addChild((XmlNode) attributeValue);

		attributeValue.addChild(new XmlText(levelOfAssurance.getValue()));

		return attribute;
	}

	/**
	 * Each non-null flag adds its own child with ALLOWED or DENIED, in the fixed order card
	 * certified, SE certified, SE endorsed, hardware key store; unset flags leave no child.
	 * Example: cardCertified true and hwKeyStore false give CardCertified ALLOWED and HWKeyStore
	 * DENIED, with no SECertified or SEEndorsed.
	 */
	@NotNull
	private XmlElement createEidTypeAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "EIDType");

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "eid:EIDTypeRequestType");
		attribute.addChild((XmlNode) attributeValue);

		if (this.cardCertified != null) {
			XmlElement cardCertifiedXml = new XmlElement("eid", "CardCertified");
			cardCertifiedXml.addChild(new XmlText(cardCertified ? "ALLOWED" : "DENIED"));
			attributeValue.addChild((XmlNode) cardCertifiedXml);
		}

		if (this.seCertified != null) {
			XmlElement seCertifiedXml = new XmlElement("eid", "SECertified");
			seCertifiedXml.addChild(new XmlText(seCertified ? "ALLOWED" : "DENIED"));
			attributeValue.addChild((XmlNode) seCertifiedXml);
		}

		if (this.seEndorsed != null) {
			XmlElement seEndorsedXml = new XmlElement("eid", "SEEndorsed");
			seEndorsedXml.addChild(new XmlText(seEndorsed ? "ALLOWED" : "DENIED"));
			attributeValue.addChild((XmlNode) seEndorsedXml);
		}

		if (this.hwKeyStore != null) {
			XmlElement hwKeyStoreXml = new XmlElement("eid", "HWKeyStore");
			hwKeyStoreXml.addChild(new XmlText(hwKeyStore ? "ALLOWED" : "DENIED"));
			attributeValue.addChild((XmlNode) hwKeyStoreXml);
		}

		return attribute;
	}

	/**
	 * Sent as a plain xs:string value holding the stored text.
	 */
	@NotNull
	private XmlElement createTransactionInfoAttribute() {
		XmlElement attribute = new XmlElement("saml2", "Attribute");
		attribute.setAttribute("Name", "TransactionInfo");

		XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
		attributeValue.setAttribute("xsi:type", "xs:string");
		attribute.addChild((XmlNode) attributeValue);

		attributeValue.addChild(new XmlText(transactionInfo));

		return attribute;
	}


	/** Builds the OIDC scope string together with the additional query parameters. */
	@NotNull
	public String buildScope() {
		StringBuilder scopes = new StringBuilder();
		// Scope names are joined with + after openid, and each is added when its field is
		// non-null, so a false flag is requested the same as a true one. Example:
		// setGivenNames(false) and setAgeVerification(true, 18) give
		// scope=openid+GivenNames+AgeVerification&ageVerification=18.
		scopes.append("scope=openid");

		if (documentType != null) {
			scopes.append("+DocumentType");
		}
		if (issuingState != null) {
			scopes.append("+IssuingState");
		}
		if (dateOfExpiry != null) {
			scopes.append("+DateOfExpiry");
		}
		if (givenNames != null) {
			scopes.append("+GivenNames");
		}
		if (familyNames != null) {
			scopes.append("+FamilyNames");
		}
		if (artisticName != null) {
			scopes.append("+ArtisticName");
		}
		if (academicTitle != null) {
			scopes.append("+AcademicTitle");
		}
		if (dateOfBirth != null) {
			scopes.append("+DateOfBirth");
		}
		if (placeOfBirth != null) {
			scopes.append("+PlaceOfBirth");
		}
		if (nationality != null) {
			scopes.append("+Nationality");
		}
		if (birthName != null) {
			scopes.append("+BirthName");
		}
		if(placeOfResidence != null) {
			scopes.append("+PlaceOfResidence");
		}
		if(communityId != null) {
			scopes.append("+CommunityID");
		}
		if(residencePermit != null) {
			scopes.append("+ResidencePermitI");
		}
		if(restrictedId != null) {
			scopes.append("+RestrictedID");
		}
		if(ageVerification != null) {
			scopes.append("+AgeVerification");
		}
		if(placeVerification != null) {
			scopes.append("+PlaceVerification");
		}
		// No scope name exists for the level of assurance, so the value is dropped here and only a
		// warning is logged.
		if(levelOfAssurance != null) {
			Logger.warn("LevelOfAssurance values is ignored in case of AusweisIDent.");
		}
		if(transactionAttestationFormat != null) {
			scopes.append("+TransactionAttestation");
		}
		// Extra parameters follow the scope names, each starting with &, so the whole result is a
		// query string fragment rather than a bare scope value.
		if (ageVerification != null) {
			scopes.append("&ageVerification=");
			scopes.append(age);
		}
		if (placeVerification != null) {
			scopes.append("&placeVerification=");
			scopes.append(placeVerificationCommunityId);
		}
		// The transaction info is URL-encoded as UTF-8. If encoding throws, the error is only
		// logged and building continues with the remaining parameters.
		if (transactionInfo  != null) {
			try {
				scopes.append("&transaction_info=");
				scopes.append(URLEncoder.encode(transactionInfo, StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException e) {
				Logger.error(e, "Can't URL encode the transaction info");
			}
		}
		// Only true flags become amr values here, and false flags are simply left out. The XML
		// form writes DENIED for them instead.
		if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
			List<String> allowedEidTypes = new LinkedList<>();
			if (cardCertified != null && cardCertified == true) {
				allowedEidTypes.add("cardCertified");
			}
			if (seCertified != null && seCertified == true) {
				allowedEidTypes.add("seCertified");
			}
			if (seEndorsed != null && seEndorsed == true) {
				allowedEidTypes.add("seEndorsed");
			}
			if (hwKeyStore != null && hwKeyStore == true) {
				allowedEidTypes.add("hwKeyStore");
			}
			// a single allowed type is sent as "value", several as "values"
			if (allowedEidTypes.isEmpty()) {
				// Reached when every set flag is false; then no claims parameter is added at all.
				Logger.warn("No eID type should be allowed. This doesn't make sense, so we skip the eID Type selection");
			} else if(allowedEidTypes.size() == 1) {
				// Example: only seEndorsed true gives a map id_token → amr → value = seEndorsed.
				// JsonUtil serializes it, and the URL-encoded result follows &claims=.
				try {
					Map<String, Object> json = new HashMap<>();
					Map<String, Object> idToken = new HashMap<>();
					Map<String, Object> amrValues = new HashMap<>();
					amrValues.put("value", allowedEidTypes.get(0));
					idToken.put("amr", amrValues);
					json.put("id_token", idToken);
					scopes.append("&claims=");
					scopes.append(URLEncoder.encode(JsonUtil.toJson(json, false), StandardCharsets.UTF_8.name()));
				} catch (UnsupportedEncodingException e) {
					Logger.error(e, "Can't URL encode the eID types");
				}
			} else {
				// Several types go in as a list in the order card certified, SE certified, SE
				// endorsed, hardware key store. For example, cardCertified and hwKeyStore true
				// give amr.values holding cardCertified then hwKeyStore.
				try {
					Map<String, Object> json = new HashMap<>();
					Map<String, Object> idToken = new HashMap<>();
					Map<String, Object> amrValues = new HashMap<>();
					amrValues.put("values", allowedEidTypes);
					idToken.put("amr", amrValues);
					json.put("id_token", idToken);
					scopes.append("&claims=");
					scopes.append(URLEncoder.encode(JsonUtil.toJson(json, false), StandardCharsets.UTF_8.name()));
				} catch (UnsupportedEncodingException e) {
					Logger.error(e, "Can't URL encode the eID types");
				}
			}
		}

		String ret = scopes.toString();
		assert ret != null : "OIDC Scopes String is null";

		return ret;
	}

	/**
	 * Lists the names of the set options, each followed by a space, ignoring their values; when
	 * nothing is set the result is an empty string. Example: GivenNames and AgeVerification set
	 * give "GivenNames AgeVerification ". Unlike buildScope, it does name LevelOfAssurance.
	 */
	@Override
	public String toString() {
		StringBuilder description = new StringBuilder();
		if (documentValidity != null) {
			description.append("DocumentValidity ");
		}
		if (documentType != null) {
			description.append("DocumentType ");
		}
		if (issuingState != null) {
			description.append("IssuingState ");
		}
		if (dateOfExpiry != null) {
			description.append("DateOfExpiry ");
		}
		if (givenNames != null) {
			description.append("GivenNames ");
		}
		if (familyNames != null) {
			description.append("FamilyNames ");
		}
		if (artisticName != null) {
			description.append("ArtisticName ");
		}
		if (academicTitle != null) {
			description.append("AcademicTitle ");
		}
		if (dateOfBirth != null) {
			description.append("DateOfBirth ");
		}
		if (placeOfBirth != null) {
			description.append("PlaceOfBirth ");
		}
		if (nationality != null) {
			description.append("Nationality ");
		}
		if (birthName != null) {
			description.append("BirthName ");
		}
		if(placeOfResidence != null) {
			description.append("PlaceOfResidence ");
		}
		if(communityId != null) {
			description.append("CommunityID ");
		}
		if(residencePermit != null) {
			description.append("ResidencePermitI ");
		}
		if(restrictedId != null) {
			description.append("RestrictedID ");
		}
		if(ageVerification != null) {
			description.append("AgeVerification ");
		}
		if(placeVerification != null) {
			description.append("PlaceVerification ");
		}
		if(transactionAttestationFormat != null) {
			description.append("TransactionAttestation ");
		}
		if(levelOfAssurance != null) {
			description.append("LevelOfAssurance ");
		}
		if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
			description.append("eIDTypeAllowed/Denied ");
		}
		if (transactionInfo  != null) {
			description.append("TransactionInfo ");
		}
		return description.toString();
	}
}
