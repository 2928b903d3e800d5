/*
 * Entity holding one organization's FIDO policy: the userVerification and attestation preference
 * strings and a set of flags that allow or require attestation kinds, algorithms and checks.
 * attributeNames names all 13 fields in declaration order. Most flag getters return the stored
 * Boolean, which may be null, while isFidoRequired and isMetadataRequired map null to false.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored fido settings (table FidoSettings).
 */
public class FidoSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this shared static array, so a new setting needs its name added here
	 * in the same way.
	 */
	private static final String[] attributeNames = { "orgId", "userVerification", "attestation", "anonymizationCaAllowed", "attestationCaAllowed", "attestationBasicAllowed", "attestationNoneAllowed", "attestationSelfAllowed", "strictClientDataCheck", "allowRs1", "allowEdDsa", "fidoRequired", "metadataRequired" };

	private Long orgId;
	/**
	 * userVerification and attestation are free Strings; nothing here restricts them to particular
	 * values.
	 */
	private String userVerification;
	private String attestation;
	private Boolean anonymizationCaAllowed;
	private Boolean attestationCaAllowed;
	private Boolean attestationBasicAllowed;
	private Boolean attestationNoneAllowed;
	private Boolean attestationSelfAllowed;
	private Boolean strictClientDataCheck;
	private Boolean allowRs1;
	private Boolean allowEdDsa;
	private Boolean fidoRequired;
	private Boolean metadataRequired;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserVerification() {
		return userVerification;
	}

	public void setUserVerification(String userVerification) {
		this.userVerification = userVerification;
	}

	public String getAttestation() {
		return attestation;
	}

	public void setAttestation(String attestation) {
		this.attestation = attestation;
	}

	/**
	 * The is-getters from here to isAttestationSelfAllowed return a Boolean that is null when
	 * unset; using it as a boolean throws NullPointerException, so callers test for null or
	 * compare with Boolean.TRUE.
	 */
	public Boolean isAnonymizationCaAllowed() {
		return anonymizationCaAllowed;
	}

	public void setAnonymizationCaAllowed(Boolean anonymizationCaAllowed) {
		this.anonymizationCaAllowed = anonymizationCaAllowed;
	}

	public Boolean isAttestationCaAllowed() {
		return attestationCaAllowed;
	}

	public void setAttestationCaAllowed(Boolean attestationCaAllowed) {
		this.attestationCaAllowed = attestationCaAllowed;
	}

	public Boolean isAttestationBasicAllowed() {
		return attestationBasicAllowed;
	}

	public void setAttestationBasicAllowed(Boolean attestationBasicAllowed) {
		this.attestationBasicAllowed = attestationBasicAllowed;
	}

	public Boolean isAttestationNoneAllowed() {
		return attestationNoneAllowed;
	}

	public void setAttestationNoneAllowed(Boolean attestationNoneAllowed) {
		this.attestationNoneAllowed = attestationNoneAllowed;
	}

	public Boolean isAttestationSelfAllowed() {
		return attestationSelfAllowed;
	}

	public void setAttestationSelfAllowed(Boolean attestationSelfAllowed) {
		this.attestationSelfAllowed = attestationSelfAllowed;
	}

	/**
	 * strictClientDataCheck, allowRs1 and allowEdDsa likewise return null when unset.
	 */
	public Boolean getStrictClientDataCheck() {
		return strictClientDataCheck;
	}

	public void setStrictClientDataCheck(Boolean strictClientDataCheck) {
		this.strictClientDataCheck = strictClientDataCheck;
	}

	public Boolean getAllowRs1() {
		return allowRs1;
	}

	public void setAllowRs1(Boolean allowRs1) {
		this.allowRs1 = allowRs1;
	}

	public Boolean getAllowEdDsa() {
		return allowEdDsa;
	}

	public void setAllowEdDsa(Boolean allowEdDsa) {
		this.allowEdDsa = allowEdDsa;
	}

	/** @return whether Basic attestation needs a FIDO certified authenticator; null counts as no */
	public boolean isFidoRequired() {
		// Boolean.TRUE.equals yields false for both null and FALSE, so only a stored TRUE turns
		// this on.
		return Boolean.TRUE.equals(fidoRequired);
	}

	/**
	 * The setter still stores null as given; the null-to-false mapping happens only when the value
	 * is read.
	 */
	public void setFidoRequired(Boolean fidoRequired) {
		this.fidoRequired = fidoRequired;
	}

	/** @return whether Basic attestation needs a FIDO metadata entry; null counts as no */
	public boolean isMetadataRequired() {
		return Boolean.TRUE.equals(metadataRequired);
	}

	public void setMetadataRequired(Boolean metadataRequired) {
		this.metadataRequired = metadataRequired;
	}
}
