/*
 * Serves the dashboard API for push approvals and for signing or sealing uploaded documents. The
 * Approval POST turns posted document hashes into entries of a new authentication session, with a
 * push message built from language-specific mail patterns. The Approval GET returns the stored
 * hashes with their signatures once that session's status is 3. A Seal or Sign POST resolves a
 * seal or sign config and checks permissions and options. It then passes the uploads to
 * createSignatureResult, which adds signature annotations for PDF formats, and to sealDocuments,
 * which enforces the licence counters and signs with the config's soft key. The result comes back
 * as one file or as an archive, chosen by responsetype.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.cryptolib.SoftKey;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SignConfig;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

public class SignatureRequestHandler extends AbstractWorkflowPortfolioPreparer {

	// ~ Methods
	// ----------------------------------------------------------------------------------------------------------

	private final SealSignConfigService getCompanyService() throws WorkflowException {
		// Looked up from the service locator on each call rather than held in a field.
		return ServiceLocator.getInstance().getSealSignConfigService() ;
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES ;
	}

	// ~ Methods
	// ----------------------------------------------------------------------------------------------------------

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		// Exactly two segments are expected, the command and the session id, as in Approval/42;
		// anything else is rejected as a bad request.
		if (getPathSegmentCount() != 2) {
			throw badRequest() ;
		}
		String command = getPathSegment(0) ;
		if ("Approval".equals(command)) {
			Long authRequestId = getPathSegmentAsLong(1) ;
			EmailValidator emailValidator = getEmailValidator() ;
			int confirmCode ;
			AuthenticationSession authInfo ;
			try {
				// The status and the session both come from the email validator, and a
				// MailException becomes a 500.
				confirmCode = emailValidator.getAuthSession(authRequestId, getOrgId()).getStatus() ;
				authInfo = emailValidator.getAuthSession(authRequestId, getOrgId()) ;
			} catch (MailException e) {
				throw new WorkflowException(e.getMessage(), 500, e) ;
			}
			// Only status 3 fills the signatures list; for any other status the response carries
			// no signatures key at all.
			if (confirmCode == 3) {
				List<Map<String, String>> signatures = new ArrayList<>() ;
				// Entries of other types are skipped, so the list holds one map per document hash,
				// in the order getEntries returns them.
				for (SessionEntry entry : authInfo.getEntries()) {
					if (entry instanceof DocumentHash) {
						Map<String, String> signatureMap = new HashMap<>() ;
						DocumentHash docHash = (DocumentHash) entry ;
						// The stored bytes are the UTF-8 bytes of the posted hash text, so a
						// posted hash ab12 comes back as ab12; the signature bytes are Base64
						// encoded.
						signatureMap.put("originalHash", new String(docHash.getHash(), StandardCharsets.UTF_8)) ;
						signatureMap.put("signature", Base64.getEncoder().encodeToString(docHash.getSignature())) ;
						signatures.add(signatureMap) ;
					}

				}
				responseData.put("signatures", signatures) ;
			}
		} else {
			throw unknownEndpoint() ;
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws WorkflowException, SQLException {

		// POST paths have a single segment; the Seal and Sign operations are chosen by
		// isOperationRequested, not by the path.
		if (getPathSegmentCount() != 1) {
			throw badRequest() ;
		}

		String command = getPathSegment(0) ;
		if ("Approval".equals(command)) {
			// All three Approval parameters must be present, and a missing one is a 400 before
			// anything is loaded.
			String secSignId = getParameter("secSignId") ;
			if (secSignId == null) {
				throw new WorkflowException("Mandatory parameter 'secSignId' is not set.", 400) ;
			}
			String description = getParameter("description") ;
			if (description == null) {
				throw new WorkflowException("Mandatory parameter 'description' is not set.", 400) ;
			}
			
			// This presence check reads hashesToSign as a plain parameter, while the entries
			// themselves are read below as a list of maps.
			String hashesToSign = getParameter("hashesToSign") ;
			if (hashesToSign == null) {
				throw new WorkflowException("Mandatory parameter 'hashesToSign' is not set.",
						400) ;
			}
			List<SessionEntry> sessionEntries = new ArrayList<>() ;
			List<Map<String, Object>> hashesToSignMaps = MapUtil.getList(getParameters(), "hashesToSign") ;
			// Each entry needs a hash, and a missing one throws a NullPointerException at
			// getBytes; the algorithm is taken as given and may be null.
			for (Map<String, Object> hashToSignMap : hashesToSignMaps) {
				String algorithm = (String) hashToSignMap.get("algorithm") ;
				String hash = (String) hashToSignMap.get("hash") ;
				DocumentHash docHash = new DocumentHash(hash.getBytes(StandardCharsets.UTF_8), algorithm) ;
				sessionEntries.add(docHash) ;
			}
			List<String[]> metadataList = new ArrayList<>() ;
			// Metadata is optional, and each entry becomes a label and text pair; an entry missing
			// either key throws a NullPointerException.
			List<Map<String, Object>> metadataMaps = MapUtil.getList(getParameters(), "metadata") ;
			if (metadataMaps != null) {
				metadataList = metadataMaps.stream().map(e -> new String[] { e.get("label").toString(), e.get("text").toString() }).collect(Collectors.toList()) ;
			}
			SecSignID secSignIdObj = findSecSignId(secSignId, true, context, connection) ;
			EmailValidator emailValidator = getEmailValidator() ;
			boolean hasPushDevices ;
			try {
				// Database failures here become a 500, and a user without a registered device gets
				// a 404 below.
				hasPushDevices = emailValidator.hasMobileDevices(secSignIdObj, connection) ;
			} catch (MailException e) {
				throw new WorkflowException("Database error during hasMobileDevices call",
						500, e) ;
			}
			if (!hasPushDevices) {
				throw new WorkflowException(
						"User is not eligible for this action, as there is no device registered to confirm the action",
						404) ;
			}
			String subject, text ;
			// Fetch user preferred language from account profile
			IdProfileUpdater profileUpdater = new IdProfileUpdater(context, getDatabase()) ;
			IdProfile profile ;
			int languageId ;
			try {
				// The profile language decides the language of both mail patterns that make up the
				// push title and body.
				profile = profileUpdater.loadProfile(secSignIdObj, connection) ;
				languageId = EmailAddressUtil.getLanguageId(profile.getLanguage()) ;
				// The group id is looked up for the description pattern and is used for the title
				// pattern as well.
				Long mailTextGroupId = DefaultEMailProvider.getDefaultEMailGroupId(EMailPatternKind.SIGNATURE_PORTAL_PUSH_APPROVAL_DESCRIPTION, getOrgId()) ;
				BaseWorkflowTO emailTemplate = EmailDelivery.createMail(EMailPatternKind.SIGNATURE_PORTAL_PUSH_APPROVAL_TITLE, mailTextGroupId, languageId, getOrgId())  ;
				subject = new String(emailTemplate.getContent(), StandardCharsets.UTF_8) ;
				
				emailTemplate = EmailDelivery.createMail(EMailPatternKind.SIGNATURE_PORTAL_PUSH_APPROVAL_DESCRIPTION, mailTextGroupId, languageId, getOrgId())  ;
				text = new String(emailTemplate.getContent(), StandardCharsets.UTF_8) ;
				// The caller's description follows a newline: pattern text Please confirm with
				// description Contract 7 puts Contract 7 on the second line.
				text += "\n" + description ;
				
				
			} catch (ServiceException | MailException e) {
				// Missing patterns or mail errors end the request before any session exists.
				throw new WorkflowException("Error during fetching of email patterns", e) ;
			}
			PushMessage pushMessage = new PushMessage(subject, text, metadataList) ;

			// The session is created with push on, no access pass, no stay-logged-in flag, mode 0
			// and the hash entries as arguments.
			AuthenticationSession authSession = createAuthSession(secSignId,
					"Acme Auth Server", UrlUtils.getBaseUrl(getOrgId()),
					"Acme Auth REST",
					"Acme Auth Server", false, true, false, pushMessage, 0, null, sessionEntries, connection) ;
			// Only the session id is returned to the caller.
			responseData.put("authSession", authSession.getSessionId()) ;
		} else if (isOperationRequested(new String[] { "Seal" }) || isOperationRequested(new String[] { "Sign" })) {
			List<UploadedFile> files = getRequest().getUploadedFiles() ;

			// File extensions are checked only when the workflow setting alloweduplfileext is on,
			// and each file is validated on its own.
			if (loadWorkflowConf(getOrgId(), context, connection).getSettingBoolean("alloweduplfileext")) {
				// check upload files against allow listing file extensions.
				UploadValidator validator = ServiceLocator.getInstance().getUploadValidator() ;
				for (UploadedFile uf : files) {
					validator.validate(uf, getOrgId()) ;
				}
			}

			// Both blocks below write this variable. When Seal and Sign are both requested, the
			// sign config replaces the seal config while doSeal stays true.
			SealSignConfig signConfig = null ;
			if (isOperationRequested(new String[] { "Seal" })) {
				// sealconfigid takes precedence over sealconfigname, and with neither the request
				// is a 400.
				if (hasParameter("sealconfigid")) {
					Long sealConfigId = getLongParameter("sealconfigid") ;
					Logger.info("Request to seal a single document with sealconfigid " + sealConfigId) ;
					signConfig = getCompanyService().getSealConfigById(sealConfigId, getOrgId()) ;
				} else if (hasParameter("sealconfigname")) {
					String sealConfigShortName = getParameter("sealconfigname") ;
					Logger.info("Request to seal a single document with sealconfig name " + sealConfigShortName) ;
					signConfig = findSealConfigByName(sealConfigShortName, context, connection) ;
				} else {
					throw new WorkflowException("No seal config was given through either sealconfigid or sealconfigname",
							400) ;
				}
				// Only the id lookup can leave this null here, because the name lookup throws its
				// own 404.
				if (signConfig == null) {
					throw new WorkflowException("No seal config was found. Cannot create signature.", 404) ;
				}
				// A config with a remote signature provider requires the remote permission, and
				// any other config requires the local one.
				if (signConfig.getRemoteSigProvId() != null) {
					requirePermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature") ;
				} else {
					requirePermission("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature") ;
				}
				// A config not marked for API use is refused with a 403.
				if (BooleanUtil.isFalse(signConfig.getApiUse())) {
					throw new WorkflowException("The seal config " + signConfig.getShortName() + " is not configured to be used for API requests.", 403) ;
				}
			}
			if (isOperationRequested(new String[] { "Sign" })) {
				// signconfigid takes precedence over signconfigname, mirroring the seal block.
				if (hasParameter("signconfigid")) {
					Long signConfigId = getLongParameter("signconfigid") ;
					Logger.info("Request to sign a single document with signconfigid " + signConfigId) ;
					signConfig = getCompanyService().getSignConfigById(signConfigId, getOrgId()) ;
				} else if (hasParameter("signconfigname")) {
					String signConfigShortName = getParameter("signconfigname") ;
					Logger.info("Request to sign a single document with signconfig name " + signConfigShortName) ;
					signConfig = findSignConfigByName(signConfigShortName, context, connection) ;
				} else {
					throw new WorkflowException(
							"No sign config was given through either signconfigid or signconfigname",
							400) ;

				}
				if (signConfig == null) {
					throw new WorkflowException(
							"No sign config was found. Cannot create signature.",
							404) ;
				}
				// Any one of the permissions in signatureTypes is enough for signing.
				checkAnyPermission(SecSignIdMethodCatalog.signatureTypes) ;
				if (BooleanUtil.isFalse(signConfig.getApiUse())) {
					throw new WorkflowException("The sign config " + signConfig.getShortName() + " is not configured to be used for API requests.", 403) ;
				}
			}
			
			// get general params
			boolean visibleCompanystamp = false ;
			if (hasParameter("companystampvisible")) {
				visibleCompanystamp = Boolean.parseBoolean(getParameter("companystampvisible")) ;
			}
			// zip is the default, and only zip and singlepdf are accepted further down.
			String responseType = "zip" ;
			if (hasParameter("responsetype")) {
				responseType = getParameter("responsetype") ;
			}
			// The workflow setting gives the default, and any of the three parameter spellings
			// overrides it.
			boolean replaceUnsafeFileNameChars = loadWorkflowConf(getOrgId(), context, connection).checkReplaceUnsafeCharsInDocName() ;
			if(hasParameter("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars")) {
				replaceUnsafeFileNameChars = Boolean.parseBoolean(getParameter("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars")) ;
			}
			boolean generateTimestamp = false ;
			if (hasParameter("generatetimestamp")) {
				generateTimestamp = Boolean.parseBoolean(getParameter("generatetimestamp")) ;
			}
			NotificationSettings notificationSettings = NotificationSettings.AUTO ;
			DeliverySettings deliverySettings = DeliverySettings.AUTO ;
			// Both settings come from the same signaturetype value, and without it both stay AUTO.
			if (hasParameter("signaturetype")) {
				notificationSettings = NotificationSettings.fromSignatureType(getParameter("signaturetype")) ;
				deliverySettings = NotificationSettings.toDeliverySettings(getParameter("signaturetype")) ;
			}
			boolean suppliedHashes = false ;
			if (hasParameter("supplieddochashesalg")) {
				String suppliedHashesAlg = getParameter("supplieddochashesalg") ;
				// The comparison ignores case, so sha-256 is accepted too; a true flag is later
				// refused by sealDocuments with a 400.
				if ("SHA-256".equalsIgnoreCase(suppliedHashesAlg)) {
					suppliedHashes = true ;
				} else {
					throw new WorkflowException(
							"Only SHA-256 is supported for supplying document hashes instead of full documents."
									+ " Please get in contact with Acme Corp. support to request support for other hash algorithms.",
							400) ;
				}
			}
			List<Map<String, Object>> sigPositions = MapUtil.getList(getParameters(), "sigpos") ;
			// Checked whenever Sign is requested, even if Seal is requested as well.
			if (visibleCompanystamp && isOperationRequested(new String[] { "Sign" })) {
				throw new WorkflowException(
						"visible company stamps are currently not supported for the Sign operation, please get in contact with Acme Corp. support to request this feature",
						400) ;
			}
			String sealText = null ;
			if (hasParameter("companystamptext")) {
				sealText = getParameter("companystamptext") ;
			}
			// check if no documents were given
			if (files.isEmpty()) {
				// Checked after the config lookups and permission checks, so their errors are
				// reported first.
				throw new WorkflowException("Error while sealing pdf documents. Reason: No document was given",
						400) ;
			}
			// doSeal selects seal or signature counting in sealDocuments and decides whether a
			// seal event is created.
			boolean doSeal = isOperationRequested(new String[] { "Seal" }) ;
			// The request carries whichever config the blocks above chose last, marked as coming
			// from the API, with the current user id as seal id.
			SealRequest sealRequest = SealRequest.create(signConfig, SealEvent.Origin.API) ;
			sealRequest.setSealId(getCurrentUserId());
			// Response types are compared case-sensitively.
			if ("singlepdf".equals(responseType)) {
				if (files.size() > 1) {
					throw new WorkflowException(
							"Error while signing a single pdf document. Reason: More than one document was given with responseType 'singlepdf'",
							400) ;
				}
				// singlepdf allows one file only, and its result is returned directly instead of
				// as an archive.
				SigningContextHolder signedResult = signSingleDocument(files, visibleCompanystamp, sealText, generateTimestamp, sigPositions, sealRequest, doSeal, notificationSettings, deliverySettings, suppliedHashes, context, connection) ;
				setSealDownload(signedResult, notificationSettings) ;
			} else if ("zip".equals(responseType)) {
				// add all pdf document and signature result additional files
				SigningContextHolder signedResults = signMultipleDocuments(files, visibleCompanystamp, sealText, generateTimestamp, sigPositions, sealRequest, doSeal, notificationSettings, deliverySettings, suppliedHashes, context, connection) ;
				// The name flag and the notification settings are handed on to the archive builder
				// together with all results.
				setZipDownload(signedResults, replaceUnsafeFileNameChars, notificationSettings) ;
			} else {
				// a wrong response type was given
				throw new WorkflowException(
						"responsetype must be either 'singlepdf' or 'zip', but was: " + responseType,
						400) ;
			}
		} else {
			throw unknownEndpoint() ;
		}
	}

	/**
	 * A null result and a service or database error both become a 404, the latter with its cause
	 * attached; the SealConfig is returned as its SealSignConfig supertype.
	 */
	private final SealSignConfig findSealConfigByName(String configName, RequestContext context, Connection connection)
			throws WorkflowException {
		try {
			SealConfig sealConfig = getCompanyService().getSealConfigByShortName(configName, getOrgId()) ;
			if (sealConfig == null) {
				throw new WorkflowException("The seal config with name '" + configName
						+ "' could not be found in org with ID '" + getOrgId() + "'", 404) ;
			} else {
				return sealConfig ;
			}
		} catch (ServiceException | SQLException e) {
			throw new WorkflowException("The seal config with name '" + configName
					+ "' could not be found in org with ID '" + getOrgId() + "'", 404, e) ;
		}
	}

	/**
	 * Follows the same pattern for sign configs: an unknown name and lookup errors both yield a
	 * 404.
	 */
	private final SealSignConfig findSignConfigByName(String configName, RequestContext context, Connection connection)
			throws WorkflowException {
		try {
			SignConfig signConfig = getCompanyService().getSignConfigByShortName(configName, getOrgId()) ;
			if (signConfig == null) {
				throw new WorkflowException("The sign config with name '" + configName
						+ "' could not be found in org with ID '" + getOrgId() + "'", 404) ;
			} else {
				return signConfig ;
			}
		} catch (ServiceException | SQLException e) {
			throw new WorkflowException("The sign config with name '" + configName
					+ "' could not be found in org with ID '" + getOrgId() + "'", 404, e) ;
		}
	}

	/**
	 * Logs the config ids and file names, then delegates to createSignatureResult; the one-file
	 * limit is enforced by doPost, not here. Service and database errors become a 500 that names
	 * the documents.
	 */
	private final SigningContextHolder signSingleDocument(List<UploadedFile> documents, boolean visibleCompanyStamp,
			String sealText, boolean enableTimestamping, List<Map<String, Object>> jsonSigPos,
			@NotNull SealRequest sealRequest, boolean doSeal, NotificationSettings notificationSettings, DeliverySettings deliverySettings, boolean suppliedDocHashes, RequestContext requestContext, Connection connection)
			throws WorkflowException {
		Objects.requireNonNull(sealRequest, "Cannot sign single PDF document. Seal request with seal or sign config is null.");
		Logger.debug("Sign single PDF document with given remote signature provider with ID '"
				+ sealRequest.getConfigUnitId()
				+ "' or certificate user ID '" + sealRequest.getConfigFolderId() + "' or signunit ID '"
				+ sealRequest.getConfigTemplateId() + "'.") ;
		// print document names
		if (CollectionUtil.isNotEmpty(documents)) {
			for (UploadedFile document : documents) {
				Logger.warn("Given document: " + document.getFileName()) ;
			}
		}
		try {
			return createSignatureResult(documents, visibleCompanyStamp, sealText, enableTimestamping, jsonSigPos, sealRequest, doSeal, notificationSettings, deliverySettings, suppliedDocHashes, requestContext, connection) ;
		} catch (ServiceException | SQLException e) {
			throw new WorkflowException(
					"Error while sealing single document " + documents + " Reason: " + e.getLocalizedMessage(),
					500, e) ;
		}
	}

	/**
	 * Runs the same steps as signSingleDocument for any number of files; only the messages differ.
	 */
	private final SigningContextHolder signMultipleDocuments(List<UploadedFile> documents, boolean visibleCompanyStamp,
			String sealText, boolean enableTimestamping, List<Map<String, Object>> jsonSigPos,
			@NotNull SealRequest sealRequest, boolean doSeal, NotificationSettings notificationSettings, DeliverySettings deliverySettings, boolean suppliedDocHashes, RequestContext requestContext, Connection connection)
			throws WorkflowException {
		Objects.requireNonNull(sealRequest,
				"Cannot sign multiple PDF documents. Seal request with seal or sign config is null.");
		Logger.debug("Sign multiple PDF docments with given remote signature provider with ID '"
				+ sealRequest.getConfigUnitId()
				+ "' or certificate user ID '" + sealRequest.getConfigFolderId() + "' or signunit ID '"
				+ sealRequest.getConfigTemplateId() + "'.") ;
		// print document names
		if (CollectionUtil.isNotEmpty(documents)) {
			for (UploadedFile document : documents) {
				Logger.warn("Given document: " + document.getFileName()) ;
			}
		}

		try {
			return createSignatureResult(documents, visibleCompanyStamp, sealText, enableTimestamping, jsonSigPos, sealRequest, doSeal, notificationSettings, deliverySettings, suppliedDocHashes, requestContext, connection) ;
		} catch (ServiceException | SQLException e) {
			throw new WorkflowException(
					"Error while sealing multiple documents " + documents + " Reason: " + e.getLocalizedMessage(),
					500, e) ;
		}
	}

	private final void setSealDownload(SigningContextHolder signedResult, NotificationSettings notificationSettings) {
		Logger.warn("Sealing a single document finished") ;
		// && binds tighter than ||, so AUTO needs a non-empty list while PADES takes the first
		// signed PDF without checking; the file name is the URI set in sealDocuments.
		if (notificationSettings == NotificationSettings.PADES || notificationSettings == NotificationSettings.AUTO && CollectionUtil.isNotEmpty(signedResult.getRevisionInfos())) {
			// has sealed document
			PdfDocument sealedResult = signedResult.getRevisionInfos().get(0) ;
			String filename = sealedResult.getUri() ;
			Logger.warn("Returning sealed document as " + filename) ;
			responseData.put("download", new UploadedFile(sealedResult.getRawData(), filename)) ;
		}
		// If both conditions hold, the signature file overwrites the PDF under download. With one
		// file under AUTO, sealDocuments fills only one of the two lists.
		if (notificationSettings == NotificationSettings.CADES_DETACHED || notificationSettings == NotificationSettings.ENVELOPE_CADES || notificationSettings == NotificationSettings.JADES || notificationSettings == NotificationSettings.XADES || notificationSettings == NotificationSettings.AUTO && CollectionUtil.isNotEmpty(signedResult.getSealConfigs())) {
			// has signature file
			UploadedFile uploadFile = signedResult.getSealConfigs().get(0) ;
			Logger.warn("Returning signature file as " + uploadFile.getFileName()) ;
			responseData.put("download", uploadFile) ;
		}
	}

	private final void setZipDownload(SigningContextHolder signedResults, boolean replaceUnsafeFileNameChars, NotificationSettings notificationSettings) throws WorkflowException {
		// The archive builder combines all results into one file, which replaces any previous
		// download entry.
		UploadedFile uploadFile = ArchiveDownloader.buildArchive(signedResults, replaceUnsafeFileNameChars, notificationSettings) ;
		responseData.put("download", uploadFile) ;
	}

	/**
	 * Turns the uploads into workflow documents paired with their annotations and hands them to
	 * sealDocuments.
	 */
	private final SigningContextHolder createSignatureResult(List<UploadedFile> documents, boolean visibleCompanyStamp,
			String sealText, boolean enableTimestamping, List<Map<String, Object>> jsonSigPos,
			@NotNull SealRequest sealRequest, boolean doseal, @NotNull NotificationSettings notificationSettings, @NotNull DeliverySettings deliverySettings, boolean suppliedDocHashes, RequestContext requestContext, Connection connection)
			throws ServiceException, SQLException, WorkflowException {
		// create document list
		List<WorkflDocument> workflDocuments = new ArrayList<>() ;
		List<List<PDFAnnotationDataItem>> annotationItems = new ArrayList<>() ;
		Map<String, Object> jsonMap = getParameters() ;
		// Built from the request parameters with no portfolio, this context is used here only to
		// resolve the two stamp settings.
		WorkflowContext dummyContext = buildWorkflowContext((WorkflPortfolio)null, jsonMap) ;
		// The stamp settings are created once per request and shared by every document.
		SigAnnotation publicStampSettings = createSigAnnotation(4, dummyContext) ;
		SigAnnotation exemptStampSettings = createSigAnnotation(6, dummyContext) ;
		for (UploadedFile uploadedFile : documents) {
			WorkflDocument iDMDocument = new WorkflDocument() ;
			iDMDocument.setContent(uploadedFile.getContent()) ;
			iDMDocument.setFileName(uploadedFile.getFileName()) ;
			workflDocuments.add(iDMDocument) ;
			// Annotations are built only for PDF formats, so otherwise annotationItems stays
			// empty.
			if (notificationSettings.isPdf()) {
				List<PDFAnnotationDataItem> docAnnotationsItems = buildAnnotationItems(
						iDMDocument, jsonSigPos, visibleCompanyStamp, sealText, doseal, publicStampSettings, exemptStampSettings,
						jsonMap, null, requestContext, connection) ;
				annotationItems.add(docAnnotationsItems) ;
			}
		}
		List<PortfolioDocumentContext> documentContexts = new ArrayList<>() ;
		// Index i matches between the lists because both gain one entry per upload when isPdf is
		// true; otherwise annotationItems is never read.
		for (int i = 0; i < workflDocuments.size(); i++) {
			// create document contexts for each document
			documentContexts.add(new PortfolioDocumentContext(null, null, workflDocuments.get(i))) ;
			if (notificationSettings.isPdf()) {
				documentContexts.get(i).setAnnotationItems(annotationItems.get(i)) ;
			}
		}

		return sealDocuments(documentContexts, sealRequest, doseal, enableTimestamping,
				notificationSettings, deliverySettings, suppliedDocHashes, requestContext, connection) ;
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed() ;
	}

	/**
	 * The signature annotations of a document: one per "sigpos" entry (all at the default position
	 * without one), built with the public stamp settings, or the exempt ones for initials. A seal
	 * without a visible company stamp gets hidden annotations; the stamp text becomes their
	 * description.
	 */
	private List<PDFAnnotationDataItem> buildAnnotationItems(WorkflDocument document, List<Map<String, Object>> sigPositions,
			boolean visibleStamp, String stampText, boolean doSeal, SigAnnotation publicStamp, SigAnnotation exemptStamp,
			Map<String, Object> parameters, Long portfolioId, RequestContext context, Connection connection) throws WorkflowException {
		// A null or empty sigpos list becomes one empty map, so three documents without sigpos get
		// one annotation each.
		List<Map<String, Object>> positions = CollectionUtil.isNotEmpty(sigPositions) ? sigPositions : List.of(new HashMap<>()) ;
		List<PDFAnnotationDataItem> items = new ArrayList<>() ;
		for (Map<String, Object> position : positions) {
			// Items are built fresh for each document, so no annotation object is shared between
			// documents.
			PDFAnnotationDataItem item = prepareAnnotation(buildAnnotationFromMap(position), publicStamp, exemptStamp, null, false, parameters,
					portfolioId, context, connection) ;
			if (doSeal && !visibleStamp) {
				item.setPdfDisplayAnnotation(false) ;
			}
			if (stampText != null) {
				item.setPdfSigDescription(stampText) ;
			}
			items.add(item) ;
		}
		Logger.debug("Built " + items.size() + " signature annotations for document " + document.getFileName()) ;
		return items ;
	}

	/**
	 * Signs every document with the soft key of the config's sign unit, after the licence check of
	 * all of them (seal counter for seals, signature counter for signatures), and counts them: a
	 * PDF (PADES or AUTO) gets an embedded CMS signature with its annotations, any other document
	 * (or CADES_DETACHED) a detached CMS signature file. Remote units, time stamps, supplied hashes
	 * and the XML, JSON and enveloping formats are refused (400).
	 */
	private SigningContextHolder sealDocuments(List<PortfolioDocumentContext> documents, SealRequest sealRequest, boolean doSeal,
			boolean enableTimestamping, NotificationSettings notificationSettings, DeliverySettings deliverySettings, boolean suppliedDocHashes,
			RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
		// These option checks come first, so a refused request never loads the sign unit or
		// touches the counters.
		if (sealRequest.getConfigUnitId() != null) {
			throw new WorkflowException("Signing with a remote signature provider is not available for this request.", 400) ;
		}
		if (enableTimestamping || suppliedDocHashes) {
			throw new WorkflowException("Time stamps and supplied document hashes are not available for this request.", 400) ;
		}
		// The unit is resolved from the request's config, and its key is loaded once for all
		// documents.
		SoftSignUnit unit = ServiceLocator.getInstance().getSoftSignUnitService2().getSoftSignUnit(sealRequest, getOrgId()) ;
		SoftKey key = requestContext.getSignUnitLoader().loadSoftKey(unit) ;
		// A seal event exists only for seals; for signatures it stays null.
		SealEvent sealEvent = doSeal ? SealEvent.create(sealRequest, unit, connection) : null ;
		Long userId = getCurrentUserId() ;
		List<PdfDocument> signedPdfs = new ArrayList<>() ;
		List<UploadedFile> signatureFiles = new ArrayList<>() ;
		try {
			if (doSeal) {
				// The whole batch is checked up front, so a batch over the limit fails before any
				// document is signed.
				LicenceCounters.getInstance().checkSealCounter(sealEvent, documents.size(), connection) ;
			} else {
				LicenceCounters.getInstance().checkSignatureCounter(3, documents.size(), userId, getOrgId(), connection) ;
			}
			for (PortfolioDocumentContext documentContext : documents) {
				WorkflDocument document = documentContext.getDocument() ;
				byte[] content = document.getContent() ;
				// Only type 3 with PDF content and type 0 are signed; anything else, including
				// type 3 on non-PDF bytes, is refused with a 400 inside the loop.
				int formatType = notificationSettings.detectSignatureFormatType(content) ;
				byte[] cms ;
				if (formatType == 3 && StringUtils.isPdf(content)) {
					PdfDocument pdf = new PdfDocument(content) ;
					List<PDFAnnotationDataItem> annotations = documentContext.getAnnotationItems() ;
					// Order matters: signDocument prepares the PDF and returns the bytes to cover,
					// and the CMS made over them is then filled into that same PDF. Missing
					// annotations are passed as a null array.
					byte[] covered = pdf.signDocument(32768, new java.util.Date(), annotations == null ? null : annotations.toArray(new PDFAnnotationDataItem[0]),
							null, false) ;
					cms = SignatureService.createDetachedSignature(covered, key) ;
					pdf.fillSignature(cms) ;
					pdf.setUri(createSignedFileName(document.getFileName(), formatType, deliverySettings)) ;
					signedPdfs.add(pdf) ;
				} else if (formatType == 0) {
					cms = SignatureService.createDetachedSignature(content, key) ;
					// Non-PDF results are kept as separate files with a PKCS#7 content type and a
					// name from createSignedFileName.
					signatureFiles.add(new UploadedFile(cms, "application/pkcs7-signature", createSignedFileName(document.getFileName(), formatType, deliverySettings))) ;
				} else {
					throw new WorkflowException("The signature format " + notificationSettings + " is not available for the document " + document.getFileName() + ".", 400) ;
				}
				// Signatures are counted one by one from the CMS just made, but seals are counted
				// in one step after the loop, so a failure mid-loop leaves the seal counter
				// unchanged.
				if (!doSeal) {
					LicenceCounters.getInstance().countSignedData(new SignedData(new ByteArrayInputStream(cms)), userId, getOrgId(), null) ;
				}
			}
			if (doSeal) {
				LicenceCounters.getInstance().increaseSealCounter(sealEvent, documents.size()) ;
			}
		} catch (ContingencyException ex) {
			// Licence errors become 400s, and the message is built from the key and detail of the
			// ContingencyException.
			throw new WorkflowException(buildLicenceErrorMessage(ex.getKey(), ex.getDetail()), 400, ex) ;
		} catch (LicenceExhaustedException ex) {
			throw new WorkflowException("Licence is exhausted for " + (doSeal ? "local seals" : "signatures") + ". Please contact the support to increase your licence limits", 400, ex) ;
		} catch (WorkflowException | ServiceException | SQLException ex) {
			// These are rethrown unchanged so the generic catch does not wrap them; any other
			// exception becomes a ServiceException, which the callers turn into a 500.
			throw ex ;
		} catch (Exception ex) {
			throw new ServiceException("Cannot sign the documents: " + ex.getMessage(), ex) ;
		}
		// Signed PDFs go into revisionInfos and signature files into sealConfigs, which
		// setSealDownload reads back.
		SigningContextHolder result = new SigningContextHolder() ;
		result.setRevisionInfos(signedPdfs) ;
		result.setSealConfigs(signatureFiles) ;
		return result ;
	}

	/**
	 * Starts a pending authentication session of the SecSign ID in this org with the entries for
	 * the app to confirm; the service names and address, the access pass and the push message are
	 * what the app shows.
	 */
	private AuthenticationSession createAuthSession(String secSignId, String serviceName, String serviceAddress, String clientName,
			String serverName, boolean showAccessPass, boolean sendPush, boolean stayLoggedIn, PushMessage pushMessage, int mode,
			String pluginName, List<SessionEntry> entries, Connection connection) {
		// Only the id, mode, stay-logged-in flag, entries and org reach the validator.
		AuthenticationSession authSession = getEmailValidator().createAuthSession(secSignId, mode, stayLoggedIn, entries, getOrgId()) ;
		Logger.info("Started authentication session " + authSession.getId() + " of '" + secSignId + "' at " + serviceAddress + " for "
				+ serviceName + " with " + entries.size() + " entries: " + pushMessage.getTitle()) ;
		return authSession ;
	}
}
