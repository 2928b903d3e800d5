package welroren.secsignerext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocument;

/**
 * Data access for WorkflDocument rows: the documents of portfolios. Without content the byte
 * columns of the read documents are left empty.
 */
public class DocumentDao extends AbstractDao<WorkflDocument> {

	public DocumentDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocument newEntity() {
		return new WorkflDocument();
	}

	/** @return the document with this id, or null if there is none */
	@Nullable
	public WorkflDocument load(@NotNull Long id, boolean withContent, @NotNull Connection con) throws SQLException, ServiceException {
		WorkflDocument doc = findById(id, con);
		return doc == null || withContent ? doc : withoutContent(doc);
	}

	/** @return the documents of the portfolio in their order */
	@NotNull
	public List<WorkflDocument> findByPortfolio(@NotNull Long portfolioId, boolean withContent, @NotNull Connection con) throws SQLException {
		WorkflDocument filter = new WorkflDocument();
		filter.setWorkflPortfolioId(portfolioId);
		filter.setOrderBy("workflowDocIndex, " + filter.getIdName());
		List<WorkflDocument> docs = findByExample(filter, con);
		if (!withContent) {
			docs.forEach(DocumentDao::withoutContent);
		}
		return docs;
	}

	/** @return the documents of the portfolios in their order, grouped by portfolio id */
	@NotNull
	public Map<Long, List<WorkflDocument>> findDocumentsByPortfolioIds(@NotNull Set<Long> portfolioIds, boolean withContent, @NotNull Connection con)
			throws SQLException, ValidationException {
		Map<Long, List<WorkflDocument>> result = new LinkedHashMap<>();
		if (portfolioIds.isEmpty()) {
			return result;
		}
		WorkflDocument filter = new WorkflDocument();
		filter.addCondition("workflPortfolioId", Entity.IN, portfolioIds);
		filter.setOrderBy("workflowDocIndex, " + filter.getIdName());
		for (WorkflDocument doc : findByExample(filter, con)) {
			if (!withContent) {
				withoutContent(doc);
			}
			result.computeIfAbsent(doc.getWorkflPortfolioId(), k -> new ArrayList<>()).add(doc);
		}
		return result;
	}

	/** @return the ids of the portfolio's documents in their order */
	@NotNull
	public Set<Long> loadDocumentIds(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
		Set<Long> ids = new LinkedHashSet<>();
		for (WorkflDocument doc : findByPortfolio(portfolioId, false, con)) {
			ids.add(doc.getId());
		}
		return ids;
	}

	/** Sets the bulkSignDoc reference of the documents to NULL. @return the number of changed rows */
	public long clearBulkSignDocReferences(@NotNull Set<Long> documentIds, @NotNull Connection con) throws SQLException, ServiceException {
		if (documentIds.isEmpty()) {
			return 0;
		}
		WorkflDocument values = new WorkflDocument();
		values.setNullColumns("bulkSignDoc");
		WorkflDocument filter = new WorkflDocument();
		try {
			filter.addCondition("id", Entity.IN, documentIds);
			return update(values, filter, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot clear the bulk signing references of documents " + documentIds, e);
		}
	}

	/** Deletes the documents of the portfolio. @return the number of deleted rows */
	public long deleteByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException, ServiceException {
		WorkflDocument filter = new WorkflDocument();
		filter.setWorkflPortfolioId(portfolioId);
		return delete(filter, con);
	}

	/** @return the status documents are listed with by default: active */
	public static Boolean getDefaultStatus() {
		return Boolean.TRUE;
	}

	/**
	 * Appends the pages of the protocol to the signed version (else the content) of the PDF
	 * documents: of every one with {@code all}, else, with {@code simple}, of those holding a
	 * simple signature. The bytes go back where they were read from, file or row.
	 */
	public void appendProtocol(@NotNull List<WorkflDocument> documents, @NotNull UploadedFile protocol, boolean simple, boolean all,
			@NotNull Connection con) throws SQLException, ServiceException {
		for (WorkflDocument doc : documents) {
			boolean signed = doc.getSigStoredFileName() != null || doc.getSignature() != null;
			byte[] pdf = signed ? readSignatureBytes(doc, Integer.MAX_VALUE) : readDocumentBytes(doc, Integer.MAX_VALUE);
			if (!StringUtils.isPdf(pdf)) {
				continue;
			}
			byte[] extended;
			try {
				PdfDocument target = new PdfDocument(pdf);
				if (!all && !(simple && target.getSignatureAnnotationCount() > 0)) {
					continue;
				}
				target.append(protocol.getContent());
				extended = target.toBytes();
			} catch (java.text.ParseException | IOException | SignerException e) {
				throw new ServiceException("Cannot append the protocol to document " + doc.getId() + ": " + e.getMessage(), e);
			}
			String file = signed ? doc.getSigStoredFileName() : doc.getStoragePath();
			WorkflDocument values = new WorkflDocument();
			if (file != null) {
				try {
					Files.write(Path.of(file), extended);
				} catch (IOException e) {
					throw new ServiceException("Cannot write the document file " + file + ": " + e.getMessage(), e);
				}
			} else if (signed) {
				values.setSignature(extended);
			} else {
				values.setContent(extended);
			}
			if (signed) {
				values.setSignatureSize((long) extended.length);
			} else {
				values.setFileSize((long) extended.length);
			}
			WorkflDocument filter = new WorkflDocument();
			filter.setId(doc.getId());
			try {
				update(values, filter, con);
			} catch (ValidationException e) {
				throw new ServiceException("Cannot store document " + doc.getId() + " with the protocol appended", e);
			}
		}
	}

	/** @return an unsaved document of kind WORKFLOW_PROTOCOL holding the protocol file */
	@NotNull
	public static WorkflDocument protocolDocument(@NotNull UploadedFile protocol) {
		WorkflDocument doc = new WorkflDocument();
		doc.setFileName(protocol.getFileName());
		doc.setMimeType(protocol.getContentType());
		doc.setDocumentType(String.valueOf(DocumentKind.WORKFLOW_PROTOCOL.code));
		doc.setContent(protocol.getContent());
		doc.setFileSize(protocol.getLength());
		return doc;
	}

	/** @return a filter matching the portfolio's documents, for use as a sub-select of an IN condition */
	@NotNull
	public static WorkflDocument findDocumentForPortfolio(@NotNull Long portfolioId) {
		WorkflDocument filter = new WorkflDocument();
		filter.setWorkflPortfolioId(portfolioId);
		return filter;
	}

	/** @return the document's content, from the storage file of a WorkflDocument that has one */
	@Nullable
	public static byte[] readDocumentBytes(@NotNull SignableDocument doc, int maxLength) throws ServiceException {
		String file = doc instanceof WorkflDocument ? ((WorkflDocument) doc).getStoragePath() : null;
		return read(file, doc.getContentBytes(), maxLength);
	}

	/** @return the document's signed content */
	@Nullable
	public static byte[] readContentBytes(@NotNull WorkflDocument doc, int maxLength) throws ServiceException {
		return read(null, doc.getSignedContent(), maxLength);
	}

	/** @return the document's signature, from the signature storage file of a WorkflDocument that has one */
	@Nullable
	public static byte[] readSignatureBytes(@NotNull SignableDocument doc, int maxLength) throws ServiceException {
		String file = doc instanceof WorkflDocument ? ((WorkflDocument) doc).getSigStoredFileName() : null;
		return read(file, doc.getSignatureData(), maxLength);
	}

	/** A file or stored value longer than maxLength bytes fails. */
	private static byte[] read(@Nullable String file, @Nullable byte[] stored, int maxLength) throws ServiceException {
		byte[] data = stored;
		if (file != null) {
			try {
				data = Files.readAllBytes(Path.of(file));
			} catch (IOException e) {
				throw new ServiceException("Cannot read the document file " + file + ": " + e.getMessage(), e);
			}
		}
		if (data != null && data.length > maxLength) {
			throw new ServiceException("The document of " + data.length + " bytes exceeds the limit of " + maxLength + " bytes.");
		}
		return data;
	}

	private static WorkflDocument withoutContent(WorkflDocument doc) {
		doc.setContent(null);
		doc.setSignedContent(null);
		doc.setSignature(null);
		return doc;
	}
}
