package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.LicenceCounter;
import welroren.secsignerext.SealEvent.Origin;

/**
 * Singleton which takes care of synchronising the in-memory counters for limiting the amounts of
 * verifications/signatures with the database.<br>
 *
 */
public final class LicenceCounters
{
	/**
	 * The singleton instance of this class.
	 */
	private static LicenceCounters instance;

	/**
	 * The number of certificate checks performeed for verifying signatures.
	 */
	private long signatureVerifications;
	/**
	 * The pending counters hold what was counted since the last database sync. Each total always
	 * includes its pending amount; the sync adds the pending amount to the stored value and then
	 * resets it to 0.
	 */
	private long pendingSignatureVerifications;

	/**
	 * The number of pages of all signed documents since the beginning of the license period.
	 */
	private long signedDocumentPages;
	private long pendingSignedDocumentPages;

	/**
	 * The number of signatures for sent e-mails.
	 */
	private long emailSignatures;
	private long pendingEmailSignatures;

	/**
	 * The number of e-mail verifications.
	 */
	private long emailVerifications;
	private long pendingEmailVerifications;

	/**
	 * Counter which is only loaded from and stored to the database.
	 */
	private long otherLogins;
	private long pendingOtherLogins;

	/**
	 * The number of SecSign ID requests issued during the licence period.
	 */
	private long secSignIdLogins;
	private long pendingSecSignIdLogins;

	/**
	 * The number of password login requests issued during the licence period.
	 */
	private long passwordLogins;
	private long pendingPasswordLogins;

	/**
	 * The number of FIDO login requests issued during the licence period.
	 */
	private long fidoLogins;
	private long pendingFidoLogins;

	/**
	 * The number of TOTP login requests issued during the licence period.
	 */
	private long totpLogins;
	private long pendingTotpLogins;

	/**
	 * The number of mail OTP login requests issued during the licence period.
	 */
	private long mailOtpLogins;
	private long pendingMailOtpLogins;

	/**
	 * The number of outgoing SMS messages which have been sent.
	 */
	private long smsCount;
	private long pendingSmsCount;

	/**
	 * Each counter below pairs a total, which includes pending amounts, with a pending delta that
	 * has not been written to the database.
	 */
	private long simpleSignatures;
	private long pendingSimpleSignatures;
	private long advancedSignatures;
	private long pendingAdvancedSignatures;
	private long remoteIdentifications;
	private long pendingRemoteIdentifications;
	private long advancedSeals;
	private long pendingAdvancedSeals;
	private long qualifiedSealIds;
	private long pendingQualifiedSealIds;
	private long qualifiedSignatures;
	private long pendingQualifiedSignatures;
	private long qualifiedSeals;
	private long pendingQualifiedSeals;
	private long simpleRemoteSignatures;
	private long pendingSimpleRemoteSignatures;
	private long advancedRemoteSignatures;
	private long pendingAdvancedRemoteSignatures;
	private long qualifiedRemoteSignatures;
	private long pendingQualifiedRemoteSignatures;
	private long qualifiedRemoteSeals;
	private long pendingQualifiedRemoteSeals;
	private long eidIdentifications;
	private long pendingEidIdentifications;

	private final LicenceInfo licence;
	/**
	 * Shared by all counters, so at most one warning mail is sent per 24 hours.
	 */
	private Date lastLimitMailDate;

	/**
	 * Initializes the singleton instance of this class.
	 *
	 * @param licenceInfo the license information for the counting.  Must not be null.
	 */
	public static synchronized void initialize(final @NotNull LicenceInfo licenceInfo)
	{
		Objects.requireNonNull(licenceInfo, "Cannot init licence counters because the licence is null");

		// A second call throws instead of replacing the instance, so only one update thread ever
		// runs.
		if (null != instance)
		{
			throw new IllegalStateException("There can only be one instance of LicenceCounters.");
		}

		instance = new LicenceCounters(licenceInfo);
		// The thread starts after the instance field is set. Until its first sync completes, the
		// totals start at zero, so early checks see only the counts made in this process.
		instance.startUpdateThread();
	}

	/**
	 * Hidden constructor for implementing the singleton pattern.
	 */
	private LicenceCounters(final LicenceInfo licence)
	{
		this.licence = licence;
	}

	/**
	 * Starts the licence counters database update thread.
	 */
	private final void startUpdateThread()
	{
		final Thread thread = new Thread(new CounterUpdater());
		thread.setName("LicCntDb-" + ThreadNames.idOf(thread) + ">" + ThreadNames.currentName());
		Logger.info("Starting licence counters with database update thread " + thread.getName());
		thread.start();
	}

	/**
	 * Retrieves the singleton instance of this class.
	 *
	 * @return the singleton instance.  Not null.
	 */
	public static synchronized @NotNull LicenceCounters getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("LicenceCounters not initialized");
		}

		return instance;
	}

	/* ****************************************************************************
	 * Public API
	 **************************************************************************** */

	/**
	 * Increases the number of verifications by one.  If the current licence would become
	 * exhausted, the method throws a {@link LicenceExhaustedException}.
	 *
	 * @throws LicenceExhaustedException
	 */
	public synchronized void countSignatureVerification()
		throws LicenceExhaustedException
	{
		// The total is raised before the check. The call that passes the limit throws after
		// counting.
		pendingSignatureVerifications++;
		signatureVerifications++;

		checkLicenceCounter("signature verification", signatureVerifications, licence.getVerifyLimit());
	}

	/**
	 * Retrieves the current number of signature verifications performed by all customers during the licence period.
	 *
	 * @return the number of signature verifications since the start of the licence period
	 *         + the pending signature verifications that have not been stored in the database, yet.
	 */
	public long getSignatureVerifications()
	{
		return signatureVerifications;
	}

	/**
	 * Increases the number of signed pages by a given number.  If the current licence would become
	 * exhausted, the method throws a {@link LicenceExhaustedException}.
	 *
	 * @param amount the number of pages that have been signed.  Must be larger than 0.
	 * @throws LicenceExhaustedException
	 */
	public synchronized void countSignedDocumentPages(final int amount)
			throws LicenceExhaustedException
	{
		signedDocumentPages += amount;
		pendingSignedDocumentPages += amount;

		checkLicenceCounter("signed document pages verification", signedDocumentPages, licence.getVerifyTotalLimit());
	}

	/**
	 * Retrieves the current number of pages signed by all customers during the licence period.
	 *
	 * @return the number of pages of all signed documents since the start of the licence period
	 *         + the pending signed document pages that have not been stored in the database, yet.
	 */
	public long getSignedDocumentPages()
	{
		return signedDocumentPages;
	}

	/**
	 * Records a new signature on the given SignedData.
	 *
	 * @param signedData the SignedData which must be counted.  If null, nothing is counted.
	 * @param useridId   the userIdId under which the signature(s) was created.  May not be null.
	 * @param orgId      the orgId of the user under which the signature(s) was created.  May not be null.
	 */
	public synchronized void countSignedData(final SignedData signedData,
	                                         final Long useridId,
	                                         final Long orgId,
	                                         final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		// A null SignedData counts nothing and throws nothing.
		if (signedData == null)
		{
			Logger.debug("Can't count signature as SignedData is null");
			return;
		}

		final int numberOfSigners = signedData.getSignerCount();

		if (numberOfSigners > 1)
		{
			Logger.info("There are " + numberOfSigners + " signers in the SignedData.");
		}

		// Each signer is counted on its own with an amount of 1. Seal certificates are skipped
		// because their SealEvent counts them. A certificate that cannot be parsed is logged and
		// skipped, so it is not counted. A limit or contingent exception ends the loop, but the
		// signers before it stay counted.
		for (int i = 0; i < numberOfSigners; i++)
		{
			try
			{
				final Certificate2 signerCert = signedData.getSignerCertificate(i);
				Logger.info("Trying to increase LC for SignedData for Signer \"" + signerCert.getSubjectName() + "\" with Issuer \"" + signerCert.getIssuerName() + "\" on useridid " + useridId + " and orgid " + orgId);
				if (signerCert.isQualified())
				{
					if (signerCert.isSeal())
					{
						// this is a seal which will be handled by another SealEvent
						Logger.info("Not increasing the Licence/Contingent for the SignedData as this is a seal which will be handled by with a SealEvent");
					}
					else
					{
						increaseQualifiedSignature(1, useridId, orgId, userEmail);
					}
				}
				else if (signerCert.isSeal())
				{
					// this is a seal which will be handled by another SealEvent
					Logger.info("Not increasing the Licence/Contingent for the SignedData as this is a seal which will be handled by with a SealEvent");
				}
				else
				{
					increaseAdvancedSignature(1, useridId, orgId, userEmail);
				}
			}
			catch (ParseException e)
			{
				Logger.error(e);
				Logger.warn("Can't parse certificate of signature: " + e.getMessage());
			}
		}
	}

	/**
	 * Checks whether a seal on a given SealEvent is possible at all with the current license settings and the given amount of seals.
	 *
	 * @param sealEvent      the SealEvent for which the check must be performed.  May not be null.
	 * @param amount         the number of seals to check. Must be &gt;0.
	 * @param dbConnection   The dbConnection,
	 * @throws LicenceExhaustedException the {@link LicenceExhaustedException} that is thrown if the configured license limit for the given SealEvent was reached.
	 * @throws ContingencyException      the {@link ContingencyException} that is thrown if the user contingent for the user id on the given SealEvent is exhausted.
	 */
	public synchronized void checkSealCounter(final @NotNull SealEvent sealEvent, final int amount, final @NotNull Connection dbConnection)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(sealEvent, "can't check the seal counter as the SealEvent is null");
		Objects.requireNonNull(dbConnection, "can't check the seal counter as the connection is null");
		if (amount < 1)
		{
			throw new IllegalArgumentException("amount must be greater than zero");
		}

		Logger.info("Trying to check LC for " + sealEvent);

		final Origin origin = sealEvent.getOrigin();
		final Long useridId = sealEvent.getUserIdId();
		final Certificate2 signer = sealEvent.getSigner();
		final Long orgId = sealEvent.getOrgId();

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(useridId);

		// A remote D-Trust seal is classified by its service alone, so the signer may be null
		// here. The other branches require a signer.
		if (sealEvent.getRemoteSignatureService() == SealEvent.RemoteSignatureService.D_TRUST)
		{
			//if the seal is a remote D-Trust seal, we check the qualified remote seal limit
			checkLicenceCounter("qualified remote seal signature creation", qualifiedRemoteSeals + amount, licence.getRemoteTrustcenterLimitAa());
			checkLicenceCounter("remote signature creation", sumRemoteSignatures() + amount, licence.getRemoteSignLimitSecpki());
			checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
			contingentUpdate.setQualifiedRmtSeal((long) -amount);
		}
		else
		{
			Objects.requireNonNull(signer, "can't check the seal counter as the signer is null");

			// The order of the tests matters. A qualified certificate counts as a qualified seal
			// even if it is also a seal-ID certificate. Only a non-qualified seal-ID certificate
			// issued by D-Trust counts as a qualified seal ID, and everything else as an advanced
			// seal. increaseSealCounter tests in the same order.
			if (signer.isQualified())
			{
				//if the signer certificate is qualified
				checkLicenceCounter("qualified seal signature creation", qualifiedSeals + amount, licence.getSignFileLimit());
				checkLicenceCounter("local signature creation", sumLocalSignatures() + amount, licence.getSignPageLimit());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());

				// An origin other than UI or API sets no contingent field, so checkContingent runs
				// with only the user id set.
				if (origin == Origin.UI)
				{
					contingentUpdate.setQualifiedSealUi((long) -amount);
				}
				else if (origin == Origin.API)
				{
					contingentUpdate.setQualifiedSealApi((long) -amount);
				}
			}
			else if (signer.isSealIdCertificate() && SignerCertificateChecks.isIssuedByDTrust(signer))
			{
				//if the seal is a qualified seal ID
				checkLicenceCounter("qualified seal id signature creation", qualifiedSealIds + amount, licence.getSignTimeLimit());
				checkLicenceCounter("local signature creation", sumLocalSignatures() + amount, licence.getSignPageLimit());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());

				if (origin == Origin.UI)
				{
					contingentUpdate.setQualifiedSealIdUi((long) -amount);
				}
				else if (origin == Origin.API)
				{
					contingentUpdate.setQualifiedSealIdApi((long) -amount);
				}
			}
			else
			{
				//otherwise the signer certificate is treated as an advanced seal
				checkLicenceCounter("advanced seal signature creation", advancedSeals + amount, licence.getSignBatchLimit());
				checkLicenceCounter("local signature creation", sumLocalSignatures() + amount, licence.getSignPageLimit());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());

				if (origin == Origin.UI)
				{
					contingentUpdate.setAdvancedSealUi((long) -amount);
				}
				else if (origin == Origin.API)
				{
					contingentUpdate.setAdvancedSealApi((long) -amount);
				}
			}
		}

		// Reached only after every licence check has passed. Nothing is counted or deducted by
		// this method.
		UserContingentUpdater.checkContingent(contingentUpdate, orgId, dbConnection);
	}

	/**
	 * Records a new seal on the given SealEvent.  If the current license would become exhausted with
	 * this count, the method throws a {@link LicenceExhaustedException} or a {@link ContingencyException}.
	 *
	 * @param sealEvent the SealEvent which must be counted.  May not be null.
	 * @param amount    the number of seals to count. Must be &gt;0.
	 * @throws LicenceExhaustedException the {@link LicenceExhaustedException} that is thrown if the configured license limit for the given SealEvent was reached.
	 * @throws ContingencyException      the {@link ContingencyException} that is thrown if the user contingent for the user id on the given SealEvent is exhausted.
	 */
	public synchronized void increaseSealCounter(final @NotNull SealEvent sealEvent, final int amount)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(sealEvent, "can't increase the seal counter as the SealEvent is null");
		if (amount < 1)
		{
			throw new IllegalArgumentException("amount must be greater than zero");
		}

		Logger.info("Trying to increase LC for " + sealEvent);

		final Origin origin = sealEvent.getOrigin();
		final Long useridId = sealEvent.getUserIdId();
		final Certificate2 signer = sealEvent.getSigner();
		final Long orgId = sealEvent.getOrgId();
		final String email = sealEvent.getExternalEmailAddress();

		// Mirrors the branches of checkSealCounter, so a check followed by an increase is measured
		// against the same limits.
		if (sealEvent.getRemoteSignatureService() == SealEvent.RemoteSignatureService.D_TRUST)
		{
			//if the seal is a remote D-Trust seal, we increase the qualified remote seal limit
			increaseQualifiedRemoteSeal(amount, useridId, orgId, email);
		}
		else
		{
			Objects.requireNonNull(signer, "can't increase the seal counter as the signer is null");

			if (signer.isQualified())
			{
				//if the signer certificate is qualified
				increaseQualifiedSeal(amount, useridId, orgId, email, origin);
			}
			else if (signer.isSealIdCertificate() && SignerCertificateChecks.isIssuedByDTrust(signer))
			{
				//if the signer certificate is a qualified seal-ID
				increaseQualifiedSealId(amount, useridId, orgId, email, origin);
			}
			else
			{
				//otherwise the signer certificate is treated as an advanced seal
				increaseAdvancedSeal(amount, useridId, orgId, email, origin);
			}
		}
	}

	/**
	 * Checks whether a given action is possible at all with the current license settings and the given amount of actions.
	 *
	 * @param actionTypeBL the WrkFlActionTypeBL of the action which should be performed.  May not be null.
	 * @param amount       the number of actions to check. Must be &gt;0.
	 * @param userIdId     The userIdId for which the action should be checked.
	 * @param orgId        The organisation for which the action should be checked.
	 * @param dbConnection The dbConnection,
	 * @throws LicenceExhaustedException the {@link LicenceExhaustedException} that is thrown if the configured license limit for the given SealEvent was reached.
	 * @throws ContingencyException      the {@link ContingencyException} that is thrown if the user contingent for the user id and the given action is exhausted.
	 */
	public synchronized void checkSignatureCounter(final int actionTypeBL, final int amount, final Long userIdId, final Long orgId, Connection dbConnection)
		throws LicenceExhaustedException, ContingencyException
	{
		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);

		// Action types 2 and 24 count as simple signatures, 3 as advanced, 4 as qualified, 8 as
		// advanced remote, 9 as qualified remote, 17 as qualified remote seal and 18 as simple
		// remote. Any other value skips the licence checks and checks the contingent with only the
		// user id set.
		switch (actionTypeBL)
		{
			case 2:
			case 24:
				// Simple signatures are in neither sum, so they are checked only against their own
				// limit.
				checkLicenceCounter("simple signature creation", simpleSignatures + amount, licence.getSignDocumentLimit());
				contingentUpdate.setSimpleSig((long) -amount);
				break;
			case 3:
				checkLicenceCounter("advanced signature creation", advancedSignatures + amount, licence.getSignCountLimit());
				checkLicenceCounter("local signature creation", sumLocalSignatures() + amount, licence.getSignPageLimit());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setAdvancedSig((long) -amount);
				break;
			case 4:
				checkLicenceCounter("qualified signature creation", qualifiedSignatures + amount, licence.getSignSizeLimit());
				checkLicenceCounter("local signature creation", sumLocalSignatures() + amount, licence.getSignPageLimit());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setQualifiedSig((long) -amount);
				break;
			case 8:
				checkLicenceCounter("advanced remote signature creation", advancedRemoteSignatures + amount, licence.getRemoteTrustcenterLimitY());
				checkLicenceCounter("remote signature creation", sumRemoteSignatures() + amount, licence.getRemoteSignLimitSecpki());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setAdvancedRmtSig((long) -amount);
				break;
			case 9:
				checkLicenceCounter("qualified remote signature creation", qualifiedRemoteSignatures + amount, licence.getRemoteTrustcenterLimitZ());
				checkLicenceCounter("remote signature creation", sumRemoteSignatures() + amount, licence.getRemoteSignLimitSecpki());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setQualifiedRmtSig((long) -amount);
				break;
			case 17:
				checkLicenceCounter("qualified remote seal signature creation", qualifiedRemoteSeals + amount, licence.getRemoteTrustcenterLimitAa());
				checkLicenceCounter("remote signature creation", sumRemoteSignatures() + amount, licence.getRemoteSignLimitSecpki());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setQualifiedRmtSeal((long) -amount);
				break;
			case 18:
				checkLicenceCounter("simple remote signature creation", simpleRemoteSignatures + amount, licence.getRemoteTrustcenterLimitX());
				checkLicenceCounter("remote signature creation", sumRemoteSignatures() + amount, licence.getRemoteSignLimitSecpki());
				checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures() + amount, licence.getSignWorkflowLimit());
				contingentUpdate.setSimpleRmtSig((long) -amount);
				break;
		}

		UserContingentUpdater.checkContingent(contingentUpdate, orgId, dbConnection);
	}

	/**
	 * Records a new signature action on the given SealEvent.  If the current license would become exhausted with
	 * this count, the method throws a {@link LicenceExhaustedException} or a {@link ContingencyException}.
	 *
	 * @param actionTypeBL the WrkFlActionTypeBL of the action which should be performed.  May not be null.
	 * @param amount       the number of actions to count. Must be &gt;0.
	 * @param userIdId     The userIdId for which the action should be counted.
	 * @param orgId        The organisation for which the action should be counted.
	 * @throws LicenceExhaustedException the {@link LicenceExhaustedException} that is thrown if the configured license limit for the given SealEvent was reached.
	 * @throws ContingencyException      the {@link ContingencyException} that is thrown if the user contingent for the user id and the given action is exhausted.
	 */
	public synchronized void increaseSignatureCounter(final int actionTypeBL, final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		// Types 3 and 4 are counted per signer in countSignedData, and 17 by its SealEvent. Any
		// type not listed counts nothing.
		switch (actionTypeBL)
		{
			case 2:
			case 24:
				increaseSimpleSignature(amount, userIdId, orgId, userEmail);
				break;
			case 3:
				//is already handled by countSignedData()
				break;
			case 4:
				//is already handled by countSignedData()
				break;
			case 18:
				increaseSimpleRemoteSignature(amount, userIdId, orgId, userEmail);
				break;
			case 8:
				increaseAdvancedRemoteSignature(amount, userIdId, orgId, userEmail);
				break;
			case 9:
				increaseQualifiedRemoteSignature(amount, userIdId, orgId, userEmail);
				break;
			case 17:
				//does not require to handle the increase of this counter, as the SealEvent in which the signing is done will take care of increasing the counter
				Logger.info("Not increasing the Licence/Contingent for WorkflActionTypeBL.QUALIFIED_REMOTE_SEAL as this is a seal which will be handled by with a SealEvent");
				break;
		}
	}

	/**
	 * Records the simple signatures of one workflow signing run. Only the new signatures among the
	 * signed documents are counted; without a signing licence nothing may be signed.
	 *
	 * @param actionTypeBL  the WrkFlActionTypeBL of the signing run, for the log output.
	 * @param documentCount the number of documents signed in the run.
	 * @param newSignatures the number of signatures not counted before, null to count every document.
	 * @param orgId         the organisation the signatures are counted for.  May not be null.
	 * @param clientLabel   the label of the client the signer came through, for the log output.
	 * @throws LicenceExhaustedException if there is no signing licence or its simple signature limit was reached.
	 * @throws ContingencyException      if the contingent of the organisation is exhausted.
	 */
	public synchronized void countSimpleSignatures(final int actionTypeBL, final int documentCount, final Long newSignatures,
	                                               final @NotNull Long orgId, final String clientLabel)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(orgId, "can't count simple signatures as the orgId is null");
		if (!LicenceInfo.LicenceFeature.LICENCE_SIGN.isLicensed())
		{
			throw new LicenceExhaustedException("Your license does not include simple signature creation."
				+ " Please contact Example Vendor to extend your license.");
		}
		final int amount = newSignatures == null ? documentCount : newSignatures.intValue();
		Logger.info("Counting " + amount + " new simple signatures of " + documentCount + " documents for action type " + actionTypeBL
			+ " in org " + orgId + (clientLabel == null ? "" : " through client '" + clientLabel + "'"));
		if (amount > 0)
		{
			increaseSimpleSignature(amount, null, orgId, null);
		}
	}

	/**
	 * Local signatures are advanced and qualified signatures plus advanced seals, qualified seal
	 * IDs and qualified seals. Example: 10 advanced signatures and 5 qualified seals give 15.
	 */
	private final long sumLocalSignatures()
	{
		return advancedSignatures + advancedSeals + qualifiedSealIds + qualifiedSignatures + qualifiedSeals;
	}

	/**
	 * Remote signatures are simple, advanced and qualified remote signatures plus qualified remote
	 * seals. Simple signatures, identifications, e-mail counts, pages and logins are in neither
	 * sum.
	 */
	private final long sumRemoteSignatures()
	{
		return simpleRemoteSignatures + advancedRemoteSignatures + qualifiedRemoteSignatures + qualifiedRemoteSeals;
	}

	/**
	 * Example: 15 local and 3 remote give 18. With a workflow limit of 18, a check for one more
	 * (19) throws.
	 */
	private final long sumLocalAndRemoteSignatures()
	{
		return sumLocalSignatures() + sumRemoteSignatures();
	}

	/**
	 * Internal method which increases the count of simple signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseSimpleSignature(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		simpleSignatures += amount;
		pendingSimpleSignatures += amount;

		checkLicenceCounter("simple signature creation", simpleSignatures, licence.getSignDocumentLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setSimpleSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			simpleSignatures -= amount;
			pendingSimpleSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getSimpleSignatures()
	{
		return simpleSignatures;
	}

	/**
	 * Internal method which increases the count of advanced signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseAdvancedSignature(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		// The total is raised first so the checks see the new value. Check methods pass current +
		// amount instead and leave the fields untouched, so a check followed by an increase
		// compares the same number.
		advancedSignatures += amount;
		pendingAdvancedSignatures += amount;

		// These checks run before the user contingent is touched, so an exhausted licence throws
		// without consuming any contingent.
		checkLicenceCounter("advanced signature creation", advancedSignatures, licence.getSignCountLimit());
		checkLicenceCounter("local signature creation", sumLocalSignatures(), licence.getSignPageLimit());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		// Contingent amounts are negative because the update consumes the user's contingent: an
		// amount of 3 is sent as -3.
		contingentUpdate.setAdvancedSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			// A refused contingent undoes the total and the pending counter by the same amount,
			// keeping the two in step.
			advancedSignatures -= amount;
			pendingAdvancedSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of advanced signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getAdvancedSignatures()
	{
		return advancedSignatures;
	}

	/**
	 * Checks without counting: it compares the current total plus amount with the limit, then
	 * validates the contingent on the given connection.
	 */
	public synchronized void checkRemoteIdentification(final int amount, final Long useridId, final Long orgId, final Connection dbconnection)
		throws LicenceExhaustedException, ContingencyException
	{
		checkLicenceCounter("remote identification", remoteIdentifications + amount, licence.getRemoteSignLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(useridId);
		contingentUpdate.setIdentification((long) -amount);

		UserContingentUpdater.checkContingent(contingentUpdate, orgId, dbconnection);
	}


	/**
	 * Increases the number of remote identifications by the given amount.  If the current licence would become
	 * exhausted, the method throws a {@link LicenceExhaustedException}.
	 *
	 * @param amount     the amount of counters to increase
	 *
	 * @throws LicenceExhaustedException
	 */
	public synchronized void increaseRemoteIdentification(final int amount, final Long useridId, final Long orgId, final String email)
		throws LicenceExhaustedException, ContingencyException
	{
		remoteIdentifications += amount;
		pendingRemoteIdentifications += amount;

		checkLicenceCounter("remote identification", remoteIdentifications, licence.getRemoteSignLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(useridId);
		contingentUpdate.setIdentification((long) -amount);

		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, email);
		}
		catch (ContingencyException e)
		{
			remoteIdentifications -= amount;
			pendingRemoteIdentifications -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of identifications performed by all customers during the licence period.
	 *
	 * @return the number of remote identifications since the start of the licence period
	 *         + the pending remote identifications that have not been stored in the database, yet.
	 */
	public long getRemoteIdentifications()
	{
		return remoteIdentifications;
	}

	/**
	 * Checks only the licence limit, because eID identifications consume no user contingent.
	 */
	public synchronized void checkEidIdentification(final int amount)
		throws LicenceExhaustedException
	{
		checkLicenceCounter("eID identification", eidIdentifications + amount, licence.getEidLimit());
	}

	/**
	 * Increases the number of eID identifications by the given amount.  If the current licence would become
	 * exhausted, the method throws a {@link LicenceExhaustedException}.
	 *
	 * @param amount     the amount of counters to increase
	 *
	 * @throws LicenceExhaustedException
	 */
	public synchronized void countEidIdentification(final int amount)
		throws LicenceExhaustedException
	{
		eidIdentifications += amount;
		pendingEidIdentifications += amount;

		checkLicenceCounter("eID identification", eidIdentifications, licence.getEidLimit());
	}

	/**
	 * Retrieves the current number of eID identifications performed by all customers during the licence period.
	 *
	 * @return the number of eID identifications since the start of the licence period
	 *         + the pending eID identifications that have not been stored in the database, yet.
	 */
	public long getEidIdentifications()
	{
		return eidIdentifications;
	}

	private final synchronized void increaseAdvancedSeal(final int amount, final Long useridId, final Long orgId, final String userEmail, final @NotNull Origin origin)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(origin, "origin is null");

		advancedSeals += amount;
		pendingAdvancedSeals += amount;

		checkLicenceCounter("advanced seal signature creation", advancedSeals, licence.getSignBatchLimit());
		checkLicenceCounter("local signature creation", sumLocalSignatures(), licence.getSignPageLimit());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		// Background jobs still count against the licence limits above but consume no user
		// contingent.
		if (origin == Origin.BACKGROUND)
		{
			Logger.info("Not consuming the user contingent for the advanced seal as it was triggered by a background job.");
		}
		else
		{
			final ContingentUpdate contingentUpdate = new ContingentUpdate();
			contingentUpdate.setUserIdId(useridId);

			// Every origin other than API and BACKGROUND consumes the UI contingent here, while
			// checkSealCounter sets the UI field only for Origin.UI.
			if (origin == Origin.API)
			{
				contingentUpdate.setAdvancedSealApi((long) -amount);
			}
			else
			{
				contingentUpdate.setAdvancedSealUi((long) -amount);
			}

			try
			{
				UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
			}
			catch (ContingencyException e)
			{
				advancedSeals -= amount;
				pendingAdvancedSeals -= amount;
				throw e;
			}
		}
	}

	/**
	 * Retrieves the current number of advanced seal signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getAdvancedSeals()
	{
		return advancedSeals;
	}

	private final synchronized void increaseQualifiedSealId(final int amount, final Long useridId, final Long orgId, final String userEmail, final @NotNull Origin origin)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(origin, "origin is null");

		qualifiedSealIds += amount;
		pendingQualifiedSealIds += amount;

		checkLicenceCounter("qualified seal id signature creation", qualifiedSealIds, licence.getSignTimeLimit());
		checkLicenceCounter("local signature creation", sumLocalSignatures(), licence.getSignPageLimit());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		if (origin == Origin.BACKGROUND)
		{
			Logger.info("Not consuming the user contingent for the qualified seal id as it was triggered by a background job.");
		}
		else
		{
			final ContingentUpdate contingentUpdate = new ContingentUpdate();
			contingentUpdate.setUserIdId(useridId);

			if (origin == Origin.API)
			{
				contingentUpdate.setQualifiedSealIdApi((long) -amount);
			}
			else
			{
				contingentUpdate.setQualifiedSealIdUi((long) -amount);
			}

			try
			{
				UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
			}
			catch (ContingencyException e)
			{
				qualifiedSealIds -= amount;
				pendingQualifiedSealIds -= amount;
				throw e;
			}
		}
	}

	/**
	 * Retrieves the current number of qualified seal ids signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getQualifiedSealIds()
	{
		return qualifiedSealIds;
	}

	private final synchronized void increaseQualifiedSignature(final int amount, final Long useridId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		qualifiedSignatures += amount;
		pendingQualifiedSignatures += amount;

		checkLicenceCounter("qualified signature creation", qualifiedSignatures, licence.getSignSizeLimit());
		checkLicenceCounter("local signature creation", sumLocalSignatures(), licence.getSignPageLimit());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(useridId);
		contingentUpdate.setQualifiedSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			qualifiedSignatures -= amount;
			pendingQualifiedSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of qualified signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getQualifiedSignatures()
	{
		return qualifiedSignatures;
	}

	private final synchronized void increaseQualifiedSeal(final int amount, final Long useridId, final Long orgId, final String userEmail, final @NotNull Origin origin)
		throws LicenceExhaustedException, ContingencyException
	{
		Objects.requireNonNull(origin, "origin is null");

		qualifiedSeals += amount;
		pendingQualifiedSeals += amount;

		checkLicenceCounter("qualified seal signature creation", qualifiedSeals, licence.getSignFileLimit());
		checkLicenceCounter("local signature creation", sumLocalSignatures(), licence.getSignPageLimit());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		if (origin == Origin.BACKGROUND)
		{
			Logger.info("Not consuming the user contingent for the qualified seal as it was triggered by a background job.");
		}
		else
		{
			final ContingentUpdate contingentUpdate = new ContingentUpdate();
			contingentUpdate.setUserIdId(useridId);

			if (origin == Origin.API)
			{
				contingentUpdate.setQualifiedSealApi((long) -amount);
			}
			else
			{
				contingentUpdate.setQualifiedSealUi((long) -amount);
			}

			try
			{
				UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
			}
			catch (ContingencyException e)
			{
				qualifiedSeals -= amount;
				pendingQualifiedSeals -= amount;
				throw e;
			}
		}
	}

	/**
	 * Retrieves the current number of qualified seal signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getQualifiedSeals()
	{
		return qualifiedSeals;
	}

	/**
	 * Internal method which increases the count of simple remote signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseSimpleRemoteSignature(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		simpleRemoteSignatures += amount;
		pendingSimpleRemoteSignatures += amount;

		checkLicenceCounter("simple remote signature creation", simpleRemoteSignatures, licence.getRemoteTrustcenterLimitX());
		checkLicenceCounter("remote signature creation", sumRemoteSignatures(), licence.getRemoteSignLimitSecpki());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setSimpleRmtSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			simpleRemoteSignatures -= amount;
			pendingSimpleRemoteSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of simple remote signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period + the pending signed
	 *         document that have not been stored in the database, yet.
	 */
	public long getSimpleRemoteSignatures()
	{
		return simpleRemoteSignatures;
	}

	/**
	 * Internal method which increases the count of advanced remote signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseAdvancedRemoteSignature(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		advancedRemoteSignatures += amount;
		pendingAdvancedRemoteSignatures += amount;

		checkLicenceCounter("advanced remote signature creation", advancedRemoteSignatures, licence.getRemoteTrustcenterLimitY());
		checkLicenceCounter("remote signature creation", sumRemoteSignatures(), licence.getRemoteSignLimitSecpki());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setAdvancedRmtSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			advancedRemoteSignatures -= amount;
			pendingAdvancedRemoteSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of advanced remote signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period + the pending signed
	 *         document that have not been stored in the database, yet.
	 */
	public long getAdvancedRemoteSignatures()
	{
		return advancedRemoteSignatures;
	}

	/**
	 * Internal method which increases the count of qualified remote signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseQualifiedRemoteSignature(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		qualifiedRemoteSignatures += amount;
		pendingQualifiedRemoteSignatures += amount;

		checkLicenceCounter("qualified remote signature creation", qualifiedRemoteSignatures, licence.getRemoteTrustcenterLimitZ());
		checkLicenceCounter("remote signature creation", sumRemoteSignatures(), licence.getRemoteSignLimitSecpki());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setQualifiedRmtSig((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			qualifiedRemoteSignatures -= amount;
			pendingQualifiedRemoteSignatures -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of qualified remote signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period + the pending signed
	 *         document that have not been stored in the database, yet.
	 */
	public long getQualifiedRemoteSignatures()
	{
		return qualifiedRemoteSignatures;
	}

	/**
	 * Internal method which increases the count of qualified remote seal signatures.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user for which this signature is for
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	private final synchronized void increaseQualifiedRemoteSeal(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		qualifiedRemoteSeals += amount;
		pendingQualifiedRemoteSeals += amount;

		checkLicenceCounter("qualified remote seal signature creation", qualifiedRemoteSeals, licence.getRemoteTrustcenterLimitAa());
		checkLicenceCounter("remote signature creation", sumRemoteSignatures(), licence.getRemoteSignLimitSecpki());
		checkLicenceCounter("local and remote signature creation", sumLocalAndRemoteSignatures(), licence.getSignWorkflowLimit());

		final ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setQualifiedRmtSeal((long) -amount);
		try
		{
			UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
		}
		catch (ContingencyException e)
		{
			qualifiedRemoteSeals -= amount;
			pendingQualifiedRemoteSeals -= amount;
			throw e;
		}

	}

	/**
	 * Retrieves the current number of qualified remote seal signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period + the pending signed
	 *         document that have not been stored in the database, yet.
	 */
	public long getQualifiedRemoteSeals()
	{
		return qualifiedRemoteSeals;
	}

	/**
	 * Counts the given SignedData as one e-mail signature instead of the signatures of its individual signers.
	 *
	 * @param signedData - the SignedData which must be checked.
	 */
	public synchronized void uncountSignedData(final SignedData signedData)
			throws LicenceExhaustedException
		{
			if (signedData == null)
			{
				Logger.debug("Can't count signature as SignedData is null");
				return;
			}

			final int numberOfSigners = signedData.getSignerCount();

			// Takes back one count per signer from the counter matching its certificate, then
			// counts the whole SignedData once as an e-mail signature. Example: two advanced
			// signers lower advancedSignatures by 2 and raise emailSignatures by 1.
			for (int i = 0; i < numberOfSigners; i++)
			{
				try
				{
					final Certificate2 signerCert = signedData.getSignerCertificate(i);

					if (signerCert.isQualified())
					{
						if (signerCert.isSeal())
						{
							pendingQualifiedSeals--;
							qualifiedSeals--;
						}
						else
						{
							pendingQualifiedSignatures--;
							qualifiedSignatures--;
						}
					}
					else if (signerCert.isSeal())
					{
						if (signerCert.isSealIdCertificate() && SignerCertificateChecks.isIssuedByDTrust(signerCert))
						{
							pendingQualifiedSealIds--;
							qualifiedSealIds--;
						}
						else
						{
							pendingAdvancedSeals--;
							advancedSeals--;
						}
					}
					else
					{
						pendingAdvancedSignatures--;
						advancedSignatures--;
					}
				}
				catch (ParseException e)
				{
					Logger.error(e);
					Logger.warn("Can't parse certificate of signature: " + e.getMessage());
				}
			}

			// Counted even when no signer certificate could be parsed.
			emailSignatures++;
			pendingEmailSignatures++;

			// Only the e-mail counter is checked, since the decrements above can only lower the
			// other totals.
			checkLicenceCounter("e-mail signature creation", emailSignatures, licence.getMailSignLimit());
		}

	/**
	 * Retrieves the current number of e-mail signature creation actions performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period
	 *         + the pending signed document that have not been stored in the database, yet.
	 */
	public long getEmailSignatures()
	{
		return emailSignatures;
	}

	/**
	 * Records a verification of a signature that was sent via e-mail.<br>
	 * If the current licence would become exhausted with the current count, a {@link LicenceExhaustedException} is thrown.
	 */
	public synchronized void countEmailVerification()
		throws LicenceExhaustedException
	{
		emailVerifications++;
		pendingEmailVerifications++;

		//the e-mail verification is not counted as a signature verification as well
		signatureVerifications--;
		// The pending counter can go below zero here. The next sync adds the negative delta,
		// lowering the stored total by one.
		pendingSignatureVerifications--;

		checkLicenceCounter("e-mail signature verification", emailVerifications, licence.getMailVerifyLimit());
	}

	/**
	 * Retrieves the current number of email based signature verifications performed by all customers during the licence period.
	 *
	 * @return the number of signed documents since the start of the licence period + the pending signed
	 *         document that have not been stored in the database, yet.
	 */
	public long getEmailVerifications()
	{
		return emailVerifications;
	}

	public long getOtherLogins()
	{
		return otherLogins;
	}

	public synchronized void countSecSignIdLogin()
		throws LicenceExhaustedException
	{
		secSignIdLogins++;
		pendingSecSignIdLogins++;

		checkLicenceCounter("SecSign ID log-in", secSignIdLogins, licence.getAuthenticationLimitAlt());
	}

	/**
	 * Retrieves the current number of SecSign ID requests performed by all customers during the licence period.
	 *
	 * @return the number of SecSign ID requests since the start of the licence period
	 *         + the pending SecSign ID requests that have not been stored in the database, yet.
	 */
	public long getSecSignIdLogins()
	{
		return secSignIdLogins;
	}

	public synchronized void countPasswordLogin()
		throws LicenceExhaustedException
	{
		passwordLogins++;
		pendingPasswordLogins++;

		checkLicenceCounter("Password log-in", passwordLogins, licence.getWorkflowLimit());
	}

	/**
	 * Retrieves the current number of password logins performed by all customers during the licence period.
	 *
	 * @return the number of password logins since the start of the licence period
	 *         + the pending password logins that have not been stored in the database, yet.
	 */
	public long getPasswordLogins()
	{
		return passwordLogins;
	}

	public synchronized void countFidoLogin()
		throws LicenceExhaustedException
	{
		fidoLogins++;
		pendingFidoLogins++;

		checkLicenceCounter("FIDO log-in", fidoLogins, licence.getFidoLimit());
	}

	/**
	 * Retrieves the current number of FIDO logins performed by all customers during the licence period.
	 *
	 * @return the number of FIDO logins since the start of the licence period
	 *         + the pending FIDO logins that have not been stored in the database, yet.
	 */
	public long getFidoLogins()
	{
		return fidoLogins;
	}

	public synchronized void countTotpLogin()
		throws LicenceExhaustedException
	{
		totpLogins++;
		pendingTotpLogins++;

		checkLicenceCounter("TOTP log-in", totpLogins, licence.getTotpLimit());
	}

	/**
	 * Retrieves the current number of TOTP logins performed by all customers during the licence period.
	 *
	 * @return the number of TOTP logins since the start of the licence period
	 *         + the pending TOTP logins that have not been stored in the database, yet.
	 */
	public long getTotpLogins()
	{
		return totpLogins;
	}

	public synchronized void countMailOtpLogin()
		throws LicenceExhaustedException
	{
		mailOtpLogins++;
		pendingMailOtpLogins++;

		checkLicenceCounter("Mail OTP log-in", mailOtpLogins, licence.getMailOtpLimit());
	}

	/**
	 * Retrieves the current number of mail OTP logins performed by all customers during the licence period.
	 *
	 * @return the number of mail OTP logins since the start of the licence period
	 *         + the pending mail OTP logins that have not been stored in the database, yet.
	 */
	public long getMailOtpLogins()
	{
		return mailOtpLogins;
	}


	/**
	 * Retrieves the current number of SMS sent by all customers during the licence period.
	 *
	 * @return the number of SMS sent since the start of the licence period + the pending sms
	 *         that have not been stored in the database, yet.
	 */
	public long getSmsCount()
	{
		return smsCount;
	}

	/**
	 * Increases the counter of sent SMS actions.  If the current licence would become
	 * exhausted, the method throws a {@link LicenceExhaustedException}.
	 *
	 * @param amount     the amount of counters to increase
	 * @param userIdId   the user id
	 * @param orgId      the organization of the user
	 * @param userEmail  the email of the user
	 * @throws LicenceExhaustedException
	 * @throws ContingencyException
	 */
	public synchronized void increaseSms(final int amount, final Long userIdId, final Long orgId, final String userEmail)
		throws LicenceExhaustedException, ContingencyException
	{
		smsCount++;
		pendingSmsCount++;

		checkLicenceCounter("SMS", smsCount, licence.getSmsOtpLimit());

		// Without a user id the SMS still counts against the licence, but no contingent is
		// consumed.
		if (userIdId != null)
		{
			final ContingentUpdate contingentUpdate = new ContingentUpdate();
			contingentUpdate.setUserIdId(userIdId);
			contingentUpdate.setSms((long) -amount);

			try
			{
				UserContingentUpdater.updateContingent(contingentUpdate, orgId, userEmail);
			}
			catch (ContingencyException e)
			{
				smsCount -= amount;
				pendingSmsCount -= amount;
				throw e;
			}
		}
		else
		{
			Logger.debug("No user id given for SMS user contingent counter increase.");
		}
	}

	/**
	 * Checks the current value of a given counter and throws a {@link LicenceExhaustedException}
	 * if the given new value of the counter exceeds the specified limit.  Also, if the new value
	 * reaches 90% of the limit, a warning is printed to the log and a notification e-mail is sent
	 * at most once a day.
	 *
	 * @param counterName the name of the counter to use for the log output.
	 * @param count       the new value of the counter to check.
	 * @param limit       the configured limit for the counter.
	 *                    If the value is not positive, it is considered as "no limit".
	 * @throws LicenceExhaustedException
	 */
	private final void checkLicenceCounter(final String counterName,
	                                       final long count,
	                                       final long limit)
		throws LicenceExhaustedException
	{
		// Callers must hold the instance lock, because this method reads and writes
		// lastLimitMailDate without synchronising on its own. All callers shown are synchronized
		// methods.
		String msg = null;
		String timeFrameMsg = null;
		String subject = null;

		final Date validFrom = licence.getValidFrom();
		Date startOfYear = LicenceInfo.getStartOfYear();

		// A limit of zero or less means unlimited. The comparison is strict, so reaching the limit
		// exactly is allowed: with a limit of 100, a count of 100 passes and 101 throws.
		if (limit > 0 && count > limit)
		{
			//if there is a limit which is a valid limit and the count exceeds that limit, the limit is exceeded

			SimpleDateFormat dfm = new SimpleDateFormat("dd.MM.yyyy");

			// The message gives the start of the counting year as the start of the counting
			// period, and the licence's validFrom only as the date of the licence file.
			timeFrameMsg = "In the counting period starting on " + dfm.format(startOfYear) + " " + count + " " + counterName + "s have been performed."
				+ " Your license file of " + dfm.format(validFrom) + " is valid for up to " + limit + " " + counterName + "s per year."
				+ " Please contact Example Vendor to extend your license.";

			throw new LicenceExhaustedException(timeFrameMsg);
		}
		else if (limit > 0 && count >= 0.9 * limit)
		{
			//if there is a limit which is a valid limit and the count reaches 90% of that limit, a notification is emitted

			subject = "SecPKI license: " + counterName + " volume about to be exhausted.";

			// The warning starts at 90 percent of the limit. A limit of 1000 warns from a count of
			// 900 up to 1000.
			SimpleDateFormat dfm = new SimpleDateFormat("dd.MM.yyyy");

			msg = "In the counting period starting on " + dfm.format(startOfYear) + " " + count + " " + counterName + "s have been performed."
				+ " Your license file of " + dfm.format(validFrom) + " is valid for up to " + limit + " " + counterName + "s per year."
				+ " Please contact Example Vendor if you wish to extend your license.";

			Logger.warn(msg);
		}
		else
		{
			Logger.debug("Current licence counter of " + counterName + "s: " + count);
		}

		// lastLimitMailDate is one field for all counters. A mail about one counter suppresses
		// mails about every other counter for the next 24 hours (86,400,000 ms), while the log
		// warning above is written on every call. The exhausted path throws earlier and never
		// reaches this point.
		if (null != msg)
		{
			//if there is a message which should be send as e-mail

			if ((lastLimitMailDate == null) ||
				((System.currentTimeMillis() - lastLimitMailDate.getTime()) > 24 * 60 * 60 * 1000))
			{
				//if no e-mail has been sent yet or the last e-mail was sent more than one day ago

				RequestContext.getCurrent().sendNotificationMail(subject, msg, false);
				// Set only after sendNotificationMail returns. If sending throws, the date is not
				// updated, so the next warning tries again.
				lastLimitMailDate = new Date();
			}
		}
	}

	/**
	 * Synchronizes the current values of the licence counters with the
	 * values stored in the database.
	 * <br>
	 * This method is called periodically by the update thread.
	 *
	 * @param connection the connection to use for the update
	 * @throws ServiceException
	 * @throws ValidationException
	 * @throws SQLException
	 */
	private final synchronized void updateLicenceCounters(final Connection connection)
		throws ServiceException, SQLException, ValidationException
	{
		// Runs while holding the instance lock. Every counting call blocks until the row has been
		// loaded and written, so no increment can land between adding a pending delta and zeroing
		// it.
		LicenceCounter updCounter = new LicenceCounter();
		LicenceCounter oldCounter = null;
		final LicenceCounterDao counterDao = new LicenceCounterDao(RequestContext.getCurrent(), null);
		// The database row holds the shared totals. Each sync replaces the in-memory totals with
		// it and then adds only what this instance counted since the last sync.
		final List list = counterDao.findByExample(new LicenceCounter(), connection);

		if (!list.isEmpty())
		{
			// A second row is an error. The exception is thrown before the pending counters are
			// touched, so they stay in memory, and CounterUpdater rolls the transaction back.
			if (list.size() != 1)
			{
				throw new ServiceException("Found more than one row in table LicenceCounter.");
			}

			final LicenceCounter lc = (LicenceCounter) list.get(0);
			final Date lcResetDt = lc.getResetDate();

			// A reset date before the start of the current counting year zeroes every total. The
			// pending deltas are still added below, so events counted since the last sync go into
			// the new year.
			if (lcResetDt.before(LicenceInfo.getStartOfYear()))
			{
				// The reset date is before the start of the current counting year. Reset all counters to 0.
				Logger.info("The last licence counters reset date was on " + lcResetDt + ""
					+ " which was before the start of the current licence counting year."
					+ " Hence, the counters will be reset now.");

				// The new reset date lies inside the current year, so the next sync reads the
				// stored totals instead of resetting again.
				updCounter.setResetDate(new Date());
				signatureVerifications = 0;
				signedDocumentPages = 0;
				simpleSignatures = 0;
				advancedSignatures = 0;
				remoteIdentifications = 0;
				eidIdentifications = 0;
				advancedSeals = 0;
				qualifiedSealIds = 0;
				qualifiedSignatures = 0;
				qualifiedSeals = 0;
				simpleRemoteSignatures = 0;
				advancedRemoteSignatures = 0;
				qualifiedRemoteSignatures = 0;
				qualifiedRemoteSeals = 0;
				emailSignatures = 0;
				emailVerifications = 0;
				otherLogins = 0;
				secSignIdLogins = 0;
				passwordLogins = 0;
				fidoLogins = 0;
				totpLogins = 0;
				mailOtpLogins = 0;
				smsCount = 0;
			}
			else
			{
				// The reset date is after the start of the current counting year.
				// Retrieve the counters from the column values.
				signatureVerifications = lc.getSignatureVerifications();
				signedDocumentPages = lc.getSignedDocumentPages();
				simpleSignatures = lc.getSimpleSignatures();
				advancedSignatures = lc.getAdvancedSignatures();
				remoteIdentifications = lc.getRemoteIdentifications();
				eidIdentifications = lc.getEidIdentifications();
				advancedSeals = lc.getAdvancedSeals();
				qualifiedSealIds = lc.getQualifiedSealIds();
				qualifiedSignatures = lc.getQualifiedSignatures();
				qualifiedSeals = lc.getQualifiedSeals();
				simpleRemoteSignatures = lc.getSimpleRemoteSignatures();
				advancedRemoteSignatures = lc.getAdvancedRemoteSignatures();
				qualifiedRemoteSignatures = lc.getQualifiedRemoteSignatures();
				qualifiedRemoteSeals = lc.getQualifiedRemoteSeals();

				emailSignatures = lc.getEmailSignatures();
				emailVerifications = lc.getEmailVerifications();
				otherLogins = lc.getOtherLogins();
				secSignIdLogins = lc.getSecSignIdLogins();
				passwordLogins = lc.getPasswordLogins();
				fidoLogins = lc.getFidoLogins();
				totpLogins = lc.getTotpLogins();
				mailOtpLogins = lc.getMailOtpLogins();
				smsCount = lc.getSmsCount();
			}

			oldCounter = new LicenceCounter();
		}

		//add the pending counters
		signatureVerifications += pendingSignatureVerifications;
		signedDocumentPages += pendingSignedDocumentPages;
		simpleSignatures += pendingSimpleSignatures;
		advancedSignatures += pendingAdvancedSignatures;
		remoteIdentifications += pendingRemoteIdentifications;
		eidIdentifications += pendingEidIdentifications;
		advancedSeals += pendingAdvancedSeals;
		qualifiedSealIds += pendingQualifiedSealIds;
		qualifiedSignatures += pendingQualifiedSignatures;
		qualifiedSeals += pendingQualifiedSeals;
		simpleRemoteSignatures += pendingSimpleRemoteSignatures;
		advancedRemoteSignatures += pendingAdvancedRemoteSignatures;
		qualifiedRemoteSignatures += pendingQualifiedRemoteSignatures;
		qualifiedRemoteSeals += pendingQualifiedRemoteSeals;
		emailSignatures += pendingEmailSignatures;
		emailVerifications += pendingEmailVerifications;
		otherLogins += pendingOtherLogins;
		secSignIdLogins += pendingSecSignIdLogins;
		passwordLogins += pendingPasswordLogins;
		fidoLogins += pendingFidoLogins;
		totpLogins += pendingTotpLogins;
		mailOtpLogins += pendingMailOtpLogins;
		smsCount += pendingSmsCount;

		//reset the updated pending counters
		pendingSignatureVerifications = 0;
		pendingSignedDocumentPages = 0;
		pendingSimpleSignatures = 0;
		pendingAdvancedSignatures = 0;
		pendingRemoteIdentifications = 0;
		pendingEidIdentifications = 0;
		pendingAdvancedSeals = 0;
		pendingQualifiedSealIds = 0;
		pendingQualifiedSignatures = 0;
		pendingQualifiedSeals = 0;
		pendingSimpleRemoteSignatures = 0;
		pendingAdvancedRemoteSignatures = 0;
		pendingQualifiedRemoteSignatures = 0;
		pendingQualifiedRemoteSeals = 0;
		pendingEmailSignatures = 0;
		pendingEmailVerifications = 0;
		pendingOtherLogins = 0;
		pendingSecSignIdLogins = 0;
		pendingPasswordLogins = 0;
		pendingFidoLogins = 0;
		pendingTotpLogins = 0;
		pendingMailOtpLogins = 0;
		pendingSmsCount = 0;

		//update the DTO which will be stored in the DB
		updCounter.setSignatureVerifications((signatureVerifications));
		updCounter.setSignedDocumentPages((signedDocumentPages));
		updCounter.setSimpleSignatures((simpleSignatures));
		updCounter.setAdvancedSignatures((advancedSignatures));
		updCounter.setRemoteIdentifications((remoteIdentifications));
		updCounter.setEidIdentifications((eidIdentifications));
		updCounter.setAdvancedSeals((advancedSeals));
		updCounter.setQualifiedSealIds((qualifiedSealIds));
		updCounter.setQualifiedSignatures((qualifiedSignatures));
		updCounter.setQualifiedSeals((qualifiedSeals));
		updCounter.setSimpleRemoteSignatures((simpleRemoteSignatures));
		updCounter.setAdvancedRemoteSignatures((advancedRemoteSignatures));
		updCounter.setQualifiedRemoteSignatures((qualifiedRemoteSignatures));
		updCounter.setQualifiedRemoteSeals((qualifiedRemoteSeals));
		updCounter.setEmailSignatures((emailSignatures));
		updCounter.setEmailVerifications((emailVerifications));
		updCounter.setOtherLogins((otherLogins));
		updCounter.setSecSignIdLogins((secSignIdLogins));
		updCounter.setPasswordLogins((passwordLogins));
		updCounter.setFidoLogins(fidoLogins);
		updCounter.setTotpLogins(totpLogins);
		updCounter.setMailOtpLogins(mailOtpLogins);
		updCounter.setSmsCount(smsCount);
		// The counters always live in the row with id 1.
		updCounter.setId(1L);

		// oldCounter stays null only when the table was empty, so the first sync inserts the row
		// with today's reset date.
		if (null == oldCounter)
		{
			// There is no previous situation in the database.
			// -> Create new DB entry.

			Logger.info("Creating new licence counters.");
			updCounter.setResetDate(new Date());
			counterDao.insert(updCounter, connection);
		}
		else
		{
			// There's a previous situation. Try to update that one.
			final long updatedRows = counterDao.update(updCounter, oldCounter, connection);

			// Exactly one changed row is required. Any other count throws, and CounterUpdater
			// rolls the transaction back.
			if (1 != updatedRows)
			{
				throw new ServiceException("The update in table LicenceCounter has changed " + updatedRows + " rows.");
			}
		}
	}

	/**
	 * Periodically synchronizes the in-memory licence counters with the ones in the database.
	 */
	class CounterUpdater implements Runnable
	{

		@Override
		public void run()
		{
			// Runs for the life of the process. There is no exit, and an interrupt during sleep is
			// only logged, so the loop continues.
			while (true)
			{
				Connection connection = null;

				RequestContext requestCtx = RequestContext.getCurrent();
				// Read on every round, so a changed interval applies from the next sleep.
				long updateIntervalMillis = requestCtx.getServerSettings().getLicenceCounterUpdateInterval();

				try
				{
					connection = requestCtx.openConnection();
					// With autocommit off, loading and writing the row form one transaction that
					// is committed or rolled back as a whole.
					connection.setAutoCommit(false);
					// The first sync runs at once when the thread starts, before the first sleep.
					updateLicenceCounters(connection);
					connection.commit();
				}
				catch (Exception exc)
				{
					// Any failure, including a ServiceException from the row checks, is rolled
					// back, and the loop tries again after the interval.
					Logger.error(exc, "Rollback licence counter update due to");
					// A failing rollback is logged by RequestContext.rollback.
					requestCtx.rollback(connection, exc);
				}
				finally
				{
					try
					{
						// Runs even when openConnection failed and connection is still null.
						requestCtx.closeConnection(connection);
					}
					catch (Exception exc2)
					{
						Logger.error(exc2);
					}
				}

				try
				{
					Thread.sleep(updateIntervalMillis);
				}
				catch (InterruptedException exc)
				{
					Logger.error(exc, "Licence counter update interrupted during sleep");
				}
			}
		}

	}

}
