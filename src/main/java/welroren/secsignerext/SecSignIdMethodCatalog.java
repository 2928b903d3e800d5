/*
 * Declares named groups of REST method names as string-array constants, which the interface makes
 * implicitly public, static and final, so any code can read them as
 * SecSignIdMethodCatalog.aiReadMethods without an instance. Each entry joins a package path, a
 * service class and a method with dots, as in
 * welroren.secsignid.rest.v1.SecSignId.blockMobileDevices. The groups overlap on purpose: several
 * are unions of others, written out in full rather than built from the smaller arrays. Editing a
 * base group therefore means editing every combined group that repeats it, by hand, to keep them
 * in step.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Groups of fully qualified SecSignID REST method names.
 */
public interface SecSignIdMethodCatalog
{
	/**
	 * Eight signing methods: the Remote and Local families, each at the Qualified, DigitalSeal,
	 * Advanced and Simple levels, so two families times four levels; every entry ends in the
	 * segment Signature.
	 */
	@NotNull
	String[] signatureTypes = {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature"};
	/**
	 * Holds the eight entries of signatureTypes in the same order, then the two SPWorkflow start
	 * methods, for ten in all; those two also appear in workflowStartMethods, so a change to
	 * either start method touches both arrays.
	 */
	@NotNull
	String[] signatureTypesAndWorkflows = {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature", "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate"};
	/**
	 * Four writes on the SecSignId v1 service: update, delete, block and unblock of mobile
	 * devices; none of them appears in any other group here.
	 */
	String[] mobileDeviceOperations = {"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"};
	/**
	 * Eleven entries, made of the five of secSignIdStatusOperations followed by the six of
	 * userAndPinAccountLockOperations, each part in its own order; a name added to either smaller
	 * group belongs here too.
	 */
	String[] userStatusOperations = {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus", "welroren.secsignid.rest.v1.SecSignId.blockSecSignID", "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", "welroren.secsignid.rest.v1.User.updateUserStatus", "welroren.secsignid.rest.v1.User.lockUser", "welroren.secsignid.rest.v1.User.unlockUser", "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", "welroren.secsignid.rest.v1.PINAccount.lockUser", "welroren.secsignid.rest.v1.PINAccount.unlockUser"};
	/**
	 * Six entries: status update, lock and unlock for both the User and the PINAccount services;
	 * the PINAccount status method is spelled updatePINAccountStatus, not updateUserStatus as on
	 * User.
	 */
	String[] userAndPinAccountLockOperations = {"welroren.secsignid.rest.v1.User.updateUserStatus", "welroren.secsignid.rest.v1.User.lockUser", "welroren.secsignid.rest.v1.User.unlockUser", "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", "welroren.secsignid.rest.v1.PINAccount.lockUser", "welroren.secsignid.rest.v1.PINAccount.unlockUser"};
	/**
	 * The five SecSignId entries that open userStatusOperations: status update, block, unblock,
	 * irrevocable lock and automatic lock of inactive IDs.
	 */
	String[] secSignIdStatusOperations = {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus", "welroren.secsignid.rest.v1.SecSignId.blockSecSignID", "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"};
	/**
	 * Three password methods, all on the SecSignId v1 service; updateUserPassword and
	 * updateUserPasswordUnverified are separate strings, so a lookup for one never matches the
	 * other.
	 */
	String[] passwordResetOperations = {"welroren.secsignid.rest.v1.SecSignId.resetUserPassword", "welroren.secsignid.rest.v1.SecSignId.updateUserPassword", "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"};
	/**
	 * Six updaters of external login attributes on SecSignId; their readers in userDetailsQueries
	 * use other spellings, for example updateExtLoginName against getUserDetailsExtUsername and
	 * updateExtEPPNShibboleth against getUserDetailsExtShibbolethEPPN, so the two groups cannot be
	 * paired by stripping a prefix.
	 */
	String[] extLoginAttributeUpdates = {"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", "welroren.secsignid.rest.v1.SecSignId.updateExtGUID", "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"};
	/**
	 * Twenty-nine reads of user data. Twenty-eight sit on the SecSignId v1 service and the last on
	 * the v2 UserContingent service. Three do not start with getUserDetails:
	 * getUsersSignatureImages, getUserShippingAddress and getUserContingent.
	 */
	@NotNull
	String[] userDetailsQueries = {"welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", "welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress", "welroren.secsignid.rest.v2.UserContingent.getUserContingent"};
	/**
	 * Two SecSignId entries, one personal-data update and one contact deletion; each is also
	 * listed in updateUserPersonDataMethods or deleteUserContactMethods respectively.
	 */
	String[] userPersonDataUpdates = {"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", "welroren.secsignid.rest.v1.SecSignId.deleteUserContact"};
	/**
	 * Two SecSignId writes, one for profile data and one for the mobile phone number; neither is
	 * repeated in another group.
	 */
	String[] userProfileAndPhoneUpdates = {"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber"};
	/**
	 * The same method name on two services, User and SecSignId, so this group covers the
	 * personal-data update whichever service receives it.
	 */
	String[] updateUserPersonDataMethods = {"welroren.secsignid.rest.v1.User.updateUserPersonData", "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"};
	/**
	 * Pairs deleteUserContact on SecSignId and User, listing SecSignId first, the reverse of the
	 * order used in updateUserPersonDataMethods.
	 */
	String[] deleteUserContactMethods = {"welroren.secsignid.rest.v1.SecSignId.deleteUserContact", "welroren.secsignid.rest.v1.User.deleteUserContact"};
	/**
	 * Four detail reads that run from a form instance through its components and fields down to a
	 * stored field value; FormComponent and Field entries are shared with
	 * formAndFieldDetailQueries.
	 */
	String[] formInstanceDetailQueries = {"welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails", "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails", "welroren.secsignid.rest.v1.Field.getFieldDetails", "welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueDetails"};
	/**
	 * Three detail reads that start at Form instead of FormInstance and stop at Field, without the
	 * FormFieldValue entry of formInstanceDetailQueries.
	 */
	String[] formAndFieldDetailQueries = {"welroren.secsignid.rest.v1.Form.getFormDetails", "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails", "welroren.secsignid.rest.v1.Field.getFieldDetails"};
	/**
	 * Four create methods for Form, FormComponent, Field and Component; Component has no matching
	 * detail read in either form query group.
	 */
	String[] formCreationMethods = {"welroren.secsignid.rest.v1.Form.createForm", "welroren.secsignid.rest.v1.FormComponent.createFormComponent", "welroren.secsignid.rest.v1.Field.createField", "welroren.secsignid.rest.v1.Component.createComponent"};
	/**
	 * List and details reads for automatic signature positions; the list read is also one of the
	 * entries in signaturePortalConfigQueries.
	 */
	String[] signaturePortalAutoSigPosQueries = {"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails"};
	/**
	 * Three reads from the rest.ai.v1 document classification service: template list, template
	 * details and classification type.
	 */
	String[] documentClassificationQueries = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType"};
	/**
	 * Four writes: create, update and delete of templates, plus create of a classification type,
	 * which has no update or delete entry.
	 */
	String[] documentClassificationMutations = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType"};
	/**
	 * Seven entries, the union of documentClassificationQueries (three) and
	 * documentClassificationMutations (four), ordered as template reads, template writes, then
	 * type read and type create.
	 */
	String[] documentClassificationAll = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType"};
	/**
	 * Two reads on SPDocTypePrompt; the method names spell DocTyp without the final e, while the
	 * class name spells DocType in full.
	 */
	String[] docTypePromptQueries = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails"};
	/**
	 * Create, update and delete on SPDocTypePrompt, using the same DocTyp spelling as the read
	 * methods.
	 */
	String[] docTypePromptMutations = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt"};
	/**
	 * Five entries: the two reads of docTypePromptQueries followed by the three writes of
	 * docTypePromptMutations.
	 */
	String[] docTypePromptAll = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt"};
	/**
	 * List and details reads of DocVecSigInfo records under the SPWorkflowAutomationHistory
	 * service.
	 */
	String[] workflowAutomationHistoryQueries = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails"};
	/**
	 * Update and delete of DocVecSigInfo; the group has no create entry.
	 */
	String[] workflowAutomationHistoryMutations = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"};
	/**
	 * Four entries: the two reads of workflowAutomationHistoryQueries, then the two writes of
	 * workflowAutomationHistoryMutations.
	 */
	String[] workflowAutomationHistoryAll = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"};
	/**
	 * Seven reads drawn from three services: the three classification reads, with the type read
	 * moved first, then the two prompt reads and the two history reads.
	 */
	String[] aiReadMethods = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails"};
	/**
	 * Ten writes: configureAIServer, which appears in no smaller group, followed by four
	 * classification writes, three prompt writes and two history writes.
	 */
	String[] aiWriteMethods = {"welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"};
	/**
	 * Seventeen entries: configureAIServer, then the seven of aiReadMethods in order, then the
	 * other nine of aiWriteMethods in order. Every rest.ai.v1 name in this interface appears here,
	 * so a new AI method needs adding here as well as to its own groups.
	 */
	String[] aiAllMethods = {"welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo", "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"};
	/**
	 * Three ways to start a workflow; useWorkflowTemplate is shared with workflowTemplateMethods
	 * and the two SPWorkflow entries with signatureTypesAndWorkflows.
	 */
	String[] workflowStartMethods = {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate"};
	/**
	 * Five SPTemplate methods: list, create, update, delete and use of workflow templates.
	 */
	@NotNull
	String[] workflowTemplateMethods = {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"};
	/**
	 * Thirty-eight administration and server-configuration methods across the v1 and v2 packages.
	 * The group is not read-only: it also has updates, inserts of identity providers,
	 * configuration exchange and a conformance-test start. All three entries of
	 * stripePaymentMethods appear here, next to InvoicePayment.getInvoices, which that group
	 * leaves out.
	 */
	@NotNull
	String[] adminConfigurationMethods = {"welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", "welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", "welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", "welroren.secsignid.rest.v1.Notifications.getAdminNotifications", "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", "welroren.secsignid.rest.v1.ServerSession.getServerSessionList", "welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", "welroren.secsignid.rest.v1.Licence.getLicenceInfo", "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo", "welroren.secsignid.rest.v1.Task.getTaskList", "welroren.secsignid.rest.v1.Organization.getOrganizationList", "welroren.secsignid.rest.v1.Schedule.getServerScheduleList", "welroren.secsignid.rest.v2.ConnectionTest", "welroren.secsignid.rest.v2.Device.getList", "welroren.secsignid.rest.v2.PushNotificationSettings.getSettings", "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings", "welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList", "welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", "welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList", "welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", "welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration", "welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations", "welroren.secsignid.rest.v1.DataItem.getDataItemList", "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", "welroren.secsignid.rest.v2.EidConfiguration.getSettings", "welroren.secsignid.rest.v2.DataDeletionHistory.getHistory", "welroren.secsignid.rest.v2.StripeConfiguration.getSettings", "welroren.secsignid.rest.v2.StripeTransaction.getTransactions", "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings", "welroren.secsignid.rest.v2.InvoicePayment.getInvoices", "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", "welroren.secsignid.rest.v1.ContactDirConfig.getConfig", "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig"};
	/**
	 * Five SPSearch methods: user profiles and user groups, each in an internal and an external
	 * form, plus a search for external users by email address.
	 */
	String[] userSearchMethods = {"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress"};
	/**
	 * Nineteen read methods, each beginning with get, that mix signatureportal.v1 and rest.v1
	 * packages. They cover workflow settings, patterns, signature providers and accounts,
	 * archives, external users and webhooks.
	 */
	String[] signaturePortalConfigQueries = {"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration", "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList", "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", "welroren.secsignid.rest.v1.SignatureHistoryConfiguration.getSignatureHistoryConfiguration", "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList", "welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookList"};
	/**
	 * Eight entries on the user import and sign-up side: imports from a CSV file and from an LDAP
	 * directory, one invite send, and five configuration or list reads.
	 */
	String[] userImportAndSignUpMethods = {"welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList"};
	/**
	 * A one-element array holding the only rest.portal entry in this interface.
	 */
	String[] portalConfigMethods = {"welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration"};
	/**
	 * Five methods on registration-authority PIN letters: list, details, create, delete and
	 * update.
	 */
	String[] registrationAuthorityPinLetterMethods = {"welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList", "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails", "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter", "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter", "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter"};
	/**
	 * Three payment-settings reads, each also present in adminConfigurationMethods, so edits to
	 * these names must be made in both arrays.
	 */
	@NotNull
	String[] stripePaymentMethods = {"welroren.secsignid.rest.v2.StripeConfiguration.getSettings", "welroren.secsignid.rest.v2.StripeTransaction.getTransactions", "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings"};
	/**
	 * Five theme reads in the rest.custom.v1 package: colors, logos, fonts and styles on the Color
	 * service, and texts on the Text service.
	 */
	@NotNull
	String[] themeReadMethods = {"welroren.secsignid.rest.custom.v1.Color.getThemeColors", "welroren.secsignid.rest.custom.v1.Color.getThemeLogos", "welroren.secsignid.rest.custom.v1.Color.getThemeFonts", "welroren.secsignid.rest.custom.v1.Color.getThemeStyles", "welroren.secsignid.rest.custom.v1.Text.getThemeTexts"};
	/**
	 * The write side of themeReadMethods, aligned index by index: position 0 pairs getThemeColors
	 * with updateThemeColors, through position 4 for getThemeTexts and updateThemeTexts; inserting
	 * into one array without the other breaks that pairing.
	 */
	@NotNull
	String[] themeWriteMethods = {"welroren.secsignid.rest.custom.v1.Color.updateThemeColors", "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos", "welroren.secsignid.rest.custom.v1.Color.updateThemeFonts", "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles", "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts"};
}
