/*
 * Defines a signature group that lists the AI server's administration endpoints. These cover
 * server configuration, and reading and writing document classification, document-type prompts and
 * workflow automation history. It also lists the chatbot and LLM provider endpoints and two auto
 * signature position endpoints. The group is enabled only when the base check passes and the
 * request's licence has the AI server.
 */
package welroren.secsignerext;

public class AiServerAdminGroup extends SignatureGroupBase {

  public AiServerAdminGroup() {
    // Endpoint names come in blocks: reads, then create/update/delete, then chatbots, providers
    // and auto signature positions. Compared with AiServerUserGroup, this adds configureAIServer,
    // every write endpoint, updateChatbots, updateProviders and getSignaturePortalAutoSigPosList.
    super(DefaultUserGroupName.GROUP_AI_SERVER_ADMIN,
      "70099012",
      "70099013",
      "welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer",

      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",

      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo",

      "welroren.secsignid.rest.ai.v1.Chatbot.getChatbots",
      "welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots",

      "welroren.secsignid.rest.ai.v1.LlmProvider.getProviders",
      "welroren.secsignid.rest.ai.v1.LlmProvider.updateProviders",

      "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
      "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
    );
  }

  /**
   * Both conditions must hold. The && short-circuits, so the licence is only consulted when the
   * base check has already returned true.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext) {
    return super.isEnabled(requestContext) &&
            requestContext.getLicence().hasAiServer();
  }
}
