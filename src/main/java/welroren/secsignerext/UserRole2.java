/*
 * Enumerates user roles and binds each to one API binding definition object. Each object is built
 * once, when the enum class is initialized, and every caller of that constant shares it. Callers
 * reach the definition itself, or its name, through the two getters. A role constant carries no
 * other state.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Roles, each backed by an API binding definition.
 */
public enum UserRole2 {
	
	WORKFLOW_STARTER(new WorkflowStarterSignatureGroup()),
	
	/**
	 * Role to grant permissions to do permalinks for documents.
	 */
	PERMALINK_STARTER(new PermalinkStarterSignatureGroup()),
	
	/**
	 * Role to grant permissions to do document verifications
	 * from signature portal.
	 */
	SIGNATURE_PORTAL_DOCUMENT_VERIFIER(new DocumentVerifierGroup()),
	
	WORKFLOW_SIGNER(new WorkflowSignerSignatureGroup()),
	
	WORKFLOW_REVIEWER(new WorkflowReviewerSignatureGroup()),
	
	WORKFLOW_ADMINISTRATOR(new WorkflowAdministratorSignatureGroup()),
	
	WORKFLOW_OBSERVER(new WorkflowObserverSignatureGroup()),
	
	TEMPLATE_MANAGER(new TemplateManagerSignatureGroup()),
	
	TEMPLATE_USER(new TemplateUserSignatureGroup()),
	
	TEMPLATE_EDITOR(new TemplateEditorSignatureGroup()),
	
	TEMPLATE_ADMINISTRATOR(new TemplateAdministratorSignatureGroup()),

	TENANT_ADMIN ( new TenantAdministratorGroup() ),

    IDENT_SERVICE_WORKER( new IdentificationServiceGroup() ),

	PASSWORD_AUTH(new PasswordAuthGroup()),
	FIDO_AUTH(new FidoAuthGroup()),
	FIDO_WITH_PASSWORD_AUTH(new FidoWithPasswordAuthGroup()),
	MAIL_OTP_WITH_PASSWORD_AUTH(new MailOtpWithPasswordAuthGroup()),
	SMS_OTP_WITH_PASSWORD_AUTH(new SmsOtpWithPasswordAuthGroup()),
	TOTP_WITH_PASSWORD_AUTH(new TotpWithPasswordAuthGroup()),
	SECSIGNID_TWO_FACTOR_AUTH(new SecsignIdTwoFactorAuthGroup()),
	TWO_STEP_PASSWORD_SECSIGNID_AUTH(new TwoStepPasswordSecsignIdAuthGroup()),
	AI_SERVER_ADMINISTRATOR(new AiServerAdminGroup()),
	AI_SERVER_USER(new AiServerUserGroup()),
	SEAL_CONFIG_ADMINISTRATOR(new SealConfigAdminGroup()),
	AUTOGEN_USER_CERT(new AutogenUserCertBinding()),
	TIMESTAMP_SIGNER(new TimestampSignatureGroup()),
	WEBHOOK_ADMINISTRATOR(new WebhookAdministratorSignatureGroup()),
	SIGNATURE_PORTAL_API(new SignaturePortalApiGroup()),
	SIGNATURE_PORTAL_API_WORKFLOW_START(new SignaturePortalWorkflowStartGroup()),
	SIGNATURE_PORTAL_API_WORKFLOW_CREATION(new WorkflowCreationApiGroup()),
	SIGNATURE_PORTAL_API_DOWNLOAD(new PortfolioDownloadGroup()),
	SIGNATURE_PORTAL_API_VERIFICATION(new PortfolioVerificationGroup()),
	/**
	 * These four groups are named with their full package path from the signer package rather than
	 * imported like the others.
	 */
	ARCHIVE_MAINTAINER(new welroren.secsignersigg.ArchiveMaintainerGroup()),
	ARCHIVE_USER(new welroren.secsignersigg.ArchiveUserGroup()),
	ARCHIVE_VIEWER(new welroren.secsignersigg.ArchiveViewerGroup()),
	AUTO_SIGNATURE_POSITION(new welroren.secsignersigg.AutoSignaturePositionGroup());
	
	/**
	 * Set once by the constructor and never reassigned, so each constant keeps the same binding
	 * object for its lifetime.
	 */
	@NotNull
	private final ApiBindingBase definition;
	
	/**
	 * Enum constructors are implicitly private, so the only instances are the constants listed
	 * above.
	 */
	UserRole2(@NotNull ApiBindingBase definition) {
		this.definition = definition;
	}
	
	@NotNull
	public ApiBindingBase getDefinition() {
		return this.definition;
	}
	
	/**
	 * Delegates to the binding object, so the returned name comes from the definition and can
	 * differ from the constant's own name().
	 */
	@NotNull
	public String getDefinitionName() {
		return this.definition.getName();
	}
}
