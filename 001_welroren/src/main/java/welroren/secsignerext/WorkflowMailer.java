package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/** Sends workflow mails. */
public class WorkflowMailer {

	@Injected
	private Connection connection;

	/**
	 * Mails the portfolio's documents, zipped into one attachment, to the request's recipient with
	 * the organisation's "send portfolio" pattern.
	 */
	public void sendPortfolio(@NotNull WorkflPortfolio portfolio, @NotNull Long stepId, @NotNull SendPortfolioRequest request)
			throws RestException {
		try {
			List<WorkflDocument> documents = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, connection);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (WorkflDocument document : documents) {
					out.putNextEntry(new ZipEntry(document.getFileName()));
					out.write(document.getContent() != null ? document.getContent() : new byte[0]);
					out.closeEntry();
				}
			}
			Logger.info("Sending portfolio " + portfolio.getId() + " of step " + stepId + " with " + documents.size()
					+ " documents to " + request.getRecipient());
			EmailDelivery.create(EMailPatternKind.SEND_PORTFOLIO, portfolio.getOrgId())
					.setRecipient(request.getRecipient())
					.withParam("WORKFLOW_NAME", portfolio.getName())
					.withParam("DOCUMENT_NAMES", documents.stream().map(WorkflDocument::getFileName).collect(Collectors.joining(", ")))
					.withAttachment(zip.toByteArray(), "portfolio_" + portfolio.getId() + ".zip")
					.send(connection);
		} catch (SQLException | IOException | ServiceException | MailException e) {
			throw new RestException("Error while sending portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
	}
}
