package welroren.workflow.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.SealSignConfig;

/**
 * BO-Klasse für Siegelkonfiguration im Workflow
 *
 */
public class SealConfig extends Entity implements SealSignConfig {

	//-----------------------------------------------------------------------------
	
	private static final long serialVersionUID = 20260615001L;
	
	//-----------------------------------------------------------------------------

	private static final String [] attributeNames = {"orgId", "shortName", "label", "description",
		"apiUse", "workflowUse", "automaticSealUse", "auditLogUse",
		"authUse", "tenantVisibilityId", "sigCertUserIdId", "remoteSigProvId", "signunitid", 
		"dateChanged", "modifiedBy", "autoSelect"
	};

	//-----------------------------------------------------------------------------
	
		/**
		 * Organisations-ID.
		 */
		private Long orgId;

		/**
		 * Short name für Siegelkonfiguration.
		 */
		private String shortName;

		/**
		 * Label der Siegelkonfiguration.
		 */
		private String label;
				
		/**
		 * Ob Sigel-Konfiguration für API ist.
		 */
		private Boolean apiUse;
		
		/**
		 * Ob Sigel-Konfiguration für Workflow ist.
		 */
		private Boolean workflowUse;
		
		/**
		 * Ob Sigel-Konfiguration für automatisches Setzen von Siegeln ist.
		 */
		private Boolean automaticSealUse;
		
		/**
		 * Ob Sigel-Konfiguration für Audit-Log ist.
		 */
		private Boolean auditLogUse;

		/**
		 * Ob Sigel-Konfiguration für Auth ist.
		 */
		private Boolean authUse;

		/**
		 * Mandanten-Sichtbarkeit.
		 */
		private Long tenantVisibilityId;
				
		/**
		 * User-ID für Signatur-Zertifikat. 
		 */
		private Long sigCertUserIdId;

		/**
		 * Remote Signatur Anbieter. 
		 */
		private Long remoteSigProvId;

		/**
		 * Signatur Organisationseinheit.
		 */
		private Long signunitid;

		/**
		 * Ob die Siegelkonfiguration automatisch ausgewählt wird.
		 */
		private Boolean autoSelect;

	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		// Returns the shared static array itself, so a caller that modifies an entry changes the
		// attribute list for every SealConfig instance.
		return attributeNames;
	}

	//-----------------------------------------------------------------------------

	@Override
	public Long getOrgId() {
		// Null until setOrgId is called; every field of this class is a wrapper type, so null
		// means "not set" rather than zero.
		return orgId;
	}

	/**
	 * Organisations-ID.
	 * @param orgId
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	//-----------------------------------------------------------------------------

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	//-----------------------------------------------------------------------------

	public String getShortName() {
		return shortName;
	}

	//-----------------------------------------------------------------------------

	public Boolean getAutoSelect() {
		return autoSelect;
	}

	//-----------------------------------------------------------------------------

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Mandanten-Sichtbarkeit.
	 * @param tenantVisibilityId
	 */
	public void setTenantVisibilityId(Long tenantVisibilityId) {
		this.tenantVisibilityId = tenantVisibilityId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Getter für tenantVisibilityId.
	 * @return tenantVisibilityId
	 */
	@Override
	public Long getTenantVisibilityId() {
		return tenantVisibilityId;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * Ob Sigel-Konfiguration für API ist.
	 * @param apiUse
	 */
	public void setApiUse(Boolean apiUse) {
		this.apiUse = apiUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Getter für apiUse.
	 * @return apiUse
	 */
	@Override
	public Boolean getApiUse() {
		// The flag is a Boolean, so null (never set) is distinct from false; callers that unbox it
		// to boolean must handle null first.
		return apiUse;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * Ob Sigel-Konfiguration für Workflow ist.
	 * @param workflowUse
	 */
	public void setWorkflowUse(Boolean workflowUse) {
		this.workflowUse = workflowUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Getter für workflowUse.
	 * @return workflowUse
	 */
	public Boolean getWorkflowUse() {
		// Same null-versus-false rule as the other use flags; unlike its neighbours this getter
		// carries no @Override.
		return workflowUse;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Ob Sigel-Konfiguration für automatisches Setzen von Siegeln ist.
	 * @param automaticSealUse
	 */
	public void setAutomaticSealUse(Boolean automaticSealUse) {
		this.automaticSealUse = automaticSealUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Ob Sigel-Konfiguration für Audit-Log ist.
	 * @param auditLogUse
	 */
	public void setAuditLogUse(Boolean auditLogUse) {
		this.auditLogUse = auditLogUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Getter für authUse.
	 * @return authUse
	 */
	@Override
	public Boolean getAuthUse() {
		// Null when setAuthUse was never called; unboxing without a null check throws
		// NullPointerException.
		return authUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Ob Sigel-Konfiguration für Auth ist.
	 * @param authUse
	 */
	public void setAuthUse(Boolean authUse) {
		this.authUse = authUse;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Getter für sigCertUserIdId.
	 * @return sigCertUserIdId
 	 */
	@Override
	public Long getSigCertUserIdId() {
		// The id is kept as a plain Long; this class does not load or check the referenced record.
		return sigCertUserIdId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * User-ID für Signatur-Zertifikat. 
	 * @param sigCertUserIdId
	 */	
	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Getter für remoteSigProvId.
	 * @return remoteSigProvId
 	 */
	@Override
	public Long getRemoteSigProvId() {
		return remoteSigProvId;
	}
	
//-----------------------------------------------------------------------------

	/**
	 * Remote Signatur Anbieter.
	 * @param remoteSigProvId
	 */	
	public void setRemoteSigProvId(Long remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Getter für signunitid.
	 * @return signunitid
 	 */
	@Override
	public Long getSignUnitId() {
		// The getter is spelled getSignUnitId while the field, its setter setSignunitid and the
		// attribute name "signunitid" use lower case, so search for both spellings when renaming.
		return signunitid;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * Signatur Organisationseinheit. 
	 * @param signunitid
	 */
	public void setSignunitid(Long signunitid) {
		// Setter for the value returned by getSignUnitId; the different case is intentional to
		// match the attribute name.
		this.signunitid = signunitid;
	}

	/**
	 * Plausible when the configuration has a short name and a key to seal with: a sign unit, a
	 * signature certificate user or a remote signature provider.
	 */
	public boolean isValid() {
		return shortName != null && !shortName.isBlank() && (signunitid != null || sigCertUserIdId != null || remoteSigProvId != null);
	}
	
	//-----------------------------------------------------------------------------
	
}
