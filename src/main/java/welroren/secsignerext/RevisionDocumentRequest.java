/*
 * Serves read-only details of workflow revision documents. GET with one path segment returns the
 * document's record merged with its document info and, on request, its file or signature bytes.
 * GET with two segments returns the basic info for the id in the second segment. POST and DELETE
 * are refused, and every GET first passes a data-access check.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflRevsnDoc;

public class RevisionDocumentRequest extends SignaturePortalBase {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	@Override
	protected void doGet(final RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");

		// Example: /<id> returns the full map and /<x>/<id> returns basic info; the first segment
		// of the two-segment form is not read.
		if (getPathSegmentCount() == 1) {
			Long id = getPathSegmentAsLong(0);
			this.responseData = buildRevisionMap(id, null, null, request, conn);
		} else if (getPathSegmentCount() == 2) {
			Long id = getPathSegmentAsLong(1);
			this.responseData = loadRevisionMap(id, request, conn);
		} else {
			throw unknownEndpoint();
		}
	}

	@Override
	protected void doPost(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	/**
	 * Get meta-info of a workflow revision document. On a download request the
	 * "download" flag adds the revision document and the "download-sig" flag
	 * adds its signature.
	 */
	private final Map<String, Object> buildRevisionMap(
			final Long docId, final Number portfolioId,
			final Float version, final RequestContext ctx, Connection conn)
					throws SQLException, ServiceException, WorkflowException {
		RevisionDocumentDao revisionDao = new RevisionDocumentDao(ctx, getDatabase());
		WorkflRevsnDoc revisionDoc = revisionDao.findById(docId, conn);
		if (revisionDoc == null) {
			throw this.notFound("workflow revision document", docId);
		}

		// The record's fields go in first, so getDocumentInfo entries with the same keys overwrite
		// them.
		Map<String, Object> result = AbstractDao.toMap(revisionDoc);
		result.putAll(getDocumentInfo(revisionDoc, portfolioId, version, false, null, ctx, conn));

		if(hasParameter("download", "download-sig")) {
			// When both flags are sent, only the signature is attached. A document with neither
			// signature data nor a signature hash gets 400.
			if (hasParameter("download-sig")) {
				if(revisionDoc.getSignatureData() == null && revisionDoc.getSignatureHash() == null) {
					throw new WorkflowException("Cannot download signature of revision document '" + docId + "' as it was not signed.", 400);
				}
				byte[] file;
				try {
					file = DocumentDao.readSignatureBytes(revisionDoc, Integer.MAX_VALUE);
				} catch (Exception e) {
					// Any read error, checked or unchecked, becomes a ServiceException naming the
					// document id.
					throw new ServiceException("Could not read the workflow revision signature with ID " + revisionDoc.getId() + " to download it: " + e.getMessage(), e);
				}
				result.put("download-sig", new UploadedFile(file, revisionDoc.getSignatureName()));
			} else if (hasParameter("download")) {
				byte[] file;
				try {
					file = DocumentDao.readDocumentBytes(revisionDoc, Integer.MAX_VALUE);
				} catch (Exception e) {
					throw new ServiceException("Could not read the workflow revision document with ID " + revisionDoc.getId() + " to download it: " + e.getMessage(), e);
				}
				result.put("download", new UploadedFile(file, revisionDoc.getDocumentName()));
			} else {
				throw new WorkflowException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
			}
		}
		return result;
	}

	private final Map<String, Object> loadRevisionMap(Long docId, RequestContext ctx, Connection conn) 
			throws SQLException, ServiceException, WorkflowException {
		// A null id from the path is reported as the missing parameter id.
		if (docId == null) {
			throw missingParam("id");
		}

		RevisionDocumentDao revisionDao = new RevisionDocumentDao(ctx, getDatabase());
		WorkflRevsnDoc revisionDoc = revisionDao.findById(docId, conn);
		if (revisionDoc == null) {
			throw this.notFound("workflow revision document", docId);
		}

		return getBasicDocumentInfo(revisionDoc, null, ctx, conn);
	}
}
