/*
 * Wraps a polled identity verification process, plus an optional remote signature provider and
 * account, and both of those must belong to this process's org. State queries read the wrapped
 * process state, and isCanceled and isFailed also consult a separately set event status. The
 * wrapped process is replaced through setIdentProcess or refreshIdentProcess, and listeners are
 * informed afterwards. Process parameters come either from the listener's map or from the process
 * map with a filled-in URL.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;

public class SignMeIdentProcess extends IdentProcess
{
	private String verificationId;

	@NotNull
	private IdentityVerificationProcess identProcess;

	/**
	 * This event status is set from outside. isCanceled and isFailed treat a cancel or error code
	 * here the same as the matching wrapped state.
	 */
	private IdentEventCode identStatus;

	private RemoteSigProv remoteSigProvider;

	private RemSigProvAccnt remSigProvAccount;

	public SignMeIdentProcess(@NotNull final String subSystemId, @NotNull final Long userIdId,
		@NotNull final Long orgId, @NotNull final IdentityVerificationProcess identProcess)
	{
		super(subSystemId, userIdId, orgId);

		this.identProcess = Objects.requireNonNull(identProcess
			, "Cannot create sign-me ident process or user. " +
				"The identity verification process is null.");
	}

	public SignMeIdentProcess(@NotNull final String subSystemId, @NotNull final Long orgId,
		@NotNull final String externalEmailAddr, @NotNull final IdentityVerificationProcess identProcess)
	{
		super(subSystemId, orgId, externalEmailAddr);

		this.identProcess = Objects.requireNonNull(identProcess
			, "Cannot create sign-me ident process or external email address. " +
				"The identity verification process is null.");
	}

	@Override
	protected boolean isVerifiedHigh()
	{
		return identProcess.getState() == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH;
	}

	public boolean isCanceled()
	{
		return identProcess.getState() == IdentityVerificationState.CANCELLED
			|| getIdentStatus() == IdentEventCode.IdentCancel;
	}

	public boolean isFailed()
	{
		return identProcess.getState() == IdentityVerificationState.ERROR
			|| getIdentStatus() == IdentEventCode.IdentError;
	}

	public boolean isTimedOut()
	{
		return identProcess.getState() == IdentityVerificationState.TIMEOUT;
	}

	/**
	 * Returns true on a timeout state, on a missing, unparsable or past valid-until date, or when
	 * checkTime lies more than two hours back. Example: a checkTime 121 minutes ago falls before
	 * the cutoff of 120 minutes ago, so the result is true. A checkTime 119 minutes ago gives
	 * false if the valid-until date is still ahead.
	 */
	public boolean isExpired(Instant checkTime)
	{
		if (isTimedOut())
			return true;

		Date dateValidUntil = null;

		try
		{
			// A WorkflowException from parsing is swallowed and leaves null, which the next check
			// counts as expired.
			dateValidUntil = getValidUntil();
		}
		catch (WorkflowException ignored) {}

		// A missing or passed valid-until date counts as expired; this also avoids a NullPointerException.
		if (dateValidUntil == null || dateValidUntil.toInstant().isBefore(Instant.now()))
		{
			Logger.info("The identity verification process " + this + " expired. Date valid until is " + dateValidUntil);
			return true;
		}
		else
			// Processes queued more than two hours ago have hit the max age.
			if (maxAgeCutoff().isAfter(checkTime))
			{
				Logger.info("The identity verification process " + this + " hit the max age value compared to " + checkTime);
				return true;
			}
			else
				return false;
	}

	@NotNull
	private final Instant maxAgeCutoff()
	{
		// 60 * 60 * 2 = 7200 seconds, so the cutoff is two hours before now.
		return Instant.now().minusSeconds(60 * 60 * 2);
	}

	@Override
	@NotNull
	final String buildKey()
	{
		// Prefers the verification process id from the wrapped process and supplies getProcessId
		// as the fallback.
		return BooleanUtil.orElseGet(getIdentityId(), this::getProcessId);
	}

	public String getVerificationId()
	{
		return verificationId;
	}

	public void setVerificationId(final String verificationId)
	{
		this.verificationId = verificationId;
	}

	@NotNull
	public IdentityVerificationProcess getIdentProcess()
	{
		return identProcess;
	}

	public void setIdentProcess(
		@NotNull final IdentityVerificationProcess identProcess
	) throws WorkflowException
	{
		this.identProcess = Objects.requireNonNull(identProcess
			, "Cannot set polled identity verification process. " +
				"Identity verificatiopn process is null.");

		// Runs only after the new process is stored, so a WorkflowException thrown here reaches
		// the caller after the replacement has already taken effect.
		informListeners();
	}

	public void refreshIdentProcess(
		@NotNull final IdentityVerificationProcess identProcess
	) throws WorkflowException
	{
		setIdentProcess(identProcess);
	}

	@Override
	public String getIdentityId()
	{
		return identProcess.getIdentityVerificationProcessId();
	}

	@Override
	public String getDisplayName()
	{
		return identProcess.getIdentityVerificationType();
	}

	@Override
	public String getStateName()
	{
		return identProcess.getState().toString();
	}

	public RemoteSigProv getRemoteSigProvider()
	{
		return remoteSigProvider;
	}

	public void setRemoteSigProvider(@NotNull final RemoteSigProv remoteSigProvider)
	{
		Objects.requireNonNull(remoteSigProvider
			, "Cannot set remote signature provider. Given instance is null.");

		// Rejects a provider whose org differs from this process's org before the field changes,
		// so a failed call keeps the previous provider.
		if (!BooleanUtil.isEqual(remoteSigProvider.getOrgId(), getOrgId()))
			throw new IllegalArgumentException("The remote signature provider does not belong " +
				"to the oirg of the sign.me ident process.");

		this.remoteSigProvider = remoteSigProvider;
	}

	public RemSigProvAccnt getRemSigProvAccount()
	{
		return remSigProvAccount;
	}

	public void setRemSigProvAccount(@NotNull final RemSigProvAccnt remSigProvAccount)
	{
		Objects.requireNonNull(remSigProvAccount
			, "Cannot set remote signature account. Given instance is null.");

		// Applies the same org rule as for the provider: a mismatch throws and keeps the previous
		// account.
		if (!BooleanUtil.isEqual(remSigProvAccount.getOrgId(), getOrgId()))
			throw new IllegalArgumentException(
				"The remote signature account does not belong to the oirg of the sign.me ident process.");

		this.remSigProvAccount = remSigProvAccount;
	}

	public IdentEventCode getIdentStatus()
	{
		return identStatus;
	}

	public void setIdentStatus(final IdentEventCode identStatus)
	{
		this.identStatus = identStatus;
	}

	//
	//	Business logic.
	//
	@Override
	public Date getValidUntil()
		throws WorkflowException
	{
		try
		{
			// Parses the usable end timestamp string; a ParseException is rethrown as a
			// WorkflowException with the cause kept.
			return DateUtils.parseDate(identProcess.getUsableEndTimestamp());
		}
		catch (final ParseException pe)
		{
			throw new WorkflowException("Timestamp 'date valid until' could not be parsed: " + pe.getMessage(), pe);
		}
	}

	public Map<String, Object> getProcessParameters()
	{
		// When the process has a non-empty id and a listener, the listener's map is returned and
		// no URL template is filled.
		if (StringUtils.isNotEmpty(identProcess.getIdentityVerificationProcessId())
			&& identProcess.getListener() != null)
			return identProcess.getListener().toMap();

		// Otherwise the process URL has its templates filled from the account identifier, and the
		// result is placed under the identityverificationprocessurl key of the process map.
		String urlWithTemplates =
			RemoteSignatureService.fillUrlTemplate(
				identProcess.getIdentityVerificationProcessURL(),
				AccountUrlResolver.getAccountIdentifier(remSigProvAccount));

		return MapUtil.withEntry(
			identProcess.toMap(),
			"identityverificationprocessurl", urlWithTemplates);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(1024);

		sb.append("sign-me Ident process (").append(getIdentityId()).append(')');
		sb.append(" '").append(getProcessId()).append('\'');
		sb.append(" in org '").append(getOrgId()).append('\'');
		sb.append(" for userIdId '").append(getUserIdId()).append('\'');
		sb.append(" or external email address '").append(getExternalEmailAddress()).append('\'');

		return sb.toString();
	}

	@Override
	@NotNull
	public Long getProviderId()
	{
		// Lookup order is the provider, then the account, then the process URL. A URL containing
		// cloud-ref yields 2; anything else, including a null URL, yields 1.
		if (remoteSigProvider != null)
			return remoteSigProvider.getProviderId();

		if (remSigProvAccount != null)
			return remSigProvAccount.getProviderId();

		String identityProcessURL = identProcess.getIdentityVerificationProcessURL();

		if (identityProcessURL != null && identityProcessURL.contains("cloud-ref"))
			return 2L;

		return 1L;
	}

	public boolean belongsToAccount(@NotNull final Long signatureProviderAccountId, @NotNull final Long orgId)
	{
		Objects.requireNonNull(signatureProviderAccountId
			, "Cannot check if the ident process belongs to an account with ID. The account ID is null.");

		// Without an account this is always false; with one, both the account id and the org id
		// must match. orgId itself is not null-checked here.
		return remSigProvAccount != null
			? BooleanUtil.isEqual(remSigProvAccount.getAccountId(), signatureProviderAccountId)
				&& BooleanUtil.isEqual(remSigProvAccount.getOrgId(), orgId)
			: false;
	}
}
