/*
 * Fixed set of signature portal API groups. Each constant carries an id, a title, a description,
 * the YAML file that describes it and a document title. fromId finds a group by its id, for
 * example the id found in a path or parameter. Matching ignores case and scans values() in
 * declaration order, so fromId("Webhooks") returns WEBHOOKS. A null or unknown id returns null
 * instead of throwing, so callers must handle that case.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PortalApiGroup {
    WORKFLOW_CREATION("workflow-creation", "Manage workflows",
            "Create, start, cancel, and retrieve signature workflows.",
            "SignaturePortalApiWorkflowCreation.yaml",
            "Signature Portal API - Workflow Creation"),
    SIGN_IMMEDIATELY("sign-immediately", "Sign immediately",
            "Sign immediately via a redirect link",
            "SignaturePortalApiSignImmediately.yaml",
            "Signature Portal API - Sign Immediately"),
    TEMPLATE_USERS_FIELDS("template-users-fields", "Manage templates, users, and fields",
            "Manage workflow templates, user assignments and form fields.",
            "SignaturePortalApiTemplatesUserFields.yaml",
            "Signature Portal API - Templates, User and Fields"),
    METADATA("metadata", "Manage Metadata Types and Metadata",
            "Manage Metadata Types and Metadata.",
            "SignaturePortalApiMetaData.yaml",
            "Signature Portal API - Metadata"),
    VERIFY_SIGNATURE("verify-signature", "Verify Signatures",
            "Verify Signatures and download verification report",
            "SignaturePortalApiVerifySignature.yaml",
            "Signature Portal API - Verify Signatures"),
    SEAL_DOCUMENTS("seal-documents", "Seal documents",
            "Send file(s) to the server to digitally seal",
            "SignaturePortalApiSealDocuments.yaml",
            "Signature Portal API - Seal Documents"),
    WEBHOOKS("webhooks", "Webhooks",
            "This package covers the management of webhooks via SPWebhook and "
                    + "documents the outbound webhook event deliveries sent to subscriber callback URLs.",
            "SignaturePortalApiWebhooks.yaml",
            "Signature Portal API - Webhooks");

    private final String id;
    private final String title;
    private final String description;
    private final String yamlFile;
    private final String docTitle;

    /**
     * Enum constructor, run once per constant when the class is loaded.
     */
    PortalApiGroup(@NotNull String id, @NotNull String title, @NotNull String description, @NotNull String yamlFile, @NotNull String docTitle){
        this.id = id;
        this.title = title;
        this.description = description;
        this.yamlFile = yamlFile;
        this.docTitle = docTitle;
    }

    public @NotNull String getId(){
        return id;
    }

    public @NotNull String getYamlFile(){
        return yamlFile;
    }

    public @NotNull String getDocTitle(){
        return docTitle;
    }

    /**
     * Comparison uses entry.id.equalsIgnoreCase, so the null check before it only decides the
     * result for a null argument. Every stored id is non-null.
     */
    public static @Nullable PortalApiGroup fromId(@Nullable String id){
        if( null == id )
            return null;
        // The ids are distinct even ignoring case, so at most one constant can match.
        for(PortalApiGroup entry : values()){
            if(entry.id.equalsIgnoreCase(id))
                return entry;
        }
        return null;
    }
}
