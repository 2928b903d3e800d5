/*
 * Defines a group with a subset of AiServerAdminGroup's endpoints: listing and detail reads for
 * classification, prompts and automation history, plus getChatbots, getProviders and
 * useSignaturePortalAutoSigPos. It is enabled only when the base check passes and the licence has
 * the AI server.
 */
package welroren.secsignerext;

public class AiServerUserGroup extends SignatureGroupBase {

  public AiServerUserGroup() {
    super(DefaultUserGroupName.GROUP_AI_SERVER_USER,
      "70099010",
      "70099011",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
      "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
      "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
      "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",

      "welroren.secsignid.rest.ai.v1.Chatbot.getChatbots",
      "welroren.secsignid.rest.ai.v1.LlmProvider.getProviders",
      "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
      );
  }

  /**
   * Same licence gate as AiServerAdminGroup, so without the AI server licence neither group is
   * enabled.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext) {
    return super.isEnabled(requestContext) &&  requestContext.getLicence().hasAiServer();
  }
}
