package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Roles, each backed by an API binding definition.
 */
public enum UserRole2 {
	
	/**
	 * Each constant owns one definition instance, created when the enum is initialized and shared
	 * by every user of the constant.
	 */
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

    IDENT_SERVICE_WORKER( new IdentificationServiceGroup() );
	
	@NotNull
	private final ApiBindingBase definition;
	
	UserRole2(@NotNull ApiBindingBase definition) {
		this.definition = definition;
	}
	
	@NotNull
	public ApiBindingBase getDefinition() {
		return this.definition;
	}
	
	@NotNull
	public String getDefinitionName() {
		// The name comes from the definition, not from the constant.
		return this.definition.getName();
	}
}
