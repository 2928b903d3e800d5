/*
 * Runs remote signatures end to end for request handlers. Signing tasks are kept per organisation
 * in a cache. startRemoteSignatureProcess creates and registers a SigningTask, then fills its
 * HashEntry list with bytes, a signing date, PDF annotations or an XML signature skeleton, and the
 * value to sign. It then opens a request at the SignMeProcess, SwisscomRequestBuilder or
 * CloudSigConsortiumApi provider and returns a result map with redirect data.
 * getSignatureProcessStatus later finds the task by its signing ID and polls that provider; when
 * signatures arrive, verifyAllSignatures rebuilds each prepared document, checks its hash still
 * matches, inserts the signature and runs the verification service. Both phases write
 * RemoteSigHstry rows, and a finished status map is stored on the task so later polls return it
 * unchanged.
 */
package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.xml.dsig.DsigReference;
import welroren.xml.dsig.DsigSignature;
import welroren.xml.dsig.XPathTransformFilter;
import welroren.xml.dsig.XmlNodeSelector;

/**
 * remote signature process handler
 */
public abstract class RemoteSigProcessBase extends LoginStepBase {

	/** Progress of preparing the documents of a remote signature: the current document, its number and the total. */
	protected volatile String currentDocName;
	/**
	 * While startRemoteSignatureProcess walks its documents, totalDocCount is set first and
	 * currentDocIndex then counts from 1 upward, so with 3 documents a reading thread sees 1 of 3,
	 * 2 of 3, 3 of 3; volatile makes these writes visible to a thread other than the preparing
	 * one.
	 */
	protected volatile int currentDocIndex;
	protected volatile int totalDocCount;

	/** When set, the preparation stops before the next document. */
	protected volatile boolean cancelRequested;
	
	/**
	 * Looks up a registered signing task and throws instead of returning null when it is missing
	 * or bound to another user; the access rule is the one in findSignatureProcess.
	 */
	public static BaseSigningTask getSignatureProcess(BaseSession session, String processId) throws WorkflowException {
		return findSignatureProcess(session, processId, true);
	}

	/** The workflow configuration of the organisation. */
	protected WorkflowConf loadWorkflowConf(Long orgId, RequestContext context, Connection dbConn) {
		// The configuration returned here supplies the signing-time adjustment and the estimated
		// PDF signature length used while preparing documents, and the options for every
		// verification call.
		return ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(orgId);
	}

	/** A workflow setting of the session's organisation, or null. */
	protected String getSetting(String name) {
		// Settings read through here drive buildXmlSignature: namespace prefix, default signature
		// ID, target node, reference URI and the XPath filter lists.
		return ServiceLocator.getInstance().getWorkflowConfigService().getSetting(name, getSessionOrgId());
	}

	/** The ID of the signing user: the user of the session, or null. */
	protected Long getSignerUserId() {
		return getUserId() == null ? null : getUserId().getId();
	}

	/** The localized message with the placeholders (such as "%docname%") replaced by their values. */
	protected String formatMessage(String messageId, Map<String, Object> replacements) {
		// Each key is replaced literally by String.valueOf of its value, in the map's iteration
		// order, so a null value becomes the text "null"; for example "%numofdocs%" mapped to "3"
		// turns every occurrence of that placeholder into 3.
		String text = localize(messageId);
		for (Map.Entry<String, Object> replacement : replacements.entrySet()) {
			text = text.replace(replacement.getKey(), String.valueOf(replacement.getValue()));
		}
		return text;
	}

	/** The error for an entity that could not be loaded. */
	protected WorkflowException entityError(String entity, Long id, Exception cause) {
		// Wraps a load failure as status 500 and keeps the cause, so callers such as
		// loadDocumentBytes report both the entity name and the ID that failed.
		return new WorkflowException("Could not load " + entity + " with ID '" + id + "': " + cause.getMessage(), 500, cause);
	}

	/** The signing processes of the organisation, by signing ID. */
	private static Cache<String, BaseSigningTask> getProcessStore(@NotNull Long orgId) {
		// One cache per organisation, keyed by the signing ID that createSignatureProcess stores,
		// so a lookup only finds tasks of the session's own org.
		return CacheManager.getInstance().getCache(RemoteSigProcessBase.class, orgId, String.class, BaseSigningTask.class);
	}
	
	/**
	 * With exceptionIfNotFound false, a missing or foreign task gives null; with it true, an
	 * unknown ID throws status 400 and a task bound to another user throws status 403.
	 */
	protected static BaseSigningTask findSignatureProcess(@NotNull BaseSession session,
			@NotNull String processId,
			boolean exceptionIfNotFound) throws WorkflowException {
		BaseSigningTask sigProc = getProcessStore(session.getOrgId()).get(processId);
		if (sigProc == null) {
			if (exceptionIfNotFound) {
				throw new WorkflowException("Did not find a signature process for id '" + processId + "'.", 400);
			}
			return null;
		}
		// External signer sessions skip the user binding check and get any task of their org by
		// its ID.
		if (!(session instanceof ExternalSignerSession)) {
			// A task with no bound user, created by a session without a user ID, is only logged
			// and still handed out.
			if (sigProc.getBoundUser() == null) {
				Logger.warn("User " + session.getUserId() + " tries to access signature process with id '" + processId + "' which is not bound to a user.");
			} else {
				UserId rmUser = session.getUserId();
				// A session without a user ID cannot match a bound task, so it is refused the same
				// way as a different user.
				if (rmUser == null || !sigProc.getBoundUser().equals(rmUser.getId())) {
					Logger.warn("User " + session.getUserId() + " tries to access signature process with id '" + processId + "' which is bound to user '" + sigProc.getBoundUser() + "'.");
					if (exceptionIfNotFound) {
						throw new WorkflowException("Access to signature process with id '" + processId + "' is not allowed.", 403);
					}
					return null;
				}
			}
		}
		return sigProc;
	}
	
	/**
	 * Builds the container that carries one document and its signature settings; documentBytes
	 * must not be null because its length is logged first.
	 */
	protected static DocumentSig createDocumentSig(byte[] documentBytes,
			String name,
			int sigFormatType,
			Long docDbId,
			PDFAnnotationDataItem[] annotationItems,
			FormFieldDataItem[] formFieldItems,
			boolean formFieldsReadOnly,
			RequestContext context) {
		Logger.debug("Creating DocumentSig container for '" + name + "' with " + documentBytes.length + "bytes.");
		DocumentSig docSig = new DocumentSig();
		docSig.setDocument(documentBytes);
		docSig.setDescription(name);
		docSig.setSignatureFormatType(sigFormatType);
		docSig.setDocumentID(docDbId);
		// Annotations and form fields are attached only for format type 3; every other format gets
		// the plain document with its ID and description.
		if (sigFormatType == 3) {
			docSig.setPDFAnnotations(annotationItems);
			docSig.setPdfFormFields((FormFieldDataItem[]) (Object) formFieldItems);
			docSig.setPdfFormFieldsReadOnly(formFieldsReadOnly);
		}
		// use legacy etsi TS 101903 format
		docSig.setUseLegacyEtsiTs101903Format(true);
		return docSig;
	}
	
	/**
	 * Pairs each returned container with the task's HashEntry by document ID, stores the signature
	 * bytes and file name on that entry, and runs the verification service on it. An unknown
	 * document ID stops the loop with an exception, while entries handled before it stay updated.
	 */
	protected void verifySignatures(BaseSigningTask sigProcess, DocumentSig[] docSigs, RequestContext context, Connection dbConn) throws WorkflowException, ServiceException, SQLException {
		Logger.info("Verify signatures from signature process " + sigProcess + " for " + docSigs.length + " document sig container.");
		WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, dbConn);
		for (DocumentSig docSig : docSigs) {
			// The lookup is by the database document ID carried in the container, so containers
			// must keep the IDs given to createDocumentSig.
			HashEntry sigProcDoc = sigProcess.findDocument(docSig.getDocumentID());
			if (sigProcDoc == null) {
				throw newException("Could not add signature to signature process document with ID '" + docSig.getDocumentID() + "'.");
			}
			String documentName = sigProcDoc.getName();
			String sigFileName = docSig.getSignatureFileName();
			// Without a file name from the container, one is derived from the document name:
			// "contract.pdf" with format 3 becomes "contract-signed" plus the extension chosen by
			// the entry's delivery settings.
			if (sigFileName == null) {
				sigFileName = createSignedFileName(documentName, docSig.getSignatureFormatType(), sigProcDoc.getDeliverySettings());
			}
            sigProcDoc.setSignatureFileName(sigFileName);
			sigProcDoc.setSignedBytes(docSig.getSignature());
			UploadedFile originalDoc = null;
			if (!StringUtils.isNotEmpty(docSig.getSignature())) {
                originalDoc = new UploadedFile(docSig.getDocument(), documentName);
            }
			// Revocation data from the container is passed through, while the recurring flag, task
			// reference, hash storing and chosen org are left off.
			runSignatureCheck(sigProcDoc, originalDoc, new UploadedFile(docSig.getSignature(), sigFileName), docSig.getOcspResponses(),
                    false, null, false, null, conf);
		}
	}

	/**
	 * The delivery setting chooses the appended file extension, with AUTO supplied as the default
	 * for it.
	 */
	protected static String createSignedFileName(String fileName, int formatType, DeliverySettings fileType) {
		return addFileNameSuffix(fileName, "signed", formatType, BooleanUtil.valueOrDefault(fileType, DeliverySettings.AUTO));
	}

	/**
	 * Filled forms are named as format 3 with AUTO delivery, so "form.pdf" becomes "form-filled"
	 * plus that extension, and filling "form-filled.pdf" again gives "form-filled-2x".
	 */
	protected static String createFilledFileName(String fileName) {
		return addFileNameSuffix(fileName, "filled", 3, DeliverySettings.AUTO);
	}

	/**
	 * Adds a file name suffix like '-signed' or '-filled' and the extension for the given format.
	 * For the format types 0 and 5 only the extension is appended. Otherwise the previous extension is stripped
	 * and repeated suffixes are counted, e.g. 'name-signed-2x'.
	 * 
	 * @param fileName The file name to add the suffix to.
	 * @param suffixWord The word of the suffix ('signed' or 'filled').
	 * @param formatType The signature format code.
	 * @param fileType The signature file extension setting which will determine the added extension.
	 * @return The file name with added suffix or null if the file name is blank.
	 */
	private static String addFileNameSuffix(String fileName, String suffixWord, int formatType, @NotNull DeliverySettings fileType) {
	    Objects.requireNonNull(fileType, "Cannot create suffixed filename. Signature file extension enum is null.");
	    if (StringUtils.isBlank(fileName)) {
	    	// abort - do not add anything if file name is/was not set
	        return null;
	    }
	    // Formats 0 and 5 keep the whole name and get no counting, so "data.xml" simply gets the
	    // extension for its format appended.
	    if (formatType == 0
	    		|| formatType == 5) {
            return fileName + fileType.extensionFor(formatType); // do not strip the extension, but just append
        }
	    
		// Counting works on the base name only; the extension is added back once at the end from
		// fileType.
		String singleName = FileUtils.getBaseName(fileName);
		int count = 1;
		String suffix = "-" + suffixWord;

		// Matches names that already carry a counted suffix such as "report-signed-2x", capturing
		// "-signed-2x" as group 1 and "2" as group 2.
		Pattern renamedRegex = Pattern.compile(".*(" + suffix + "-(\\d+)x)$");
		Matcher m = renamedRegex.matcher(singleName);
		if (m.matches()) {
			try {
				// "report-signed-2x" gives count 3 and base "report", so the result is
				// "report-signed-3x". If the digits do not fit in an int, parseInt throws, the
				// error is only logged, and the name keeps its old counted suffix with "-signed"
				// added after it.
				count = 1 + Integer.parseInt(m.group(2));
				String repeatSuffix = m.group(1);
				singleName = singleName.substring(0, singleName.length() - repeatSuffix.length());
			} catch (Exception e) {
				Logger.error(e);
			}
		} else {
			// Without a counted suffix, each trailing "-signed" is stripped and counted:
			// "report-signed-signed" loses both, count becomes 3, and the result is
			// "report-signed-3x"; a plain "report" keeps count 1.
			while (singleName.endsWith(suffix)) {
				singleName = singleName.substring(0, singleName.length() - suffix.length());
				count++;
			}
		}
		// Count 1 means the name had no earlier suffix, so only "-signed" is added; from 2 on the
		// "-Nx" marker follows it.
		if (count > 1) {
			suffix += ("-" + count + 'x');
		}

		// Example: "invoice.pdf" with format 3 gives "invoice-signed" plus the extension fileType
		// returns for format 3.
		return singleName + suffix + fileType.extensionFor(formatType);
	}

	/**
	 * Creates an enveloped DsigSignature, hangs its signature node into the parsed tree and adds
	 * an XPath-filtered reference when filters are configured. The prepare and verify sides both
	 * compare the serialized SignedInfo of this object, so the same inputs must yield the same
	 * bytes each time.
	 */
	protected DsigSignature buildXmlSignature(XmlElement xmlRoot,
			String sigId,
			String xmlRefId,
			Map<String, Queue<String>> xmlSignatureParams,
			Digest digest,
			Date date) throws ParseException {
		boolean addXmlComments = true;
		boolean enveloped = true;
		boolean addNamespaceDefinitions = true;
		String namespacePrefix = getSetting("xml-dsig-ns-prefix");
		// Callers that pass no signature ID fall back to the "xml-signature-id" setting, which may
		// itself be null.
		if(StringUtils.isBlank(sigId)) {
			sigId = getSetting("xml-signature-id");
		}
		DsigSignature dsig = new DsigSignature(
			namespacePrefix,
			sigId,
			xmlRefId,
			digest,
			enveloped,
			"rsa",
			date,
			xmlSignatureParams,
			addNamespaceDefinitions,
			addXmlComments);
		
		XmlElement node = null;
		String xmlSignatureNode = getSetting("xml-signature-node");
		// The "xml-signature-node" setting is an expression for XmlNodeSelector; when it is unset
		// or selects nothing, the signature goes under the root element.
		if (xmlSignatureNode != null) {
			node = XmlNodeSelector.select(xmlRoot, xmlSignatureNode);
		}
		if (node == null) {
			node = xmlRoot;
		}
		// The signature node joins the caller's tree here, so the xmlRoot the caller holds already
		// contains it when the method returns.
		node.addChild((XmlNode) dsig.getSignatureNode());
		
		// A missing reference URI setting becomes the empty string, which is what addReference
		// receives.
		String uri = getSetting("xml-reference-uri");
		if (uri == null) {
			uri = "";
		}
		
		String filtersDef   = getSetting("xml-xpath-transform-filter");
		String methodsDef   = getSetting("xml-xpath-transform-method");
		// Both settings are comma lists read pairwise: the i-th filter expression gets the i-th
		// method number, as in filters "a,b" with methods "1,2".
		String[] filters    = filtersDef == null? null : StringUtils.split(filtersDef, ',');
		String[] methods    = methodsDef == null? null : StringUtils.split(methodsDef, ',');
		int filterCount     = filters == null? 0 : filters.length;
		int methodCount     = methods == null? 0 : methods.length;
		// Lists of unequal length, such as two filters and one method, raise a ParseException
		// whose error offset is the method count.
		if (filterCount != methodCount) {
			throw new ParseException("Filter method array length is different than xpath filter expression array length", methodCount);
		}
		XPathTransformFilter[] xpathFilters = new XPathTransformFilter[filterCount];
		// Each method entry must parse as an integer; a non-numeric entry throws
		// NumberFormatException out of this method.
		for(int i = 0; i < filterCount; i++) {
			xpathFilters[i] = new XPathTransformFilter();
			xpathFilters[i].setTransformMethod(Integer.parseInt(methods[i]));
			xpathFilters[i].setXPathExpression(filters[i]);
		}
		// When no filter is configured, no extra reference is added at this point.
		if (filterCount > 0) {
			dsig.addReference(uri, xmlRefId, "", digest, DsigReference.Transform.ENVELOPED_SIG, xpathFilters);
		}
		return dsig;
	}

	/**
	 * True when the request path has any of the listed download segments;
	 * getSignatureProcessStatus then answers with the bare state map instead of polling the
	 * provider.
	 */
	protected boolean isDownloadAction() {
		return hasPathSegment("download-portfolio", "download-portfolio-consise", "download-protocol", "download-report", "download", "download-sig", "download-doc-or-sig");
	}

	/**
	 * Stores the content of a document in a temp file if one is available, otherwise in the document itself.
	 * 
	 * @param document The document to write content to
	 * @throws ServiceException 
	 */
	public static boolean writeDocumentContent(SignableDocument document, byte[] content) throws ServiceException {

		// With a storage file available, the content goes to a new file and the document keeps
		// only its absolute path; otherwise the bytes are kept on the document itself.
		StorageFile storageFile = StorageManager.getInstance().getStorageFile();
		if (storageFile != null) {
		    try {
    		    // The file is created and written before the document type is checked, so for a
    		    // document that is neither WorkflDocument nor WorkflDocTmplt the file exists and
    		    // the method returns false.
    		    File targetFile = storageFile.createFile();
    			BytesFileDumper.write(targetFile, content);
    			
    			if (document instanceof WorkflDocument) {
    				WorkflDocument workflDoc = (WorkflDocument) document;
    				workflDoc.setStoragePath(targetFile.getAbsolutePath());
                    return true;
    			} else if (document instanceof WorkflDocTmplt) {
    				WorkflDocTmplt template = (WorkflDocTmplt) document;
    				template.setFilePath(targetFile.getAbsolutePath());
                    return true;
    			}
		    } catch (IOException ex) {
                // The error text names the kind of document and its ID for the two known types.
                if (document instanceof WorkflDocument) {
                    throw new ServiceException("Could not write the workflow document with ID "+ ((Entity)document).getId()+ ": " + ex.getMessage(), ex);
                } else if (document instanceof WorkflDocTmplt) {
                    throw new ServiceException("Could not write the workflow template document with ID "+ ((Entity)document).getId()+ ": " + ex.getMessage(), ex);
                } else {
                    throw new ServiceException("Could not write the workflow document: "+ ex.getMessage(), ex);
                }
            }
		} else {
			// no temp file available: keep the content in the document
			if (document instanceof WorkflDocument) {
				((WorkflDocument) document).setContent(content);
                return true;
			} else if (document instanceof WorkflDocTmplt) {
				((WorkflDocTmplt) document).setContent(content);
                return true;
			}
		}
        // False is returned only for documents of another type; a failed write always surfaces as
        // ServiceException.
        return false;
	}

	/**
	 * Saves the signature hashes of the given document in the LTA.
	 * 
	 * @param document The document to save the hashes for.
	 * @throws ServiceException 
	 * @throws SQLException 
	 * @throws WorkflowException 
	 */
	protected Map<String, Object> saveHashesToLta(SignableDocument document, boolean isRecurring, String taskRef, boolean useRevocationData, Long chosenOrgId, RequestContext context, Connection dbConn) throws ServiceException, SQLException, WorkflowException {
		// Org resolution order: an explicit chosenOrgId wins, else the session org; a
		// ValidationSignerSession whose server settings take the org from the certificate replaces
		// either with the org loaded from the database.
		Long orgId;
		if (chosenOrgId != null) {
			orgId = chosenOrgId;
			Logger.debug("Using chosen org id '" + orgId + "' to save signatures hashes in LTA.");
		} else {
			orgId = getSessionOrgId();
			Logger.debug("Using session org id '" + orgId + "' to save signatures hashes in LTA.");
		}
		
		// validation server sessions may take the org from the certificate/org config
		if ((session instanceof ValidationSignerSession) && RequestContext.getCurrent().getServerSettings().useOrgFromCertificate()) {
			// If no org row is found, the earlier ID stays in effect, although the info message is
			// still logged.
			Org org = DaoFactory.getDao(OrgManager.class).getOrg(session.getOrgId(), dbConn);
			if (org != null) {
				orgId = org.getId(); 
			}
			Logger.info("Using org if '" + orgId + "' from certificate/org config to save signatures hashes in LTA.");
		}
		
		// Unlike runSignatureCheck, these options also switch saving on, so the verification
		// service stores the result.
		VerificationOptions options = VerificationOptions.create(loadWorkflowConf(orgId, context, dbConn));
		
		options.setLanguage(getLanguage());
		options.setDocumentId(chosenOrgId);
		options.setSimpleSignature(isRecurring);
		options.setName(taskRef);
		options.setStoreHashes(useRevocationData);
		options.setSaveEnabled(true);
		
		DocumentIdExtractor docIdextractor = DocumentIdExtractor.create(document);
		// A signed PDF is checked on its own, any other signature together with the document.
		UploadedFile originalFile = StringUtils.isPdf(docIdextractor.getSignatureData()) ? null
				: new UploadedFile(docIdextractor.getContentBytes(), docIdextractor.getDocumentName());
		// No HashEntry and no revocation responses are handed to the verification service here;
		// names and bytes both come from DocumentIdExtractor.
		return ServiceLocator.getInstance().getSignatureVerificationService().verifyDocumentSignature(null, originalFile,
				new UploadedFile(docIdextractor.getSignatureData(), docIdextractor.getSignatureName()), null, options);
	}

	/**
	 * Bytes already held by the entry are returned as they are; otherwise they are loaded once by
	 * document ID and cached on the entry, so hashing and verification reuse them.
	 */
	protected byte[] loadDocumentBytes(HashEntry sigProcDoc, RequestContext context, Connection dbConn) throws WorkflowException {
		if (sigProcDoc.getDocumentBytes() != null) {
			return sigProcDoc.getDocumentBytes();
		}
		// An entry with neither bytes nor a document ID cannot be signed and ends in the 500 error
		// at the bottom.
		if (sigProcDoc.getDocumentId() != null) {
			DocumentDao docDao = new DocumentDao(context, getDatabase());
			
			WorkflDocument document;
			try {
				document = docDao.load(sigProcDoc.getDocumentId(), true, dbConn);
			} catch (ServiceException | SQLException ex) {
				throw entityError("WorkflDocument", sigProcDoc.getDocumentId(), ex);
			}
			if (document == null) {
				// A missing database row gives the not-found error rather than a null result.
				throw notFound("WorkflDocument", (Object) sigProcDoc.getDocumentId());
			}
			byte[] documentBytes = document.getContent();
			// calculateDocumentHash reads getDocumentBytes directly and rejects null, so it
			// depends on this caching having happened during preparation.
			sigProcDoc.setDocumentBytes(documentBytes);
			return documentBytes;
		}
		throw new WorkflowException("Cannot get document from signature process document instance. Neither a document nor a document database id was found in sigProcDoc instance.", 500);
	}

	/**
	 * Builds verification options from the given configuration and delegates;
	 * verifyDocumentSignature reads the "sigcheckresult" entry of the returned map.
	 */
	protected Map<String, Object> runSignatureCheck(HashEntry sigProcDoc, UploadedFile documentFile,
			UploadedFile sigFile, byte[][] ocspResponses, boolean isRecurring, String taskRef, boolean useRevocationData, Long chosenOrgId,
			WorkflowConf conf) throws WorkflowException, SQLException, ServiceException {
		
		VerificationOptions options = VerificationOptions.create(conf);
		
		options.setLanguage(getLanguage());
		options.setDocumentId(chosenOrgId);
		options.setSimpleSignature(isRecurring);
		options.setName(taskRef);
		options.setStoreHashes(useRevocationData);
		
		// Callers pass a null documentFile when the signature file already contains the document,
		// as for inserted PDF or XML signatures.
		return ServiceLocator.getInstance().getSignatureVerificationService().verifyDocumentSignature(sigProcDoc, documentFile, sigFile, ocspResponses, options);
	}

	/**
	 * Looks up the annotation layout for an action code within the workflow context;
	 * startRemoteSignatureProcess asks for the document's code and for code 6, which it keeps as
	 * sigAnnotationBlank.
	 */
	protected SigAnnotation createSigAnnotation(int annotationCode, WorkflowContext context) throws WorkflowException {
		return ServiceLocator.getInstance().getSignatureAnnotationService().findAnnotation(annotationCode, context, getSessionOrgId());
	}

	/**
	 * The workflow context the annotations of a portfolio are made for: the portfolio's context
	 * (its ID and org), or null without a portfolio. The request parameters do not change it.
	 */
	protected static WorkflowContext buildWorkflowContext(WorkflPortfolio workflPortfolio, Map<String, Object> parameters) {
		// A portfolio without a workflow context ID also gives null, so the annotation lookup then
		// runs without a context.
		if (workflPortfolio == null || workflPortfolio.getWorkflowContextId() == null) {
			return null;
		}
		WorkflowContext workflowContext = new WorkflowContext();
		workflowContext.setId(workflPortfolio.getWorkflowContextId());
		workflowContext.setOrgId(workflPortfolio.getOrgId());
		return workflowContext;
	}

	/** The result map of a new remote signature process, starting with the provider's ID, name and type. */
	private static Map<String, Object> buildResultMap(RemoteSigProv providerConfig) {
		// Later steps add process IDs, state and redirect keys to this map before it goes back to
		// the caller.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("remotesigprovid", providerConfig.getId());
		resultMap.put("remotesigprovname", providerConfig.getName());
		resultMap.put("remsigprovtypeid", providerConfig.getType());
		return resultMap;
	}

	/**
	 * Reads positioning from request parameters given as strings; absent values stay at -1 (0 for
	 * the page) so createAnnotationItem applies its defaults, and a non-numeric value throws
	 * NumberFormatException.
	 */
	protected static PDFAnnotationDataItem buildAnnotationFromMap(Map<String, Object> parameters) throws WorkflowException {
		String formFieldName = MapUtil.getString(parameters, "formfield");
		boolean isHiddenAnnotation = BooleanUtil.isTrue(MapUtil.getBoolean(parameters, "invisible"));
		boolean isFormField = BooleanUtil.isTrue(MapUtil.getBoolean(parameters, "virtual"));
		int pageNumber = 0;
		// Positions from request parameters are always taken as pixels, never as percent.
		boolean isPercentagePos = false;
		String pageStr = MapUtil.getString(parameters, "page");
		if (pageStr != null) {
			pageNumber = Integer.parseInt(pageStr);
		}
		int xPos = -1;
		String xPosStr = MapUtil.getString(parameters, "left");
		if (xPosStr != null) {
			xPos = Integer.parseInt(xPosStr);
		}
		int yPos = -1;
		String yPosStr = MapUtil.getString(parameters, "top");
		if (yPosStr != null) {
			yPos = Integer.parseInt(yPosStr);
		}
		int pdfSigWidth = -1;
		String pdfSigWidthStr = MapUtil.getString(parameters, "width");
		if (pdfSigWidthStr != null) {
			pdfSigWidth = Integer.parseInt(pdfSigWidthStr);
		}
		int pdfSigHeight = -1;
		String pdfSigHeightStr = MapUtil.getString(parameters, "height");
		if (pdfSigHeightStr != null) {
			pdfSigHeight = Integer.parseInt(pdfSigHeightStr);
		}
		byte[] pdfSigBackgroundImageBt = null;
		String pdfSigBackgroundImageBase64 = MapUtil.getString(parameters, "signatureimg");
		if (pdfSigBackgroundImageBase64 != null) {
			// The background image arrives Base64 encoded and is decoded and checked by
			// LogoValidator before use.
			pdfSigBackgroundImageBt = Base64Codec.decode(pdfSigBackgroundImageBase64);
			LogoValidator.validateLogoBytes(pdfSigBackgroundImageBt);
		}
		
		// The background image flag is passed as true, so the image is set whenever decoding
		// produced bytes.
		return createAnnotationItem(formFieldName, pageNumber, xPos, yPos, isPercentagePos,
				pdfSigWidth, pdfSigHeight, isHiddenAnnotation, true, pdfSigBackgroundImageBt, isFormField);
	}

	/**
	 * Placement rules, in order: a named, non-virtual form field wins; otherwise a hidden
	 * annotation gets position 6 and is not displayed; otherwise explicit page, left and top are
	 * used when both left and top are 0 or more, else position 6.
	 */
	protected static PDFAnnotationDataItem createAnnotationItem(String formFieldName, int pageNumber,
			int xPos, int yPos, boolean isPercentagePos, int pdfSigWidth, int pdfSigHeight,
			boolean isHiddenAnnotation, boolean setPdfSigBackgroundImage, byte[] pdfSigBackgroundImageBt, boolean isFormField) {
		
		PDFAnnotationDataItem pdfAnnot = new PDFAnnotationDataItem();
		
		if (!StringUtils.isBlank(formFieldName) && !isFormField) {
			pdfAnnot.setFormFieldName(formFieldName);  // do not use form field, if this is a virtual form field
		} else {
			if (isHiddenAnnotation) {
				// do not show the annotation and set default position in that case
				pdfAnnot.setPdfDisplayAnnotation(false);
				pdfAnnot.setPdfSigPosition(6);
			} else {
				// Example: page 2, left 100 and top 50 give the array {2, 100, 50}; left 100 with
				// top -1 falls back to position 6.
				if (xPos > -1 && yPos > -1) {
					pdfAnnot.setPdfSigPositionArray(new int[] { pageNumber, xPos, yPos });

					// position values in percent or in pixels
					pdfAnnot.setPdfSignaturePositionUsesPercent(isPercentagePos);
				} else {
					Logger.debug("Left and top values are not set. Use default signature annotation position 'first page' 'bottom' and 'right' side (6')");
					pdfAnnot.setPdfSigPosition(6);
				}
			}
		}
		
		// Width and height of -1 mean unset and leave the item's own defaults; 0 or more is set as
		// given.
		if (pdfSigWidth > -1) {
			pdfAnnot.setPdfSigWidth(pdfSigWidth);
		}
		if (pdfSigHeight > -1) {
			pdfAnnot.setPdfSigHeight(pdfSigHeight);
		}
		if (setPdfSigBackgroundImage && pdfSigBackgroundImageBt != null) {
			pdfAnnot.setPdfSigBackgroundImage(pdfSigBackgroundImageBt);
		}
		return pdfAnnot;
	}

	/**
	 * Delegates to AnnotationDataBuilder with the session org, the language and whether the
	 * session is external; a WorkflowException from it is rethrown with status 400 and the
	 * original as cause.
	 */
	protected PDFAnnotationDataItem prepareAnnotation(PDFAnnotationDataItem pdfAnnotDataItem,
			SigAnnotation sigAnnotation, SigAnnotation sigAnnotationBlank, IdProfile idProfile,
			boolean setProfileData, Map<String, Object> parameters, Long portfolioId, RequestContext context,
			Connection dbConn) throws WorkflowException {
		try {
			return AnnotationDataBuilder.createAnnotationItem(
					pdfAnnotDataItem,
					sigAnnotation,
					sigAnnotationBlank,
					idProfile, setProfileData,
					parameters,
					portfolioId,
					context,
					dbConn,
					session.getOrgId(),
					getLanguage(),
					BaseSession.isExternalSession(session));
		} catch (WorkflowException ex) {
			throw new WorkflowException(ex.getMessage(), 400, ex);
		}
	}

	/**
	 * Chooses from the active providers. Without an ID it takes the first provider supporting
	 * sigType, or simply the first when sigType is 0 or less. With an ID it takes that provider
	 * and checks it supports sigType. Every failure raises a 400 WorkflowException.
	 */
	private final RemoteSigProv findRemoteSigProvider(Long providerId, int sigType) throws WorkflowException {
		List<RemoteSigProv> availableProviders = ServiceLocator.getInstance().getRemoteSignatureService().getActiveProviders();
		if (CollectionUtil.isEmpty(availableProviders)) {
			throw new WorkflowException("Cannot start remote signature process because no remote signature provider is configured.", 400);
		}
		if (providerId == null) {
			if (sigType > 0) {
				for (RemoteSigProv remSigProv : availableProviders) {
					if (RemoteSigProvService2.supportsSignatureType(remSigProv, sigType)) {
						return remSigProv;
					}
				}
				throw new WorkflowException("Cannot start remote signature process because no remote signature provider is configured for the requested signature type '" + sigType + "'", 400);
			} else {
				// The order of the service's list decides the provider when neither an ID nor a
				// signature type narrows the choice.
				return availableProviders.get(0); // return the first in the list
			}
		} else {
			for (RemoteSigProv remSigProv : availableProviders) {
				if (remSigProv.getId().equals(providerId)) {
					if (sigType > 0 && !RemoteSigProvService2.supportsSignatureType(remSigProv, sigType)) {
						throw new WorkflowException("Cannot start remote signature process because the remote signature provider with ID '" + providerId + "' does not support the requested signature type '" + sigType + "'", 400);
					}
					return remSigProv;
				}
			}
		}
		// Reached when an ID is given but no active provider carries it.
		throw new WorkflowException("Cannot start remote signature process because no remote signature provider is configured.", 400);
	}

	/**
	 * Writes one row per document, or a single row when the list is empty, all sharing client
	 * address, user agent, external email, process ID, step and portfolio data; step 1 is written
	 * at start and step 2 at finish.
	 */
	protected void logRemoteSignatureUse(String processId,
			int step,
			int portfolioId,
			List<HashEntry> sigProcDocs,
			WorkflPortfolio workflPortfolio,
			WorkflowStep portfolioStep,
			Integer signatureType,
			RequestContext context,
			Connection dbConn) throws WorkflowException, ServiceException, SQLException {
		
		Long signerUserId = getSignerUserId();
		// Logging is skipped for sessions with neither a user nor an external signer, and also
		// when no process ID is known.
		if (session.getUserId() == null && signerUserId == null && !BaseSession.isExternalSession(session)) {
			Logger.warn("Cannot log remote signature use as there is no user id in the session.");
			return;
		}
		
		if (processId == null) {
			Logger.warn("Cannot log remote signature use as there is no remote signature process id.");
			return;
		}
		
		new RemoteSigHstryRepository(context, getDatabase());
		List<RemoteSigHstry> entries = new ArrayList<RemoteSigHstry>();
		// The portfolioId argument is stored as a Long and the step as its decimal string.
		RemoteSigHstry logEntryRoot = ServiceLocator.getInstance().getSignatureHistoryService2().createHistoryEntry(
				getClientHostAddress(),
				getSession().getUserAgent(),
				getRemoteSessionId(),
				processId,
				Long.valueOf(portfolioId),
				String.valueOf(step),
				null,
				null,
				signatureType,
				workflPortfolio != null ? workflPortfolio.getId() : null,
				portfolioStep != null ? portfolioStep.getId() : null);
		
		if (CollectionUtil.isEmpty(sigProcDocs)) {
			entries.add(logEntryRoot);
		} else {
			for (HashEntry sigProcDoc : sigProcDocs) {
				try {
					// Each row is a clone of the root entry with only the document ID and name
					// changed, so the shared fields are set once.
					RemoteSigHstry logEntry = (RemoteSigHstry) logEntryRoot.clone();
					logEntry.setDocumentId(sigProcDoc.getDocumentId());
					logEntry.setDocumentName(sigProcDoc.getName());
					entries.add(logEntry);
				} catch (CloneNotSupportedException ex) {
					throw new WorkflowException(ex.getMessage(), 500, ex);
				}
			}
		}
		// All rows are inserted in a single call for the session's org.
		ServiceLocator.getInstance().getSignatureHistoryService2().insertEntries(entries, getSessionOrgId());
	}

	/**
	 * Runs the whole start phase: validates input, creates and registers a SigningTask, selects
	 * the provider and checks the account, prepares each document, computes the values to sign,
	 * opens the provider request and writes step 1 rows. The returned map carries the provider
	 * data, the signing ID under "sigprocessid", a "signaturestate" and, for interactive signing,
	 * a "redirect" URL for the client.
	 */
	protected Map<String, Object> startRemoteSignatureProcess(RequestContext context,
			Connection dbConn,
			Long providerId,
			RemSigProvAccnt account,
			SealRequest sealRequest,
			boolean setProfileData,
			Map<String, Object> parameters,
			List<HashEntry> sigProcDocs,
			IdProfile idProfile) throws SignMeApiException, ParseException, IOException, ServiceException, WorkflowException, SQLException, ConfigException {
		long updateStart = System.currentTimeMillis();
		// Sizes are divided by 1048576, so documents totalling 3145728 bytes are logged as
		// 3.000MB.
		Logger.info("Create remote signature process for signer: " + account + " with " + CollectionUtil.size(sigProcDocs) + " documents and total size of "
				+ String.format(Locale.ROOT, "%.3f", HashEntry.totalSize(sigProcDocs) / 1048576F) + "MB.");
		// A null or empty list is refused before any task is created.
		if (CollectionUtil.isEmpty(sigProcDocs)) {
			throw new WorkflowException("Could not create a new signature process as no documents are provided.", 500);
		}
		NotificationSettings signatureFormat = NotificationSettings.AUTO;
		DeliverySettings deliverySettings = DeliverySettings.AUTO;
		// "signaturetype" sets both the format given to documents lacking one and the delivery
		// setting for file extensions; without it both stay AUTO.
		if (MapUtil.hasKey(parameters, "signaturetype")) {
			signatureFormat = NotificationSettings.fromSignatureType(MapUtil.getString(parameters, "signaturetype"));
			deliverySettings = NotificationSettings.toDeliverySettings(MapUtil.getString(parameters, "signaturetype"));
		}
		// The task is registered in the org's process store at creation; until a remote process ID
		// is set on it, getSignatureProcessStatus answers it with state NONE.
		SigningTask sigProcess = createSignatureProcess();
		sigProcess.setHashEntries(sigProcDocs);
		sigProcess.setNotificationSettings(signatureFormat);
		sigProcess.setDeliverySettings(deliverySettings);
		// The task is marked finished when the request carries "chosenactiontype".
		sigProcess.setFinished(MapUtil.hasKey(parameters, new String[] { "chosenactiontype" }));
		
		// The signature type comes from saving the task; it selects the provider and decides below
		// whether this is a direct signature or a seal.
		final Integer sigType = sigProcess.saveAndGetType(dbConn);
		RemoteSigProv providerConfig;
		providerConfig = findRemoteSigProvider(providerId, sigType.intValue());
		if (providerConfig == null) {
			throw new WorkflowException("User is not allowed to use the remote signature provider with ID '" + providerId + "'.", 405);
		}
		
		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, dbConn);
		final int signatureTimeAdjustInSeconds = conf.getRemoteSignatureTimeAdjust();
		boolean sigProviderIsSignMe = false;
		boolean sigProviderIsSwisscomMAB = false;
		boolean sigProviderIsCsc = false;

		// Only the three provider kinds below are supported; any other type ends with status 501.
		final int providerType = providerConfig.getType().intValue();
		final boolean isDirectSignature = ActionCodeUtil.isDirectSign(sigType.intValue());
		sigProviderIsSignMe = RemSigProvTypeRepository.isSignMeProvider(providerType);
		sigProviderIsSwisscomMAB = RemSigProvTypeRepository.isSwisscomProvider(providerType);
		sigProviderIsCsc = RemSigProvTypeRepository.isCloudSignatureProvider(providerType);
		final boolean isDigitalSealing = ActionCodeUtil.isSealAction(sigType.intValue());
		if (sigProviderIsSignMe || sigProviderIsSwisscomMAB || sigProviderIsCsc) {
			/*
			 * ok
			 */
		} else {
			throw new WorkflowException(
					"Cannot start remote signature process because an unknown remote signature provider with type '"
							+ RemSigProvTypeRepository.getProviderName(providerConfig.getType())
							+ "' is configured.",
					501);
		}
		// Account rules: sealing needs a seal request but no account; the SignMeProcess kind needs
		// an account and refreshes it when it has a database ID; the other two kinds need none.
		if (isDigitalSealing) {
			if (sealRequest == null) {
				throw new WorkflowException("Cannot seal documents in a remote signature process because no seal request was given.", 400);
			}
			Logger.debug("Will not check remote signature provider account as the workflow action is a digital seal and no account is required for that.");
		} else if (!sigProviderIsSwisscomMAB && !sigProviderIsCsc) {
			// Status 412 tells the client the user has to register with the provider first.
			if (account == null) {
				throw new WorkflowException("Neither found a remote signature provider account for user nor a username was given. User should register at the remote signature provider '" + providerConfig.getName() + "' first.", 412);
			}
			if (account.getId() != null) {
				try {
					new AccountUrlResolver(context, getDatabase()).refreshAccount(account.getId(), dbConn);
				} catch (ValidationException ex) {
					throw new WorkflowException(ex.getMessage(), 400, ex);
				}
			}
		} else {
			Logger.debug("Will not check remote signature provider account as a cloud signature consortium API provider or Swisscom's Multiple Authentication Broker will automatically register and identify the user.");
		}
		// The provider ID is kept in the task's portfolio ID slot; getSignatureProcessStatus reads
		// it back from there to reload the provider configuration.
		sigProcess.setPortfolioId(providerConfig.getId());
		
		// sign options
		Date signingDate = null;

		// apply "time adjustment of + seconds" - to the current date / time
		if (signatureTimeAdjustInSeconds > 0) {
			// A positive adjustment moves the signing time forward, so 30 seconds gives now plus
			// 30000 ms; zero or less uses the current time. The same date is used for every
			// document and for the XML reference IDs.
			signingDate = new Date(System.currentTimeMillis() + signatureTimeAdjustInSeconds * 1000);
		} else {
			signingDate = new Date(); // default is now
		}
		
		// For the SignMeProcess kind a username or identity ID must exist, and at most 64
		// documents are accepted per request, so 65 documents fail with status 400.
		if (!isDigitalSealing) {
			if (sigProviderIsSwisscomMAB || sigProviderIsCsc) {
				Logger.debug("Will not check remote signature provider account and profile data as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
			} else if (sigProviderIsSignMe) {
				if (account == null || (StringUtils.isBlank(account.getRemSigProvUsername()) && StringUtils.isBlank(account.getSignMeIdentityId()))) {
					throw new WorkflowException("Cannot start the remote signature process using '" + RemSigProvTypeRepository.getProviderName(providerConfig.getType()) + "' since your sign-me username is missing. ", 412);
				}
				int maxDocumentCount = 64;
				if (sigProcDocs.size() > maxDocumentCount) {
					throw new WorkflowException("Cannot sign more than " + maxDocumentCount + " documents in one sign request to signme.", 400);
				}
			}
		}
		// Progress fields are reset here before the loop updates them per document.
		currentDocIndex = 0;
		totalDocCount = sigProcDocs.size();
		for (HashEntry sigProcDoc : sigProcDocs) { // prepare every document for the hash calculation
			// Loading comes before the cancel check, so the bytes of the document at which
			// preparation is cancelled are already fetched and cached.
			final byte[] docBytes = loadDocumentBytes(sigProcDoc, context, dbConn);
			sigProcDoc.setSigningDate(signingDate);
			
			Logger.debug("Prepare document '" + sigProcDoc.getName() + "' for document hash calculation.");
			currentDocName = sigProcDoc.getName();
			currentDocIndex++;
			// A cancel request stops preparation with status 422; no provider request is made and
			// the documents before it keep their prepared state.
			if (cancelRequested) {
				throw new WorkflowException("The remote signature creation of " + totalDocCount + " document was canceled.", 422);
			}

			// A document without its own format inherits the one from "signaturetype" and keeps
			// it, so calculateDocumentHash and verifyDocumentSignature take the same branch.
			NotificationSettings fileFormat = sigProcDoc.getNotificationSettings();
			if (fileFormat == null) {
				fileFormat = signatureFormat; // fall back to signature format configured via parameters (signaturetype)
				sigProcDoc.setNotificationSettings(signatureFormat);
			}
			// Only non-empty documents with a PDF format get annotations, XML documents get a
			// signature skeleton, and anything else is hashed as raw bytes later.
			if (StringUtils.isNotEmpty(docBytes) && fileFormat.isPdf()) {
				int sigFormatType = ActionCodeUtil.toActionCode(sigProcDoc.getActionType());
				// External signer sessions look up annotation code 1000 plus the action code, so
				// action code 3 becomes 1003.
				if (session instanceof ExternalSignerSession) {
					sigFormatType = 1000 + sigFormatType;
				}
				
				WorkflPortfolio workflPortfolio = sigProcDoc.getWorkflowRefs().getPortfolio();
				WorkflPfStep portfolioStep = sigProcDoc.getWorkflowRefs().getStep();

				WorkflowContext workflCon = buildWorkflowContext(workflPortfolio, parameters);
				SigAnnotation sigAnnotation = createSigAnnotation(sigFormatType, workflCon);
				// Code 6 is looked up as the blank layout passed next to the real one into
				// prepareAnnotation.
				SigAnnotation sigAnnotationBlank = createSigAnnotation(6, workflCon);
				Logger.debug("Preparing PDF document '" + sigProcDoc.getName() + "' to be signed remotely.");
				try {
					PdfDocument pdfDoc = new PdfDocument(docBytes);
					// Only a PDF with an encryption dictionary is kept on the entry;
					// calculateDocumentHash and verifyDocumentSignature then reuse that instance
					// instead of parsing the bytes again.
					if (pdfDoc.hasEncryptDict()) {
						sigProcDoc.setPdfDocument(pdfDoc);
					}
					PDFAnnotationDataItem[] presentationPdfAnnotations = sigProcDoc.getPdfAnnotations();
					List<PDFAnnotationDataItem> pdfAnnotDataItemForSigList = null;

					if (presentationPdfAnnotations != null) {
						// The list is seeded from the presentation annotations, and each prepared
						// copy, plus any QR code annotation, is appended after them.
						pdfAnnotDataItemForSigList = new ArrayList<>(ByteArrays.asList(presentationPdfAnnotations));
						for (PDFAnnotationDataItem pdfAnnotDataItemFromPresentation : presentationPdfAnnotations) {
							// prepare annotation
							PDFAnnotationDataItem pdfAnnotDataItemForSig = prepareAnnotation(pdfAnnotDataItemFromPresentation,
									sigAnnotation, sigAnnotationBlank, idProfile, setProfileData, parameters, workflPortfolio != null ? workflPortfolio.getId() : null, context, dbConn);

							// qr code annotation
							if (PDFAnnotationDataItemType.QR_CODE.equalsValue(pdfAnnotDataItemFromPresentation.getType()) && workflPortfolio != null && portfolioStep != null) {
								// A QR code is added only for annotations of type QR_CODE when
								// both portfolio and step are known.
								addQrCodeAnnotation(pdfAnnotDataItemForSig, pdfAnnotDataItemForSigList, workflPortfolio, portfolioStep, context, dbConn);
							}

							// add the portfolios signature info dict
							setSignatureInfo(workflPortfolio, portfolioStep, getSignerUserId(), signingDate, pdfAnnotDataItemForSig, false, context, dbConn);
							pdfAnnotDataItemForSigList.add(pdfAnnotDataItemForSig);
						}
					}
					// The prepared list replaces the entry's annotations, which
					// calculateDocumentHash later passes to signDocument.
					sigProcDoc.setPdfAnnotations(CollectionUtil.toArray(pdfAnnotDataItemForSigList));

					// The length is stored on the entry so hashing and verification call
					// signDocument with the same value.
					sigProcDoc.setEstimatedSignatureLength(Integer.valueOf(conf.getSignaturePdfEstSigByteLen()));
				} catch (Exception ex) {
					// Any failure while preparing a PDF, including from annotation lookups, ends
					// the whole start with this error.
					throw newException("Cannot parse pdf document '" + sigProcDoc.getName() + "' for remote signing", ex);
				}
			}
			else if (StringUtils.looksLikeXml(docBytes, null) && fileFormat.isXml()) {
				Logger.debug("Preparing XML document '" + sigProcDoc.getName() + "' to be signed remotely.");
				try {
					// The reference ID is generated once from the signing date and stored with the
					// skeleton, so hashing and verification refer to the same ID.
					String xmlRefId = DsigSignature.generateId("ref-id", signingDate);
					XmlElement xmlRoot = XmlParser.parseUtf8(docBytes);
					// The SHA-256 skeleton built now is kept on the entry, and
					// calculateDocumentHash serializes it instead of building a new one.
					sigProcDoc.setXmlSignature(buildXmlSignature(xmlRoot, null, xmlRefId, null, new Sha256Digest(),
							signingDate), xmlRefId);
				} catch (Exception ex) {
					throw newException("Cannot parse xml document '" + sigProcDoc.getName() + "' for remote signing", ex);
				}
			}
			// Only the SignMeProcess kind sets per-document field data, built from the document,
			// its format, the direct-sign and seal flags and whether the account identifier is
			// SHA-256 hex.
			if (sigProviderIsSignMe) {
				sigProcDoc.setSignatureType(
						SignatureFieldUtils.buildFieldData(docBytes, fileFormat, isDirectSignature,
								isDigitalSealing, SignMeRemoteSigner.isSha256Hex(AccountUrlResolver.getAccountIdentifier(account))));
			}
		}

		// A single document is hashed on the calling thread. With more, calculateDocumentHash runs
		// in parallel and all results are collected first, so setHash is then applied to each
		// entry on this thread in list order.
		if (CollectionUtil.size(sigProcDocs) == 1) {
		    // handle 1 document for remote signing
            Triple<HashEntry, byte[], Digest> hashTriple = calculateDocumentHash(sigProcDocs.get(0));
            hashTriple.getFirst().setHash(hashTriple.getSecond(), hashTriple.getThird());
		} else {
			// calculate the hashes of the documents in parallel
			sigProcDocs.parallelStream().map(this::calculateDocumentHash).collect(Collectors.toList()).forEach(hashTriple -> hashTriple.getFirst().setHash(hashTriple.getSecond(), hashTriple.getThird()));
		}

		// This URL, ending in the task's signing ID, is given to the SignMeProcess request as its
		// callback target.
		final String webServiceURL = getBaseUrl() + "/rest/signatureportal/v1/ui/SignatureProcess/" + sigProcess.getSigningId();
		SigningUnit signUnit = null;
		
		// && binds tighter than ||, so a sign unit is fetched for SignMeProcess sealing and for
		// every SwisscomRequestBuilder request, and never for the CSC kind.
		if (sigProviderIsSignMe && isDigitalSealing || sigProviderIsSwisscomMAB) {
			// sign unit for sign-me sealing and for Swisscom
			signUnit = ServiceLocator.getInstance().getSealSignConfigService().getAuthSignUnit(providerConfig);
		}

		// Keys added below depend on the branch: the SignMeProcess branch sets remote process data
		// and redirect fields, the other two set "sigprocessid", "signaturestate" and "redirect".
		Map<String, Object> resultMap = buildResultMap(providerConfig);
		
		// the sign unit is closed in the finally block
		try {
			// SignMeProcess branch: derives the signer identifier, creates the remote process and,
			// for seals, authorizes it at once with the sign unit.
			if (sigProviderIsSignMe) {
				/*
				 * signme
				 */
				Logger.debug("Create SignMeRemoteSigner instance");
				
				String signerNameIdentityIdOrSerial = null;
				if (isDigitalSealing) {
					// Sealing always has a sign unit here, because the condition above creates one
					// whenever sign-me and sealing coincide. The seal name comes from the first
					// certificate's subject common name and its serial number in decimal.
					Certificate2 cert = signUnit.getCertificates()[0];
					// Example: a certificate with serial 0x1F gives "31", which makeSafeName
					// combines with the subject common name.
					String serial = cert.getSerialNumber().toString(10);
					signerNameIdentityIdOrSerial = SignMeProcess.makeSafeName(cert.getSubjectName().getCommonName(), serial);
				} else {
					signerNameIdentityIdOrSerial = AccountUrlResolver.getAccountIdentifier(account);
				}
				// A blank identifier cannot address a signer at the provider, so the request is
				// not sent and status 500 is raised.
				if (StringUtils.isBlank(signerNameIdentityIdOrSerial)) {
					throw new WorkflowException("Signme account does not contain neither a signme username nor an identity ID.", 500);
				}
				
				// finally request signature process from signme
				SignMeProcess sigProc = SignMeProcess.fromRemoteSigProv(providerConfig);
				
				SignatureProcess state;
				// A seal needs no user interaction: it is authorized immediately, no redirect is
				// returned and the state is reported as SIGNED.
				if (isDigitalSealing) {
					state = sigProc.createSignMeProcess(signerNameIdentityIdOrSerial, null, sigProcDocs, null, false);
					sigProc.authorizeSealMe(signerNameIdentityIdOrSerial, state.getRemoteId(), signUnit);
					resultMap.put("redirect", null);
				} else {
					String signatureProcessURL;
					String signatureProcessURLMethod;
					
					// Identity IDs in SHA-256 hex form get a POST URL from the default template
					// and "signmeidentifierid" in the result; usernames get a GET URL filled from
					// the template with the username.
					if (SignMeRemoteSigner.isSha256Hex(signerNameIdentityIdOrSerial)) {
						state = sigProc.createSignMeProcess(signerNameIdentityIdOrSerial, null, sigProcDocs, SignatureCallbacks.ofWithProcessErrors(webServiceURL));
						signatureProcessURL = RemoteSignatureService.fillDefaultTemplate(state.getUrl());
						signatureProcessURLMethod = "POST";
						resultMap.put("signmeidentifierid", signerNameIdentityIdOrSerial);
					} else {
						state = sigProc.createSignMeProcess(signerNameIdentityIdOrSerial, null, sigProcDocs, SignatureCallbacks.ofWithProcessErrors(webServiceURL), true);
						signatureProcessURL = RemoteSignatureService.fillUrlTemplate(state.getUrl(), signerNameIdentityIdOrSerial);
						signatureProcessURLMethod = "GET";
					}
					
					// finally set the URLs etc. in the result map
					resultMap.put("redirect", signatureProcessURL);
					resultMap.put("remsignatureprocessurl", signatureProcessURL);
					resultMap.put("redirectmethod", signatureProcessURLMethod);
				}
				
				Logger.debug("partner created signatureProcess with id: " + state.getRemoteId() + " for user '"
						+ signerNameIdentityIdOrSerial + "'");
				
				Logger.debug("signatureProcessURL: " + state.getUrl());
				Logger.debug("signatureProcessURL valid until: " + state.getUrlValidUntil());

				// The remote ID set here is what later status polls and step rows use.
				sigProcess.setRemoteProcessId(state.getRemoteId());
				
				resultMap.put("remsignatureprocessid", state.getRemoteId());
				resultMap.put("sigprocessid", sigProcess.getSigningId());
				resultMap.put("mobileapp", Boolean.FALSE);
				// Interactive requests start in state REQUESTED until getSignatureProcessStatus
				// sees results.
				resultMap.put("signaturestate", isDigitalSealing ? "SIGNED" : String.valueOf(SignResultStatus.REQUESTED));
			} else if (sigProviderIsSwisscomMAB) {
				/*
				 * Swisscom AIS / MAB
				 */
				Logger.debug("Create SwisscomRemoteSigApi instance");
				
				// SwisscomRequestBuilder branch: each entry's hash becomes a named
				// SignatureDataSet, all sent in one request.
				List<SignatureDataSet> documentsToSign = new ArrayList<SignatureDataSet>();
				for (HashEntry sigProcDoc : sigProcDocs) {
					final SignatureDataSet docDataSet = new SignatureDataSet(sigProcDoc.getHash(), dbConn);
					docDataSet.setName(sigProcDoc.getName());
					documentsToSign.add(docDataSet);
				}
				
				Map<String, Object> msgReplacements = new HashMap<String, Object>();
				// The document count fills the user message; for a single document "%docname%" is
				// filled as well.
				msgReplacements.put("%numofdocs%", String.valueOf(documentsToSign.size()));

				//sign option parameters
				final SwisscomRequestBuilder builder = SwisscomRequestBuilder.create(signUnit, providerConfig);
				String swisscomAisEndpoint = providerConfig.getAuthUrl();
				final Digest hashAlgorithm = new Sha256Digest();
				boolean forceDialog = false;
				
				boolean mobileOnly = false;
				String language = null;
				String userMessage = null;
				String msisdn = null;
				if (!isDigitalSealing) {
					if (account != null) {
						msisdn = account.getMobilePhone();
					} else if (idProfile != null) {
						msisdn = idProfile.getMobilPhoneNr();
					}
					// Only provider type 4 sets mobileOnly, and only for signing requests.
					mobileOnly = providerType == 4;
					language = getLanguage();
					
					if (documentsToSign.size() == 1) {
						msgReplacements.put("%docname%", sigProcDocs.get(0).getName());
						userMessage = formatMessage("70000072", msgReplacements);
					} else {
						userMessage = formatMessage("70000065", msgReplacements);
					}
				}
				SwisscomRequest sessionStatus;
				// Signing passes the signing ID as reference, while sealing goes to the provider's
				// auth URL with the message and language.
				if (isDigitalSealing == false) {
					sessionStatus = builder.startSigning(
							null, msisdn, SwisscomRequestBuilder.defaultAuthMethod,
							documentsToSign.toArray(new SignatureDataSet[0]),
							hashAlgorithm,
							isDirectSignature,
							sigProcess.getSigningId());
				} else {
					sessionStatus = builder.startSealing(swisscomAisEndpoint, mobileOnly, msisdn, documentsToSign.toArray(new SignatureDataSet[0]),
							forceDialog, hashAlgorithm, userMessage, language);
				}
				// The request object is kept on the task so getSignatureProcessStatus can poll it
				// later.
				sigProcess.setRemoteProcessId(sessionStatus.getId());
				sigProcess.setSession(sessionStatus);

				// set the signature process ID in the result
				resultMap.put("sigprocessid", sigProcess.getSigningId());

				if (isDigitalSealing) {
					resultMap.put("signaturestate", "SIGNED");
					resultMap.put("redirect", null);
					resultMap.put("mobileapp", Boolean.FALSE);
				} else {
					resultMap.put("signaturestate", "PENDING");
					resultMap.put("redirect", sessionStatus.getRedirectUrl());
					// "mobileapp" is true exactly when the provider returned no redirect URL.
					resultMap.put("mobileapp", sessionStatus.getRedirectUrl() == null);
				}
			} else if (sigProviderIsCsc) {
				/*
				 * Cloud Signature Consortium API
				 */
				Logger.debug("Create CloudSigConsortiumApi instance");
				
				// CSC branch: data sets are built as in the previous branch, and the provider
				// answers with a signer selection holding a state and a redirect URL.
				List<SignatureDataSet> documentsToSign = new ArrayList<SignatureDataSet>();
				for (HashEntry sigProcDoc : sigProcDocs) {
					final SignatureDataSet docDataSet = new SignatureDataSet(sigProcDoc.getHash(), dbConn);
					docDataSet.setName(sigProcDoc.getName());
					documentsToSign.add(docDataSet);
				}
				
				// sign option parameters
				final CloudSigConsortiumApi cscApi = CloudSigConsortiumApi.fromProvider(providerConfig);
				final Digest hashAlgorithm = new Sha256Digest();
				
				final SignerSelection sigSelection = cscApi.startSigning(
						documentsToSign.toArray(new SignatureDataSet[0]),
						hashAlgorithm,
						isDirectSignature,
						isDigitalSealing,
						sigProcess.getSigningId());
				// The selection state serves as the remote process ID for step rows and status
				// checks.
				sigProcess.setRemoteProcessId(sigSelection.getState());
				sigProcess.setSignerSelection(sigSelection);

				// set the signature process ID in the result
				resultMap.put("sigprocessid", sigProcess.getSigningId());

				// This branch always answers PENDING with the provider's redirect URL, for seals
				// as well.
				resultMap.put("signaturestate", "PENDING");
				resultMap.put("redirect", sigSelection.getRedirectUrl());
			}
		} finally {
			// The sign unit is closed however the branch ended, including by an exception.
			if (signUnit != null) {
				Logger.notice(
						"Closing the temporary sign unit " + signUnit + " since the Swisscom or seal-me seal request has ended (simple signature request).");
				signUnit.close();
			}
		}
		// For each portfolio reference of the task, step 1 rows are written under the remote
		// process ID.
		for (PortfolioRef ref : sigProcess.getPortfolioRefs()) {
			WorkflPortfolio workflPortfolio = ref.getPortfolio();
			Integer sigType2 = ref.resolveType(dbConn);
			WorkflPfStep portfolioStep = ref.getStep();
	
			logRemoteSignatureUse(sigProcess.getRemoteProcessId(), 1, providerType, sigProcDocs, workflPortfolio, portfolioStep, sigType2, context, dbConn);
		}
		
		Logger.info("Remote signature process creation with " + CollectionUtil.size(sigProcDocs) + " documents took " + (System.currentTimeMillis() - updateStart) + "ms.");
		return resultMap;
	}

	/**
	 * Computes what the provider signs for one entry and returns it with the digest, setting
	 * nothing on the entry itself so it can run in parallel. PDF entries give the SHA-256 of the
	 * prepared PDF, XML entries the serialized SignedInfo of their skeleton, and other content the
	 * SHA-256 of its raw bytes.
	 */
	private final Triple<HashEntry, byte[], Digest> calculateDocumentHash(HashEntry sigProcDoc) {
		// Entries must have their bytes loaded first, which the preparation loop does through
		// loadDocumentBytes.
		final byte[] docBytes = Objects.requireNonNull(sigProcDoc.getDocumentBytes(), "Cannot calculate hash of signature process document. Signature process document is null.");
		Digest hasher = new Sha256Digest();
		byte[] signedInfoOrPdfHash;
		
		Logger.debug("Calculating hash for document '" + sigProcDoc.getName() + "'.");
		
		// A null format becomes the default from orDefault, so the branch chosen matches
		// verifyDocumentSignature.
		final NotificationSettings fileFormat = NotificationSettings.orDefault(sigProcDoc.getNotificationSettings());
		if (StringUtils.isNotEmpty(docBytes) && fileFormat.isPdf()) {
			try {
				PdfDocument pdfDoc;
				// The kept encrypted PDF instance is reused; other PDFs are parsed from the bytes.
				if (sigProcDoc.getPdfDocument() != null) {
					pdfDoc = sigProcDoc.getPdfDocument();
				} else {
					pdfDoc = new PdfDocument(docBytes);
				}
				// Uses the signing date, annotations, form fields and estimated length stored
				// during preparation; verifyDocumentSignature repeats this call and compares
				// hashes, so changing any of them between the two phases fails verification.
				byte[] preparedPdf = pdfDoc.signDocument(sigProcDoc.getEstimatedSignatureLength().intValue(), sigProcDoc.getSigningDate(), sigProcDoc.getPdfAnnotations(), sigProcDoc.getFormFields(), sigProcDoc.isFormFieldsReadOnly().booleanValue());
				hasher.update(preparedPdf);
				signedInfoOrPdfHash = hasher.digest();
			} catch (Exception ex) {
				// Failures are turned into unchecked exceptions so they can leave the stream
				// lambda; they end the start phase.
				throw new IllegalArgumentException("Cannot parse pdf document '" + sigProcDoc.getName() + "' for remote signing", ex);
			}
		}
		else if (StringUtils.looksLikeXml(docBytes, null) && fileFormat.isXml()) {
			try {
				DsigSignature dsig;
				// The stored skeleton brings its own digest, which replaces the default SHA-256
				// digest returned with the result.
				if (sigProcDoc.getXmlSignature() != null) {
					dsig = sigProcDoc.getXmlSignature();
					hasher = dsig.getDigest();
				} else {
					XmlElement xmlRoot = XmlParser.parseUtf8(docBytes);
					dsig = buildXmlSignature(xmlRoot, null, sigProcDoc.getReferenceUri(), null, hasher, sigProcDoc.getSigningDate());
				}
				// The serialized SignedInfo itself, not a digest of it, is the value handed to the
				// provider.
				signedInfoOrPdfHash = dsig.serialize(true);
				final boolean pkcs1v15BySigner = true;
				if (!pkcs1v15BySigner) {
					signedInfoOrPdfHash = RsaPaddingUtils.encodeDigestInfoFor(signedInfoOrPdfHash, dsig.getDigest());
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException("Cannot parse xml document '" + sigProcDoc.getName() + "' for remote signing", ex);
			}
		} else {
			// Any other format is hashed as plain SHA-256 over the document bytes.
			hasher.update(docBytes);
			signedInfoOrPdfHash = hasher.digest();
		}

		// The digest goes back with the value so setHash can keep the algorithm;
		// verifyDocumentSignature later creates a fresh instance by its name.
		return Triple.of(sigProcDoc, signedInfoOrPdfHash, hasher);
	}

	/**
	 * Puts two info entries on the annotation: the portfolio info map as JSON under a signer key,
	 * and the portfolio's transaction ID under a TAN key; nothing happens without a portfolio or
	 * an annotation.
	 */
	protected static void setSignatureInfo(WorkflPortfolio workflPortfolio, WorkflPfStep portfolioStep,
			Long signerUserId, Date signingDate, PDFAnnotationDataItem pdfAnnotDataItemForSig, boolean isRecurring,
			RequestContext context, Connection dbConn) throws SQLException, WorkflowException {
		if (workflPortfolio == null)
			return;
		if (pdfAnnotDataItemForSig == null)
			return;

		// Example keys for portfolio 12 and step 34: "SecSignSP-12-Step-34" and
		// "SecSignSP-TAN-12".
		String signerKey = "SecSignSP-" + workflPortfolio.getId();
		Map<String, Object> portfolioInfo = workflPortfolio.getPortfolioInfoMap();

		// start building the signature info dict of the PDF document
		portfolioInfo.put("signer", signerUserId);
		portfolioInfo.put("simplesig", isRecurring);

		// The step ID and the action type ID of the step's workflow action are added only when a
		// step exists.
		if (portfolioStep != null) {
			signerKey += "-Step-" + portfolioStep.getId();
			portfolioInfo.put("workflowstepid", portfolioStep.getId());
			portfolioInfo.put("wflactiontype", DaoFactory.getDao(ActionTypeDao.class)
					.getActionTypeId(portfolioStep.getWorkflowActionId(), dbConn));
		}
		// The signing time is written in PDF date form.
		if (signingDate != null) {
			portfolioInfo.put("signingtime", DateUtils.toPdfDate(signingDate));
		}

		String tanKey = "SecSignSP-TAN-" + workflPortfolio.getId();
		// @formatter:off
		pdfAnnotDataItemForSig.setSignatureInfoKeys(new String [] {
				signerKey,
				tanKey
			});
		// Keys and values are matched by position, so both arrays must keep the same order.
		pdfAnnotDataItemForSig.setSignatureInfoValues(new String [] {
				JsonUtil.toJson(portfolioInfo, false),
				workflPortfolio.getTransactionId()
			});
		// @formatter:on
	}

	/**
	 * Adds a QR code annotation with the protocol code of the given workflow portfolio step.
	 * 
	 * @param pdfAnnotDataItemForSig The annotation to wrap with a new QR code of the current protocol code.
	 * @param pdfAnnotDataItemForSigList The PDF annotation list to add the QR code to.
	 * @param workflPortfolio For the workflow.
	 * @param portfolioStep The current portfolio step.
	 * @param context The request context.
	 * @param dbConn The database connection for queries.
	 * @throws SQLException
	 * @throws WorkflowException
	 * @throws ServiceException
	 */
	public void addQrCodeAnnotation(@NotNull PDFAnnotationDataItem pdfAnnotDataItemForSig, @NotNull List<PDFAnnotationDataItem> pdfAnnotDataItemForSigList, @NotNull WorkflPortfolio workflPortfolio, @NotNull WorkflPfStep portfolioStep, @NotNull RequestContext context, @NotNull Connection dbConn) throws SQLException, WorkflowException, ServiceException {
	    Objects.requireNonNull(pdfAnnotDataItemForSig, "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSig is null");
        Objects.requireNonNull(pdfAnnotDataItemForSigList, "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSigList is null");
        Objects.requireNonNull(workflPortfolio, "Cannot handleQRCodeAnnotation: workflPortfolio is null");
        Objects.requireNonNull(portfolioStep, "Cannot handleQRCodeAnnotation: workflowPortfolioStep is null");
        Objects.requireNonNull(context, "Cannot handleQRCodeAnnotation: secService is null");
        Objects.requireNonNull(dbConn, "Cannot handleQRCodeAnnotation: dbConn is null");
		// The payload is built for the portfolio's org and the given step; it goes into the
		// signature annotation and into a separate QR annotation appended to the list.
		String qrCodePayloadContent = new QrCodeBuilder(context).build(workflPortfolio.getOrgId(), portfolioStep.getId(), workflPortfolio, dbConn).getPayload();
		QrCodeAnnotations.setQrText(pdfAnnotDataItemForSig, qrCodePayloadContent);
		PDFAnnotationDataItem qrCodeAnnotation = QrCodeAnnotations.createQrAnnotation(pdfAnnotDataItemForSig, qrCodePayloadContent);
		pdfAnnotDataItemForSigList.add(qrCodeAnnotation);
	}

	/**
	 * These four states count as finished; any other value, including null, does not.
	 */
	protected static boolean isFinishedState(String signatureState) {
		return "SIGNED".equals(signatureState) || "OK_UNVERIFIED".equals(signatureState) || "OK_VERIFIED".equals(signatureState) || "OK_FINISHED".equals(signatureState);
	}

	/**
	 * A task created with a session user is bound to that user, so findSignatureProcess later
	 * refuses other users; the task is stored under its signing ID in the org's store.
	 */
	private final SigningTask createSignatureProcess() {
		SigningTask process = new SigningTask(getSessionOrgId());
		if (session.getUserId() != null) {
			process.setBoundUser(session.getUserId().getId());
		}
		getProcessStore(process.getOrgIdValue()).put(process.getSigningId(), process);
		return process;
	}

	/**
	 * Answers a status poll. After the early returns it asks the provider matching the stored
	 * type, verifies and inserts any returned signatures, and on success stores the map on the
	 * task so later calls return it unchanged, then writes step 2 rows.
	 */
	protected Map<String, Object> getSignatureProcessStatus(String remoteSignatureProcessId,
			RequestContext context,
			Connection dbConn) throws WorkflowException, SignMeApiException, ParseException, ServiceException, SQLException, ConfigException {
		
		// Unknown or foreign process IDs throw before anything else; the ID here is the signing
		// ID, not the provider's.
		BaseSigningTask baseTask = getSignatureProcess(session, remoteSignatureProcessId);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sigprocessid", remoteSignatureProcessId);
		// "NONE" is the answer for tasks of another class, tasks without a remote process and
		// download requests.
		map.put("signaturestate", "NONE");

		if (!(baseTask instanceof SigningTask)) {
			return map;
		}
		SigningTask sigTask = (SigningTask) baseTask;

		if (sigTask.getRemoteProcessId() == null) {
			map.put("sigprocessid", remoteSignatureProcessId);
			return map;
		}

		if (isDownloadAction()) {
			return map;
		}

		// if the task is already finished return the previous state map
		if (sigTask.getParameters() != null) {
			// A stored map means the signatures were already verified, so the provider is neither
			// polled nor verified again.
			return sigTask.getParameters();
		}
		
		Long sigProviderId = sigTask.getPortfolioId();
		// The provider is reloaded by the ID kept in the portfolio ID slot at start.
		RemoteSigProv sigProvConfig = ServiceLocator.getInstance().getRemoteSigProvService2().getCheckedById(getSessionOrgId(), true, sigProviderId);
		
		if (sigProvConfig == null) {
			throw new WorkflowException("Cannot check remote signature process. No remote signature provider specified.");
		}
		Logger.info("Check signature process '" + sigTask.getSigningId() + "' with remote signature process ID '" + sigTask.getRemoteProcessId() + "' at " + sigProvConfig);

		boolean finished = false;
		final int providerType = sigProvConfig.getType().intValue();
		// Types 1 and 2 use SignMeProcess, 3 and 4 the stored SwisscomRequest, 7 the stored CSC
		// signer selection; any other type ends with status 501.
		switch (providerType) {
		case 1:
		case 2:
			SignMeProcess sigProcess = SignMeProcess.fromRemoteSigProv(sigProvConfig);
			
			// A result status already set on the task is reported before asking the provider; a
			// cancelled process is also finished at the provider.
			if (sigTask.getResultStatus() != null) {
				if (sigTask.getResultStatus() == SignResultStatus.CANCELLED) {
					Logger.info("The signature process '" + sigTask + "' was canceled.");
					map.put("canceled", Boolean.TRUE);
					map.put("error", Messages.getMessage(getLanguage(), 56900004));
					map.put("signaturestate", String.valueOf(sigTask.getResultStatus()));
					sigTask.setFinished(false);
					sigProcess.finishSignMe(sigTask.getRemoteProcessId());
					return map;
				} else if (sigTask.getResultStatus() == SignResultStatus.NOK_TIMEOUT) {
					Logger.info("The signature process '" + sigTask + "' has timed out.");
					map.put("error", Messages.getMessage(getLanguage(), 56900005));
					map.put("signaturestate", String.valueOf(sigTask.getResultStatus()));
					sigTask.setFinished(false);
					return map;
				} else if (sigTask.getResultStatus() == SignResultStatus.NOK_ERROR) {
					Logger.info("The signature process '" + sigTask + "' has an occured.");
					map.put("error", Messages.getMessage(getLanguage(), 56900006));
					map.put("signaturestate", String.valueOf(sigTask.getResultStatus()));
					sigTask.setFinished(false);
					return map;
				}
			}
			
			// Asks the provider for state, results and certificates; OCSP responses found on the
			// certificates are gathered for verification.
			SignatureProcess signMeState = sigProcess.checkSignMeState(sigTask.getRemoteProcessId(), true, false, true, true);
			List<ItemProcessingResult> signResults = signMeState.getResults();
			CertificateV2 firstCertificate = signMeState.getCertificateV2();
			List<byte[]> ocspResponses = new ArrayList<>();
			byte[] firstOcspResponse = null;
			if (firstCertificate != null) {
				firstOcspResponse = firstCertificate.getOcspResponse();
			}
			if (firstOcspResponse != null)
				ocspResponses.add(firstOcspResponse);

			CertificateV2 secondCertificate = signMeState.getSecondCertificate();
			byte[] secondOcspResponse = secondCertificate != null ? secondCertificate.getOcspResponse() : null;
			if (secondOcspResponse != null)
				ocspResponses.add(secondOcspResponse);

			byte[] thirdOcspResponse = secondCertificate != null ? secondCertificate.getOcspResponse(): null;
			if (thirdOcspResponse != null)
				ocspResponses.add(thirdOcspResponse);

			// An empty list becomes null, so verification then gets no revocation data instead of
			// an empty array.
			byte[][] ocspResponsesArray = ocspResponses.isEmpty() ? null : ocspResponses.toArray(new byte[0][]);

			// The first result's state stands for the whole request; an empty result list is a 400
			// error.
			if (CollectionUtil.isEmpty(signResults) == false) {
				SignResultStatus firstState = signResults.get(0).getSignatureState();
				map.put("signaturestate", String.valueOf(firstState));
				map.put("numberofdocs", signResults.size());

				// Both OK states start verification; the state becomes SIGNED only if every
				// document verifies, otherwise it keeps the provider's OK state while the task
				// still counts as finished.
				if (firstState == SignResultStatus.OK_UNVERIFIED || firstState == SignResultStatus.OK_VERIFIED) {
					/*
					 * ok
					 */
					Logger.info("Signature process " + signMeState + " signing completed.");
					List<ItemProcessingResult> successfulRequests = signMeState.getResults();
					map.put("sigprocessid", remoteSignatureProcessId);
					map.put("remotesigprocid", sigTask.getRemoteProcessId());
					// verify the signature and prepare output parameters
					List<byte[]> signatures = successfulRequests.stream().map(ItemProcessingResult::getContent).collect(Collectors.toList());
					// Signatures are matched to entries by position, so the provider's result
					// order must match the entry order.
					boolean allDocumentsSuccessfullyVerified = verifyAllSignatures(sigTask, signatures, ocspResponsesArray, context, dbConn);
					if (allDocumentsSuccessfullyVerified) {
						map.put("signaturestate", "SIGNED");
					}
					finished = true;
					
					// sign-me-workflow: create or update sign-me-identifier-id user
					createOrUpdateIdentifiedUser(sigProcess, signMeState.getSignerId(), Long.valueOf(providerType), dbConn);
				} else if (firstState == SignResultStatus.REQUESTED) {
					// Still waiting: the IDs are returned and the state stays REQUESTED.
					map.put("sigprocessid", remoteSignatureProcessId);
					map.put("remotesigprocid", sigTask.getRemoteProcessId());
				} else if (firstState == SignResultStatus.CANCELLED) {
					Logger.info("The signature process was canceled.");
					map.put("error", Messages.getMessage(getLanguage(), 56900004));
				} else if (firstState == SignResultStatus.NOK_TIMEOUT) {
					Logger.info("The signature process has timed out.");
					map.put("error", Messages.getMessage(getLanguage(), 56900005));
				} else {
					// Any other state is reported with the error message plus the state in
					// parentheses.
					Logger.error("An error occured during the remote signature. Cannot finish signature process.");
					map.put("error", Messages.getMessage(getLanguage(), 56900006) + " (" + firstState + ")");
				}
			} else {
				throw new WorkflowException("Could not get ItemProcessingResult from remote server for remote signature process id '" + remoteSignatureProcessId + "'.", 400);
			}
			break;
		case 3:
		case 4:
			// check the state of the Swisscom request at the remote signature provider
			SwisscomRequest swisscomRequest = sigTask.getSession();
			// The request stored at start must be present; without it nothing can be polled.
			if (swisscomRequest == null) {
				throw new WorkflowException("Swisscom request could not be found in remote signature process '"+ sigTask.getSigningId() +"'");
			}
			map.put("sigprocessid", remoteSignatureProcessId);
			map.put("remotesigprocid", sigTask.getRemoteProcessId());
			// The provider is contacted only for an asynchronous request that is not yet finished;
			// otherwise the stored object is evaluated as it is.
			if (swisscomRequest.getAsyncRequestId() != null && swisscomRequest.isFinished() == false) {
				try {
					// A fresh sign unit is opened for this poll and closed in the inner finally
					// block.
					final SigningUnit signUnit = ServiceLocator.getInstance().getSealSignConfigService().getAuthSignUnit(sigProvConfig);
					try {
					final SwisscomRequestBuilder builder = SwisscomRequestBuilder.create(signUnit, sigProvConfig);
					
					// With a login hint method and value, the hint is only built and logged, and
					// the request is not polled in that call.
					if (swisscomRequest.getLoginHintMethod() != null && swisscomRequest.getLoginHintValue() != null) {
						// build the login_hint for the next signature call
						String loginHint = builder.buildLoginHint(swisscomRequest, swisscomRequest.getLoginHintValue());
						Logger.debug("The Swisscom MAB login_hint to select the authentication method in the next signature call should be: '" + loginHint + "'.");
					} else {
						/*
						 * poll the request
						 */
						builder.pollRequest(swisscomRequest);
					}
					
					} finally {
					Logger.notice("Closing the temporary sign unit " + signUnit + " since the Swisscom async request has been made.");
					signUnit.close();
					}
				} catch (IOException ex) {
					throw new WorkflowException("Cannot check remote signature process state: " + ex.getMessage(), 500, ex);
				}
			}
			// getSignedDocs must not be null here, since its length is read for every outcome.
			map.put("numberofdocs", swisscomRequest.getSignedDocs().length);
			// Outcomes are checked in this order: finished, cancelled, timed out, error message,
			// else PENDING.
			if (swisscomRequest.isFinished()) {
				/*
				 * ok
				 */
				Logger.info("Signature process " + swisscomRequest.getId() + " signing completed.");
				map.put("signaturestate", "OK_FINISHED");
				// verify the signature and prepare output parameters
				List<byte[]> signatures = Stream.of(swisscomRequest.getSignedDocs()).map(SignatureDataSet::getSignature).collect(Collectors.toList());
				// These results carry no separate OCSP responses, so verification gets null.
				final boolean allDocumentsSuccessfullyVerified = verifyAllSignatures(sigTask, signatures, null, context, dbConn);
				if (allDocumentsSuccessfullyVerified) {
					map.put("signaturestate", "SIGNED");
				}
				finished = true;
			} else if (swisscomRequest.isCanceled()) {
				Logger.info("The signature process was canceled.");
				map.put("error", Messages.getMessage(getLanguage(), 56900004));
			} else if (swisscomRequest.isTimedOut()) {
				Logger.info("The signature process has timed out.");
				map.put("error", Messages.getMessage(getLanguage(), 56900005));
			} else if (swisscomRequest.getErrorMessage() != null) {
				Logger.error("An error occured during the remote signature. Cannot finish signature process.");
				map.put("error", Messages.getMessage(getLanguage(), 56900006) + " (" + swisscomRequest.getErrorMessage() + ")");
			} else {
				map.put("signaturestate", "PENDING");
			}
			break;
		case 7:
			SignerSelection cscRequest = sigTask.getSignerSelection();
			if (cscRequest == null) {
				throw new WorkflowException("Cloud signature consortium API request could not be found in remote signature process '"+ sigTask.getSigningId() +"'");
			}
			map.put("sigprocessid", remoteSignatureProcessId);
			map.put("remotesigprocid", sigTask.getRemoteProcessId());
			// An unfinished selection is completed with its stored authorization code, and the
			// same object is read afterwards.
			if (!cscRequest.isFinished()) {
				// try to complete the request at the remote Cloud Signature Consortium API provider
				try {
					CloudSigConsortiumApi.fromProvider(sigProvConfig).completeSigning(cscRequest, cscRequest.getAuthorizationCode());
				} catch (IOException ex) {
					throw new WorkflowException("Could not retrieve the signatures from the remote cloud signature consortium API provider: " + ex.getMessage(), 500, ex);
				}
			}
			map.put("numberofdocs", cscRequest.getSignatureDataSets().length);
			if (cscRequest.isFinished()) {
				/*
				 * ok
				 */
				Logger.info("CSC signature process " + sigTask.getRemoteProcessId() + " signing completed.");
				map.put("signaturestate", "OK_FINISHED");
				// verify the signature and prepare output parameters
				List<byte[]> signatures = Stream.of(cscRequest.getSignatureDataSets()).map(SignatureDataSet::getSignature).collect(Collectors.toList());
				// As in the previous branch, SIGNED replaces OK_FINISHED only when every document
				// verifies.
				final boolean allDocumentsSuccessfullyVerified = verifyAllSignatures(sigTask, signatures, null, context, dbConn);
				if (allDocumentsSuccessfullyVerified) {
					map.put("signaturestate", "SIGNED");
				}
				finished = true;
			} else if (cscRequest.isCanceled()) {
				Logger.error("The cloud signature consortium API signature process was canceled.");
				map.put("error", Messages.getMessage(getLanguage(), 56900004));
			} else if (cscRequest.isTimedOut()) {
				Logger.error("The cloud signature consortium API signature process has timed out.");
				map.put("error", Messages.getMessage(getLanguage(), 56900005));
			} else if (cscRequest.getError() != null) {
				Logger.error("An error occured during the remote cloud signature consortium API signature. Cannot finish signature process.");
				map.put("error", Messages.getMessage(getLanguage(), 56900006) + " (" + cscRequest.getError() + ")");
			} else {
				map.put("signaturestate", "PENDING");
			}
			break;
		default:
			throw new WorkflowException("Cannot check remote signature process because an unknown remote signature provider is configured.", 501);
		}
		// Every answer that reaches this point gets "signatureonpage" set to 0.
		map.put("signatureonpage", 0);

		// mark as finished
		if (finished) {
			// The map is stored after "signatureonpage" is set, so the copy returned by later
			// polls has the same keys.
			sigTask.setParameters(map);
			sigTask.setFinished(false);
			sigTask.setResultMap(null); // clear the result map as it is not needed anymore
			
			// log the finished state
			final String transactionId = sigTask.getRemoteProcessId() == null ? sigTask.getSigningId() : sigTask.getRemoteProcessId();
			// Step 2 rows use the remote process ID, or the signing ID when there is none, for
			// each portfolio reference.
			for (PortfolioRef ref : sigTask.getPortfolioRefs()) {
				WorkflPortfolio workflPortfolio = ref.getPortfolio();
				Integer sigType = ref.resolveType(dbConn);
				WorkflPfStep portfolioStep = ref.getStep();

				// step 2: signature process finished
				logRemoteSignatureUse(transactionId, 2, providerType, sigTask.getHashEntries(), workflPortfolio, portfolioStep, sigType, context, dbConn);
			}
		}
		return map;
	}

	/**
	 * For the signer's first account with this provider type, creates an identified user from the
	 * SignMeProcess data unless one already exists. External sessions search accounts by the
	 * username or identity ID, internal sessions by the signer user ID.
	 */
	private final void createOrUpdateIdentifiedUser(@NotNull SignMeProcess signMeRemoteSigner,
			@NotNull String sigMeUserNameOrSignerIdentityId,
			Long remSigProvTypeId,
			Connection dbConn) throws ServiceException, SQLException, WorkflowException {
		Objects.requireNonNull(signMeRemoteSigner, "createOrUpdateIdentifiedUser: signMeRemoteSigner must not be null");
		Objects.requireNonNull(sigMeUserNameOrSignerIdentityId, "createOrUpdateIdentifiedUser: userNameOrSignerIdentityId must not be null");
		AccountUrlResolver remSigProvAccountDbService = DaoFactory.getDao(AccountUrlResolver.class);
		List<RemSigProvAccnt> accounts = null;
		if (BaseSession.isExternalSession(session)) {
			ExternalSignerSession externalUser = (ExternalSignerSession) session;
			// External sessions without an external user, or whose org anonymizes external users,
			// leave the account list null, so nothing is created.
			if (externalUser.getExternalUser() != null
					&& !ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getSessionOrgId()).checkAnonymizeExternalUser()) {
				// anonymous or anonymized external users are skipped
				accounts = remSigProvAccountDbService.findAccountsByUsername(sigMeUserNameOrSignerIdentityId, remSigProvTypeId, getSessionOrgId(), dbConn);
			}
		} else {
			// An internal session without a signer user has no account to look up.
			if (getSignerUserId() == null)
				return;
			accounts = remSigProvAccountDbService.findAccounts(getSignerUserId(), remSigProvTypeId, getSessionOrgId(), dbConn);
		}
		
		// Only the first account found is used.
		if (CollectionUtil.isNotEmpty(accounts) && accounts.get(0) != null
				&& ServiceLocator.getInstance().getIdentifiedUserService().getForSignMe(accounts.get(0)) == null) {
			ServiceLocator.getInstance().getIdentifiedUserService().createOrUpdateBySignMeData(getSessionOrgId(), sigMeUserNameOrSignerIdentityId, signMeRemoteSigner, accounts.get(0));
		}
	}

	/**
	 * Verifies each returned signature against the entry at the same index and keeps going after a
	 * failed check, so every document gets its signed bytes and file name; the result is true only
	 * if all checks pass. An exception stops the loop and is rethrown with the document name.
	 */
	private final boolean verifyAllSignatures(SigningTask sigTask, List<byte[]> signedDocuments, byte[][] ocspResponses, RequestContext context, Connection dbConn) throws WorkflowException, ServiceException, SQLException {
		final WorkflowConf conf = loadWorkflowConf(sigTask.getOrgIdValue(), context, dbConn);
		boolean allDocumentsSuccessfullyVerified = true;
		final int docCount = signedDocuments.size();
		for (int i = 0; i < docCount; i++) {
			byte[] signedDocument = signedDocuments.get(i);
			HashEntry sigProcDoc = sigTask.getHashEntry(i);
			try {
				final boolean isValidSignature = verifyDocumentSignature(sigProcDoc, signedDocument, ocspResponses, sigProcDoc.getName(), conf, context, dbConn);
				allDocumentsSuccessfullyVerified &= isValidSignature;
			} catch (WorkflowException | ServiceException | SQLException ex) {
				throw new WorkflowException("Cannot verify signature of signature process document '" + sigProcDoc.getName() + "': " + ex.getMessage(), ex);
			}
		}
		return allDocumentsSuccessfullyVerified;
	}

	/**
	 * Rebuilds the signed result from the original: PDFs are prepared again and the signature
	 * inserted, XML gets the signature value and certificate attached, and other formats keep the
	 * returned bytes as a detached signature. The verification service then decides validity.
	 */
	private final boolean verifyDocumentSignature(HashEntry sigProcDoc, byte[] signedDocument, byte[][] ocspResponses, String sigFileName, WorkflowConf conf, RequestContext context, Connection dbConn) throws WorkflowException, ServiceException, SQLException {
		Logger.info("Verify signed document '" + sigFileName + "' with orginal document name '" + sigProcDoc.getName() + "'.");
		byte[] originalDocument = loadDocumentBytes(sigProcDoc, context, dbConn);
		boolean documentHasBeenFilled = false;
		NotificationSettings fileFormat = NotificationSettings.orDefault(sigProcDoc.getNotificationSettings());
		// The format type is detected from the original bytes and used for the signed file name.
		final int formatType = fileFormat.detectSignatureFormatType(originalDocument);
		
		// An encrypted PDF kept from preparation is used even when no original bytes are at hand.
		if ((StringUtils.isNotEmpty(originalDocument) || sigProcDoc.getPdfDocument() != null) && fileFormat.isPdf()) {
			try {
				PdfDocument pdfDoc;
				// The kept instance already went through signDocument during hashing, so it is
				// neither prepared nor compared again.
				if (sigProcDoc.getPdfDocument() != null) {
					pdfDoc = sigProcDoc.getPdfDocument();
				} else {
					pdfDoc = new PdfDocument(originalDocument);
					// The configured length is used when the entry has none.
					Integer sigPageStr = sigProcDoc.getEstimatedSignatureLength();
					int sigPage = sigPageStr != null ? sigPageStr.intValue() : conf.getSignaturePdfEstSigByteLen();
					byte[] preparedPdf;
					try {
						preparedPdf = pdfDoc.signDocument(sigPage, sigProcDoc.getSigningDate(), sigProcDoc.getPdfAnnotations(), sigProcDoc.getFormFields(), sigProcDoc.isFormFieldsReadOnly().booleanValue());
					} catch (IOException ex) {
						throw newException("Cannot parse pdf document for signature insertion after remote signing", ex);
					}

					Digest hasher = sigProcDoc.getDigest();
					if (hasher == null) {
						hasher = new Sha256Digest();
					} else {
						// A fresh instance of the algorithm recorded by setHash is used; without a
						// recorded digest SHA-256 is assumed, matching calculateDocumentHash.
						hasher = DigestRegistry.getInstance(hasher.getAlgorithmName());
					}
					hasher.update(preparedPdf);
					byte[] recalculatedPdfHash = hasher.digest();
					// A mismatch stops verification, because the signature was made over the
					// earlier hash.
					if (!Arrays.equals(recalculatedPdfHash, sigProcDoc.getHash())) {
						Logger.debug("hash for signature : " + HexUtil.toHex(sigProcDoc.getHash()));
						Logger.debug("recalculated       : " + HexUtil.toHex(recalculatedPdfHash));
						throw newException("The re-calculated hash of pdf document '" + sigProcDoc.getName() + "' is different than the hash used for remote signature.");
					}
				}

				// The provider's signature bytes are inserted into the prepared PDF, and the whole
				// PDF becomes the signed result.
				pdfDoc.fillSignature(signedDocument);
				sigProcDoc.setSignedBytes(pdfDoc.getRawData());
				sigProcDoc.setSignatureFileName(createSignedFileName(sigProcDoc.getName(), formatType, sigProcDoc.getDeliverySettings()));
				documentHasBeenFilled = true;
			} catch (ParseException | SignerException ex) {
				throw new WorkflowException("Cannot insert signature in pdf document: " + ex.getMessage(), ex);
			}
		} else if (StringUtils.looksLikeXml(originalDocument, null) && fileFormat.isXml()) {
			XmlElement xmlRoot;
			try {
				Digest hasher = sigProcDoc.getDigest();
				if (hasher == null) {
					hasher = new Sha256Digest();
				} else {
					hasher = DigestRegistry.getInstance(hasher.getAlgorithmName());
				}
				xmlRoot = XmlParser.parseUtf8(originalDocument);
				// The skeleton is rebuilt with the stored signature ID, reference URI, parameters,
				// digest and signing date so its serialized SignedInfo equals the value that was
				// signed.
				DsigSignature dsig = buildXmlSignature(xmlRoot, sigProcDoc.getSignatureId(), sigProcDoc.getReferenceUri(), sigProcDoc.getXmlDsigParams(), hasher, sigProcDoc.getSigningDate());
				byte[] recalculatedSignedInfoHash = dsig.serialize(true);
				final boolean pkcs1v15BySigner = true;
				if (!pkcs1v15BySigner) {
					recalculatedSignedInfoHash = RsaPaddingUtils.encodeDigestInfoFor(recalculatedSignedInfoHash, dsig.getDigest());
				}
				if (!Arrays.equals(recalculatedSignedInfoHash, sigProcDoc.getHash())) {
					Logger.debug("hash in signature: " + HexUtil.toHex(sigProcDoc.getHash()));
					Logger.debug("re-calculated    : " + HexUtil.toHex(recalculatedSignedInfoHash));
					throw newException("The re-calculated hash of xml document is different than the hash used for remote signature.");
				}
				Certificate2 signerCertificate;
				byte[] signedHash;
				try {
					// The returned bytes are read as CMS signed data, taking the first signer's
					// certificate and signature value.
					SignedData signedData = new SignedData(new ByteArrayInputStream(signedDocument));
					signerCertificate = signedData.getSignerCertificate(0);
					signedHash = signedData.getSignatureValue(0);
				} catch (IOException ex) {
					throw new WorkflowException("Cannot extract signed hash or signers cert from signed data: " + ex.getMessage(), ex);
				}
				// Attaching fills the signature node already placed in xmlRoot, so writing xmlRoot
				// gives the signed document.
				dsig.attachSignature(signedHash, signerCertificate, null);
			} catch (Exception ex) {
				throw new WorkflowException("Cannot parse XML document: " + ex.getMessage(), ex);
			}
			// Write errors are only logged, leaving whatever bytes reached bout as the signed
			// result.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bout, StandardCharsets.UTF_8));
				// The declaration names UTF-8 to match the writer's encoding.
				bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				xmlRoot.writeTo(bw);
				bw.close();
			} catch (Exception e) {
				Logger.error(e);
			}

			sigProcDoc.setSignedBytes(bout.toByteArray());
			sigProcDoc.setSignatureFileName(createSignedFileName(sigProcDoc.getName(), formatType, sigProcDoc.getDeliverySettings()));
			documentHasBeenFilled = true;
		} else {
			// For other formats the returned bytes are the signature itself and are stored as they
			// are.
			sigProcDoc.setSignedBytes(signedDocument);
			sigProcDoc.setSignatureFileName(createSignedFileName(sigProcDoc.getName(), formatType, sigProcDoc.getDeliverySettings()));
		}
		UploadedFile sigFile = new UploadedFile(sigProcDoc.getSignedBytes(), sigProcDoc.getSignatureFileName());
		UploadedFile originalDocFile = null;
		// For PDF and XML the signed file already contains the document, so only other formats
		// send the original along.
		if (documentHasBeenFilled == false) {
			originalDocFile = new UploadedFile(originalDocument, sigProcDoc.getName());
		}
		Map<String, Object> verifyResult = runSignatureCheck(sigProcDoc, originalDocFile, sigFile, ocspResponses, false, null, false, null, conf);
		// The verification map must contain a Boolean "sigcheckresult", which is unboxed here.
		final boolean isVerified = (Boolean) verifyResult.get("sigcheckresult");
		Logger.info("Signature of '" + sigFileName + "' with orginal document name '" + sigProcDoc.getName() + "' is valid: " + isVerified);

		return isVerified;
	}

	@Nullable
	protected String getClientHostAddress() {
		// Null when no client address is known.
		return getClientAddress() == null ? null : getClientAddress().getHostAddress();
	}

	@Nullable
	protected String getRemoteSessionId() {
		// External signer sessions are identified in the RemoteSigHstry rows by their email; other
		// sessions give null.
		return session instanceof ExternalSignerSession? ((ExternalSignerSession) session).getEmail() : null;
	}

}
