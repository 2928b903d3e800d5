package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

	private static final int[] ACTION_TYPES = {2, 6};

	/**
	 * No seal request means no licence check. A remote seal needs the provider, and a local seal
	 * uses the request's own seal unit. Licence and configuration failures all surface as 400.
	 */
	private final void checkSealLicenceCounter(@Nullable SealRequest workflowSealRequest,
	                                           @Nullable RemoteSigProv workflowRemoteSigProv, int actionCode,
	                                           @NotNull Connection connection) throws WorkflowException, ServiceException,
			SQLException {
		Objects.requireNonNull(connection, "Cannot check seal licence counter. Database connection is null.");
		if(workflowSealRequest == null) {
			return;
		}
		try {
			SoftSignUnit softSignUnit;
			if(workflowSealRequest.getRemoteSealId() != null) {
				Objects.requireNonNull(workflowRemoteSigProv,
						"Cannot check remote seal licence counter. Remote signature provider is null.");
				softSignUnit = ServiceLocator.getInstance().getRemoteSealUnitService().getSoftSignUnit(workflowRemoteSigProv);
			}
			else {
				softSignUnit = ServiceLocator.getInstance().getLocalSealUnitService()
						.getSoftSignUnit(workflowSealRequest, workflowSealRequest.getSealUnitId());
			}
			SealEvent sealEvent = SealEvent.create(workflowSealRequest, softSignUnit, connection);
			LicenceCounters.getInstance().countSeal(sealEvent, actionCode, connection);
		}
		catch (ContingencyException ex) {
			throw new WorkflowException(buildLicenceErrorMessage(ex.getReason(), ex.getDetail()), 400, ex);
		}
		catch (LicenceExhaustedException ex) {
			throw new WorkflowException(
					"Licence is exhausted for the " + (workflowSealRequest.getRemoteSealId() != null ? "remote" : "local") +
					" seal type. Please contact the support to increase your licence limits", 400, ex);
		}
		catch (ConfigException ex) {
			throw new WorkflowException("Could not check the seal licence counter: " + ex.getMessage(), 400,
					ex);
		}
	}

	/**
	 * Creates simple signatures on the documents of the portfolio and stores the signed documents.
	 *
	 * @param portfolio The workflow portfolio entry.
	 * @param step The current workflow step, may be null.
	 * @param signatureLocationMode The signature location mode for the simple signatures.
	 * @param workflowDocumentPatterns The workflow document patterns.
	 * @param context The request context.
	 * @param connection Database connection.
	 */
	protected Map<String, Object> createSimpleSignatures(
			@NotNull WorkflPortfolio portfolio,
			WorkflPfStep step,
			int signatureLocationMode,
			Map<String, Object> workflowDocumentPatterns,
			RequestContext context,
			Connection connection)
			throws ServiceException, WorkflowException, SQLException {

		Objects.requireNonNull(portfolio, "Cannot create simple signature on portfolio. Portfolio is null.");
		Logger.info("Create simple signatures on documents in portfolio with ID '" + portfolio.getId()
				+ "' for user with userIdId '" + getUserIdValue() + "'");

		Long userId = getUserIdValue();
		Long workflowId = getWorkflowId();
		boolean externalSignerSignature = false;
		IdProfile idProfile;
		if(currentUser instanceof ExternalSignerSession) {
			idProfile = IdProfileUpdater.createIdProfile(((ExternalSignerSession) currentUser).getUserMetaData());
			externalSignerSignature = true;
		}
		else {
			idProfile = loadIdProfile(currentUser.getUserId(), true, context, connection);
		}
		DocumentDao documentDao = new DocumentDao(context, getDaoContext());
		List<WorkflDocument> workflDocuments = documentDao.getDocuments(portfolio.getId(), true, connection);
		if(workflDocuments.isEmpty()) {
			throw new WorkflowException(
					"Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
							+ "' does not contain any documents."
					, 500);
		}
		Long workflowStepId = step == null ? null : step.getId();
		int signatureActionCode = ActionCodeUtil.getSimpleSignatureActionCode(signatureLocationMode);
		if(currentUser instanceof ExternalSignerSession) {
			// external signers use action codes offset by 1000
			signatureActionCode += 1000;
		}
		WorkflowContext workflowContext = createWorkflowContext(portfolio, workflowDocumentPatterns);
		SigAnnotation signatureAnnotation = createSigAnnotation(signatureActionCode, workflowContext);
		SigAnnotation qrCodeAnnotation = createSigAnnotation(6, workflowContext);
		List<SignableDocument> filteredFiles = ArchiveDownloader.filterDocumentsToSign(workflDocuments, portfolio, workflowStepId,
				true, true, context, connection);
		// An empty selection is an error only inside a step. Without a step the method goes on and
		// returns SIGNED with nothing signed.
		if(filteredFiles.isEmpty() && step != null) {
			throw new WorkflowException(
					"Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
							+ step.getId() + "' as no document shall be signed."
					, 500);
		}
		// The step assignment narrows the list after the emptiness check above, so the loop and
		// the history entries may cover zero documents here.
		if(portfolio.getStepDocumentAssignment() != null && step != null) {
			List<Long> workflowDocumentIdsToSign = ServiceLocator.getInstance().getStepDocumentService()
					.getDocumentIdsToSign(step.getId());
			filteredFiles = filteredFiles.stream() //
					.filter(file -> workflowDocumentIdsToSign.contains(file.getId())) //
					.collect(Collectors.toList());
		}
		Logger.info("Create simple signatures for " + filteredFiles.size() + " documents and total size of "
				+ formatTotalSize(filteredFiles) + ".");
		checkNotAlreadySigned(portfolio, step, filteredFiles, signatureLocationMode, context, connection);
		// Computed once, before the loop, from the size of the filtered list. Non-PDF files
		// skipped inside the loop are still part of that size.
		final Long numberOfNewSignatures = getNumberOfNewSignatures(
				portfolio, signatureLocationMode, filteredFiles.size(), connection);
		this.processedCount = 0;
		this.totalCount = filteredFiles.size();
		final Date date = new Date();
		WorkflowConf workflowConf = loadWorkflowConf(getWorkflowId(), context, connection);
		// Revocation data is only embedded for external signer sessions, and only when the
		// workflow configuration enables it.
		boolean revocationDataInclusion = externalSignerSignature && BooleanUtil.isTrue(workflowConf.getIncludeRevocationData());
		String contactInfo = MapUtil.getValue(workflowDocumentPatterns, new String[]{"username"});
		FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
		for(SignableDocument file : filteredFiles) {
			Logger.debug("Add document with ID '" + file.getWorkflowDocumentId()
					+ "' in portfolio with ID '" + portfolio.getId() + "' to be signed.");
			byte[] fileContent = file.getContent();
			if(!StringUtils.isPdf(fileContent)) {
				Logger.error("Cannot create simple signature for document with ID '" + file.getWorkflowDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' as document is not a PDF document.");
				continue;
			}
			this.currentDocumentName = file.getFileName();
			// The counter rises before the cancel check. A cancel stops the loop with 422, but
			// documents written in earlier iterations have already been updated on this
			// connection.
			this.processedCount++;
			if(this.cancelled) {
				throw new WorkflowException("The simple signature creation of " + this.totalCount + " document was canceled.", 422);
			}
			List<PDFAnnotationDataItem> annotationDataItems = getAnnotationDataItems(
					portfolio, step, file.getWorkflowDocumentId(), true, workflowDocumentPatterns, context, connection);
			// The "username" pattern becomes the contact info only when the profile has no display
			// string.
			if(idProfile.getDisplayString().isEmpty()) {
				for(PDFAnnotationDataItem annotationDataItem : annotationDataItems) {
					annotationDataItem.setPdfSigContactInfo(contactInfo);
				}
			}
			List<PDFAnnotationDataItem> sigAnnotations = new ArrayList<>(annotationDataItems.size());
			for(PDFAnnotationDataItem annotationItem : annotationDataItems) {
				PDFAnnotationDataItem sigAnnotation = prepareAnnotation(annotationItem, signatureAnnotation, qrCodeAnnotation,
						idProfile, revocationDataInclusion, workflowDocumentPatterns, portfolio.getId(), context, connection);
				// A QR code annotation only gets its extra annotation inside a step.
				// addQrCodeAnnotation may add to the list before sigAnnotation itself is appended.
				if(PDFAnnotationDataItemType.QR_CODE.equalsValue(annotationItem.getType()) && step != null) {
					addQrCodeAnnotation(sigAnnotation, sigAnnotations, portfolio, step, context, connection);
				}
				// Each annotation gets the same timestamp, taken once before the loop, so all
				// documents of one call carry the same signing time.
				setSignatureInfo(portfolio, step, userId, date, sigAnnotation, true, context, connection);
				sigAnnotations.add(sigAnnotation);
			}
			FormFieldDataItem[] formFields = null;
			boolean flatten = false;
			PdfDocument pdf;
			try {
				pdf = new PdfDocument(fileContent);
				if(context.getLicence().isFormEditorEnabled()) {
					if(file instanceof WorkflDocument) {
						try {
							formFields = formFieldUpdater.getFormFieldValues((WorkflDocument) file);
						}
						catch(ServiceException | SQLException | SecSignException e) {
							throw new WorkflowException(
									"Error while getting document form field values. Reason: "
											+ e.getLocalizedMessage(), e);
						}
					}
					// && binds tighter than ?:, so this reads (config flag && step != null) ?
					// shouldFlattenForm(...) : false. Flattening therefore needs the form editor
					// licence, the workflow flag and a step.
					flatten = BooleanUtil.isTrue(workflowConf.getFlattenFormFields())
							&& step != null
							? shouldFlattenForm(portfolio, step, context, connection) : false;
				}
			}
			catch (ParseException | SignerException e) {
				throw wrapException("Cannot parse document with ID '" + file.getWorkflowDocumentId() + "' and name '" + file.getFileName() + "'", e);
			}
			byte[] signedContent;
			try {
				signedContent = pdf.sign(date,
						(PDFAnnotationDataItem[]) CollectionUtils.toArray(sigAnnotations), formFields, flatten);
			}
			catch(ParseException | IOException | SignerException e) {
				throw wrapException("Cannot simple sign document with ID '" + file.getWorkflowDocumentId() + "' and name '" + file.getFileName() + "'", e);
			}
			if(signedContent.length < 1) {
				throw internalError("Cannot simple sign document with ID '" + file.getWorkflowDocumentId() + "' and name '"
						+ file.getFileName() + "'. Signed content is empty.");
			}
			final WorkflDocument filter = new WorkflDocument();
			filter.setId(file.getWorkflowDocumentId());
			final WorkflDocument updatedDocument = new WorkflDocument();
			updatedDocument.setFileName(buildDocumentFileName(file.getFileName(), 3, DeliverySettings.PDF));
			if(portfolio.getStepDocumentAssignment() != null) {
				setSignedDocumentName(file, idProfile, updatedDocument);
			}
			updatedDocument.setFileSize((long) signedContent.length);
			// Exactly one of the two locations holds the signed content. With a storage area the
			// file path is set and the database column is nulled, otherwise the reverse.
			final StorageFile sandbox = (StorageFile) StorageManager.getInstance().getStorage();
			if(null != sandbox) {
				File fileOnDisk;
				try {
					fileOnDisk = sandbox.createFile();
					Logger.debug("Writing the simple signature in workflow document " + file.getWorkflowDocumentId()
							+ " to the storage file " + fileOnDisk.getAbsolutePath() + ".");
					BytesFileDumper.write(fileOnDisk, signedContent);
				}
				catch (Exception e) {
					throw new ServiceException("Could not write the simple signature in workflow document "
							+ file.getWorkflowDocumentId() + " to a storage file: " + e.getMessage(), e);
				}
				updatedDocument.setSigStoredFileName(fileOnDisk.getAbsolutePath());
				updatedDocument.setAttributesToNull(new String[]{"signature"});
			}
			else {
				Logger.debug("Writing the simple signature in workflow document " + file.getWorkflowDocumentId() + " to the database.");
				updatedDocument.setSignature(signedContent);
				updatedDocument.setAttributesToNull(new String[]{"sigStoredFileName"});
			}
			// The previous storage file is deleted before the database row is updated to point at
			// the new content. The result of delete() is not checked.
			final String oldStoredFileName = file.getSigStoredFileName();
			if(null != oldStoredFileName) {
				Logger.debug("Deleting the old signature storage file after a new simple signature was created "
						+ oldStoredFileName);
				new File(oldStoredFileName).delete();
			}
			// Keeps a pooled connection from being reclaimed during long per-document loops.
			if(connection instanceof PooledConnection) {
				((PooledConnection)connection).keepAlive();
			}
			try {
				final long result = documentDao.update(updatedDocument, filter, connection);
				// The filter is the document ID, so anything other than exactly one updated row is
				// treated as an internal error.
				if(result != 1L) {
					throw internalError("Could not update workflow document with ID '" + filter.getId()
							+ "'. " + result + " documents have been updated in database.");
				}
			}
			catch (ValidationException validationException) {
				throw wrapException("Cannot update workflow document with ID '" + filter.getId() + "'", validationException);
			}
			HashTreeWriter hashTreeWriter = new HashTreeWriter(context, getDaoContext());
			try {
				// The SHA-256 of the final signed bytes, not of the original upload, is added to
				// the hash tree.
				Sha256Digest sha256 = new Sha256Digest();
				sha256.update(signedContent);
				hashTreeWriter.addHash((byte[]) sha256.digest(),
						null, workflowId, 1L, connection);
			}
			catch (ServiceException serviceException) {
				throw new ServiceException(serviceException.getErrorCode(),
						"Could not store the hash of the PDF document containing the new simple signature in the hash tree.",
						serviceException);
			}
		}
		// Signature licences are counted only after every document has been stored. An exhausted
		// licence at this point still fails the call with 400.
		try {
			String clientLabel = null;
			// A remote user's client label wins. Otherwise an external signer session supplies its
			// own label, else the label stays null.
			if(userId != null && ServiceLocator.getInstance().getRemoteUserService().isRemoteUser(userId, getWorkflowId())) {
				clientLabel = this.currentUser.getClientLabel();
			}
			else if(externalSignerSignature) {
				clientLabel = ((ExternalSignerSession) currentUser).getExternalClientLabel();
			}
			LicenceCounters.getInstance().countSimpleSignatures(signatureLocationMode, filteredFiles.size(), numberOfNewSignatures,
					this.getWorkflowId(), clientLabel);
		}
		catch(ContingencyException ex) {
			throw new WorkflowException(buildLicenceErrorMessage(ex.getReason(), ex.getDetail()), 400, ex);
		}
		catch (LicenceExhaustedException ex) {
			throw new WorkflowException(
					"Licence is exhausted for the simple signature type. Please contact the support"
							+ " to increase your licence limits",
					400, ex
			);
		}
		final RemoteSigHstryRepository sigHstryDao = new RemoteSigHstryRepository(context, this.getDaoContext());
		List<RemoteSigHstry> stt15HistoryEntries = new ArrayList<>();
		// One history entry is built, then cloned per document so that each copy differs only in
		// its document name. The placeholder name never reaches storage. An empty list is still
		// passed to storeHistoryEntries.
		if(CollectionUtils.isNotEmpty((Collection) filteredFiles)) {
			RemoteSigHstry historyEntry = ServiceLocator.getInstance().getRemoteSigHistoryService()
					.createHistoryEntry(this.getClientAddress(),
							this.getRequestInfo().getUserAgent(), this.getRemoteSessionId(),
							String.valueOf(portfolio.getId()), 6L,
							null, null, "PlaceholderDocName", signatureLocationMode,
							portfolio.getId(), step != null ? step.getId() : null);
			for(SignableDocument signFile : filteredFiles) {
				try {
					RemoteSigHstry toStoreEntry = (RemoteSigHstry) historyEntry.clone();
					toStoreEntry.setDocumentName(signFile.getFileName());
					stt15HistoryEntries.add(toStoreEntry);
				}
				catch (CloneNotSupportedException e) {
					throw new WorkflowException(e.getMessage(), 500, e);
				}
			}
		}
		ServiceLocator.getInstance().getRemoteSigHistoryService().storeHistoryEntries(stt15HistoryEntries,
				workflowId);
		// filteredFiles is reassigned above, so the lambda below needs this effectively final
		// copy. Documents that were not selected for signing still get their filled form values
		// written.
		final List<SignableDocument> signedFiles = filteredFiles;
		writeFilledForms(portfolio, context, connection, workflDocuments.stream() //
				.filter(document -> !signedFiles.contains(document)) //
				.collect(Collectors.toList()));
		Map<String, Object> signStepResponse = new HashMap<>();
		signStepResponse.put("signaturestate", "SIGNED");
		signStepResponse.put("workflowstepid", workflowStepId);
		return signStepResponse;
	}
	

	/**
	 * The profile is resolved the same way as for signing: external signers from session metadata,
	 * others from the database.
	 */
	private final void applyDocumentName(final RequestContext context, final Connection connection,
			final SignableDocument file, final HashEntry updatedHistoryEntry)
			throws ServiceException, WorkflowException {
		IdProfile idProfile;
		if(currentUser instanceof ExternalSignerSession) {
			idProfile = IdProfileUpdater.createIdProfile(((ExternalSignerSession) currentUser).getUserMetaData());
		}
		else {
			idProfile = loadIdProfile(currentUser.getUserId(), true, context, connection);
		}
		setSignedFileName(file, idProfile, updatedHistoryEntry);
	}

	/**
	 * ".pdf" is stripped case-insensitively before the signer label is appended. Example:
	 * "Contract.PDF" with SecSign ID 42 gives "Contract-42".
	 */
	private static String buildSignedFileName(final SignableDocument file, final IdProfile idProfile) {
		final String signerId = buildSignerLabel(file, idProfile);
		String fileName = file.getFileName();
		if(fileName.toLowerCase().endsWith(".pdf")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		return fileName + '-' + signerId;
	}

	private static void setSignedDocumentName(SignableDocument file, IdProfile idProfile, WorkflDocument updatedDocument) throws WorkflowException {
		String updatedName = buildSignedFileName(file, idProfile);
		String origFileName = file.getFileName();
		// The name must end with "pdf". The last four characters are then cut off, assuming
		// ".pdf". Every occurrence of the base name in the built name is replaced, e.g. base
		// "report" becomes "report-42".
		if(origFileName.toLowerCase().endsWith(DeliverySettings.PDF.name().toLowerCase())) {
			String fileName = origFileName.substring(0, origFileName.length() - 4);
			updatedDocument.setFileName(
					buildDocumentFileName(origFileName, 3, DeliverySettings.PDF)
							.replace(fileName, updatedName)
			);
		}
		else {
			throw new WorkflowException("Error signing document: Document to be signed needs to be a "
					+ "valid .pdf document");
		}
	}

	private static void setSignedFileName(SignableDocument file, IdProfile idProfile, HashEntry updatedHistoryEntry) {
		String updatedFileName = buildSignedFileName(file, idProfile);
		updatedHistoryEntry.setFileName(updatedFileName + DeliverySettings.PDF.getExtension());
	}

	/**
	 * Label priority: SecSign ID, then e-mail with "-(ext)", then first and last name. A null
	 * profile or missing data falls back to prefix-ID.
	 */
	private static String buildSignerLabel(SignableDocument file, IdProfile idProfile) {
		String signerId;
		if(idProfile == null) {
			signerId = file.getLabelPrefix() + "-" + file.getId();
		}
		else if(idProfile.getSecSignId() != null) {
			signerId = String.valueOf(idProfile.getSecSignId());
		}
		else if(idProfile.getEmailAddress() != null) {
			signerId = idProfile.getEmailAddress() + "-(ext)";
		}
		else if(idProfile.getFirstName() != null && idProfile.getLastName() != null) {
			signerId = idProfile.getFirstName() + ' ' + idProfile.getLastName();
		}
		else {
			signerId = file.getLabelPrefix() + "-" + file.getId();
		}
		return signerId;
	}

	/**
	 * Fills the form fields of the portfolio documents that belong to the given step.
	 *
	 * @param portfolio The workflow portfolio entry.
	 * @param step The current workflow step.
	 * @param context The request context.
	 * @param connection Database connection.
	 */
	protected void fillFormOnDocuments(
			WorkflPortfolio portfolio,
			WorkflowStep step,
			RequestContext context,
			Connection connection)
			throws
			WorkflowException,
			ServiceException,
			SQLException {
		Logger.info("Create filled form on documents in portfolio with ID '" + portfolio.getId()
				+ "' for user with userIdId '" + getUserIdValue() + "'");

		// Filling forms explicitly requires the form-editor licence option, and this path rejects
		// with 403 rather than skipping.
		if (!context.getLicence().isFormEditorEnabled()) {
			throw new WorkflowException("Cannot fill form in document because the licence option 'form-editor' is not enabled!", 403);
		}
		DocumentDao documentDao = new DocumentDao(context, getDaoContext());
		List<WorkflDocument> workflDocuments = documentDao.getDocuments(portfolio.getId(), true, connection);
		if(CollectionUtils.isEmpty((Collection) workflDocuments)) {
			throw new WorkflowException(
					"Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
							+ "' does not contain any documents."
					, 500);
		}
		List<SignableDocument> filteredFiles = ArchiveDownloader.filterDocumentsToSign(workflDocuments, portfolio, step.getId(),
				true, true, context, connection);
		if (filteredFiles.isEmpty()) {
			throw new WorkflowException(
					"Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
							+ step.getId() + "' as no document shall be signed."
					, 500);
		}
		Logger.info("Create filled form for " + filteredFiles.size() + " documents and total size of "
				+ formatTotalSize(filteredFiles) + ".");
		this.processedCount = 0;
		this.totalCount = filteredFiles.size();

		writeFilledForms(portfolio, context, connection, filteredFiles);
	}

	/**
	 * Without the form editor licence this returns silently, unlike fillFormOnDocuments, which
	 * rejects with 403. Progress counters are reset here, overwriting those set by the caller.
	 */
	private final void writeFilledForms(WorkflPortfolio portfolio,
			RequestContext context, Connection connection, List<? extends SignableDocument> filteredFiles)
			throws ServiceException, WorkflowException, SQLException {

		if (!context.getLicence().isFormEditorEnabled()) {
			return;
		}
		DocumentDao documentDao = new DocumentDao(context, getDaoContext());
		FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
		this.processedCount = 0;
		this.totalCount = filteredFiles.size();
		for(SignableDocument file : filteredFiles) {
			Logger.debug("Add document with ID '" + file.getWorkflowDocumentId()
					+ "' in portfolio with ID '" + portfolio.getId() + "' to be filled.");
			if(!(file instanceof WorkflDocument)) {
				Logger.debug("Skipping document with ID '" + file.getWorkflowDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' to be filled, as no form was found.");
				continue;
			}
			if (file.getFormTemplate() == null) {
				Logger.debug("Skipping document with ID '" + file.getWorkflowDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' to be filled, as no form was found.");
				continue;
			}
			byte[] fileContent = DocumentDao.loadContent(file);
			// Here a non-PDF document aborts the whole run, whereas signing only logs and skips
			// it.
			if(!StringUtils.isPdf(fileContent)) {
				throw new WorkflowException("Cannot create filled form for document with ID '" + file.getWorkflowDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' as document is not a PDF document.");
			}
			this.currentDocumentName = file.getFileName();
			this.processedCount++;
			if(this.cancelled) {
				throw new WorkflowException("The simple signature creation of " + this.totalCount + " document was canceled.", 422);
			}

			byte[] signedContent;
			try {
				final FormFieldDataItem[] formFields;
				try {
					formFields = formFieldUpdater.getFormFieldValues((WorkflDocument) file);
				}
				catch(ServiceException | SQLException | SecSignException e) {
					throw new WorkflowException(
							"Error while getting document form field  values. Reason: "
									+ e.getLocalizedMessage(), e);
				}
				// No field values, or a fill that changes nothing, leaves the stored document and
				// its name untouched.
				if (ByteArrays.isEmpty(formFields)) {
					continue;
				}
				final ResolvedObject resolvedObject = PdfDocument.fillForm(fileContent, formFields);
				if (!resolvedObject.isModified()) {
					continue;
				}
				signedContent = resolvedObject.getDocument().toByteArray();
			}
			catch (ParseException | SignerException | IOException e) {
				throw wrapException("Cannot parse or fill form for document with ID '" + file.getWorkflowDocumentId() + "' and name '" + file.getFileName() + "'", e);
			}
			final WorkflDocument filter = new WorkflDocument();
			filter.setId(file.getWorkflowDocumentId());
			final WorkflDocument updatedDocument = new WorkflDocument();
			// The filled-form name is applied only when the content actually changed.
			updatedDocument.setFileName(createFilledFileName(file.getFileName()));
			updatedDocument.setFileSize((long) signedContent.length);
			final StorageFile sandbox = (StorageFile) StorageAccess.getStorage();
			if(null != sandbox) {
				File fileOnDisk;
				try {
					fileOnDisk = sandbox.createFile();
					Logger.debug("Writing the filled form in workflow document " + file.getWorkflowDocumentId()
							+ " to the storage file " + fileOnDisk.getAbsolutePath() + ".");
					BytesFileDumper.write(fileOnDisk, signedContent);
				}
				catch (Exception e) {
					throw new ServiceException("Could not write the filled form in workflow document "
							+ file.getWorkflowDocumentId() + " to a storage file: " + e.getMessage(), e);
				}
				updatedDocument.setSigStoredFileName(fileOnDisk.getAbsolutePath());
				updatedDocument.setAttributesToNull(new String[]{"signature"});
			}
			else {
				Logger.debug("Writing the filled form in workflow document " + file.getWorkflowDocumentId() + " to the database.");
				updatedDocument.setSignature(signedContent);
				updatedDocument.setAttributesToNull(new String[]{"sigStoredFileName"});
			}
			if(connection instanceof PooledConnection) {
				((PooledConnection)connection).keepAlive();
			}
			try {
				final long result = documentDao.update(updatedDocument, filter, connection);
				if(result != 1L) {
					throw internalError("Could not update workflow document with ID '" + filter.getId()
							+ "'. " + result + " documents have been updated in database.");
				}
			}
			catch (ValidationException validationException) {
				throw wrapException("Cannot update workflow document with ID '" + filter.getId() + "'", validationException);
			}
		}
	}

	
	/**
	 * The filter and update lists are paired by position, so both must be appended in the same
	 * order. Each key must parse as a Long, or Long.valueOf throws NumberFormatException.
	 */
	private final Map<String, Object> updateDocumentIndexes(final Long workflowPortfolioId,
			Map<String, Object> authParams, RequestContext context, Connection connection)
			throws WorkflowException {
		
		DocumentDao documentDao = new DocumentDao(context, this.getDaoContext());
		Map<String, Object> resortdocuments = MapUtil.getValue(authParams, new String[]{"resortdocuments"});
		List<WorkflDocument> filter = new ArrayList<>();
		List<WorkflDocument> updatedDocs = new ArrayList<>();
		for(String docId : resortdocuments.keySet()) {
			Map<String, Object> resortdocument = MapUtil.getValue(resortdocuments, new String[]{docId});
			Integer index = MapUtil.getInteger(resortdocument, new String[]{"workflowdocindex"});
			final WorkflDocument fltr = new WorkflDocument();
			final WorkflDocument updatedDocument = new WorkflDocument();
			fltr.setDocumentIndex(index);
			updatedDocument.setId(Long.valueOf(docId));
			filter.add(fltr);
			updatedDocs.add(updatedDocument);
		}
		try {
			documentDao.updateAll(filter.iterator(), updatedDocs.iterator(),
					connection);
		}
		catch(ValidationException | ServiceException | SQLException e) {
			throw new WorkflowException(
					"Error while updating workflow document indexes for workflowPortfolioId "
							+ workflowPortfolioId + " Reason: " + e.getLocalizedMessage(), e);
		}

		// Returns the request's own "resortdocuments" map, not values read back from the database.
		return MapUtil.getValue(authParams, new String[]{"resortdocuments"});
	}

	/**
	 * Access is checked once for the portfolio, then every step of it is processed in the order
	 * the DAO returns.
	 */
	private final void processPortfolioSteps(final Long workflowPortfolioId, RequestContext context,
			Connection connection)
			throws ServiceException, SQLException, WorkflowException {
		
		checkPortfolioAccess(workflowPortfolioId, null,
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
		final WorkflPfStepDao pfStepDao = DaoFactory.getDao(WorkflPfStepDao.class);
		List<WorkflPfStep> steps = pfStepDao.getStepsOfPortfolio(workflowPortfolioId,
				connection);
		for(final WorkflPfStep step : steps) {
			processWorkflowStepEntry(step, context, connection);
		}
	}


	private final Map<String, Object> mergeDocuments(final Long workflowPortfolioId,
			Map<String, Object> authParams, RequestContext context, Connection connection)
			throws WorkflowException, ServiceException {

		checkPortfolioAccess(workflowPortfolioId, null,
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

		try {
			final WorkflowConf workflowConf = loadWorkflowConf(
					getWorkflowId(), context, connection);
			boolean allow_pdf_document_merge = workflowConf.getBooleanOption("allow_pdf_document_merge");
			if (!allow_pdf_document_merge) {
				String errorMsg = "Document merge request received but PDF document merge was not allowed in workflow config.";
				Logger.error(errorMsg);
				throw new WorkflowException(errorMsg, 500);
			}

			List<Long> documentIDs = MapUtil.getList(authParams,
					"documentids");
			// A merge needs at least two IDs. A missing or short list is rejected with 400.
			if (CollectionUtils.isEmpty((Collection) documentIDs)
					|| documentIDs.size() < 2) {
				throw new WorkflowException("At least two documents need to be selected for merging", 400);
			}

			WorkflDocument documentToMergeInto = null;
			PdfDocument mergedPdfDocument = null;
			// The first ID is the base: its type and file name carry over, and later documents are
			// appended in list order. The type check runs after the append, so a mismatch aborts
			// only after parsing.
			for (Long documentID : documentIDs) {
				WorkflDocument fileToMerge = loadDocument(
						documentID,
						true,
						context,
						connection);
				if (documentToMergeInto == null) {
					documentToMergeInto = fileToMerge;
					mergedPdfDocument = new PdfDocument(documentToMergeInto.getContent());
				}
				else {
					mergedPdfDocument.append(fileToMerge.getContent());
					if (!Objects.equals(documentToMergeInto.getDocumentType(), fileToMerge.getDocumentType())) {
						throw new WorkflowException("Cannot merge documents with different document types", 400);
					}
				}
			}

			List<UploadedFile> mergedFiles = new ArrayList<>();
			String fileName = documentToMergeInto.getFileName();
			// The value must be a String, otherwise the cast throws ClassCastException. An empty
			// string keeps the first document's name.
			String filenameaftermerge = (String) authParams.get("filenameaftermerge");
			if (filenameaftermerge != null && !filenameaftermerge.isEmpty()) {
				fileName = filenameaftermerge;
			}
			mergedFiles.add(new UploadedFile(mergedPdfDocument.toByteArray(), fileName));

			Map<String, Object> workflowDocumentPatterns = MapUtil.getMap(authParams, "documentPatterns");
			if (workflowDocumentPatterns == null) {
				workflowDocumentPatterns = Collections.emptyMap();
			}

			Map<String, Object> updatedStepResponse = addDocumentsToPortfolio(
					null,
					workflowPortfolioId,
					null,
					null,
					documentToMergeInto.getDocumentType(),
					mergedFiles,
					workflowDocumentPatterns,
					context,
					connection);

			// The originals are deleted only after the merged document has been added, so a failed
			// add leaves them in place.
			deleteDocuments(documentIDs, context, connection);

			return updatedStepResponse;
		}
		catch (SQLException
				| ParseException
				| SignerException
				| IOException e) {
			throw new WorkflowException(
					"Error while merging documents for workflowPortfolioId " + workflowPortfolioId + " Reason: " + e.getLocalizedMessage(), e
			);
		}
	}

}
