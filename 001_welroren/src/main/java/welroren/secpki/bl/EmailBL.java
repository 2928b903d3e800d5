package welroren.secpki.bl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Schedule;
import welroren.secpki.bo.Email;
import welroren.secsignerext.DbSessionConfig;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.SecSignException;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.ServiceLocator;
import welroren.secsignerext.SignEmailTask;
import welroren.secsignerext.SignatureService;
import welroren.secsignerext.ValidationException;

/**
 * The mail signature schedule ({@code welroren.secpki.bl.EmailBL.signEmails}, licensed by the mail
 * signing option): signs and forwards the e-mails the SMTP signing gateway stored, each in a
 * transaction of its own ({@link SignEmailTask}).
 */
public class EmailBL {

	@NotNull
	private final RequestContext context;

	@Nullable
	private final DbSessionConfig dbSessionConfig;

	public EmailBL(@NotNull RequestContext context, @Nullable DbSessionConfig dbSessionConfig) {
		this.context = context;
		this.dbSessionConfig = dbSessionConfig;
	}

	/**
	 * Signs and forwards the unprocessed e-mails (status 0) of the schedule's organization, or of all
	 * organizations for a schedule without one. The errors of the e-mails that failed become the
	 * schedule's message.
	 */
	public void signEmails(@NotNull Schedule schedule, @NotNull Connection connection)
			throws SQLException, ServiceException, SecSignException, ValidationException {
		SignatureService signatureService = new SignatureService(context, dbSessionConfig);
		Email filter = new Email();
		filter.setOrgId(schedule.getOrgId());
		filter.setStatus(0);
		List<Email> emails = signatureService.findByExample(filter, connection);
		ServiceLocator.getInstance().registerRequestScoped(RequestContext.class, context);
		Set<Long> orgIds = new HashSet<>();
		for (Email email : emails) {
			// the signing configuration the tasks send with
			if (orgIds.add(email.getOrgId())) {
				context.getOrgContext(email.getOrgId()).setSmtpSignConfig(ServiceLocator.getInstance().getSmtpConfigService().getSmtpSignConfig(email.getOrgId()));
			}
		}
		LinkedList<String> errors = new LinkedList<>();
		for (Email email : emails) {
			new SignEmailTask(errors, signatureService, email, schedule).call();
		}
		Logger.info("Signed " + (emails.size() - errors.size()) + " of " + emails.size() + " e-mails.");
		if (!errors.isEmpty()) {
			schedule.setMessage(String.join("\n", errors));
		}
	}
}
