package welroren.secsignerext;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * This is the portfolio controller for external signing and operations on a portfolio.
 */
public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

	/**
	 * This stores the portfolio states that are accepted before updating the portfolio state.
	 */
	private static final int[] lockStates = new int[] {1, 6};

	/**
	 * This merges the signature documents uploaded into the external signature process into the workflow documents.
	 *
	 * @param processId           The process ID to use for finding the signature process documents.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws WorkflowException  Thrown if the workflow documents cannot be updated with extra signature documents.
	 * @throws SQLException       Thrown if a database problem occurs.
	 * @throws ServiceException   Thrown on any other processing problem that requires an error flag.
	 */
	private void mergeSignatureDocuments(
		String processId, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
		// Every signature process document must name a workflow document; one without an ID aborts
		// the whole merge.
		final List<HashEntry> processDocs = RemoteSigProcessBase.getSignatureProcess(session, processId).getHashEntries();
		final SignatureVerifier verifier = new SignatureVerifier(requestContext, getDbSession());
		final DocumentDao ddao = new DocumentDao(requestContext, getDbSession());
		final Map<Long, HashEntry> workflDocSigProcDocMap = new HashMap<>();
		for (HashEntry processDoc : processDocs) {
			final Long workflDocId = processDoc.getWorkflDocumentId();
			if (null == workflDocId) {
				throw createServiceException("Could not map SignatureProcessDocument to WorkflDocument as signature process document ID is null");
			}
			workflDocSigProcDocMap.put(workflDocId, processDoc);
			final WorkflDocument doc = new WorkflDocument();
			doc.setWorkflDocumentId(workflDocId);
			final List<WorkflDocument> found = ddao.findDocuments(doc, connection);
			// Exactly one workflow document must match the ID; none or several abort the merge.
			if (1 != found.size()) {
				throw createServiceException("Found " + found.size() + " workflow documents with ID '" + workflDocId
					+ "' instead of 1.");
			}
			WorkflDocument existingDoc = found.get(0);
			// Read before the update: a non-null value is the previous storage file path, deleted
			// once the new signature is saved.
			String existingStorePath = existingDoc.getSignatureHash();

			final WorkflDocument condition = new WorkflDocument();
			condition.setWorkflDocumentId(workflDocId);

			final WorkflDocument updateDoc = new WorkflDocument();
			byte[] mergedSigBytes;
			byte[] newSigBytes = processDoc.getSignatureBytes();
			// Bytes that are neither a PDF nor carry a signature marker are treated as a detached
			// signature and merged with the stored one; if nothing is stored yet, the new bytes
			// are used alone.
			if (!FormatUtil.isPdf(newSigBytes) && !FormatUtil.hasSignatureMarker(newSigBytes, null)) {
				try {
					final WorkflDocument workflDoc = ddao.findById(workflDocId, connection);

					if (workflDoc.getSignatureData() == null && workflDoc.getSignatureHash() == null) {
						mergedSigBytes = processDoc.getSignatureBytes();
					} else {
						byte[] pdf;
						byte[] existingSigBytes;
						try {
							// Integer.MAX_VALUE lets both reads load the full content without a
							// size cap.
							pdf = DocumentDao.readContent(workflDoc, Integer.MAX_VALUE);
							existingSigBytes = DocumentDao.readSignature(workflDoc, Integer.MAX_VALUE);
						} catch (Exception e) {
							throw new ServiceException("Could not read the workflow document or signature with ID " + workflDoc.getWorkflDocumentId()
								+ " from " + existingStorePath + " to merge it with the new signature: " + e.getMessage()
								, e);
						}
						BinaryPayloadResponse response = verifier.mergeSignatures(
							pdf, new byte[][] { existingSigBytes, processDoc.getSignatureBytes() });
						logBinaryResponse(response);
						mergedSigBytes = response.getPayload();
					}
					updateDoc.setSignatureName(processDoc.getSignatureName());
				} catch (Exception e) {
					throw wrapServiceException("Cannot get workflow document with ID '" + workflDocId +"' from database", e);
				}
			} else {
				// PDFs and marked signatures replace the stored signature without merging.
				mergedSigBytes = newSigBytes;
				updateDoc.setSignatureName(processDoc.getSignatureName());
			}

			updateDoc.setSignatureSize(Long.valueOf(mergedSigBytes.length));

			final StorageFile fileToWriteSignatures = (StorageFile) StorageManager.getInstance().getCurrentFile();
			File tempStorageFile;
			// With a current storage file the signature is written there and its path stored;
			// otherwise the bytes go into the database. Each branch marks the field of the other
			// storage location.
			if (null != fileToWriteSignatures) {
				try {
					tempStorageFile = fileToWriteSignatures.getFile();
					Logger.info("Writing the (merged) signature to the storage file " + tempStorageFile + '.');
					BytesFileDumper.write(tempStorageFile, mergedSigBytes);
				} catch (Exception e) {
					throw new ServiceException("Could not write the signature from the signature process in workflow document " + workflDocId
						+ " to a storage file: " + e.getMessage(), e);
				}
				updateDoc.setDocStoredFileName(tempStorageFile.getAbsolutePath());
				updateDoc.markFields(new String[] {"signature"});
			} else {
				Logger.info("Writing the (merged) signature to the database.");
				updateDoc.setSignature(mergedSigBytes);
				updateDoc.markFields(new String[] {"sigStoredFileName"});
			}

			if (connection instanceof PooledConnection) {
				((PooledConnection) connection).discard();
			}

			try {
				final long updated = ddao.updateDocument(updateDoc, condition, connection);
				// Exactly one row must change.
				if (1 != updated) {
					throw createServiceException(
						"Could not copy SignatureProcessDocument to WorkflDocument. " + updated + " documents have been updated in database.");
				}
			} catch (ValidationException e) {
				throw wrapServiceException("Cannot update workflow document with ID '" + condition.getWorkflDocumentId() + "'", e);
			}
			// The old file is deleted only after the update succeeded, so a failed update keeps
			// the previous signature in place.
			if (null != existingStorePath) {
				Logger.info("Deleting the signature storage file after a new signature was created " + existingStorePath);
				new File(existingStorePath).delete();
			}
		}
	}

	/**
	 * Matches each uploaded file or Base64 signature to a portfolio document, checks its signature
	 * level, optionally timestamps it, and either queues it as a revision for approval or stores
	 * it and advances the step. Any unmatched or failing item aborts the whole call.
	 */
	private void verifyExternalSignatures(
			Long portfolioId, RequestContext requestContext, Connection connection)
		throws WorkflowException, SQLException, ServiceException {
		// Map the uploaded files, from SecSigner hopefully, to the documents of the doc workflow

		HttpRequest3 request = getRequest();
		// A text value under sig_file means the field was sent without a file part; the request is
		// rejected with 400 before any Base64 signatures are read.
		if (request.getParameterObject("sig_file") instanceof String) {
			throw new WorkflowException("No documents are uploaded to verify the externally signed documents.", 400);
		}
		List<UploadedFile> signatures = request.getFileList("sig_file", false);
		// Base64 signatures are read from Signature.0, Signature.1, ... until the first missing
		// index; for index 0 a bare Signature parameter is also accepted. With Signature.0 and
		// Signature.1 present, sigNo ends at 2. sigNo counts only these, not uploaded files, and
		// later decides verification and revision.
		int sigNo = 0;
		while (true) {
			String signatureParameter = request.getParameter("Signature." + sigNo);
			if (0 == sigNo && (null == signatureParameter)) {
				signatureParameter = request.getParameter("Signature");
			}
			if (null == signatureParameter) {
				break;
			}
			byte[] signature = Base64Codec.decode(signatureParameter);
			// The name stays null here and is later taken from the matched workflow document.
			String fileName = null;
			Logger.debug("Received a signature having " + signature.length + " bytes length from SecSigner.");
			if (null == signatures) {
				signatures = new ArrayList<>();
			}
			signatures.add(new UploadedFile(signature, fileName));
			sigNo++;
		}
		if (CollectionUtils.isEmpty(signatures)) {
			throw new WorkflowException("No documents are uploaded to verify the externally signed documents.", 400);
		}

		Long userId = getSessionUserId();
		// Only an ExternalSignerSession may proceed without a session user ID; the user ID is
		// later the owner of stored certificates.
		if (null == userId && !(session instanceof ExternalSignerSession)) {
			throw createServiceException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}

		WorkflPortfolio portfolio = findPortfolio(portfolioId);

		// The portfolio must be in one of lockStates and is set to state 7 before any document is
		// touched.
		ServiceRegistry.getInstance().getPortfolioStateService().updateStates(portfolio, lockStates, new int[] {7});

		final boolean withContent = true;
		final DocumentDao ddao = new DocumentDao(requestContext, getDbSession());
		List<WorkflDocument> docs = ddao.findByPortfolio(portfolioId, withContent, connection);
		if (CollectionUtils.isEmpty(docs)) {
			throw new WorkflowException("Cannot verify externally signed documents."
					+ " Portfolio with ID '" + portfolioId + "' does not contain any documents to verify against."
					, 500);
		}

		final WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), requestContext, connection);
		// Worked values: sigNo 0 gives verifySignature false and saveAsRevision true regardless of
		// configuration; sigNo 2 with revisions disabled gives saveAsRevision false, so signatures
		// are stored directly and the step advances.
		boolean saveAsRevision = 0 < sigNo;
		final boolean verifySignature = (sigNo > 0) && workflowConf.isVerifyExternalSignatures();
		saveAsRevision = (!saveAsRevision) || (saveAsRevision && workflowConf.isRevisionOfExternalSignatures());

		// A createtsp setting, when present, overrides the workflow configuration; any value other
		// than "true", ignoring case, turns timestamps off.
		String tspConfig = readSetting(new String[] {"createtsp"});
		boolean createTimestamps = BooleanUtil.toBoolean(workflowConf.getCreateTimestamps());
		if (null != tspConfig) {
			createTimestamps = Boolean.parseBoolean(tspConfig);
		}

		final WorkflPfStep currentStep = findStep(portfolio.getWorkflPfStepId());
		final int signatureLevelRequested = new ActionTypeDao(requestContext, null)
				.findId(currentStep.getActionTypeId(), connection).intValue();

		final List<WorkflRevsnDoc> revisionDocs = new ArrayList<>(docs.size());
		final SignatureVerifier verifier = new SignatureVerifier(requestContext, getDbSession());
		// Keyed by certificate serial number, so the same signer certificate from several files is
		// kept once.
		final Map<String, CertificateCheckResult> certificateVerificationResults = new HashMap<>();
		for (UploadedFile uploadedFile : signatures) {
			File storageFile;
			byte[] signature;
			// For files on disk the path is kept so timestamped bytes can be written back and the
			// stored record can reference the file instead of holding the bytes.
			if (uploadedFile instanceof LocalUploadedFile) {
				storageFile = ((LocalUploadedFile) uploadedFile).getFile();
				try {
					signature = FileUtils.readBytes(storageFile);
				} catch (Exception e) {
					throw wrapServiceException("Could not read the externally signed document from " + storageFile, e);
				}
			} else {
				signature = uploadedFile.getContent();
				storageFile = null;
			}
			// Type 3 marks a PDF, 4 a signature with marker, 0 anything else; the value drives the
			// generated file name and the timestamp data set.
			int signatureType = 0;
			if (FormatUtil.isPdf(signature)) {
				signatureType = 3;
			} else if (FormatUtil.hasSignatureMarker(signature, null)) {
				signatureType = 4;
			}

			Long foundDocumentId = null;
			String foundDocumentName = null;
			// The first PDF document for which ByteArrays.areEqual holds is taken; withContent is
			// always true, so the bytes come from the list loaded above.
			for (WorkflDocument workflDocument : docs) {
				byte[] docBytes;
				if (withContent) {
					docBytes = workflDocument.getContentBytes();
				} else {
					docBytes = readDocumentBytes(workflDocument, requestContext);
				}

				if (FormatUtil.isPdf(docBytes) && ByteArrays.areEqual(signature, docBytes)) {
					foundDocumentId = workflDocument.getWorkflDocumentId();
					foundDocumentName = workflDocument.getDocumentName();
					if (null == uploadedFile.getFileName()) {
						uploadedFile.setFileName(workflDocument.getDocumentName());
					}
					break;
				}

			}
			if (foundDocumentId == null) {
				throw new WorkflowException("The uploaded document does not match any document from the workflow.");
			}

			// Throws on unparsable PDFs and unverifiable signatures; false only means the level is
			// too low.
			boolean signatureLevelValid = checkSignatureNiveau(foundDocumentId, docs, signature, signatureLevelRequested, certificateVerificationResults, verifySignature, connection, requestContext);
			if (!signatureLevelValid) {
				// The message names the strongest requirement, checking seal before qualified and
				// falling back to advanced.
				String requestedAction = "an advanced signature";
				if (ActionCodeUtil.isDigitalSeal(signatureLevelRequested)) {
					requestedAction = "a digital seal";
				} else if (ActionCodeUtil.isQualified(signatureLevelRequested)) {
					requestedAction = "a qualified signature";
				}

				throw new WorkflowException("The uploaded signature niveau does not match the requested signature niveau: " + requestedAction + '.');
			}


			if (createTimestamps) {
				SignatureDataSet signatureDataSet = new SignatureDataSet(uploadedFile.getContent(), connection);
				signatureDataSet.setSignatureType(signatureType);
				signatureDataSet.setData(signature);

				SignedDocumentResponse response = verifier.applyTimestamp(new SignatureDataSet[] {signatureDataSet});
				// A null response is accepted and the data set's signed data is used; only a
				// non-zero status aborts.
				if (null != response) {
					if (0 != response.getStatusCode()) {
						throw createServiceException(response.getStatusMsg());
					}
				}
				signature = signatureDataSet.getSignedData();
				// Keeps the file behind the stored path consistent with the timestamped bytes.
				if (null != storageFile) {
					try {
						BytesFileDumper.write(storageFile, signature);
					} catch (Exception e) {
						throw wrapServiceException(
							"Could not write the timestamp to the externally signed document from " + storageFile, e);
					}
				}
			}

			if (saveAsRevision) {
				String documentName = uploadedFile.getFileName();
				if (FormatUtil.isBlank(documentName)) {
					documentName = foundDocumentName;
				}
				String fileName = createFilledFileName(documentName, signatureType, DeliverySettings.AUTO);
				WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
				revisionDoc.setPortfolioId(portfolio.getId());
				revisionDoc.setTransactionId(portfolio.getTransactionId());
				revisionDoc.setWorkflPfStepId(currentStep.getId());
				revisionDoc.setToBeVerified(Boolean.TRUE);
				revisionDoc.setSortOrder(Integer.valueOf(10));
				revisionDoc.setDocumentName(documentName);
				revisionDoc.setOrigDocName(documentName);
				revisionDoc.setDocumentSize(Long.valueOf(uploadedFile.getLength()));

				// PDFs, recognised by content or file extension, become the revision's signature;
				// anything else its document. Exactly one of bytes or stored path is set,
				// depending on whether a local file exists.
				if (FormatUtil.isPdf(signature) || FileNameUtils.hasPdfExtension(uploadedFile.getFileName())) {
					revisionDoc.setSignature(storageFile == null ? signature : null);
					revisionDoc.setSigStoredFileName(storageFile == null ? null : storageFile.getAbsolutePath());
					revisionDoc.setSignatureName(fileName);
					revisionDoc.setSignatureSize(Long.valueOf(uploadedFile.getLength()));
				} else {
					revisionDoc.setDocument(storageFile == null ? signature : null);
					revisionDoc.setDocStoredFileName(storageFile == null ? null : storageFile.getAbsolutePath());
					revisionDoc.setDocumentSize(Long.valueOf(signature.length));
				}
				revisionDoc.setWorkflDocumentId(foundDocumentId);
				revisionDocs.add(revisionDoc);
			} else {
				String documentName = uploadedFile.getFileName();
				if (FormatUtil.isBlank(documentName)) {
					documentName = foundDocumentName;
				}
				documentName = createFilledFileName(documentName, signatureType, DeliverySettings.AUTO);
				try {
					storeExternalSignature(foundDocumentId, documentName, signature, ddao, connection);
				} catch (Exception e) {
					throw wrapServiceException(
						"Could not write the external signature in workflow document " + foundDocumentId + " to a storage file", e);
				}
			}
			// When the niveau check is not deferred and verifySignature is set,
			// verifySignerCertificates has already filled the map, so this block only runs when
			// the check is deferred to approval. Once a certificate is recorded, later files are
			// not verified here.
			if (certificateVerificationResults.isEmpty() && verifySignature) {
				final boolean withChainCheck = true;
				ResVerifySignature verificationResult = verifySignature(
					null, signature, withChainCheck, requestContext, connection);
				if (0 == verificationResult.getStatusCode()) {
					Logger.info("Verified externally signed document with status: " + verificationResult.getStatusCode()
						+ " (" + verificationResult.getStatusMsg() + ")");
					Logger.info("Document was signed by SecSigner. Extract the signing certificate and store in " +
						"user profiles.");
					DocumentSigCheckResult[] res = verificationResult.getDocumentSigCheckResult();
					if (null != res && 0 < res.length) {
						// Only the first signer certificate of the first document result is kept.
						CertificateCheckResult[] ccr = res[0].getSignerCertCheckResults();
						if (null != ccr && 0 < ccr.length) {
							certificateVerificationResults.put(ccr[0].getSerialNumber(), ccr[0]);
						}
					}
				} else {
					throw new WorkflowException(
						"Could not verify externally signed uploaded signature: " + verificationResult.getStatusMsg()
						, 400);
				}
			}
		}

		if (!certificateVerificationResults.isEmpty()) {
			// Certificates are saved only for non-external sessions, since external sessions may
			// have no user ID.
			if (session instanceof ExternalSignerSession) {
				Logger.info("Cannnot save signing certificate for external user.");
			} else {
				final UserCertificateDao ucDao = new UserCertificateDao(requestContext, getDbSession());
				final UserCrtBelongsToDao ucbDao = new UserCrtBelongsToDao(requestContext, getDbSession());
				for (CertificateCheckResult ccr : certificateVerificationResults.values()) {
					if (null == ccr.getCertificate()) {
						Logger.error("Signature verification did not return certificate." +
							" Cannot store certificate as user certificate.");
						continue;
					}
					UserCertificate userCertificate = new UserCertificate();
					userCertificate.setCertificate(ccr.getCertificate());
					userCertificate.setCertificateTypeId(1L);
					userCertificate.setUserCertSourceId(2L);

					// The certificate hash is both the user certificate's primary key and the key
					// of the organisation link below.
					final Long hash = CertificateHashes.calculate(userCertificate);
					final UserCertificate pk = new UserCertificate();
					pk.setId(hash);

					// A new certificate is inserted for the current user and skips the
					// organisation link via continue; an existing one is updated and then linked
					// to the organisation if no link exists yet.
					if (ucDao.count(pk, connection) < 1) {
						userCertificate.setUserIdId(userId);
						final boolean storeCertificates =
							RequestContext.getCurrent().getUserSettings().isStoreCertificates();
						try {
							ucDao.insert(userCertificate, storeCertificates, connection);
							// a newly inserted certificate needs no separate assignment
							continue;
						} catch (ValidationException e) {
							throw wrapServiceException("Cannot insert certificate for user", e);
						}
					} else {
						try {
							ucDao.update(userCertificate, pk, connection);
						} catch (ValidationException e) {
							throw wrapServiceException("Cannot update user certificate", e);
						}
					}

					UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
					userCrtBelongsTo.setHashCertificate(hash);
					userCrtBelongsTo.setOrgId(getOrgId());
					if (ucbDao.count(userCrtBelongsTo, connection) < 1) {
						userCrtBelongsTo.setUserIdId(userId);
						userCrtBelongsTo.setInformCount(0L);
						 try {
							 ucbDao.insert(userCrtBelongsTo, connection);
						 } catch (ValidationException e) {
							 throw wrapServiceException("Cannot assign certificate to user", e);
						 }
					}
				}
			}
		}
		// revisionDocs is never empty when saveAsRevision is true, since every file either throws
		// or adds one. This path records an approval and history entry 10 and leaves the step in
		// place.
		if (saveAsRevision && CollectionUtils.isNotEmpty(revisionDocs)) {
			final RevisionDocumentDao rdDao = new RevisionDocumentDao(requestContext, getDbSession());
			try {
				rdDao.insert(revisionDocs, connection);
			} catch (ValidationException e) {
				throw wrapServiceException("Cannot insert document for revision/verification of externally signed document", e);
			}

			WorkflPfApproval approval = new WorkflPfApproval();
			approval.setPortfolioId(portfolio.getId());
			approval.setWorkflPfStepId(currentStep.getId());
			approval.setSortOrder(Long.valueOf(1L));

			ApprovalDao aDao = new ApprovalDao(requestContext, getDbSession());
			try {
				aDao.insert(approval, connection);
			} catch (ValidationException e) {
				throw wrapServiceException("Cannot insert workflow approval for revision/verification of externally signed document", e);
			}
			ServiceRegistry.getInstance().getApprovalService().addApproval(portfolio, approval);

			HistoryEntry historyEntry = HistoryEntry.create(portfolio, 10);
			ServiceRegistry.getInstance().getHistoryService().addEntry(portfolio, currentStep.getId(), historyEntry);
			createWorkflowHistory(portfolio, currentStep, historyEntry);
		} else {
			final StepTransition transition = StepTransition.create(portfolio, currentStep, workflowAction);
			moveToNextSteps(transition, (Integer) null, requestContext, connection);
		}
	}

	/**
	 * Always true when the niveau check is deferred to approval; no certificate is recorded in the
	 * map then.
	 */
	private boolean checkSignatureNiveau(@NotNull Long documentId, @NotNull List<WorkflDocument> documents, byte[] signature, int signatureLevelRequested, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws SQLException, WorkflowException, ServiceException {
		Objects.requireNonNull(documentId, "Given document ID must not be null.");
		Objects.requireNonNull(documents, "Given document list must not be null.");

		boolean isSigCorrect = true;
		final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);
		if (conf.isNiveauCheckAtApproval()) {
			Logger.warn("Signature niveau check will be performed at approval.");
		} else {
			WorkflDocument workflDocument = documents.stream()
					.filter(document -> documentId.equals(document.getWorkflDocumentId()))
					.findFirst()
					.orElseThrow(() -> new WorkflowException("Given document list does not contain document with ID: " + documentId));
			// Only PDF uploads can be checked for their level here; a detached signature aborts.
			if (!FormatUtil.isPdf(signature)) {
				throw new WorkflowException("Uploaded document is not a PDF document.");
			} else {
				// The baseline is the stored signed PDF if present, otherwise the original
				// content; its signature count tells how many signatures in the upload already
				// existed.
				byte[] pdfDocument = workflDocument.getSignatureData() == null
						? workflDocument.getContentBytes()
						: workflDocument.getSignatureData();
				try {
					PdfDocument pdfDocument1 = new PdfDocument(pdfDocument);
					if (!hasRequiredSignatureLevel(signature, signatureLevelRequested, pdfDocument1.getSignatureCount(), certificateVerificationResults, verifySignature, connection, requestContext)) {
						isSigCorrect = false;
					}
				} catch (SignerException | ParseException e) {
					throw new WorkflowException("Could not parse PDF document: " + e.getMessage(), e);
				}
			}
		}

		return isSigCorrect;
	}

	/**
	 * wrappedDocumentsIndex is the number of signatures present before this upload. Certificates
	 * are sorted by signing time and only those from that index on count as new. Example: a
	 * baseline with 2 signatures and an upload with 3 certificates checks only index 2. If the
	 * upload adds none, every flag stays false and any seal, qualified or advanced requirement
	 * fails.
	 */
	private boolean hasRequiredSignatureLevel(byte[] signature, int signatureLevelRequested, int wrappedDocumentsIndex, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws WorkflowException {
		boolean advancedSignature = false;
		boolean qualifiedSignature = false;
		boolean digitalSeal = false;

		CertificateCheckResult[] ccrArray = verifySignerCertificates(signature, certificateVerificationResults, verifySignature, connection, requestContext);

		final Comparator<CertificateCheckResult> cmp = Comparator.comparing(CertificateCheckResult::getSigningTime);
		// Sorts the verification result's array in place; a null signing time makes the comparator
		// throw.
		Arrays.sort(ccrArray, cmp);

		for (int i = wrappedDocumentsIndex; i < ccrArray.length; i++) {
			final CertificateCheckResult ccr = ccrArray[i];
			if (null == ccr) {
				throw new WorkflowException("Could not retrieve certificate from uploaded signature.");
			}
			advancedSignature = true;
			qualifiedSignature = qualifiedSignature || ccr.isQualified();
			digitalSeal = digitalSeal || ccr.isSeal();
		}

		// Requirements are checked seal, qualified, advanced; the first unmet one decides.
		if (ActionCodeUtil.isDigitalSeal(signatureLevelRequested) && !digitalSeal) {
			Logger.warn("Uploaded document does not contain a digital seal, but a digital seal was required.");
			return false;
		}

		if (ActionCodeUtil.isQualified(signatureLevelRequested) && !qualifiedSignature) {
			Logger.warn("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
			return false;
		}

		if (ActionCodeUtil.isAdvanced(signatureLevelRequested) && !advancedSignature) {
			Logger.warn("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
			return false;
		}

		return true;
	}

	/**
	 * Returns the signer certificate results of the first document result, never null or empty. A
	 * failed status gives 400; an invalid signature throws without a status code.
	 */
	@NotNull
	private CertificateCheckResult[] verifySignerCertificates(byte[] signature, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws WorkflowException {
		if (signature.length == 0) {
			throw new WorkflowException("Given document must not be empty.", 400);
		}

		ResVerifySignature verificationResult = verifySignature(
				null, signature, true, requestContext, connection);

		if (0 != verificationResult.getStatusCode()) {
			throw new WorkflowException(
					"Could not verify signature: " + verificationResult.getStatusMsg(), 400);
		}

		if (!verificationResult.getValid()) {
			throw new WorkflowException("At least one signature in the given document is not valid.");
		}

		DocumentSigCheckResult[] res = verificationResult.getDocumentSigCheckResult();
		if (null == res || 0 == res.length) {
			throw new WorkflowException("Could not retrieve signer from given signature.");
		}

		CertificateCheckResult[] ccrArray = res[0].getSignerCertCheckResults();
		if (ccrArray == null || ccrArray.length == 0) {
			throw new WorkflowException("Could not retrieve certificate from given signature.");
		}

		// Only the first signer certificate is recorded for later assignment to the user.
		if(verifySignature) {
			Logger.warn("Document was signed by SecSigner. Assigning certificates to user.");
			certificateVerificationResults.put(ccrArray[0].getSerialNumber(), ccrArray[0]);
		}

		return ccrArray;
	}

	/**
	 * This approves a workflow by a user into the external signature process.
	 *
	 * @param portfolioId         The ID of the portfolio to approve.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws ServiceException   Thrown when an exception occured during updating the workflow.
	 * @throws SQLException       Thrown if a database problem occured.
	 * @throws WorkflowException  Thrown if an exception occured during updating the workflow.
	 */
	private void approveWorkflow(Long portfolioId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
		// The action is processed and history entry 15 written before the step transition;
		// revision entries are removed only after the move.
		recordRestCall(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
		final WorkflPortfolio portfolio = findPortfolio(portfolioId);

		ServiceRegistry.getInstance().getPortfolioStateService().updateStates(portfolio, lockStates, null);

		final WorkflPfStep step = findStep(portfolio.getWorkflPfStepId());
		processWorkflowAction(portfolio, (WorkflowStep) step, requestContext, connection);
		final HistoryEntry historyEntry = HistoryEntry.create(portfolio, 15);
		ServiceRegistry.getInstance().getHistoryService().addEntry(portfolio, step.getId(), historyEntry);
		createWorkflowHistory(portfolio, step, historyEntry);
		moveToNextSteps(StepTransition.create(portfolio, step, workflowAction), (Integer) null, requestContext, connection);
		deleteRevisionEntries(portfolio, (WorkflowStep) step, requestContext, connection);
	}

	/**
	 * This saves a workflow record on denying an approval.
	 *
	 * @param portfolioId         The ID of the portfolio whose approval is denied.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws SQLException       Thrown when a database exception occured.
	 * @throws WorkflowException  Thrown when an exception occured during updating the workflow.
	 * @throws ServiceException   Thrown when an exception occured during updating the workflow.
	 */
	private void saveWorkflowRecord(Long portfolioId, RequestContext requestContext, Connection connection) throws SQLException, WorkflowException, ServiceException {
		// Denial writes history entry 16 and informs the step's signers but does not move the
		// portfolio to another step; revision entries are removed last.
		recordRestCall(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
		final WorkflPortfolio portfolio = findPortfolio(portfolioId);

		ServiceRegistry.getInstance().getPortfolioStateService().updateStates(portfolio, lockStates, null);

		final WorkflPfStep step = findStep(portfolio.getWorkflPfStepId());
		final HistoryEntry historyEntry = HistoryEntry.create(portfolio, 16, null);

		ServiceRegistry.getInstance().getHistoryService().addEntry(portfolio, step.getId(), historyEntry);
		createWorkflowHistory(portfolio, step, historyEntry);
		informStepSigners(portfolio, step, false, requestContext, connection);

		deleteRevisionEntries(portfolio, (WorkflowStep) step, requestContext, connection);
	}

}
