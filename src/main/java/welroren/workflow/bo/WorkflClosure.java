/*
 * Closure mail settings of a workflow template: a recipient address, subject, sender and text,
 * plus flags for sending on rejection or on error and for sending the document, the signed
 * document, the report and the two protocol items. The entity has no validate override and is
 * neither copyable nor archivable.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

public class WorkflClosure extends Entity {
	private static final long serialVersionUID = 20250724001L;
	private Long workflowTemplateId;
	private String emailAddress;
	private String mailSubject;
	private String mailSender;
	private String mailText;
	private Boolean sendWhenRejected;
	private Boolean sendWhenError;
	private Boolean sendDoc;
	private Boolean sendSignedDoc;
	private Boolean sendReport;
	private Boolean sendPubProtocol;
	private Boolean sendCompltProtocol;


	/**
	 * Mail fields are published in lowercase, as emailaddress, mailsubject, mailsender and
	 * mailtext, while the send flags keep their field names.
	 */
	private static final String attributeNames[] = new String[]
			{ "workflowTemplateId", "emailaddress", "mailsubject", "mailsender", "mailtext",
			  "sendWhenRejected", "sendWhenError","sendDoc", "sendSignedDoc", "sendReport",
				"sendPubProtocol", "sendCompltProtocol"};

	@Override
	public String[] defAttributes() { return attributeNames; }
	

	@Override
	public boolean isArchivable() { return false; }
	@Override
	public boolean isCopyable() { return false; }

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Flags are boxed and may be null; unboxing a null one throws NullPointerException, so test
	 * for null or compare with Boolean.TRUE.
	 */
	public Boolean getSendWhenRejected() {
		return sendWhenRejected;
	}

	public Boolean getSendWhenError() {
		return sendWhenError;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	public void setSendWhenRejected(Boolean sendWhenRejected) {
		this.sendWhenRejected = sendWhenRejected;
	}

	public void setSendWhenError(Boolean sendWhenError) {
		this.sendWhenError = sendWhenError;
	}

	/**
	 * The content flags have setters only; of all the flags, just sendWhenRejected and
	 * sendWhenError can be read back here.
	 */
	public void setSendDoc(Boolean sendDoc) {
		this.sendDoc = sendDoc;
	}

	public void setSendSignedDoc(Boolean sendSignedDoc) {
		this.sendSignedDoc = sendSignedDoc;
	}

	public void setSendReport(Boolean sendReport) {
		this.sendReport = sendReport;
	}

	public void setSendPubProtocol(Boolean sendPubProtocol) {
		this.sendPubProtocol = sendPubProtocol;
	}

	public void setSendCompltProtocol(Boolean sendCompltProtocol) {
		this.sendCompltProtocol = sendCompltProtocol;
	}
}
