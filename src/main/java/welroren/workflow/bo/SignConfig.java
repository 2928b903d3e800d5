/*
 * Holds a signature configuration and exposes, through SealSignConfig, the ids the signer needs: a
 * sign unit, a remote signature provider or a certificate user. It also carries usage flags for
 * API, workflow, automatic sealing, audit log and authentication, plus tenant visibility. isValid
 * checks whether the configuration has enough data to sign with.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.SealSignConfig;

public class SignConfig extends Entity implements SealSignConfig {

	private static final long serialVersionUID = 20260615001L;

	/**
	 * The attribute names must match the getters and setters by name. Here it is signUnitId in
	 * camel case, with a matching getSignUnitId and setSignUnitId.
	 */
	private static final String[] attributeNames = { "orgId", "shortName", "label", "description",
			"sigCertUserIdId", "remoteSigProvId", "signUnitId", "apiUse", "workflowUse", "automaticSealUse",
			"auditLogUse", "authUse", "tenantVisibilityId", 
			"dateChanged", "modifiedBy" };

	// Organisations-ID.
	private Long orgId;

	// Short name für Signaturkonfiguration
	private String shortName;

	private String label;

	/**
	 * Only apiUse and authUse have getters here; workflowUse, automaticSealUse and auditLogUse can
	 * only be set.
	 */
	private Boolean apiUse;
	private Boolean workflowUse;
	private Boolean automaticSealUse;
	private Boolean auditLogUse;
	private Boolean authUse;

	private Long sigCertUserIdId;
	private Long remoteSigProvId;
	private Long signUnitId;
	private Long tenantVisibilityId;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public Long getRemoteSigProvId() {
		return remoteSigProvId;
	}

	public void setRemoteSigProvId(Long remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}

	@Override
	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	@Override
	public Long getTenantVisibilityId() {
		return tenantVisibilityId;
	}

	public void setTenantVisibilityId(Long tenantVisibilityId) {
		this.tenantVisibilityId = tenantVisibilityId;
	}

	@Override
	public Long getSigCertUserIdId() {
		return sigCertUserIdId;
	}

	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}

	@Override
	public Boolean getApiUse() {
		return apiUse;
	}

	public void setApiUse(Boolean apiUse) {
		this.apiUse = apiUse;
	}

	public void setWorkflowUse(Boolean workflowUse) {
		this.workflowUse = workflowUse;
	}

	public void setAutomaticSealUse(Boolean automaticSealUse) {
		this.automaticSealUse = automaticSealUse;
	}

	public void setAuditLogUse(Boolean auditLogUse) {
		this.auditLogUse = auditLogUse;
	}

	@Override
	public Boolean getAuthUse() {
		return authUse;
	}

	public void setAuthUse(Boolean authUse) {
		this.authUse = authUse;
	}

	/** @return whether the configuration has a short name and something to sign with: a sign unit, a remote provider or a user certificate */
	public boolean isValid() {
		// A non-blank short name and at least one of the three key ids are required. For example,
		// shortName "A" with only remoteSigProvId 7 gives true; shortName "  " with signUnitId 5
		// fails isBlank and gives false; shortName "A" with all three ids null gives false.
		return shortName != null && !shortName.isBlank() && (signUnitId != null || remoteSigProvId != null || sigCertUserIdId != null);
	}

}
