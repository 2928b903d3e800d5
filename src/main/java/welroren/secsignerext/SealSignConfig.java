package welroren.secsignerext;

/**
 * What a seal configuration and a signature configuration have in common: the organisation, the
 * signing unit or remote signature provider that signs, and the uses the configuration is
 * enabled for.
 */
public interface SealSignConfig {

	Long getOrgId();

	void setOrgId(Long orgId);

	Long getTenantVisibilityId();

	String getShortName();

	void setShortName(String shortName);

	String getDescription();

	Long getSignUnitId();

	Long getSigCertUserIdId();

	Long getRemoteSigProvId();

	void setRemoteSigProvId(Long remoteSigProvId);

	Boolean getApiUse();

	void setApiUse(Boolean apiUse);

	Boolean getAuthUse();

	void setAuthUse(Boolean authUse);

	void setAuditLogUse(Boolean auditLogUse);

	void setAutomaticSealUse(Boolean automaticSealUse);

	void setWorkflowUse(Boolean workflowUse);
}
