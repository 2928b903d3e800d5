/*
 * Builds and sends the signature portal's workflow mails. Each public method picks its recipients
 * (signers loaded by portfolio or by step, the starter's profile, closure addresses, or the
 * request's recipient), chooses an EMailPatternKind, fills its parameters and sends through
 * EmailDelivery on the injected connection. Except in sendPortfolio, recipients without an email
 * address are skipped, and a MailException for one recipient is logged so the loop goes on, while
 * ServiceException and SQLException reach the caller. Mails driven by a history entry map its
 * status code through outcome to an error, a rejection or a finished pattern.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/** Sends workflow mails. */
public class WorkflowMailer {

	/**
	 * Every DAO lookup and every send in this class runs on this connection, so it must be
	 * injected before any method is called.
	 */
	@Injected
	private Connection connection;

	/**
	 * Mails the portfolio's documents, zipped into one attachment, to the request's recipient with
	 * the organisation's "send portfolio" pattern.
	 */
	public void sendPortfolio(@NotNull WorkflPortfolio portfolio, @NotNull Long stepId, @NotNull SendPortfolioRequest request)
			throws RestException {
		try {
			// The documents are loaded once and used for the zip entries, the logged count and the
			// DOCUMENT_NAMES parameter.
			List<WorkflDocument> documents = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, connection);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// The try-with-resources block closes the ZipOutputStream, which writes the archive's
			// closing records, before zip.toByteArray() is read for the attachment; reading the
			// bytes inside the block would give an incomplete archive.
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				Set<String> names = new HashSet<>();
				for (WorkflDocument document : documents) {
					String name = document.getFileName();
					// ZipOutputStream refuses duplicate entry names, so a repeated file name gets
					// a number prefix: three documents named a.pdf become a.pdf, 2_a.pdf and
					// 3_a.pdf, the third trying 2_a.pdf first.
					for (int i = 2; !names.add(name); i++) {
						name = i + "_" + document.getFileName();
					}
					out.putNextEntry(new ZipEntry(name));
					// A document without content still gets an entry, an empty one.
					out.write(document.getContent() != null ? document.getContent() : new byte[0]);
					out.closeEntry();
				}
			}
			Logger.info("Sending portfolio " + portfolio.getId() + " of step " + stepId + " with " + documents.size()
					+ " documents to " + request.getRecipient());
			// DOCUMENT_NAMES lists the file names as stored, not the prefixed entry names used in
			// the zip.
			EmailDelivery.create(EMailPatternKind.SEND_PORTFOLIO, portfolio.getOrgId())
					.setRecipient(request.getRecipient())
					.withParam("WORKFLOW_NAME", portfolio.getName())
					.withParam("DOCUMENT_NAMES", documents.stream().map(WorkflDocument::getFileName).collect(Collectors.joining(", ")))
					.withAttachment(zip.toByteArray(), "portfolio_" + portfolio.getId() + ".zip")
					.send(connection);
		} catch (SQLException | IOException | ServiceException | MailException e) {
			// Any failure in loading, zipping or sending aborts the whole send, so no mail goes
			// out, and reaches the caller as a RestException carrying the cause.
			throw new RestException("Error while sending portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Informs every participant of the expired portfolios that has an email address. When dedicated
	 * OTP access is allowed, a signer's own authentication address is preferred.
	 */
	public void sendWorkflowExpiredMails(@NotNull List<WorkflPortfolio> portfolios, boolean dedicatedOtpNotAllowed)
			throws ServiceException, SQLException {
		StepSignerDao signerDao = DaoFactory.getDao(StepSignerDao.class);
		for (WorkflPortfolio portfolio : portfolios) {
			for (WflPfStepSigner signer : signerDao.findByPortfolioId(portfolio.getId(), connection)) {
				// The auth address wins only when dedicated OTP is allowed (flag false) and that
				// address is non-empty; with the flag true a signer who has only an auth address
				// is skipped below.
				String address = !dedicatedOtpNotAllowed && StringUtils.isNotEmpty(signer.getAuthEmailAddress())
						? signer.getAuthEmailAddress() : signer.getEmailAddress();
				if (StringUtils.isEmpty(address)) {
					continue;
				}
				try {
					// A MailException for one signer is logged and the loop moves on to the next
					// signer and portfolio.
					EmailDelivery.create(EMailPatternKind.SIGNATURE_PORTAL_EXPIRED_WORKFLOW_INFORM_PARTICIPANT, portfolio.getOrgId())
							.setRecipient(address).setLanguage(signer.getLanguage())
							.withParam("WORKFLOW_NAME", portfolio.getName())
							.withParam("WORKFLOW_START_DATE", String.valueOf(portfolio.getDateCreated()))
							.withParam("EXPIRATION_DATE", String.valueOf(portfolio.getExpirationDate()))
							.withParam("WORKFLOW_SIGNER_NOTE", portfolio.getNote())
							.send(connection);
				} catch (MailException e) {
					Logger.error(e, "Cannot inform " + address + " about expired portfolio " + portfolio.getId());
				}
			}
		}
	}

	/**
	 * Warns of the coming expiration of the portfolios. With notifyManagerOnly the user who started
	 * a portfolio gets the warning; otherwise each participant with an email address does.
	 */
	public void sendExpirationWarnings(@NotNull List<WorkflPortfolio> portfolios, boolean notifyManagerOnly)
			throws ServiceException, SQLException {
		StepSignerDao signerDao = DaoFactory.getDao(StepSignerDao.class);
		for (WorkflPortfolio portfolio : portfolios) {
			if (notifyManagerOnly) {
				// In manager mode a portfolio without a starter id, or whose starter has no email
				// address, produces no warning at all.
				IdProfile manager = portfolio.getStartedBy() == null ? null
						: DaoFactory.getDao(IdProfileUpdater.class).getProfile(portfolio.getStartedBy(), connection);
				if (manager != null && StringUtils.isNotEmpty(manager.getEmailAddress())) {
					// No language is passed for the starter, unlike for signers.
					expirationWarning(EMailPatternKind.SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION, manager.getEmailAddress(), null, portfolio);
				}
				// In manager mode the signers are not warned, even when the starter got no mail.
				continue;
			}
			for (WflPfStepSigner signer : signerDao.findByPortfolioId(portfolio.getId(), connection)) {
				// Signers are warned at their plain address only; the auth address preferred by
				// sendWorkflowExpiredMails is not considered here.
				if (StringUtils.isNotEmpty(signer.getEmailAddress())) {
					expirationWarning(EMailPatternKind.SIGNATURE_PORTAL_WARNING_WORKFLOW_EXPIRATION_SIGNER, signer.getEmailAddress(),
							signer.getLanguage(), portfolio);
				}
			}
		}
	}

	private void expirationWarning(EMailPatternKind pattern, String address, String language, WorkflPortfolio portfolio)
			throws ServiceException {
		try {
			// One mail covers one portfolio, so NUMBER_PORTFOLIOS is always 1 and PORTFOLIOS holds
			// just this portfolio's name, the same value as WORKFLOW_NAME.
			EmailDelivery.create(pattern, portfolio.getOrgId()).setRecipient(address).setLanguage(language)
					.withParam("NUMBER_PORTFOLIOS", "1")
					.withParam("PORTFOLIOS", portfolio.getName())
					.withParam("WORKFLOW_NAME", portfolio.getName())
					.withParam("WORKFLOW_START_DATE", String.valueOf(portfolio.getDateCreated()))
					.withParam("EXPIRATION_DATE", String.valueOf(portfolio.getExpirationDate()))
					.withParam("WORKFLOW_SIGNER_NOTE", portfolio.getNote())
					.send(connection);
		} catch (MailException e) {
			// The failure is logged per address, so the callers' loops over portfolios and signers
			// go on.
			Logger.error(e, "Cannot warn " + address + " of the expiration of portfolio " + portfolio.getId());
		}
	}

	/** Mails each closure's address the closure pattern matching the status of the history entry. */
	public void sendClosureMails(@NotNull List<WorkflClosure> closures, @NotNull HistoryEntry meta, @NotNull WorkflPortfolio portfolio,
			WorkflPfStep step) throws ServiceException {
		// The status picks the pattern through outcome: status 4 gives 2 and the rejected/denied
		// pattern, status 9 gives 1 and the error pattern, and any unlisted status the finished
		// pattern.
		int kind = outcome(meta.getStatusCode());
		EMailPatternKind pattern = kind == 1 ? EMailPatternKind.SIGNATURE_PORTAL_ERROR_WORKLFOW
				: kind == 2 ? EMailPatternKind.SIGNATURE_PORTAL_REJECTED_DENIED_WORKLFOW : EMailPatternKind.SIGNATURE_PORTAL_FINISHED_WORKLFOW;
		for (WorkflClosure closure : closures) {
			if (StringUtils.isNotEmpty(closure.getEmailAddress())) {
				// Closure addresses are mailed without a language.
				statusMail(pattern, closure.getEmailAddress(), null, portfolio, meta);
			}
		}
	}

	/**
	 * Informs the signers of the portfolio that it was finished, rejected or ended with an error;
	 * external signers get the patterns for external signers.
	 */
	public void sendStatusMails(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull HistoryEntry meta)
			throws ServiceException, SQLException {
		int kind = outcome(meta.getStatusCode());
		for (WflPfStepSigner signer : DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(portfolio.getId(), connection)) {
			// A null external flag counts as internal.
			boolean external = Boolean.TRUE.equals(signer.getExternal());
			// The outcome picks error, rejected or finished, and the external flag picks the
			// external or signer variant, so one of six patterns is used.
			EMailPatternKind pattern = kind == 1
					? external ? EMailPatternKind.SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_WORKFLOW_EXTERNAL : EMailPatternKind.SIGNATURE_PORTAL_ON_ERROR_WORKLFOW_INFORM_SIGNER
					: kind == 2
					? external ? EMailPatternKind.SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL : EMailPatternKind.SIGNATURE_PORTAL_REJECTED_WORKLFOW_INFORM_SIGNER
					: external ? EMailPatternKind.SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL : EMailPatternKind.SIGNATURE_PORTAL_FINISHED_WORKLFOW_INFORM_SIGNER;
			// The pattern is chosen before the address check, but a signer without an address
			// still gets no mail.
			if (StringUtils.isNotEmpty(signer.getEmailAddress())) {
				statusMail(pattern, signer.getEmailAddress(), signer.getLanguage(), portfolio, meta);
			}
		}
	}

	/** Tells the user who started the portfolio that an invalidation of its documents waits for approval. */
	public void notifyApprovalRequested(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfApproval approval)
			throws ServiceException, SQLException {
		// Goes through mailStarter, so the mail carries only the portfolio's name and note and no
		// language.
		mailStarter(EMailPatternKind.SIGNATURE_PORTAL_INFORM_WORKFLOW_STARTER_FOR_WORKFLOW_APPROVAL, portfolio);
	}

	/** Tells the user who started the portfolio that a signer refused it. */
	public void notifyRefusal(@NotNull WorkflPortfolio portfolio) throws ServiceException, SQLException {
		mailStarter(EMailPatternKind.SIGNATURE_PORTAL_INFORMATION_MAIL_REFUSED_PORTFOLIO, portfolio);
	}

	/**
	 * Tells the signers of the step, except the user who completed it, that the invalidation of the
	 * portfolio's documents was completed; external signers get the pattern for external signers.
	 */
	public void notifyInvalidationCompleted(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Long userId)
			throws ServiceException, SQLException {
		// Only signers of this step are loaded, not those of the whole portfolio.
		for (WflPfStepSigner signer : DaoFactory.getDao(StepSignerDao.class).findByPortfolioAndStep(portfolio.getId(), step.getId(), connection)) {
			// A null userId skips nobody; otherwise the signer whose user id equals it gets no
			// mail.
			if (StringUtils.isNotEmpty(signer.getEmailAddress()) && (userId == null || !userId.equals(signer.getUserIdId()))) {
				EMailPatternKind pattern = Boolean.TRUE.equals(signer.getExternal())
						? EMailPatternKind.SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_WORKFLOW_EXTERNAL
						: EMailPatternKind.SIGNATURE_PORTAL_INVALIDATED_WORKLFOW_INFORM_SIGNER;
				portfolioMail(pattern, signer.getEmailAddress(), signer.getLanguage(), portfolio);
			}
		}
	}

	/** Mails each notification's signer its pattern; signers without an email address are skipped. */
	public void sendSignerNotifications(@NotNull List<StepSignerNotification> notifications) throws ServiceException {
		for (StepSignerNotification notification : notifications) {
			// Pattern, organisation, language and parameters all come from the notification; this
			// method adds no parameters of its own.
			String address = notification.getSigner().getEmailAddress();
			if (StringUtils.isEmpty(address)) {
				continue;
			}
			try {
				EmailDelivery.create(notification.getPattern(), notification.getPortfolio().getOrgId()).setRecipient(address)
						.setLanguage(notification.getSigner().getLanguage())
						.withParams(notification.getParameters())
						.send(connection);
			} catch (MailException e) {
				Logger.error(e, "Cannot send " + notification.getPattern() + " for portfolio " + notification.getPortfolio().getId() + " to " + address);
			}
		}
	}

	/**
	 * Tells the user who started each portfolio, now, that it will be deleted at the given date
	 * (the "deletion of portfolios" pattern, one mail per portfolio).
	 */
	public void informStartersOfDeletion(@NotNull List<WorkflPortfolio> portfolios, @NotNull java.util.Date deletionDate)
			throws ServiceException, SQLException {
		// Each portfolio is mailed on its own, so a starter of several portfolios gets several
		// mails, each with NUMBER_DELETED_PORTFOLIOS set to 1.
		for (WorkflPortfolio portfolio : portfolios) {
			IdProfile starter = portfolio.getStartedBy() == null ? null
					: DaoFactory.getDao(IdProfileUpdater.class).getProfile(portfolio.getStartedBy(), connection);
			if (starter == null || StringUtils.isEmpty(starter.getEmailAddress())) {
				continue;
			}
			try {
				// DELETION_DATE is the Date's toString text, not a localised date.
				EmailDelivery.create(EMailPatternKind.SIGNATURE_PORTAL_INFORMATION_MAIL_FOR_DELETION_OF_PORTFOLIOS, portfolio.getOrgId())
						.setRecipient(starter.getEmailAddress()).setLanguage(starter.getLanguage())
						.withParam("WORKFLOW_STARTER_NAME", starter.getFullName())
						.withParam("NUMBER_DELETED_PORTFOLIOS", "1")
						.withParam("DELETED_PORTFOLIOS", portfolio.getName())
						.withParam("DELETION_DATE", String.valueOf(deletionDate))
						.send(connection);
			} catch (MailException e) {
				Logger.error(e, "Cannot inform " + starter.getEmailAddress() + " of the deletion of portfolio " + portfolio.getId());
			}
		}
	}

	/**
	 * A missing starter id, a missing profile or an empty address means no mail.
	 */
	private void mailStarter(EMailPatternKind pattern, WorkflPortfolio portfolio) throws ServiceException, SQLException {
		IdProfile starter = portfolio.getStartedBy() == null ? null
				: DaoFactory.getDao(IdProfileUpdater.class).getProfile(portfolio.getStartedBy(), connection);
		if (starter != null && StringUtils.isNotEmpty(starter.getEmailAddress())) {
			portfolioMail(pattern, starter.getEmailAddress(), null, portfolio);
		}
	}

	private void portfolioMail(EMailPatternKind pattern, String address, String language, WorkflPortfolio portfolio) throws ServiceException {
		try {
			// Starter and invalidation mails share this parameter set: the portfolio's name and
			// note only.
			EmailDelivery.create(pattern, portfolio.getOrgId()).setRecipient(address).setLanguage(language)
					.withParam("WORKFLOW_NAME", portfolio.getName())
					.withParam("PORTFOLIO_NOTE", portfolio.getNote())
					.send(connection);
		} catch (MailException e) {
			Logger.error(e, "Cannot send " + pattern + " for portfolio " + portfolio.getId() + " to " + address);
		}
	}

	/** @return 1 for statuses that end a portfolio with an error or deletion, 2 for rejections, 0 otherwise */
	private static int outcome(int status) {
		// The codes are checked as listed: 5, 8, 9, 25 and 41 give 1, then 4, 33 and 19 give 2;
		// for example 41 returns 1 and 7 returns 0.
		return status == 5 || status == 8 || status == 9 || status == 25 || status == 41 ? 1
				: status == 4 || status == 33 || status == 19 ? 2 : 0;
	}

	private void statusMail(EMailPatternKind pattern, String address, String language, WorkflPortfolio portfolio, HistoryEntry meta)
			throws ServiceException {
		try {
			// WORKFLOW_NOTE comes from the history entry's comment and PORTFOLIO_NOTE from the
			// portfolio, so status and closure mails carry both notes.
			EmailDelivery.create(pattern, portfolio.getOrgId()).setRecipient(address).setLanguage(language)
					.withParam("WORKFLOW_NAME", portfolio.getName())
					.withParam("WORKFLOW_NOTE", meta.getComment())
					.withParam("PORTFOLIO_NOTE", portfolio.getNote())
					.send(connection);
		} catch (MailException e) {
			Logger.error(e, "Cannot send " + pattern + " for portfolio " + portfolio.getId() + " to " + address);
		}
	}
}
