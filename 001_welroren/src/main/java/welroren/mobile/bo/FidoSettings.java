package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored fido settings (table FidoSettings).
 */
public class FidoSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userVerification", "attestation", "anonymizationCaAllowed", "attestationCaAllowed", "attestationBasicAllowed", "attestationNoneAllowed", "attestationSelfAllowed", "strictClientDataCheck", "allowRs1", "allowEdDsa" };

	private Long orgId;
	private String userVerification;
	private String attestation;
	private Boolean anonymizationCaAllowed;
	private Boolean attestationCaAllowed;
	private Boolean attestationBasicAllowed;
	private Boolean attestationNoneAllowed;
	private Boolean attestationSelfAllowed;
	private String strictClientDataCheck;
	private Boolean allowRs1;
	private Boolean allowEdDsa;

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

	public String getStrictClientDataCheck() {
		return strictClientDataCheck;
	}

	public void setStrictClientDataCheck(String strictClientDataCheck) {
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
}
