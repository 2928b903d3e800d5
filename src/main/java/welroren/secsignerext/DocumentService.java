package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Service for the documents of workflow portfolios: lists them and records or lifts their
 * revocation.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class DocumentService {

	@Injected
	private Connection connection;

	/** @return the documents of the portfolio in their order, without content */
	@NotNull
	public List<WorkflDocument> getDocuments(@NotNull final Long portfolioId) throws SQLException {
		return DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolioId, false, this.connection);
	}

	/**
	 * @return the document template (template true) or else the workflow document with this ID,
	 *         with its content; null if there is none
	 */
	@Nullable
	public Entity load(@NotNull final Long id, @Nullable final Boolean template) throws WorkflowException {
		try {
			return Boolean.TRUE.equals(template) ? DaoFactory.getDao(TemplateDao.class).findById(id, this.connection)
					: DaoFactory.getDao(DocumentDao.class).load(id, true, this.connection);
		} catch (final SQLException | ServiceException ex) {
			throw new WorkflowException("Cannot load document " + id, ex);
		}
	}

	/**
	 * Records the revocation of the document.
	 *
	 * @return false when no workflow document has this ID
	 * @throws ServiceException if the document is already revoked or cannot be updated
	 */
	public boolean revokeDocument(@NotNull final Long revokedBy, @NotNull final Long documentId,
			@NotNull final RevocationType revocationType, @Nullable final String reason) throws SQLException, ServiceException {
		final WorkflDocument document = DaoFactory.getDao(DocumentDao.class).load(documentId, false, this.connection);
		if (document == null) {
			return false;
		}
		if (document.getRevokedAt() != null) {
			throw new ServiceException("Cannot revoke workflow document. Workflow document is already revoked.");
		}
		final WorkflDocument values = new WorkflDocument();
		values.setRevokedBy(revokedBy);
		values.setRevokedAt(new Date());
		values.setRevocationReason(reason);
		values.setRevocationType(revocationType.getDbId());
		update(values, documentId);
		return true;
	}

	/**
	 * Lifts the revocation of the document.
	 *
	 * @return false when no workflow document has this ID
	 * @throws AccessException if the document is permanently revoked
	 * @throws ServiceException if the document is not revoked or cannot be updated
	 */
	public boolean undoRevocation(@NotNull final Long userId, @NotNull final Long documentId) throws ServiceException, AccessException {
		Objects.requireNonNull(userId, "Cannot undo revoke workflow document. User ID is null.");
		final WorkflDocument document;
		try {
			document = DaoFactory.getDao(DocumentDao.class).load(documentId, false, this.connection);
		} catch (final SQLException ex) {
			throw new ServiceException("Error reading document from database", ex);
		}
		if (document == null) {
			return false;
		}
		if (document.getRevokedAt() == null) {
			throw new ServiceException("Cannot undo revoke workflow document. Workflow document is not revoked.");
		}
		if (RevocationType.PERMANENT.getDbId().equals(document.getRevocationType())) {
			throw new AccessException("Cannot undo revoke workflow document. Workflow document is permanently revoked.");
		}
		final WorkflDocument values = new WorkflDocument();
		values.setNullColumns("revokedBy", "revokedAt", "revocationReason", "revocationType");
		update(values, documentId);
		return true;
	}

	/** @return the meta data values of the document's portfolio in the org, in stored order */
	@NotNull
	public List<WorkflPfMetaData> getPortfolioValues(@NotNull final SignableDocument document, @NotNull final Long orgId) throws ServiceException {
		final WorkflPfMetaData filter = new WorkflPfMetaData();
		filter.setOrgId(orgId);
		filter.setWorkflPortfolioId(document.getPortfolioId());
		try {
			return DaoFactory.getDao(MetaDataDeleter.class).findByExample(filter, this.connection);
		} catch (final SQLException ex) {
			throw new ServiceException("Error reading the meta data of portfolio " + document.getPortfolioId(), ex);
		}
	}

	/**
	 * @return the text of an uploaded text file (content type text/*, read in its charset or
	 *         UTF-8)
	 * @throws WorkflowException 415 for any other kind of file
	 */
	@NotNull
	public String extractText(@NotNull final UploadedFile file) throws WorkflowException {
		final String contentType = file.getContentType();
		if (contentType == null || !contentType.toLowerCase(java.util.Locale.ROOT).startsWith("text/")) {
			throw new WorkflowException("Cannot read the text of " + file.getFileName() + " of type " + contentType, 415);
		}
		final java.nio.charset.Charset charset = file.getCharset() != null && java.nio.charset.Charset.isSupported(file.getCharset())
				? java.nio.charset.Charset.forName(file.getCharset()) : java.nio.charset.StandardCharsets.UTF_8;
		return new String(file.getContent(), charset);
	}

	private void update(@NotNull final WorkflDocument values, @NotNull final Long documentId) throws ServiceException {
		final WorkflDocument filter = new WorkflDocument();
		filter.setId(documentId);
		try {
			DaoFactory.getDao(DocumentDao.class).update(values, filter, this.connection);
		} catch (final SQLException | ValidationException ex) {
			throw new ServiceException("Error updating revoked document in database", ex);
		}
	}
}
