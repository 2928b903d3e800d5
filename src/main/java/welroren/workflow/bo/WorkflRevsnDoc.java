/*
 * Represents one revision entry of a workflow document and presents it through the
 * SignableDocument interface. It carries the document and signature bytes with their names and
 * sizes, the step and portfolio it belongs to, and its per-step document accesses. Several
 * interface methods are served by differently named fields: getMimeType reads docStoredFileName,
 * getDescription reads note and getContextId reads timestamp. Once setRelatedDocument supplies a
 * base document, the step id, content and format lookups defer to it. Form-related calls are
 * refused with a RuntimeException.
 */
package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.SignableDocument;

/**
 * Base class of a WorkflRevsnDoc, which is a signed revision entry of a 
 * document in s signature workflow.
 */
public class WorkflRevsnDoc extends welroren.secsignerext.Entity implements SignableDocument {
	private static final long serialVersionUID = 20240829001L;
	
    private Long workflDocumentId;
    private Long portfolioId;
    private Long workflPfStepId;
    private Integer workflowDocIndex;
    private String transactionId;
    private Integer workflDocTypeID;
    private String externEmailAddr;
    private Boolean toBeVerified;
    private String documentName;
    private String origDocName;
    private byte[] document;
    private String docStoredFileName;
    private String note;
    private String signatureName;
    private byte[] signature;
    private String sigStoredFileName;
    private Long documentSize;
    private Long signatureSize;
    private Map<Long, WorkflPfDocAccess> docAccesses;

	private static final String[] attributeNames = {
    	"workflDocumentId", 	/*  1 */
    	"dateCreated",			/*  2 */
    	"workflPfStepId", 		/*  3 */
    	"workflowDocIndex", 	/*  4 */
    	"portfolioId",			/*  5 */
    	"transactionId",		/*  6 */
    	"workflDocTypeID",		/*  7 */
    	"externEmailAddr",		/*  8 */
    	"toBeVerified",			/*  9 */
    	"documentName",			/* 10 */
    	"origDocName",			/* 11 */
    	"document",				/* 12 */
    	"documentSize",			/* 13 */
    	"docStoredFileName",	/* 14 */
    	"note",					/* 15 */
    	"signatureName",		/* 16 */
    	"signature", 			/* 17 */
    	"signatureSize",		/* 18 */
    	"sigStoredFileName",	/* 19 */
    	"timestamp",			/* 20 */
    	"revision",				/* 21 */
	};
	
	/**
	 * Backs getContextId and setContextId; this class has no accessor for it under its own name.
	 */
	private Long timestamp;
	/** The revision of the portfolio the entry belongs to. */
	private Integer revision;

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	@Override
	public java.lang.String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws welroren.secsignerext.ValidationException
	{
		// workflDocTypeID is the only required attribute. setPosition writes into it, so a
		// revision whose position was never set fails validation as REQUIRED.
		if (getWorkflDocTypeID() == null) {
			throw new welroren.secsignerext.ValidationException(this, "WorkflDocTypeID", welroren.bo.BoErrorType.REQUIRED);
		}
	}
	
	@Override
    public Long getDocumentId() {
    	return getWorkflDocumentId();
    }

    public java.lang.Long getWorkflDocumentId()
	{
		return workflDocumentId;
	}

	public void setWorkflDocumentId(java.lang.Long workflDocumentId)
	{
		this.workflDocumentId = workflDocumentId;
	}
	
	public void setWorkflPfStepId(java.lang.Long workflPfStepId)
	{
		this.workflPfStepId = workflPfStepId;
	}

	public void setWorkflowDocIndex(java.lang.Integer workflowDocIndex)
	{
		this.workflowDocIndex = workflowDocIndex;
	}

	@Override
    public Long getPortfolioId() {
    	return portfolioId;
    }

	public void setPortfolioId(java.lang.Long portfolioId)
	{
		this.portfolioId = portfolioId;
	}

	public void setTransactionId(java.lang.String transactionId)
	{
		this.transactionId = transactionId;
	}
	
	public Integer getWorkflDocTypeID()
	{
		return workflDocTypeID;
	}
	
	/**
	 * The sort order given through the interface is stored in workflDocTypeID, the field validate
	 * requires.
	 */
	@Override
    public void setPosition(Integer sortOrder) {
		this.workflDocTypeID = sortOrder;
	}

	public void setExternEmailAddr(String externEmailAddr)
	{
		this.externEmailAddr = externEmailAddr;
	}

	public void setToBeVerified(java.lang.Boolean toBeVerified)
	{
		this.toBeVerified = toBeVerified;
	}
	
	@Override
	public String getDocumentName()
	{
		return documentName;
	}
	
	public void setDocumentName(String documentName)
	{
		this.documentName = documentName;
	}
	
	/**
	 * Answers with origDocName, the same field getOriginalName returns.
	 */
	@Override
    public String getSignatureMimeType() {
    	return origDocName;
    }

    public void setOrigDocName(String origDocName)
	{
		this.origDocName = origDocName;
	}
	
	@Override
    public byte[] getContentBytes() {
		// Returns the stored array itself; getDataBytes and getOriginalBytes fall back to this
		// same array when no base document is set.
		return document;
	}
	
	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	/**
	 * Set only by setRelatedDocument. When present, getStepId, copy, getDataBytes and getFileExtension defer
	 * to it.
	 */
	private SignableDocument baseDocument;

	@Override
    public Long getStepId() {
    	// Without a base document the stored workflPfStepId is returned.
    	if (baseDocument == null) return workflPfStepId;
    	return baseDocument.getStepId();
    }

	@Override
    public String getMimeType() {
		return docStoredFileName;
    }

	public void setDocStoredFileName(String docStoredFileName)
	{
		this.docStoredFileName = docStoredFileName;
	}

	@Override
    public String getDescription() {
		return note;
    }

	public void setNote(String note)
	{
		this.note = note;
	}

	@Override
    public String getSignatureName() {
		return signatureName;
	}
	
	public void setSignatureName(String signatureName)
	{
		this.signatureName = signatureName;
	}

	@Override
    public byte[] getSignatureData() {
		return signature;
	}
	
	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

    /**
     * Answers with the sigStoredFileName field.
     */
    public String getSignatureHash() {
    	return sigStoredFileName;
    }

    public void setSigStoredFileName(String sigStoredFileName)
	{
		this.sigStoredFileName = sigStoredFileName;
	}

	@Override
    public Long getDocumentSize() {
    	return documentSize;
    }

    public void setDocumentSize(Long documentSize)
	{
		this.documentSize = documentSize;
	}

	@Override
    public Long getSignatureSize() {
    	return signatureSize;
    }

    public void setSignatureSize(Long signatureSize)
	{
		this.signatureSize = signatureSize;
	}

	@Override
	public Map<Long, WorkflPfDocAccess> getDocAccessMap() {
		return docAccesses;
	}

	/**
	 * Add a document access for this document.
	 * @param docAccess the document access to store for this document.
	 */
	public void addDocAccess(WorkflPfDocAccess docAccess) {
		// The map is created on first use, so getDocAccessMap returns null until the first access
		// is added. Accesses are keyed by their step id, so a second access for the same step
		// replaces the first.
		if (docAccesses == null) docAccesses = new HashMap<Long, WorkflPfDocAccess>();
		docAccesses.put(docAccess.getWorkflPfStepId(), docAccess);
	}

	/**
	 * Retrieve the document access for a specific portfolioStep.
	 * @param portfolioStepId the portfolioStepId for which to retrieve the docAccess.
	 * @return the document access for the requested portfolioStep.
	 */
	@Override
	public WorkflPfDocAccess getDocAccess(Long portfolioStepId) {
		// Answers null both when no access was ever added and when none is stored for the given
		// step.
		if (docAccesses == null) return null;
		return docAccesses.get(portfolioStepId);
	}

	@Override
	public Long getContextId() {
		return timestamp;
	}

	@Override
	public void setContextId(Long contextId) {
		this.timestamp = contextId;
	}

	@Override
	public Boolean getToBeSigned() {
		// Every revision reports itself as to be signed, and isRequired below reports it as not
		// required.
		return true;
	}

	public Boolean isRequired() {
		return false;
	}

	@Override
	public String toString() {
		return super.toString()  + " (" + getDocumentName() + ')';
	}

	@Override
	public boolean isReadOnly() {
		// revsnDoc are always unlocked
		return false;
	}
	
	/**
	 * Revisions take no part in forms or form instances, so this method, getGroupId and
	 * setParentId throw instead of returning a value.
	 */
	public Long getSequenceNo() {
		throw new RuntimeException("WorkflRevsnDoc doesn't support forms");
	}

    public Long getGroupId() {
    	throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
    }

	public void setParentId(Long parentId) {
		throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
	}

	public SignableDocument copy() {
		// Returns this object itself, not a duplicate, when no base document is set; otherwise it
		// returns the base document object.
		return (baseDocument == null) ? this : baseDocument;
	}
	
	@Override
	public void setRelatedDocument(SignableDocument baseDoc) {
		this.baseDocument = baseDoc;
	}

	public byte[] getDataBytes() {
		// Reads the base document's content bytes when one is set; otherwise it reads this
		// revision's document field through getContentBytes.
		if (baseDocument != null) return baseDocument.getContentBytes();
		return getContentBytes();
	}

	public String getFileExtension() {
		// The getMimeType value serves as the file extension, taken from the base document or,
		// without one, from this revision's docStoredFileName.
		if (baseDocument != null) return baseDocument.getMimeType();
		return getMimeType();
	}

	@Override
	public SignableDocument getRelatedDocument() {
		return baseDocument;
	}

	@Override
	public Long getPatternId() {
		// Pattern id, original MIME type and format come only from a base document; without one,
		// each of these answers null.
		return baseDocument == null ? null : baseDocument.getPatternId();
	}

	@Override
	public String getOriginalName() {
		return origDocName;
	}

	/** @return the bytes of the related document, else this revision's document bytes */
	@Override
	public byte[] getOriginalBytes() {
		return baseDocument == null ? document : baseDocument.getOriginalBytes();
	}

	@Override
	public String getOriginalMimeType() {
		return baseDocument == null ? null : baseDocument.getOriginalMimeType();
	}

	@Override
	public String getFormat() {
		return baseDocument == null ? null : baseDocument.getFormat();
	}

	/** @return whether this revision holds a signature */
	@Override
	public Boolean getSigned() {
		return signature != null;
	}

	/** Revision documents are no form instances, so they have no parent. */
	@Override
	public Long getParentId() {
		return null;
	}
}
