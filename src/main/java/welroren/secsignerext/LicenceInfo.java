/*
 * Loads a signed licence file and answers which features, data processes, signatures and CA ids
 * the server may use. The constructor checks the signature and the signer, then parses the
 * embedded XML. It switches on LicenceFeature flags and reads the numeric limits that those flags
 * call for. The has-methods and limit getters read those flags and fields back, and
 * isDataProcessAllowed checks a data process name against a static table that is filled once when
 * the class is initialised. The enabled flags sit on the enum constants, so every instance in the
 * JVM shares them, and they are only ever switched on.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One licence record: holder, number, dates, numeric limits and signature fields. Class-wide, it
 * also holds the table that says which licence features each named data process needs. The class
 * is final, so that table cannot be widened by subclassing.
 *
 * Holds the data of the loaded licence ticket and checks which licence
 * options, data processes and CA ids it allows.
 *
 * A licence read from a signed file. Fields whose element is absent or whose option is disabled
 * keep their defaults: 0 for counts and null for objects.
 *
 * Contains some information about a licence.
 */
public final class LicenceInfo
{
	private static PolicyRegistry policyRegistry = new PolicyRegistry();

	/**
	 * Cache of licence options.
	 * Shared by all instances and keyed by the exact data process name. A name without an entry
	 * makes isDataProcessAllowed return false.
	 */
	// Maps the name of a data process to the licence features it requires
	private static final HashMap<String, DataProcessLicence> cache = new HashMap<>();

	/**
	 * Subject name of signer 0's certificate. It is set before the authorised-signer check so that
	 * the rejection message can name who signed. It is a separate value from the Customer text
	 * kept in customer, which getProductName returns.
	 */
	private String licenceHolder;
	private long licenceNumber;
	private Date issueDate;
	private Date validFrom;
	private Date validUntil;
	private long firstLimit;
	private long secondLimit;
	private long thirdLimit;
	private long fourthLimit;
	private long fifthLimit;
	private long sixthLimit;
	private long seventhLimit;
	private long eighthLimit;
	private long ninthLimit;
	private long tenthLimit;
	private long eleventhLimit;
	private long twelfthLimit;
	private long thirteenthLimit;
	private long fourteenthLimit;
	private long fifteenthLimit;
	private long sixteenthLimit;
	private long seventeenthLimit;
	private long eighteenthLimit;
	private long nineteenthLimit;
	private long twentiethLimit;
	private long twentyFirstLimit;
	private long twentySecondLimit;
	private long twentyThirdLimit;
	private long twentyFourthLimit;
	private long twentyFifthLimit;
	private long twentySixthLimit;
	private long twentySeventhLimit;
	private long twentyEighthLimit;
	private long twentyNinthLimit;
	private byte[] signature;
	private String signatureAlgorithm;
	private Integer firstOptionalLimit;
	private Integer secondOptionalLimit;

	/**
	 * Licence customer.
	 */
	private String customer;
	/**
	 * Parsed from EidIdentificationsPerYear, but only when the eid option was enabled before the
	 * limit blocks ran. getEidLimit returns it while LICENCE_EID is on and -1 otherwise, so a 0
	 * read from the file stays a real limit of zero.
	 */
	private long eidLimit;
	/**
	 * Set only when ValidDays is positive, to validFrom plus that many days. While it is null,
	 * isDataProcessAllowed skips its expiry test and getExpiryDate returns null, so such a licence
	 * never expires through this field.
	 */
	private Date expiryDate;
	/**
	 * Cut-off instant for the old-signature rules in isSignatureAccepted. It starts at Date(0L)
	 * and is replaced only when SigCreatorProdRequiredStartDate is present, so it is never null
	 * once the constructor has finished.
	 */
	private Date issuedAt;
	/**
	 * Count from the required Users element, refused only when below zero. getDocumentLimit
	 * returns it without any option test, because every loadable licence carries it.
	 */
	private long maxUserIds;
	/**
	 * Licence max. external users.
	 */
	private long maxExternalUsers;
	/**
	 * Count from the required Organisations element. getContingentLimit returns it
	 * unconditionally, for the same reason getDocumentLimit needs no option test.
	 */
	private long maxOrganisations;
	/**
	 * SigHashPerYear count, read only when the archive option is on. getArchiveLimit hides it
	 * behind -1 whenever that option is off, so its default of 0 never reaches callers as a limit.
	 */
	private long archiveLimit;
	/**
	 * Holds the VerifiedSigsPerYear count. It is read when verify, scanning or workflow is
	 * enabled, and getVerifyLimit returns it under the same three-flag condition.
	 */
	private long graceMillis;
	/**
	 * Holds the VerifiedSigPagesPerYear count, read in the same block as graceMillis.
	 * getVerifyTotalLimit returns it under the same three-flag condition.
	 */
	private long batchSize;
	/**
	 * CreatedLocalSigsPerYear, the last of the seven counts that the sign option requires.
	 * getSignPageLimit returns it while LICENCE_SIGN is on.
	 */
	private long maxLocalSignaturesPerYear;
	/**
	 * Holds the CreatedRemoteSigsPerYear count, the last element read in the remote trust centre
	 * block. getRemoteSignLimitSecpki returns it while that option is on.
	 */
	private long failureCount;
	/**
	 * Holds the CreatedSigsPerYear count. It is optional even when sign or remote trust centre
	 * signing is on: when the element is absent the constructor stores an explicit 0.
	 * getSignWorkflowLimit then returns 0 rather than -1.
	 */
	private long maxLocalAndRemoteSignaturesPerYear;
	/**
	 * CreatedSimpleSigsPerYear, the first element of the sign block, so it is the first one whose
	 * absence makes a sign licence fail to load. getSignDocumentLimit returns it.
	 */
	private long maxSimpleSignaturesPerYear;
	/**
	 * Holds the CreatedAdvancedSigsPerYear count from the sign block. getSignCountLimit returns it
	 * while LICENCE_SIGN is on.
	 */
	private long endMillis;
	/**
	 * Licence max. remote identifications.
	 */
	private long maxRemoteIdentificationsPerYear;
	/**
	 * Holds the CreatedAdvancedSealsPerYear count from the sign block. getSignBatchLimit returns
	 * it while LICENCE_SIGN is on.
	 */
	private long intervalMillis;
	/**
	 * CreatedQualifiedSealIdSigsPerYear from the sign block, returned by getSignTimeLimit while
	 * LICENCE_SIGN is on.
	 */
	private long maxQualifiedSealIdSignaturesPerYear;
	/**
	 * CreatedQualifiedSigsPerYear from the sign block, returned by getSignSizeLimit while
	 * LICENCE_SIGN is on.
	 */
	private long maxQualifiedSignaturesPerYear;
	/**
	 * CreatedQualifiedSealsPerYear from the sign block, returned by getSignFileLimit while
	 * LICENCE_SIGN is on.
	 */
	private long maxQualifiedSealSignaturesPerYear;
	/**
	 * CreatedSimpleRmtSigsPerYear, the first element of the remote trust centre block.
	 * getRemoteTrustcenterLimitX returns it.
	 */
	private long maxSimpleRemoteSignaturesPerYear;
	/**
	 * Holds the CreatedAdvancedRmtSigsPerYear count. getRemoteTrustcenterLimitY returns it while
	 * remote trust centre signing is on.
	 */
	private long durationMillis;
	/**
	 * CreatedQualifiedRmtSigsPerYear, returned by getRemoteTrustcenterLimitZ while remote trust
	 * centre signing is on.
	 */
	private long maxQualifiedRemoteSignaturesPerYear;
	/**
	 * CreatedQualifiedRmtSealsPerYear, returned by getRemoteTrustcenterLimitAa while remote trust
	 * centre signing is on.
	 */
	private long maxQualifiedRemoteSealSignaturesPerYear;
	/**
	 * CreatedEmailSigsPerYear, required only with the mail-sign option. getMailSignLimit returns
	 * it while that option is on.
	 */
	private long mailSignLimit;
	/**
	 * VerifiedEmailSigsPerYear, required only with the mail-verify option. getMailVerifyLimit
	 * returns it while that option is on.
	 */
	private long maxEmailVerificationsPerYear;
	/**
	 * Holds the SecRouterCertLoginsPerYear count, required with the authentication option.
	 * getAuthenticationLimit returns it under the same flag.
	 */
	private long attemptCount;
	/**
	 * SecSignIdLoginsPerYear is read when LICENCE_MOBILE_AUTHENTICATION is on.
	 * getAuthenticationLimitAlt returns this field under the LICENCE_AUTHENTICATION flag instead,
	 * so which of the two options is set changes what callers see.
	 */
	private long maxSecSignIdLoginsPerYear;
	/**
	 * PasswordLoginsPerYear is required for every licence, whatever options it enables.
	 * getWorkflowLimit returns it with no option test and no -1 case.
	 */
	private long maxPasswordLoginsPerYear;
	/**
	 * FidoLoginsPerYear, required and read only when the fido option is enabled. getFidoLimit
	 * returns it.
	 */
	private long maxFidoLoginsPerYear;
	/**
	 * TotpLoginsPerYear, required and read only when the totp option is enabled. getTotpLimit
	 * returns it.
	 */
	private long maxTotpLoginsPerYear;
	/**
	 * MailotpLoginsPerYear, required and read only when the mail-otp option is enabled.
	 * getMailOtpLimit returns it.
	 */
	private long maxMailOtpLoginsPerYear;
	/**
	 * SmsPerYear, required and read only when the sms option is enabled. getSmsOtpLimit returns
	 * it.
	 */
	private long maxSmsPerYear;
	/**
	 * Bytes decoded by HexUtil.decode from the required Version element, which is the last element
	 * the constructor reads. getCertificateData hands out this array object itself.
	 */
	private byte[] versionHash;
	/**
	 * Lower end of the customer CA id range, or null when the licence has no FirstCustomerCAId.
	 * isSerialInRange tests this field to decide whether any range applies at all.
	 */
	private Integer firstCustomerCaId;
	/**
	 * Upper end of the range. The constructor fills it whenever firstCustomerCaId is filled, and
	 * refuses the licence otherwise, which lets isSerialInRange unbox it without a null test.
	 */
	private Integer lastCustomerCaId;

	/**
	 * Runs once during class initialisation, before any constructor or static method can run. The
	 * JVM finishes it before other threads use the class, so every later reader sees the whole
	 * table. Each key is later matched as an exact string, and a second put with an identical key
	 * would replace the first. Each entry is built from one feature or a feature array, plus
	 * booleans that isDataProcessAllowed reads back only through requiresAll(), isSoapAllowed()
	 * and getLicenceFeatures(). The shown code never removes an entry after this block.
	 */
	static
	{
		// Every PKILongTermArchiveSecAppServer and ArchiveOverSignerBL key down to checkHashes
		// names only LICENCE_ARCHIVE. In isDataProcessAllowed that feature is tested through
		// hasArchiveLicence(), so an Option element with the alias archive satisfies the feature
		// test for all of them. The entries still differ in constructor form, which changes what
		// requiresAll() and isSoapAllowed() report for each.
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqFindSignatureForArchiveHash",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, true, true));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetHashesToBeOversigned",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOverSignatures",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, true, true));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOverSignatureStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, true, true));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetSecSignatureList",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqInsertOversignatures",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqSaveHashesInTree",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, true, true));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqAreHashesInTree",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqVerifyEvidenceRecord",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, true, true));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.overHash",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.overSign",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkHashes",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		// The three EvidenceRecord keys are the first in the table to start with
		// welroren.secsignid.rest., the default prefix of getOptionNamesWithPrefix. A call with an
		// empty prefix therefore returns them together with the many REST keys further down. Like
		// their neighbours they need only the archive option.
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.computeHashOfFile",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.exportEvidenceRecord",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		// LICENCE_VERIFY_CERTIFICATE has both verify and verify-certificate as aliases. An Option
		// reading verify therefore switches on this constant and LICENCE_VERIFY together, and this
		// entry passes its feature test on such a licence. The alias verify-certificate enables
		// this constant alone.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqVerifyCertificate",
				new DataProcessLicence(LicenceFeature.LICENCE_VERIFY_CERTIFICATE, true, true));
		// Six features in one entry. If requiresAll() is false, the loop in isDataProcessAllowed
		// stops at the first licensed one in the order written, so a licence with only workflow
		// passes on the sixth pass. If requiresAll() is true, the loop stops at the first
		// unlicensed one, so all six must be set. LICENCE_VERIFY_TIFF is tested through
		// hasVerifyTiff() and LICENCE_ARCHIVE through hasArchiveLicence().
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_VERIFY_TIFF,
								LicenceFeature.LICENCE_MAIL_VERIFY, LicenceFeature.LICENCE_SCANNING, 
								LicenceFeature.LICENCE_ARCHIVE, LicenceFeature.LICENCE_WORKFLOW }, true, true));
		// A one-element array gives the loop exactly one pass. The feature result is therefore
		// just whether LICENCE_SCANNING is enabled, whatever requiresAll() reports, before the
		// expiry and SOAP checks apply.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqMergeSignatures",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SCANNING }, true, true));
		// Lists LICENCE_VERIFY, LICENCE_SCANNING and LICENCE_WORKFLOW. The loop tests each by its
		// own flag, the last through hasWorkflow(), and requiresAll() decides whether one of them
		// is enough or all three are required.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readExtendedPersonalDataFieldValue",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_SCANNING, LicenceFeature.LICENCE_WORKFLOW },
						false, false));
		// Adds LICENCE_SIGN in front of the three features of the previous entry. The loop tests
		// that feature directly through LICENCE_SIGN.isLicensed(), so with requiresAll() false a
		// sign-only licence passes on the first pass.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.searchUserId",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_SCANNING,
						LicenceFeature.LICENCE_WORKFLOW }, true, true));
		// This key has no class and method part. isDataProcessAllowed only compares whole strings,
		// so a caller must pass exactly this text to reach the entry. Any other spelling is logged
		// as unknown and refused before features are looked at.
		cache.put("welroren.secpki.signdocuments", 
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW));
		// The TLS session cache processes down to removeOldTLSSessions need
		// LICENCE_AUTHENTICATION, which the loop tests through hasAuthentication(). The same flag
		// makes the constructor require SecRouterCertLoginsPerYear, so a licence passing these
		// checks also carries that count.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.addTLSSessionToCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.checkDataItemAccess",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getTLSSessionFromCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.removeTLSSessionFromCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.refreshTLSSessionInCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getCertificateFromTLSSessionInCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.removeCertificateFromTLSSessionInCache",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION, true, true));
		cache.put("welroren.secpki.bl.TLSSessionBL.removeOldTLSSessions",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION));

		// The EmailSecAppServer and EmailBL keys need LICENCE_MAIL_SIGN, tested through
		// hasMailSign(). The alias mail-sign also switches on LICENCE_CARD_READER and
		// LICENCE_SOFTKEY, because those two constants copy the aliases of LICENCE_MAIL_SIGN and
		// LICENCE_SIGN when the enum is built.
		cache.put("welroren.secappserver.pki.EmailSecAppServer.reqGetEmailSignUserIds",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secappserver.pki.EmailSecAppServer.reqGetUnsignedEmailCount",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secappserver.pki.EmailSecAppServer.getEmails",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secappserver.pki.EmailSecAppServer.deleteEmails",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secappserver.pki.EmailSecAppServer.resetAllEmailFailureCounters",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secappserver.pki.EmailSecAppServer.reqSetEmailSignUserIds",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));			
		cache.put("welroren.secpki.bl.EmailBL.signEmails", new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		cache.put("welroren.secpki.bl.EmailBL.sendSignedEmails",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN));
		// Signing processes need LICENCE_SIGN. When that flag is on, the constructor also demands
		// the seven Created...PerYear counts of its sign block, so a licence that enables sign
		// without them never loads and cannot reach these checks.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqSign",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqSignForPortal",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));
		cache.put("welroren.secpki.bl.FileSignatureBL.signFilesInDirectory",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN));
		// Features in order: LICENCE_MOBILE_AUTHENTICATION, then LICENCE_SIGN. For a sign-only
		// licence the first pass gives false. If requiresAll() is false the loop goes on, and the
		// second pass gives true and breaks. If requiresAll() is true the loop breaks on the first
		// pass and the process is refused.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqCalculatePadesHashToSign",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SIGN }, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertPadesSignature",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SIGN }, true, true));
		// These two SignaturePortalSecAppServer signing processes use LICENCE_SIGN like reqSign.
		// They do not use the signature portal feature that gates the startSignaturePortalWorkflow
		// keys of the same class further down.
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.reqSignMobileAuth",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));	
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.reqMobileAuthSignatures",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));	
		// LICENCE_CARD_READER is never tested through its own flag in isDataProcessAllowed: the
		// loop accepts it whenever hasMailSign() or LICENCE_SIGN is true. The card reader
		// processes here, and the three sign request queue processes below that also name it,
		// therefore pass for any licence with mail-sign or sign.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqAddCardReader",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetCardReaderState",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER, true, true));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqRemoveCardReader",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqUpdateCardReader",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetAvailablePcscReaderNames",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		// Approving sign request queues is gated by LICENCE_CARD_READER, not by LICENCE_ADMIN like
		// most other PKIUserSecAppServer administration keys. A licence with sign or mail-sign
		// therefore passes the feature test for these three processes.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSignRequestQueuesNotApprovedYet",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSignRequestQueueForApproval",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.approveSignRequestQueue",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		
		// LICENCE_SOFTKEY follows the same rule as LICENCE_CARD_READER in the loop. hasMailSign()
		// or LICENCE_SIGN satisfies it, and its own enabled flag is not consulted there.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqAddSoftSignUnit",
				new DataProcessLicence(LicenceFeature.LICENCE_SOFTKEY));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetSoftSignUnits",
				new DataProcessLicence(LicenceFeature.LICENCE_SOFTKEY));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqRemoveSoftSignUnit",
				new DataProcessLicence(LicenceFeature.LICENCE_SOFTKEY));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqUpdateSoftSignUnit",
				new DataProcessLicence(LicenceFeature.LICENCE_SOFTKEY));
		cache.put("welroren.secpki.bl.SoftSignUnitBL.disableExpiredSoftSignUnits",
				new DataProcessLicence(LicenceFeature.LICENCE_SOFTKEY));
		
		// archiveFiles names LICENCE_VERIFY and LICENCE_ARCHIVE. With requiresAll() false either
		// one is enough; with it true the licence needs both the verify and the archive option.
		cache.put("welroren.secpki.bl.FileArchivingBL.archiveFiles",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_ARCHIVE }, true, true));
		// checkTimeStampAge stays on LICENCE_ARCHIVE. checkLicence and sendStatusMessage of the
		// same class need LICENCE_ADMIN instead, so those two pass on a licence that has admin
		// even when archive is absent.
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkTimeStampAge",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkLicence",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.sendStatusMessage",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// importCertStackFromURL and the two trust list and algorithm catalogue imports below
		// share one list of fourteen features. Under requiresAll() false, any one of these
		// fourteen enabled lets them run, because the loop stops at the first licensed entry.
		// LICENCE_ADMIN is not in the list, so admin alone does not satisfy them.
		cache.put("welroren.secpki.bl.TrustedCABL.importCertStackFromURL",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_ARCHIVE, LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_VERIFY,
						LicenceFeature.LICENCE_MAIL_SIGN, LicenceFeature.LICENCE_AUTHENTICATION, 
						LicenceFeature.LICENCE_VERIFY_CERTIFICATE, LicenceFeature.LICENCE_WORKFLOW,
						LicenceFeature.LICENCE_SCANNING, LicenceFeature.LICENCE_MAIL_VERIFY,
						LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI,
						LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER,
						LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, LicenceFeature.LICENCE_MAILBOX }, false, false));
		cache.put("welroren.secpki.bl.TrustedCABL.importTrustedLists",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_ARCHIVE, LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_VERIFY,
						LicenceFeature.LICENCE_MAIL_SIGN, LicenceFeature.LICENCE_AUTHENTICATION, 
						LicenceFeature.LICENCE_VERIFY_CERTIFICATE, LicenceFeature.LICENCE_WORKFLOW,
						LicenceFeature.LICENCE_SCANNING, LicenceFeature.LICENCE_MAIL_VERIFY,
						LicenceFeature.LICENCE_ARCHISAFE_INTERFACE,  LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI,
						LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER,
						LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, LicenceFeature.LICENCE_MAILBOX }, false, false));
		cache.put("welroren.secpki.bl.TrustedCABL.importAlgoCatFromURL",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_ARCHIVE, LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_VERIFY,
						LicenceFeature.LICENCE_MAIL_SIGN, LicenceFeature.LICENCE_AUTHENTICATION, 
						LicenceFeature.LICENCE_VERIFY_CERTIFICATE, LicenceFeature.LICENCE_WORKFLOW,
						LicenceFeature.LICENCE_SCANNING, LicenceFeature.LICENCE_MAIL_VERIFY,
						LicenceFeature.LICENCE_ARCHISAFE_INTERFACE,  LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI,
						LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER,
						LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, LicenceFeature.LICENCE_MAILBOX }, false, false));
		// lookForExpiringAlgorithms is tied to LICENCE_CERT_OCSP_REGISTRY, which the loop tests
		// through hasCertOcspRegistry() and which the alias cert-ocsp-registry switches on.
		cache.put("welroren.dave.bl.CryptoAlgBL.lookForExpiringAlgorithms",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY)); 
		cache.put("welroren.secappserver.bl.SecPKIServerBL.logMemoryUsage",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// SecPKIAdm is a short key with no package. It has to be passed exactly like any other
		// key, and it needs LICENCE_ADMIN, which the loop reads directly through isLicensed().
		cache.put("SecPKIAdm", new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// pingServer lists LICENCE_ADMIN and LICENCE_ADMIN_MOBILE_AUTHENTICATION. With
		// requiresAll() false it passes on a licence carrying either admin alias, and with it true
		// both aliases are needed.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.pingServer",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, true));
		// From here to deleteLogMessages each PKIUserSecAppServer and
		// PKILongTermArchiveSecAppServer administration key names LICENCE_ADMIN alone; the entries
		// differ only in constructor form. A new administration process needs its own key here,
		// because a name absent from this table is refused before any feature is checked.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadAccountListForUserId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.adaptExtendedPersonalDataFields",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.adaptOrgPersonalDataFields",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.adaptPersonalDataTypes",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.clearUserBillingData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqDeleteOldData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.deleteSchedule",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignIdServer",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqExportHashTrees",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.exportAllUserData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getExtSecSignIdServers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getCompanies",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getAdminOrgList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getAlertAdminList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getContactsOfPerson",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getCountryList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataItemAccessList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataItemList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataItemSubTree",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataItemSubTreeWithMaxDepthLimit",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataProcessSubTree",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getDataProcessSubTreeWithMaxDepthLimit",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getExtSecSignIdsForUserId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getOrgUnits",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.getOverSigInfo",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getPersonDataChoice",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getProcessAccessList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetSecPKIServerList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSecSignatureInfoById",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getScheduleList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserBillingData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserCounter",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserGroupListOfSysAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserIdForExtSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetUserIdsForPerson",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserPersonCertList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserStatusHistoryList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.importDataItemList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqImportHashTrees",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.importUserData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertExtSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertAlertAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertRootAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertExtSecSignIdServer",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertSchedule",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertUser",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.insertUserForExistingPerson",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.updateUser",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUserIdForSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSecSignIdsForUserId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readAllPersonalDataTypes",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readExtendedPersonalDataFields",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readOrgPersonalDataFields",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readUsedPersonDataTypeId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteDataItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteUserId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetAdminMailConfig",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetLicenceInformation",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetOrgSigHashCount",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetRelatedUserCertificate",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqGetUserGroupMembers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInitSecPKIServer",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertDataItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertContact",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertOrg",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertUserGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getAccountList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadDataItemList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadExtAccountNames",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadSecPKIAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadUserId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqReadXXXTypeList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqSendLogs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateDataItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateDataItemAccess",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.updateExtSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.updateExtSecSignIdServer",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateOrg",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdatePerson",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateProcessAccess",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserCert",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserRole",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqWriteSecPKIAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.runScheduleOnce",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.savePKILogLevel",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.startScheduler",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.stopScheduler",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqEmailSignCondition",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqEmailEncryptCondition",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.exchangeIncrHashTree",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.transferUserCertExpWrn",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.transferUserGroupAgent",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.deleteLogMessages",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		// The PKITrustcenterSecAppServer CRL, certificate batch and trusted CA processes down to
		// reqStartCRLDownloads are gated by LICENCE_ADMIN alone, mixed with two
		// PKIUserSecAppServer person data entries.
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqDeleteTrustedCACerts",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqExportCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqGetOrgCaCheckConf",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqImportCertBatch",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertScheduleForCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertTrustedCACerts",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.getCustomerTrustedCAIdBounds",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.addCustomerTrustedCA",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqLastImportedCertBatch",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqRemoveKnownCACertsFromList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertTrustedCAAccess",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqDownloadCRLs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadCRLHistoryList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadLastCRLDownloadList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadLastCRLHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadScheduleForCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCACerts",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCAList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCAMandantAccess",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqUpdateTrustedCA",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReplaceTrustedCAs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.setPersonDataChoice",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqStartCRLDownloads",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true)); 

		// The PINTAN processes, both the administrator ones and pinAuthentication, createAccount
		// and changePin, all need LICENCE_ADMIN. They pass or fail together with the other admin
		// keys.
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.getPinErrorHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.changePinAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.reqGetPinTanAdminAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.reqWritePinTanAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		
		cache.put("welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANSecAppServer.createAccount",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANSecAppServer.changePin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANSecAppServer.readLogMessageList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANSecAppServer.updateActionCodeTypes",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		
		// Running schedules, shutdown, the end of maintenance mode and setting the master password
		// of ControlSecAppServer need LICENCE_ADMIN, as do the two BL checks just below.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetRunningSchedules",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqShutdownSecPKI",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqFinishMaintenanceMode",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		cache.put("welroren.user.bl.UserStatusBL.validateActiveUserCerts",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.bl.AdoptDataBaseChangesBL.checkDataBaseForChanges",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqSetMasterPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		// requestCertificateRevocationList names seven features, from LICENCE_ADMIN to
		// LICENCE_SCANNING. With requiresAll() false, the first licensed one in that order ends
		// the loop with true, so admin alone is enough.
		cache.put("welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION,
								LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_MAIL_SIGN,
								LicenceFeature.LICENCE_VERIFY_CERTIFICATE, LicenceFeature.LICENCE_WORKFLOW,
								LicenceFeature.LICENCE_SCANNING }, false, false));
		// generateCertificateRevocationList needs LICENCE_GENERATE_CERTIFICATES, which the alias
		// cert-gen switches on and the loop tests through hasGenerateCertificates().
		cache.put("welroren.secpki.bl.RevokedCertBL.generateCertificateRevocationList",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES }, false, false));
		// renewAcmeCert is gated by the two admin features. LICENCE_PROVIDE_ACME only gates the
		// AcmeRequest.newOrder key near the end of the table, so renewing a certificate does not
		// need that option.
		cache.put("welroren.acme.AcmeCertificateRequestor.renewAcmeCert",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, false,
						false));

		// The PKIMobileAuthSecAppServer session and ID management processes need
		// LICENCE_MOBILE_AUTHENTICATION, tested through hasMobileAuthentication(). The same flag
		// makes the constructor require SecSignIdLoginsPerYear.
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getSecSignIDSessionCommand",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.cancelAuthSession",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.validateSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEMailToSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEmailAddressConfirmation",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.importSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignIDIrrecoverably",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.unlockSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPublicKey",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPerson",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDDeviceToken",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignIDDevice",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));

		// importGeoLocationFromURL names LICENCE_MOBILE_AUTHENTICATION and
		// LICENCE_PORTAL_ARCHIVE_SHARE. The second is switched on by the alias secsignidportal and
		// tested through hasPortalArchiveShare().
		cache.put("welroren.secappserver.bl.CountryWhoIsIPBL.importGeoLocationFromURL",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE }, false,
						false)); 

		// acceptPublicSharedFolderInvitation needs only LICENCE_PORTAL_ARCHIVE_SHARE. It is the
		// only key in this part of the table gated by that feature alone.
		cache.put("welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation",
			new DataProcessLicence(LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE)); 


		// getUser belongs to PKIUserSecAppServer but is gated by LICENCE_MOBILE_AUTHENTICATION,
		// not by LICENCE_ADMIN like most administration keys of that class above.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.setUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSoftKeyForSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));

		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getCertificateOfUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.searchUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));

		// The inactivity and clean-up jobs from here on are gated by mobile authentication, alone
		// or combined with a portal or remote signing feature, so they only pass on licences that
		// include mobile authentication in some form.
		cache.put("welroren.mobile.bl.SecSignIDUseBL.lockInactiveSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		// First entry built with the four-argument form: a feature array and three booleans. Its
		// array names LICENCE_SIGN_AT_REMOTE_TRUSTCENTER and LICENCE_MOBILE_AUTHENTICATION. What
		// requiresAll() and isSoapAllowed() then report for it is all that isDataProcessAllowed
		// acts on, so check those two results before copying this form for a new entry.
		cache.put("welroren.secpki.bl.RemSigProvAccntBL.deleteRemoteSignatureAccountsAfterInactivity",
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.user.bl.ExternalUserBL.deleteExternalUserDataAfterInactivity",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secappserver.bl.SigImgBL.sendEmailToRemindOnMissingSignatureImages",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.workflow.bl.WorkflPortfolioBL.sendEmailToRemindSignerAndInformStarter",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.workflow.bl.WorkflPortfolioBL.sendExpirationWarningEmails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.workflow.bl.WorkflPortfolioBL.markExpiredPortfolios",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		// deleteExpiredArchivePortfolios names three features: the signature portal, the signature
		// portal archive and mobile authentication, all in the four-argument form.
		cache.put("welroren.archive.bl.ArchPortfolioBL.deleteExpiredArchivePortfolios",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.mobile.bl.SecSignIDUseBL.deleteUsageHistoryOfSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.mobile.bl.TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.mobile.bl.SecSignIDBL.deleteSecSignIdsExceedingGracePeriod",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.notifications.NotificationManager.executePeriodicCheck",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		// deactivateInvalidPackagesAndRemoveUserGroups needs LICENCE_PAYMENT, and
		// analyzeStoredMails below needs LICENCE_AI_SERVER. Both are built with two false flags.
		cache.put("welroren.secsignid.service.idserver.UserContingentService.deactivateInvalidPackagesAndRemoveUserGroups",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		cache.put("welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails",
				new DataProcessLicence(LicenceFeature.LICENCE_AI_SERVER, false, false));
		// Most REST keys from here on need LICENCE_ADMIN_MOBILE_AUTHENTICATION. That feature is
		// switched on by the alias admin-mobileauthentication and tested through
		// hasAdminMobileAuthentication(). Entries that name a different feature are noted where
		// their run starts.
		cache.put("welroren.secsignid.rest.v1.Licence.getLicenceInfo",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.updateServerConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Notifications.getAdminNotifications",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.NotificationsConfig.getNotificationsConfigs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.NotificationsConfig.updateNotificationsConfigs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The four SignatureAnnotation keys list the signature portal and remote trust centre
		// signing. With requiresAll() false either one is enough; with it true both are required.
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		// The LongTermArchiveAccess keys pair the admin mobile feature with
		// LICENCE_SECSIGNID_SERVER_LTA_ACCESS in the four-argument form.
		cache.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessForUser",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS }, true, false, false));
		// The FIDO REST keys need LICENCE_FIDO, tested through hasFido(). Enabling the fido option
		// also makes the constructor require FidoLoginsPerYear.
		cache.put("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDOSettings.deleteFidoDevice",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDO.register",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDO.authenticate",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		// The EidConfiguration keys need LICENCE_EID. Enabling eid also makes the constructor
		// require EidIdentificationsPerYear.
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.changeSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.testSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		// Payment keys are split over three features: LICENCE_PAYMENT here, and
		// LICENCE_PAYMENT_USERCONTINGENTS and LICENCE_PAYMENT_INVOICE just below. Each has its own
		// alias and its own clause in the loop, so enabling one does not enable the others.
		cache.put("welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		cache.put("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		cache.put("welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		cache.put("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings",
			new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings",
			new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.InvoicePayment.getInvoices",
			new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT_INVOICE, false, false));
		cache.put("welroren.secsignid.rest.v2.InvoicePayment.changeInvoices",
			new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT_INVOICE, false, false));
		cache.put("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.Device.getList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.Device.getDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The UserContingent keys, and getTenantUserRestri further down, need
		// LICENCE_USER_CONTINGENTS, which the alias usercontingents switches on.
		cache.put("welroren.secsignid.rest.v2.UserContingent.getUserContingent",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.createUserContingent",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentUsers.manageUserContingentUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.SmsHistory.getSmsHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.getUserContingentType",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingentTypeTenant",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentApiPackage.manageForAllOrgs",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.UserContingentApiPackage.manageForTenantOrg",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v1.Organization.getTenantUserRestri",
				new DataProcessLicence(LicenceFeature.LICENCE_USER_CONTINGENTS, false, false));
		cache.put("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcess",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcessForAllUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SDK.getDeviceList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SDK.changePassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SDK.deleteDevice",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The boss.v1 keys down to UserStatus name a resource without a method part. Callers must
		// pass these exact strings to be matched.
		cache.put("welroren.secsignid.rest.boss.v1.EmailOnboarding",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.ResetPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.UserData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.UserStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Onboarding.start",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Onboarding.status",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Transaction.start",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Transaction.status",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.AccessToken.requestAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.AccessToken.deleteAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.AccessToken.getAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The Organization, TenantConfiguration and Tenant keys pair the admin mobile feature with
		// LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS in the four-argument form.
		cache.put("welroren.secsignid.rest.v1.Organization.getOrganizationList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Organization.getOrganizationDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Organization.createOrganization",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Organization.updateOrganization",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Organization.deleteOrganization",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Tenant.getTenantDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.Tenant.updateTenantDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.IpBlockerConfiguration.updateSettings", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.getUserList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.getUserDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.updateUserStatus", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.lockUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.unlockUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.lockUser",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.unlockUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.updateUserRole", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.updateUserPersonData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.updateExtPersonData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.deleteUserContact", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.createUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.User.deleteUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// getUserListForRegistAuthAdmin, and getUserDetailsForRegistAuthAdmin two entries below,
		// are gated by LICENCE_GENERATE_CERTIFICATES, while the SecSignId keys around them use the
		// admin mobile feature.
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_GENERATE_CERTIFICATES, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_GENERATE_CERTIFICATES, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getHistory", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserAvailableSoftSignUnits", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserProfile.getProfileAttributes", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.createSecSignId", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		// createSecSignIdAsAdminInDifferentOrg adds the multiple-orgs feature to the admin mobile
		// feature. createSecSignIdAsAdmin just above needs the admin mobile feature alone.
		cache.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg", 
				new DataProcessLicence(new LicenceFeature[] 
						{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.RegisteredUser.search", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The remote signature account keys pair LICENCE_SIGN_AT_REMOTE_TRUSTCENTER with the admin
		// mobile feature in the four-argument form.
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", 
			new DataProcessLicence(new LicenceFeature[]
			{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		// The SPExternalUser keys pair the signature portal feature with the admin mobile feature
		// in the four-argument form.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, false, false));
		// Login, two-step authentication, onboarding, OTP and transaction release keys need only
		// the admin mobile feature. The OTP keys here are not tied to LICENCE_MAIL_OTP or
		// LICENCE_SMS_OTP.
		cache.put("welroren.secsignid.rest.v2.Login.login", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OnBoarding.startOnBoarding", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OTP.sendOTPByEmail", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OTP.sendOTPByEmailWithURL", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.OTP.verifyOTP", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SmsOtp.sendOTPBySMS", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.SmsOtp.verifySmsOtp", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TransactionRelease.startTransactionRelease", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TransactionRelease.getTransactionReleaseState", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TransactionRelease.cancelTransactionRelease", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.Token.createPasswordToken", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TokenAuthSession.startTokenAuthSession", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TokenAuthSession.getTokenAuthSessionState", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TokenAuthSession.cancelTokenAuthSession", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));		
		cache.put("welroren.secsignid.rest.v1.SecSignId.getOwnUserDetail",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserRole",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.deleteUserContact",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateLoginType",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.enableRestoration",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		cache.put("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Wraps the admin mobile feature in a one-element array, so the loop makes a single pass
		// over it.
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, false, false));
		cache.put("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.getGroupList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.createUserGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataProcess.getDataProcessList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataProcess.getDataProcessDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataItem.getDataItemList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataItem.getDataItemDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataItem.createDataItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DataItem.deleteDataItem",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The SoftSignUnit keys list LICENCE_GENERATE_CERTIFICATES and LICENCE_SOFTKEY. The loop
		// satisfies LICENCE_SOFTKEY through hasMailSign() or LICENCE_SIGN, so with requiresAll()
		// false a licence with sign but without cert-gen passes these.
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
					false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		// exportSoftSignUnitPrivKeyAndPinLetter names only LICENCE_GENERATE_CERTIFICATES, as do
		// the two createCertificateAndSoftSignUnit keys below. The sign and mail-sign route
		// through LICENCE_SOFTKEY does not apply to them.
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKeyAndPinLetter",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
					false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		// The suffix -with-low-CSR-limits is part of the key. This entry is separate from the
		// createCertificateAndSoftSignUnit entry above and is found only when a caller passes the
		// suffixed name.
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
					false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		// CertProfile keys need LICENCE_GENERATE_CERTIFICATES. Only getCertProfileListForUser also
		// lists LICENCE_SOFTKEY.
		cache.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertProfile.createCertProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertProfile.updateCertProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		// Smartcard profile and smartcard keys need LICENCE_MANAGE_SMARTCARDS, which the alias
		// manage-smartcards switches on and hasManageSmartcards() reads.
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.importSmartcards",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.retireSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));	
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
			new DataProcessLicence(LicenceFeature.LICENCE_MANAGE_SMARTCARDS, false, false));
		// RegistrationAuthority keys need LICENCE_GENERATE_CERTIFICATES, except the two
		// smartcard-related updates below, which need LICENCE_MANAGE_SMARTCARDS.
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_MANAGE_SMARTCARDS },
					false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		// CertSignReq keys need LICENCE_GENERATE_CERTIFICATES.
		cache.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		cache.put("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		// The REST CardReader keys need the admin mobile feature, not LICENCE_CARD_READER as the
		// ControlSecAppServer card reader processes do.
		cache.put("welroren.secsignid.rest.v1.CardReader.getCardReaderList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		// The three signature password processes need LICENCE_GENERATE_CERTIFICATES and are built
		// with two true flags.
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.changeSignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.resetSignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.verifySignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		// startSignaturePortalWorkflow and getSignaturePortalWorkflow need the signature portal
		// feature, which the alias secsignid-signature-portal switches on.
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL },
						true, true));	
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL },
						true, true));	
		// Statistics, e-mail templates and groups, app update messages, PIN accounts, password
		// policies, LDAP directories, trust centres, schedules, tasks and server sessions down to
		// the SAML keys all need the admin mobile feature alone.
		cache.put("welroren.secsignid.rest.v1.Statistic.getStatistic",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountList",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.createPINAccount",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccount",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountAcmeEab", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		cache.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccountAcmeEab", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.downloadCRL", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.importCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.importCACert",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TrustCenter.deleteCACert",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Schedule.runServerSchedule", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Task.getTaskList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Task.getTaskListForDashboard", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Task.deleteTask", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// SAML service provider keys need LICENCE_PROVIDE_IDP_SAML. Configuring external SAML
		// identity providers further down needs LICENCE_USE_IDP_SAML; the two are separate options
		// with separate aliases.
		cache.put("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute",
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_SAML, false, false));
		// The OIDC client keys, and the ID token claim keys after the login configuration entries,
		// need LICENCE_PROVIDE_IDP_OIDC.
		cache.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcClient.createOidcClient", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		// The global login keys for SAML and OIDC identity providers need LICENCE_USE_IDP_SAML and
		// LICENCE_USE_IDP_OIDC respectively.
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.deleteSAMLIdentityProviderGlobalLogin",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.deleteOidcIdentityProviderGlobalLogin",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim", 
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
				new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim", 
			new DataProcessLicence(LicenceFeature.LICENCE_PROVIDE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ContactDirConfig.getConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The xs2a two-step authentication and token keys need the admin mobile feature.
		cache.put("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.AIStwoStepAuthentication", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.PIStwoStepAuthentication", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.getTwoStepAuthenticationState", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.cancelTwoStepAuthentication", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));		
		cache.put("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", 
			new DataProcessLicence(new LicenceFeature[]{LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION}, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", 
			new DataProcessLicence(new LicenceFeature[]{LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION}, false, false));
		
		// RemoteSignatureConfiguration pairs remote trust centre signing with the signature portal
		// in the four-argument form with three false flags.
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", 
				new DataProcessLicence(
					new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration", 
				new DataProcessLicence(
					new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false, false));
		// The signature portal configuration, pattern, metadata, template, portfolio, workflow,
		// webhook, procuration and preset keys that follow need only the signature portal feature.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", 
					new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", 
					new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration", 
					new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration", 
					new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic", 
					new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.v1.SPWorkflowConfig.getAvailableSealsAndSignUnits",
				new DataProcessLicence(
						new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPStore.deleteDocumentStoreOrphanes",
			new DataProcessLicence(
					new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));	
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startReviewedWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.reviewWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.mergePortfolioDocuments",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.delegateWorkflowSigner",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeDetailsForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SealConfig.getSealConfigListForWorkflows",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookListForWorkflows",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDetails",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhook",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.updateWebhook",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhook",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhook",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhook",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDeliveries",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhookSubscription",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhookSubscription",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookSubscriptions",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhookSubscription",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhookSubscription",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.BulkSignature.ApiStart",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
			cache.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation",
			new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));		
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
			new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL }, false, false));
		// A single array object is passed to all four RemoteSignature entries below, so they name
		// the same two features: the signature portal and remote trust centre signing.
		LicenceFeature[] spFeatures = {LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER } ;
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
			new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		// Local portal signatures, time stamps, verification and general signatures need only the
		// signature portal feature, while the remote variants above also name remote trust centre
		// signing.
		cache.put("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		// SecSigner.Signature pairs the signature portal with
		// LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER in the four-argument form.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER }, true, false, false));
		// RemoteSignatureProvider, SignatureHistory and SignatureHistoryConfiguration keys need
		// remote trust centre signing.
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureHistory.getSignatureHistory",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.getSignatureHistoryConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		cache.put("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.updateSignatureHistoryConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER }, false, false));
		// CertificateServiceManager keys need LICENCE_USE_CERTIFICATE_SERVICE_MGR, which the loop
		// tests through hasCertificateServiceMgr().
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerHistory",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR }, false, false));
		// The certocsp keys need LICENCE_CERT_OCSP_REGISTRY. createSigSelectCertProfile below also
		// lists LICENCE_GENERATE_CERTIFICATES.
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.importCert",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));	
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile",
				new DataProcessLicence(new LicenceFeature[] 
					{ LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, LicenceFeature.LICENCE_GENERATE_CERTIFICATES }, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CRL.createCRL",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		cache.put("welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY, false, false));
		
		// The ArchiSafeServer request processes use the flag pair true, false with the single
		// feature LICENCE_ARCHISAFE_INTERFACE, read in the loop through hasArchisafeInterface().
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveSubmissionRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveRetrievalRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveEvidenceRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDeletionRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDataRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveUpdateRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveListRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		cache.put("welroren.secappserver.archisafe.ArchiSafeServer.processECardVerifyRequest",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHISAFE_INTERFACE, true, false));
		// Keys for external OIDC and SAML identity providers need LICENCE_USE_IDP_OIDC and
		// LICENCE_USE_IDP_SAML respectively.
		cache.put("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_OIDC, false, false));
		cache.put("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));
		cache.put("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider",
				new DataProcessLicence(LicenceFeature.LICENCE_USE_IDP_SAML, false, false));	
		// Mailbox keys need LICENCE_MAILBOX (alias mail-inbox), which the loop reads directly
		// through isLicensed(). LICENCE_WORKFLOW_MAIL_INBOX further down is a different option.
		cache.put("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", 
				new DataProcessLicence(LicenceFeature.LICENCE_MAILBOX, false, false));
		cache.put("welroren.secsignid.rest.mailbox.v1.Email.deleteMails", 
			new DataProcessLicence(LicenceFeature.LICENCE_MAILBOX, false, false));
		// External, type and generic user groups and group templates need the admin mobile
		// feature.
		cache.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserTypeGroup.getExtUserTypeGroupList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserTypeGroup.getExtUserTypeGroupDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserTypeGroup.deleteExtUserTypeGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.ExtUserTypeGroup.updateExtUserTypeGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GenericUserGroup.updateGenericUserGroup", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// ServerConnection, a key without a method part, needs
		// LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK. The ConnectionTest key below needs
		// the admin mobile feature instead.
		cache.put("welroren.secsignid.rest.v1.ServerConnection", 
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK, false, false));
		
		cache.put("welroren.secsignid.rest.v2.ConnectionTest", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Dashboard, theme, text and e-mail settings under rest.custom.v1, and the tenant user
		// keys, need the admin mobile feature.
		cache.put("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.getThemeColors", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.updateThemeColors", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.getThemeLogos", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.getThemeFonts", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.getThemeStyles", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Color.updateThemeStyles", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Text.getThemeTexts", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.Text.updateThemeTexts", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantUsers.getTenantUsers", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserGroups", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType",
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		cache.put("welroren.secsignid.rest.v1.TenantUsers.deleteTenantUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.TenantUsers.addTenantUser", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Form, form component, field, component, form instance and field value keys need
		// LICENCE_FORM_EDITOR, which either alias forms or form-editor switches on.
		cache.put("welroren.secsignid.rest.v1.Form.getFormList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Form.getFormDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Form.createForm", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Form.deleteForm", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Form.updateForm", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormComponent.getFormComponentList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormComponent.createFormComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormComponent.deleteFormComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormComponent.updateFormComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Field.getFieldList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Field.getFieldDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Field.createField", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Field.deleteField", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Field.updateField", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Component.getComponentList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Component.getComponentDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Component.createComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Component.deleteComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.Component.updateComponent", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormInstance.getFormInstanceList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormInstance.createFormInstance", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormInstance.deleteFormInstance", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormInstance.updateFormInstance", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueList", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormFieldValue.createFormFieldValue", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormFieldValue.deleteFormFieldValue", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		cache.put("welroren.secsignid.rest.v1.FormFieldValue.updateFormFieldValue", 
				new DataProcessLicence(LicenceFeature.LICENCE_FORM_EDITOR, false, false));
		// WebformTemplate keys need LICENCE_WEBFORM_DESIGNER, tested through hasWebformDesigner().
		cache.put("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates", 
				new DataProcessLicence(LicenceFeature.LICENCE_WEBFORM_DESIGNER, false, false));
		cache.put("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplateDetails", 
				new DataProcessLicence(LicenceFeature.LICENCE_WEBFORM_DESIGNER, false, false));
		cache.put("welroren.secsignid.rest.v1.WebformTemplate.createWebformTemplate", 
				new DataProcessLicence(LicenceFeature.LICENCE_WEBFORM_DESIGNER, false, false));
		cache.put("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate", 
				new DataProcessLicence(LicenceFeature.LICENCE_WEBFORM_DESIGNER, false, false));
		cache.put("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate", 
				new DataProcessLicence(LicenceFeature.LICENCE_WEBFORM_DESIGNER, false, false));
		// Timestamp quota keys need LICENCE_TIMESTAMP_SERVER, tested through hasTimestampServer().
		cache.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secpki.bl.TimestampQuotaBL.remindAboutExpiringTimestampQuotas",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER));
		// SPArchive portfolio keys need LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE alone, not the
		// signature portal feature.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE, false, false));
		// SealConfig and SignConfig keys need LICENCE_SEAL_API, which the loop reads directly
		// through isLicensed().
		cache.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.createSealConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.requestSeal", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.uploadSeal", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));		
		cache.put("welroren.secsignid.rest.v1.SealConfig.downloadSeal", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SealConfig.deleteSeal", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SignConfig.createSignConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		cache.put("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", 
			new DataProcessLicence(LicenceFeature.LICENCE_SEAL_API, false, false));
		// SPAutoSigPos keys need LICENCE_AUTOSIGPOS, tested through hasAutosigpos().
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos",
			new DataProcessLicence(LicenceFeature.LICENCE_AUTOSIGPOS, false, false));
		// Signature portal image, profile and search keys need only the signature portal feature.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
				new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, false, false));
		// checkForDeletedUsers needs LICENCE_ADMIN, not the admin mobile feature, and is built
		// with two false flags.
		cache.put("welroren.mobile.bl.ExtLdapDirBL.checkForDeletedUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, false, false));
		// SMTP sign configuration needs LICENCE_MAIL_SIGN, and SMTP signature check configuration
		// needs LICENCE_MAIL_VERIFY.
		cache.put("welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSignConfiguration.updateSmtpSignConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_VERIFY, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.updateSmtpSigcheckConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_VERIFY, false, false));
		// SMTP inbox configuration needs LICENCE_WORKFLOW_MAIL_INBOX, tested through
		// hasWorkflowMailInbox().
		cache.put("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpInboxConfiguration.updateSmtpInboxConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX, false, false));	
		cache.put("welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE }, false, false)); 
		// The ai.v1 keys need LICENCE_AI_SERVER, which the alias ai-server switches on.
		cache.put("welroren.secsignid.rest.ai.v1.LlmProvider.getProviders",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false)); 
		cache.put("welroren.secsignid.rest.ai.v1.LlmProvider.updateProviders",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false)); 
		cache.put("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false)); 
		cache.put("welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER }, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		cache.put("welroren.secsignid.rest.ai.v1.ArchivedMail.uploadArchivedMail",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_AI_SERVER}, false, false));
		// newOrder needs LICENCE_PROVIDE_ACME, which the alias provide-acme switches on.
		cache.put("welroren.acme.AcmeRequest.newOrder",
				new DataProcessLicence(new LicenceFeature[]
					{LicenceFeature.LICENCE_PROVIDE_ACME}, false, false));
		// The three sbd.v1 keys need LICENCE_ADMIN, LICENCE_SIGN and LICENCE_VERIFY respectively,
		// each wrapped in a one-element array.
		cache.put("welroren.secsignid.rest.sbd.v1.SBDUser.createUser",
			new DataProcessLicence(new LicenceFeature[]
				{LicenceFeature.LICENCE_ADMIN}, false, false));
		cache.put("welroren.secsignid.rest.sbd.v1.Sign.signHashes",
			new DataProcessLicence(new LicenceFeature[]
				{LicenceFeature.LICENCE_SIGN}, false, false));
		cache.put("welroren.secsignid.rest.sbd.v1.Verify.verifySignatures",
			new DataProcessLicence(new LicenceFeature[]
				{LicenceFeature.LICENCE_VERIFY}, false, false));

	}

	/**
	 * Copies every key into a new array, enabled or not. HashMap iteration order is unspecified,
	 * so callers must not rely on the order, and each call returns a fresh array that is safe to
	 * change.
	 */
	public static String[] getOptionNames() {
		return cache.keySet().toArray(new String[0]);
	}

	/**
	 * Keeps only the names whose DataProcessLicence reports isEnabled(). Like getOptionNames it
	 * follows HashMap iteration order and returns a new array on every call.
	 */
	public static String[] getEnabledOptionNames() {
		LinkedList<String> opts = new LinkedList<String>();
		// forEach visits every entry once. The lambda may append to opts because that local
		// reference is effectively final; only the list contents change.
		cache.forEach((option, licence) -> {
			if (licence.isEnabled()) {
				opts.add(option);
			}
		});

		return opts.toArray(new String[0]);
	}

	/**
	 * Returns the keys that start with prefix, compared case-sensitively through
	 * String.startsWith. When StringUtils.isEmpty reports the prefix empty it becomes
	 * welroren.secsignid.rest., so an empty prefix returns keys such as
	 * welroren.secsignid.rest.v2.FIDO.register but not
	 * welroren.secappserver.pki.PKIUserSecAppServer.reqSign.
	 */
	public static String[] getOptionNamesWithPrefix(String prefix) {
		if (StringUtils.isEmpty(prefix)) {
			prefix = "welroren.secsignid.rest.";
		}
		ArrayList<String> result = new ArrayList<>();
		for (String key : cache.keySet()) {
			if (key.startsWith(prefix)) {
				result.add(key);
			}
		}

		return result.toArray(new String[0]);
	}

	
	/**
	 * Reads a signed licence from licData in a fixed order: signature, signer, embedded XML,
	 * options, then limits. Any failure is thrown as ParseException. Option flags set before a later
	 * failure stay set, because they live in static LicenceFeature state.
	 */
	public LicenceInfo(InputStream licData) throws IOException, ParseException {
		// Parses the whole stream as signed data. An IOException from reading it propagates
		// unchanged, as the constructor signature declares.
		SignedData signedData = new SignedData(licData);
		// Only signer index 0 is used. Its certificate supplies the holder name and the
		// authorisation check, and the same index is passed to verify and getSigningTime below.
		Certificate2 signatoryCert = signedData.getSignerCertificate(0);
		boolean valid;
		// verify(0) reports a broken signature through its boolean result, while
		// FidoProtocolException becomes a ParseException here. Each ParseException this
		// constructor builds itself uses error offset 0, so the offset carries no position
		// information.
		try {
			valid = signedData.verify(0);
		} catch (FidoProtocolException e) {
			throw new ParseException("SecPKI licences uses an expired hash algorithm: " + e, 0);
		}

		// The signature is checked before the signer is authorised and before any XML is parsed,
		// so altered content never reaches the option loop.
		if (!valid)
			throw new ParseException("The signature of the SecPKI licence file is damaged.", 0);
		// Stored first so that the rejection message below can name the signer, even when the
		// signer turns out not to be authorised.
		this.licenceHolder = signatoryCert.getSubjectName().toString();

		// SignerVerifier.isAuthorizedSigner decides which certificates may issue licences. A valid
		// signature from any other signer is still refused here.
		if (!SignerVerifier.isAuthorizedSigner(signatoryCert))
			throw new ParseException("The licence was not signed by an authorized ExampleCorp employee. Signer is " + this.licenceHolder, 0);
		// A null result means the XML was not embedded in the signed data, so there is nothing for
		// the parser below to read.
		byte[] licenseDocument = signedData.getSignedContent();
		if (null == licenseDocument)
			throw new ParseException("The licence signature does not contain the licence XML. SecSigner includeTbsData=on required.", 0);

		// The signed bytes are parsed as UTF-8 XML. Every element read below is fetched by name
		// through getChild or getChildrenByName on this root or on EnabledOptions.
		XmlElement licenseElement = XmlParser.parseUtf8(licenseDocument);

		// Customer is required. Its fragment becomes the value returned by getProductName.
		XmlElement nameElem = licenseElement.getChild("Customer");
		if (null == nameElem)
			throw new ParseException("Customer's name missing in licence file", 0);
		this.customer = nameElem.toXmlFragment();

		// EnabledOptions is required, and each Option child inside it names one licence option by
		// alias.
		XmlElement optionsElem = licenseElement.getChild("EnabledOptions");
		if (null == optionsElem)
			throw new ParseException("Enabled options missing licence file", 0);
		XmlElement[] optionsArray = optionsElem.getChildrenByName("Option");
		// Options are switched on in static LicenceFeature state, and every block below that tests
		// isLicensed() or enabled reads that state, so this loop must run before them. Flags are only
		// set to true here; nothing in this constructor clears one.
		for (XmlElement optionElem : optionsArray) {
			// Example: an Option reading sign enables LICENCE_SIGN, LICENCE_CARD_READER and
			// LICENCE_SOFTKEY, because the last two copy the aliases sign and mail-sign. An Option
			// reading Verify is lowercased to verify and enables LICENCE_VERIFY and
			// LICENCE_VERIFY_CERTIFICATE. An alias that no constant carries makes findByAlias
			// throw IllegalArgumentException, which is not caught here and leaves the constructor
			// with the options read before it already enabled.
			LicenceFeature.findByAlias(optionElem.toXmlFragment().toLowerCase())
					.forEach(option -> ((LicenceFeature) option).enabled = true);
		}
		
		// ValidDays is required even when its value is 0. The value only decides whether
		// expiryDate is set below.
		XmlElement validDaysElem = licenseElement.getChild("ValidDays");
		if (null == validDaysElem)
			throw new ParseException("Number of valid days missing in licence file", 0);
		int validDays;
		try {
			// Integer.parseInt accepts only an optional sign and decimal digits. For example 365
			// passes, while 365d or anything above Integer.MAX_VALUE throws and is reported by the
			// ParseException below.
			validDays = Integer.parseInt(validDaysElem.toXmlFragment());
		} catch (Exception e) {
			throw new ParseException("Number of valid days '" + validDaysElem.toXmlFragment() + "' is no integer.", 0);
		}

		// validFrom starts as signer 0's signing time and is replaced only when a Date element
		// with text exists.
		this.validFrom = signedData.getSigningTime(0);
		XmlElement validFromElem = licenseElement.getChild("Date");
		if (null != validFromElem) {
			String validFromString = validFromElem.toXmlFragment();
			if (null != validFromString) {
				// SimpleDateFormat works in the default time zone and is lenient by default, so a
				// month value of 13 rolls into the next year instead of failing. Text it cannot
				// parse throws java.text.ParseException straight out of the constructor, and
				// characters after a valid yyyy-MM-dd prefix are ignored.
				this.validFrom = new SimpleDateFormat("yyyy-MM-dd").parse(validFromString);
			}
		}

		// Only a positive ValidDays sets expiryDate. With 0 or a negative value the field stays
		// null and no expiry is ever enforced. Example: ValidDays 30 makes expiryDate the result
		// of DateUtils.addDays(validFrom, 30).
		if (0 < validDays) {
			this.expiryDate = DateUtils.addDays(this.validFrom, validDays);
			// A licence whose expiry already lies before the current time is refused at load. One
			// that expires later loads, and isDataProcessAllowed then refuses each process once
			// that time has passed.
			if (this.expiryDate.before(new Date())) {
				throw new ParseException("The licence is already expired at " + this.expiryDate, 0);
			}
		}

		// Users is required for every licence. It is parsed as a long, so values up to
		// Long.MAX_VALUE fit, and stored in maxUserIds.
		XmlElement maxUserIdsElem = licenseElement.getChild("Users");
		if (null == maxUserIdsElem)
			throw new ParseException("Maximum number of allowed userIDs missing in licence file", 0);
		try {
			this.maxUserIds = Long.parseLong(maxUserIdsElem.toXmlFragment());
		} catch (Exception e) {
			throw new ParseException("Maximum number of allowed userIDs '" + maxUserIdsElem.toXmlFragment() + "' is no integer.", 0);
		}
		// Only values below zero are refused, so 0 is accepted here. Every later count check of
		// the same shape follows this rule too.
		if (this.maxUserIds < 0L) {
			throw new ParseException("Maximum number of allowed userIDs must be positve, not " + this.maxUserIds, 0);
		}

		// Reads the enabled field directly, which holds the same value isLicensed() would return
		// for this constant.
		if (LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL.enabled) {
			// ExternalUsers is read only with the signature portal option. Without that option
			// getStampLimit returns 0, not -1.
			XmlElement maxExternalUsersElem = licenseElement.getChild("ExternalUsers");
			if (null == maxExternalUsersElem)
				throw new ParseException("Maximum number of allowed external users missing in licence file", 0);
			try {
				this.maxExternalUsers = Long.parseLong(maxExternalUsersElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed external users '" + maxExternalUsersElem.toXmlFragment() + "' is no integer.", 0);
			}
			if (maxExternalUsers < 0L) {
				throw new ParseException("Maximum number of allowed external users must be positve, not " + this.maxExternalUsers, 0);
			}
		}

		// Organisations is required for every licence, like Users, and goes to maxOrganisations.
		XmlElement maxOrganisationsElem = licenseElement.getChild("Organisations");
		if (null == maxOrganisationsElem)
			throw new ParseException("Maximum number of allowed orgs missing in licence file", 0);
		try {
			this.maxOrganisations = Long.parseLong(maxOrganisationsElem.toXmlFragment());
		} catch (Exception e) {
			throw new ParseException("Maximum number of allowed organisations '" + maxOrganisationsElem.toXmlFragment() + "' is no integer.", 0);
		}
		if (this.maxOrganisations < 0L) {
			throw new ParseException("Maximum number of allowed organisations must be positve, not " + this.maxOrganisations, 0);
		}

		// SigHashPerYear is required only with the archive option. getArchiveLimit tests the same
		// flag before returning it.
		if (LicenceFeature.LICENCE_ARCHIVE.isLicensed()) {
			XmlElement archiveElem = licenseElement.getChild("SigHashPerYear");
			if (null == archiveElem)
				throw new ParseException("Maximum number of allowed signature hashes in the hash archive missing in licence file", 0);
			try {
				this.archiveLimit = Long.parseLong(archiveElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed signature hashes per year '" + archiveElem.toXmlFragment() + "' is no integer.", 0);
			}
			if (this.archiveLimit < 0L) {
				throw new ParseException("Maximum number of allowed signature hashes per year must be positve, not " + this.archiveLimit, 0);
			}
		}

		// Any one of verify, scanning or workflow makes both VerifiedSigsPerYear and
		// VerifiedSigPagesPerYear required. getVerifyLimit and getVerifyTotalLimit test the same
		// three flags before returning them.
		if (LicenceFeature.LICENCE_VERIFY.isLicensed() || LicenceFeature.LICENCE_SCANNING.isLicensed()
				|| LicenceFeature.LICENCE_WORKFLOW.isLicensed()) {
			XmlElement gracePeriodElem = licenseElement.getChild("VerifiedSigsPerYear");
			if (null == gracePeriodElem)
				throw new ParseException("Maximum number of allowed signature verifications per year missing in the licence file", 0);
			try {
				// The VerifiedSigsPerYear count is stored in graceMillis.
				this.graceMillis = Long.parseLong(gracePeriodElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed signature verifications per year '" + gracePeriodElem.toXmlFragment() + "' is no integer.", 0);
			}
			if (this.graceMillis < 0L) {
				throw new ParseException("Maximum number of allowed signature verifications per year must be positve, not " + this.graceMillis, 0);
			}

			XmlElement batchsizeElem = licenseElement.getChild("VerifiedSigPagesPerYear");
			if (null == batchsizeElem)
				throw new ParseException(
						"Maximum number of allowed pages in all verified signed documents per year missing in the licence file",
						0);
			try {
				// The VerifiedSigPagesPerYear count is stored in batchSize.
				this.batchSize = Long.parseLong(batchsizeElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed pages in all verified signed documents per year '"
						+ batchsizeElem.toXmlFragment() + "' is no integer.", 0);
			}
			if (this.batchSize < 0L) {
				throw new ParseException(
						"Maximum number of allowed pages in all verified signed documents per year must be positve, not "
								+ this.batchSize,
						0);
			}
		}

		// With the sign option, seven counts are required, read in this order:
		// CreatedSimpleSigsPerYear, CreatedAdvancedSigsPerYear, CreatedAdvancedSealsPerYear,
		// CreatedQualifiedSealIdSigsPerYear, CreatedQualifiedSigsPerYear,
		// CreatedQualifiedSealsPerYear and CreatedLocalSigsPerYear. The first missing or malformed
		// one stops the constructor with its own message.
		if (LicenceFeature.LICENCE_SIGN.isLicensed()) {
			XmlElement signaturesPerYearElem = licenseElement.getChild("CreatedSimpleSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException("Maximum number of allowed simple signature creations per year missing in the licence file",
						0);
			try {
				// Simple signature creations go to maxSimpleSignaturesPerYear, which
				// getSignDocumentLimit returns.
				this.maxSimpleSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed simple ignature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxSimpleSignaturesPerYear < 0L) {
				throw new ParseException("Maximum number of allowed simple signature creations per year must be positve, not "
						+ this.maxSimpleSignaturesPerYear,
						0);
			}

			// The same local variable is reused for every element of this block. Each getChild
			// replaces the previous element before the null check, so an error always refers to
			// the element just requested.
			signaturesPerYearElem = licenseElement.getChild("CreatedAdvancedSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException("Maximum number of allowed advanced signature creations per year missing in the licence file",
						0);
			try {
				// CreatedAdvancedSigsPerYear is stored in endMillis, which getSignCountLimit
				// returns.
				this.endMillis = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed advanced signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.endMillis < 0L) {
				throw new ParseException("Maximum number of allowed advanced signature creations per year must be positve, not "
						+ this.endMillis,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedAdvancedSealsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed advanced seal signature creations per year missing in the licence file", 0);
			try {
				// CreatedAdvancedSealsPerYear is stored in intervalMillis, which getSignBatchLimit
				// returns.
				this.intervalMillis = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed advanced seal signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.intervalMillis < 0L) {
				throw new ParseException(
						"Maximum number of allowed advanced seal signature creations per year must be positve, not "
								+ this.intervalMillis,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedQualifiedSealIdSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed Qualified Seal ID signature creations per year missing in the licence file", 0);
			try {
				// Stored in maxQualifiedSealIdSignaturesPerYear, which getSignTimeLimit returns.
				this.maxQualifiedSealIdSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed Qualified Seal ID signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxQualifiedSealIdSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed Qualified Seal ID signature creations per year must be positve, not "
								+ this.maxQualifiedSealIdSignaturesPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedQualifiedSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException("Maximum number of allowed qualified signature creations per year missing in the licence file",
						0);
			try {
				// Stored in maxQualifiedSignaturesPerYear, which getSignSizeLimit returns.
				this.maxQualifiedSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed qualified signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxQualifiedSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed qualified signature creations per year must be positve, not "
								+ this.maxQualifiedSignaturesPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedQualifiedSealsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed qualified seal signature creations per year missing in the licence file", 0);
			try {
				// Stored in maxQualifiedSealSignaturesPerYear, which getSignFileLimit returns.
				this.maxQualifiedSealSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed qualified seal signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxQualifiedSealSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed qualified seal signature creations per year must be positve, not "
								+ this.maxQualifiedSealSignaturesPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedLocalSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException("Maximum number of allowed local signature creations per year missing in the licence file",
						0);
			try {
				// Stored in maxLocalSignaturesPerYear, which getSignPageLimit returns.
				this.maxLocalSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed local signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxLocalSignaturesPerYear < 0L) {
				throw new ParseException("Maximum number of allowed local signature creations per year must be positve, not "
						+ this.maxLocalSignaturesPerYear,
						0);
			}
		}

		// With remote trust centre signing, six counts are required in this order: simple,
		// advanced, qualified and qualified seal remote signatures, then remote identifications,
		// then remote signatures overall. getRemoteTrustcenterLimitX, Y, Z and Aa,
		// getRemoteSignLimit and getRemoteSignLimitSecpki return them.
		if (LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()) {
			XmlElement signaturesPerYearElem = licenseElement.getChild("CreatedSimpleRmtSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed simple remote signature creations per year missing in the licence file", 0);
			try {
				// Stored in maxSimpleRemoteSignaturesPerYear, which getRemoteTrustcenterLimitX
				// returns.
				this.maxSimpleRemoteSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed simple remote signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxSimpleRemoteSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed simple remote signature creations per year must be positve, not "
								+ this.maxSimpleRemoteSignaturesPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedAdvancedRmtSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed advanced remote signature creations per year missing in the licence file", 0);
			try {
				// CreatedAdvancedRmtSigsPerYear is stored in durationMillis, which
				// getRemoteTrustcenterLimitY returns.
				this.durationMillis = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed advanced remote signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.durationMillis < 0L) {
				throw new ParseException(
						"Maximum number of allowed advanced remote signature creations per year must be positve, not "
								+ this.durationMillis,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedQualifiedRmtSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed qualified remote signature creations per year missing in the licence file", 0);
			try {
				// Stored in maxQualifiedRemoteSignaturesPerYear, which getRemoteTrustcenterLimitZ
				// returns.
				this.maxQualifiedRemoteSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed qualified remote signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxQualifiedRemoteSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed qualified remote signature creations per year must be positve, not "
								+ this.maxQualifiedRemoteSignaturesPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedQualifiedRmtSealsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed qualified remote seal signature creations per year missing in the licence file",
						0);
			try {
				// Stored in maxQualifiedRemoteSealSignaturesPerYear, which
				// getRemoteTrustcenterLimitAa returns.
				this.maxQualifiedRemoteSealSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed qualified remote seal signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxQualifiedRemoteSealSignaturesPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed qualified remote seal signature creations per year must be positve, not "
								+ this.maxQualifiedRemoteSealSignaturesPerYear,
						0);
			}

			// falls back to the element name IdentificationsPerYear
			signaturesPerYearElem = licenseElement.getChild("RemoteIdentificationsPerYear");
			// When both names are present, RemoteIdentificationsPerYear wins.
			// IdentificationsPerYear is read only when the first is absent, and only a licence
			// lacking both fails here.
			if (signaturesPerYearElem == null)
				signaturesPerYearElem = licenseElement.getChild("IdentificationsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException(
						"Maximum number of allowed remote identifications per year missing in the licence file", 0);
			try {
				// The count goes to maxRemoteIdentificationsPerYear, which getRemoteSignLimit
				// returns.
				this.maxRemoteIdentificationsPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed remote identifications per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxRemoteIdentificationsPerYear < 0L) {
				throw new ParseException(
						"Maximum number of remote identifications per year must be positve, not "
								+ this.maxRemoteIdentificationsPerYear,
						0);
			}

			signaturesPerYearElem = licenseElement.getChild("CreatedRemoteSigsPerYear");
			if (null == signaturesPerYearElem)
				throw new ParseException("Maximum number of allowed remote signature creations per year missing in the licence file",
						0);
			try {
				// CreatedRemoteSigsPerYear is stored in failureCount, which
				// getRemoteSignLimitSecpki returns.
				this.failureCount = Long.parseLong(signaturesPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed remote signature creations per year '"
						+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.failureCount < 0L) {
				throw new ParseException(
						"Maximum number of allowed remote signature creations per year must be positve, not "
								+ this.failureCount,
						0);
			}
		}

		// CreatedSigsPerYear is optional under either signing option. When it is absent the field
		// is set to 0, so getSignWorkflowLimit returns 0 rather than -1. When it is present it
		// must be a long that is not negative.
		if (LicenceFeature.LICENCE_SIGN.isLicensed() || LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()) {
			XmlElement signaturesPerYearElem = licenseElement.getChild("CreatedSigsPerYear");

			if (null == signaturesPerYearElem) {
				this.maxLocalAndRemoteSignaturesPerYear = 0L;
			} else {
				try {
					this.maxLocalAndRemoteSignaturesPerYear = Long.parseLong(signaturesPerYearElem.toXmlFragment());
				} catch (Exception e) {
					throw new ParseException("Maximum number of allowed local and remote signature creations per year '"
							+ signaturesPerYearElem.toXmlFragment() + "' is no integer.",
							0);
				}
				if (this.maxLocalAndRemoteSignaturesPerYear < 0L) {
					throw new ParseException(
							"Maximum number of allowed local and remote signature creations per year must be positve, not "
									+ this.maxLocalAndRemoteSignaturesPerYear,
							0);
				}
			}
		}

		// CreatedEmailSigsPerYear is required with mail-sign and feeds getMailSignLimit.
		if (LicenceFeature.LICENCE_MAIL_SIGN.isLicensed()) {
			XmlElement mailElem = licenseElement.getChild("CreatedEmailSigsPerYear");
			if (null == mailElem)
				throw new ParseException("Maximum number of allowed e-mail signature creations per year missing in the licence file",
						0);
			try {
				this.mailSignLimit = Long.parseLong(mailElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException(
						"Maximum number of allowed e-mail signature creations per year '" + mailElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.mailSignLimit < 0L) {
				throw new ParseException("Maximum number of allowed e-mail signature creations per year must be positve, not "
						+ this.mailSignLimit,
						0);
			}
		}

		// VerifiedEmailSigsPerYear is required with mail-verify and feeds getMailVerifyLimit.
		if (LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed()) {
			XmlElement mailElem = licenseElement.getChild("VerifiedEmailSigsPerYear");
			if (null == mailElem)
				throw new ParseException(
						"Maximum number of allowed e-mail signature verifications per year missing in the licence file", 0);
			try {
				this.maxEmailVerificationsPerYear = Long.parseLong(mailElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed e-mail signature verifications per year '"
						+ mailElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxEmailVerificationsPerYear < 0L) {
				throw new ParseException("Maximum number of allowed e-mail signature verifications per year must be positve, not "
						+ this.maxEmailVerificationsPerYear,
						0);
			}
		}

		// SecRouterCertLoginsPerYear is required with the authentication option. It is stored in
		// attemptCount, which getAuthenticationLimit returns.
		if (LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()) {
			XmlElement routerLoginElem = licenseElement.getChild("SecRouterCertLoginsPerYear");
			if (null == routerLoginElem)
				throw new ParseException(
						"Maximum number of allowed certificate log-ins at the SecRouter per year missing in the licence file", 0);
			try {
				this.attemptCount = Long.parseLong(routerLoginElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed certificate log-ins at the SecRouter per year '"
						+ routerLoginElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.attemptCount < 0L) {
				throw new ParseException(
						"Maximum number of allowed certificate log-ins at the SecRouter per year must be positve, not "
								+ this.attemptCount,
						0);
			}
		}

		// SecSignIdLoginsPerYear is required with mobile authentication, not with the
		// authentication option that getAuthenticationLimitAlt tests when returning this value.
		if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION.isLicensed()) {
			XmlElement secSignIdLoginsPerYearElem = licenseElement.getChild("SecSignIdLoginsPerYear");
			if (null == secSignIdLoginsPerYearElem)
				throw new ParseException("Maximum number of allowed SecSign ID log-ins per year missing in licence file",
						0);
			try {
				this.maxSecSignIdLoginsPerYear = Long.parseLong(secSignIdLoginsPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed SecSign ID log-ins per year '"
						+ secSignIdLoginsPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxSecSignIdLoginsPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed SecSign ID log-ins per year must be positve, not "
								+ this.maxSecSignIdLoginsPerYear,
						0);
			}
		}

		// PasswordLoginsPerYear is required for every licence, whatever options it enables, so a
		// licence without it fails here even with no login option set.
		XmlElement passwordLoginsPerYearElem = licenseElement.getChild("PasswordLoginsPerYear");
		if (null == passwordLoginsPerYearElem)
			throw new ParseException("Maximum number of allowed Passsword log-ins per year missing in licence file", 0);
		try {
			this.maxPasswordLoginsPerYear = Long.parseLong(passwordLoginsPerYearElem.toXmlFragment());
		} catch (Exception e) {
			throw new ParseException(
					"Maximum number of allowed Password log-ins per year '" + passwordLoginsPerYearElem.toXmlFragment()
							+ "' is no integer.",
					0);
		}
		if (this.maxPasswordLoginsPerYear < 0L) {
			throw new ParseException("Maximum number of allowed Password log-ins per year must be positve, not "
					+ this.maxPasswordLoginsPerYear,
					0);
		}

		// FidoLoginsPerYear is required only when the fido option was enabled in the option loop
		// above.
		if (LicenceFeature.LICENCE_FIDO.isLicensed()) {
			XmlElement fidoLoginsPerYearElem = licenseElement.getChild("FidoLoginsPerYear");
			if (null == fidoLoginsPerYearElem)
				throw new ParseException("Maximum number of allowed FIDO log-ins per year missing in licence file", 0);
			try {
				this.maxFidoLoginsPerYear = Long.parseLong(fidoLoginsPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed FIDO log-ins per year '"
						+ fidoLoginsPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxFidoLoginsPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed FIDO log-ins per year must be positve, not "
								+ this.maxFidoLoginsPerYear,
						0);
			}
		}

		// TotpLoginsPerYear is required only when the totp option was enabled.
		if (LicenceFeature.LICENCE_TOTP.isLicensed()) {
			XmlElement totpLoginsPerYearElem = licenseElement.getChild("TotpLoginsPerYear");
			if (null == totpLoginsPerYearElem)
				throw new ParseException("Maximum number of allowed TOTP log-ins per year missing in licence file", 0);
			try {
				this.maxTotpLoginsPerYear = Long.parseLong(totpLoginsPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed TOTP log-ins per year '"
						+ totpLoginsPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxTotpLoginsPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed TOTP log-ins per year must be positve, not " + this.maxTotpLoginsPerYear,
						0);
			}
		}

		// The element is named MailotpLoginsPerYear and is required only with the mail-otp option.
		// Its value feeds getMailOtpLimit.
		if (LicenceFeature.LICENCE_MAIL_OTP.isLicensed()) {
			XmlElement mailOtpLoginsPerYearElem = licenseElement.getChild("MailotpLoginsPerYear");
			if (null == mailOtpLoginsPerYearElem)
				throw new ParseException("Maximum number of allowed Mail OTP log-ins per year missing in licence file",
						0);
			try {
				this.maxMailOtpLoginsPerYear = Long.parseLong(mailOtpLoginsPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed Mail OTP log-ins per year '"
						+ mailOtpLoginsPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxMailOtpLoginsPerYear < 0L) {
				throw new ParseException(
						"Maximum number of allowed Mail OTP log-ins per year must be positve, not "
								+ this.maxMailOtpLoginsPerYear,
						0);
			}
		}

		// SmsPerYear is required only with the sms option, the alias of LICENCE_SMS_OTP.
		if (LicenceFeature.LICENCE_SMS_OTP.isLicensed()) {
			XmlElement smsPerYearElem = licenseElement.getChild("SmsPerYear");
			if (null == smsPerYearElem)
				throw new ParseException("Maximum number of allowed SMS per year missing in licence file", 0);
			try {
				this.maxSmsPerYear = Long.parseLong(smsPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed SMS per year '"
						+ smsPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.maxSmsPerYear < 0L) {
				throw new ParseException("Maximum number of allowed SMS per year must be positve, not " + this.maxSmsPerYear,
						0);
			}
		}

		// EidIdentificationsPerYear is required only with the eid option.
		if (LicenceFeature.LICENCE_EID.isLicensed()) {
			XmlElement eidPerYearElem = licenseElement.getChild("EidIdentificationsPerYear");
			if (null == eidPerYearElem)
				throw new ParseException("Maximum number of allowed eID identifications per year missing in the licence file",
						0);
			try {
				this.eidLimit = Long.parseLong(eidPerYearElem.toXmlFragment());
			} catch (Exception e) {
				throw new ParseException("Maximum number of allowed eID identifications per year '"
						+ eidPerYearElem.toXmlFragment() + "' is no integer.",
						0);
			}
			if (this.eidLimit < 0L) {
				throw new ParseException("Maximum number of eID identifications per year must be positve, not " + this.eidLimit,
						0);
			}
		}

		// Default for licences without SigCreatorProdRequiredStartDate. isSignatureAccepted
		// compares signing times against it, so with this default only signatures timed at or
		// before Date(0L) count as old.
		this.issuedAt = new Date(0L);
		XmlElement oldestElem = licenseElement.getChild("SigCreatorProdRequiredStartDate");
		if (null != oldestElem) {
			// This element is read with getTextContent, whereas the other elements use
			// toXmlFragment. The text is then parsed as yyyy-MM-dd with the same lenient rules as
			// the Date element.
			String nowString = oldestElem.getTextContent();
			if (null != nowString) {
				this.issuedAt = new SimpleDateFormat("yyyy-MM-dd").parse(nowString);
			}
		}

		// The customer CA range is optional as a whole. With FirstCustomerCAId absent, both ids
		// stay null and LastCustomerCAId is not read. FirstCustomerCAId without LastCustomerCAId
		// is refused, which isSerialInRange relies on when it unboxes the last id.
		XmlElement firstCustomerCaIdElem = licenseElement.getChild("FirstCustomerCAId");
		if (null != firstCustomerCaIdElem) {
			try {
				// Values outside the int range fail parseInt and are reported as no integer.
				// Integer.valueOf then boxes the parsed int into the field.
				this.firstCustomerCaId = Integer.valueOf(Integer.parseInt(firstCustomerCaIdElem.toXmlFragment()));
			} catch (Exception e) {
				throw new ParseException("First customer CA ID '" + firstCustomerCaIdElem.toXmlFragment() + "' is no integer.",
						0);
			}
			XmlElement lastCustomerCaIdElem = licenseElement.getChild("LastCustomerCAId");
			if (null == lastCustomerCaIdElem)
				throw new ParseException("Last customer CA ID is missing in licence file.", 0);
			try {
				this.lastCustomerCaId = Integer.valueOf(Integer.parseInt(lastCustomerCaIdElem.toXmlFragment()));
			} catch (Exception e) {
				throw new ParseException("Last customer CA ID '" + lastCustomerCaIdElem.toXmlFragment() + "' is no integer.",
						0);
			}
		}

		// Version is required and is the last element read. A licence failing here has already
		// enabled all its options through the loop above.
		XmlElement versionElem = licenseElement.getChild("Version");
		if (null == versionElem) {
			throw new ParseException("Version hash missing in licence file", 0);
		}
		this.versionHash = HexUtil.decode(versionElem.toXmlFragment());
	}

	//---------------------------------------------------------------------------
	
	/**
	 * Returns the product (customer) name stored in the licence.
	 *
	 * @return name or <code>null</code>
	 */
	public String getProductName()
	{
		// Returns the Customer fragment, not the certificate subject that the constructor keeps in
		// licenceHolder.
		return customer;
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ARCHIVE Archive licence option} is set.
	 * 
	 * @return <code>true</code> if the archive licence is available, else <code>false</code>
	 */
	public boolean hasArchiveLicence()
	{
		// Like every has-method below, this reads the enabled flag of an enum constant. That flag
		// is shared across the JVM and set only by a LicenceInfo constructor, so two instances
		// give the same answer, and an instance built earlier sees options enabled by one built
		// later.
		return LicenceFeature.LICENCE_ARCHIVE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIGN_AT_REMOTE_SECPKI signature at remote SecPKI option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSignAtRemoteSecpki()
	{
		// The loop in isDataProcessAllowed calls this for LICENCE_SIGN_AT_REMOTE_SECPKI, one of
		// the fourteen features of the trust list import entries.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIGN_AT_REMOTE_TRUSTCENTER signature at remote trust centre option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSignAtRemoteTrustcenter()
	{
		// When this is true the constructor required the six remote signature counts, so the
		// remote limit getters return parsed values instead of -1.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_CERTIFICATE_SERVICE_MGR use Certificate Service Manager option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCertificateServiceMgr()
	{
		return LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_VERIFY_TIFF verify TIFF option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasVerifyTiff()
	{
		// isSignatureAccepted uses this for signatures without a product name, alongside
		// LICENCE_VERIFY, and the loop uses it for the reqVerifySignature entry.
		return LicenceFeature.LICENCE_VERIFY_TIFF.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_OTP mail OTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailOtp()
	{
		return LicenceFeature.LICENCE_MAIL_OTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SMS_OTP SMS OTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSmsOtp()
	{
		return LicenceFeature.LICENCE_SMS_OTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TOTP TOTP option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTotp()
	{
		return LicenceFeature.LICENCE_TOTP.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FIDO FIDO option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFido()
	{
		return LicenceFeature.LICENCE_FIDO.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PLUGIN_REGISTRATION plugin registration option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPluginRegistration()
	{
		return LicenceFeature.LICENCE_PLUGIN_REGISTRATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ATLASSIAN Atlassian option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAtlassian()
	{
		return LicenceFeature.LICENCE_ATLASSIAN.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SHIBBOLETH Shibboleth option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasShibboleth()
	{
		return LicenceFeature.LICENCE_SHIBBOLETH.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_NEXTCLOUD Nextcloud option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasNextcloud()
	{
		return LicenceFeature.LICENCE_NEXTCLOUD.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TYPO3 TYPO3 option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTypo3()
	{
		return LicenceFeature.LICENCE_TYPO3.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ADFS ADFS option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAdfs()
	{
		return LicenceFeature.LICENCE_ADFS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WEBFORM_DESIGNER Web form designer option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWebformDesigner()
	{
		return LicenceFeature.LICENCE_WEBFORM_DESIGNER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_KEYCLOAK Keycloak option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasKeycloak()
	{
		return LicenceFeature.LICENCE_KEYCLOAK.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CUSTOM_ADDONS Custom addons option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCustomAddons()
	{
		return LicenceFeature.LICENCE_CUSTOM_ADDONS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK installer connection test ping-back option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidInstallerConnectionTestPingback()
	{
		return LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_SIGN mail signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailSign()
	{
		// Besides the mail-sign table entries, isDataProcessAllowed uses this to satisfy
		// LICENCE_CARD_READER and LICENCE_SOFTKEY, and isSignatureAccepted uses it for archived
		// e-mail signatures.
		return LicenceFeature.LICENCE_MAIL_SIGN.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MAIL_VERIFY mail verification option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMailVerify()
	{
		// isSignatureAccepted calls this for nearly every e-mail signature; only the scanning-only
		// product case ignores isMail.
		return LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AUTHENTICATION authentication option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAuthentication()
	{
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ADMIN_MOBILE_AUTHENTICATION mobile authentication for administrators option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAdminMobileAuthentication()
	{
		// Most REST keys in the table name this feature, so this single flag decides most admin
		// REST calls.
		return LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_GENERATE_CERTIFICATES certificate generation option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasGenerateCertificates()
	{
		return LicenceFeature.LICENCE_GENERATE_CERTIFICATES.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MANAGE_SMARTCARDS manage smart cards option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasManageSmartcards()
	{
		return LicenceFeature.LICENCE_MANAGE_SMARTCARDS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WORKFLOW_MAIL_INBOX workflow mail inbox option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWorkflowMailInbox()
	{
		return LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_TIMESTAMP_SERVER timestamp server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasTimestampServer()
	{
		return LicenceFeature.LICENCE_TIMESTAMP_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_ARCHISAFE_INTERFACE archisafe interface option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasArchisafeInterface()
	{
		return LicenceFeature.LICENCE_ARCHISAFE_INTERFACE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_WORKFLOW workflow option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasWorkflow()
	{
		// Used for the workflow product case in isSignatureAccepted. The workflow flag is also one
		// of the three that make the constructor require the verification counts.
		return LicenceFeature.LICENCE_WORKFLOW.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION mobile authentication option} is set.
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthentication()
	{
		// The constructor reads the same flag to decide whether SecSignIdLoginsPerYear is
		// required, and many mobile authentication table entries depend on it.
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_IDP_OIDC provide identity providing server API via OAuth option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideIdpOidc()
	{
		return LicenceFeature.LICENCE_PROVIDE_IDP_OIDC.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER mobile authentication with external oauth server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithExtOauthServer()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER mobile authentication with external ldap server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithExtLdapServer()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_IDP_SAML provide identity providing server API option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideIdpSaml()
	{
		return LicenceFeature.LICENCE_PROVIDE_IDP_SAML.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS mobile authentication with multiple organisations option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasMobileAuthenticationWithMultipleOrgs()
	{
		return LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE public signature verification page option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPublicSignatureVerificationPage()
	{
		return LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SERVER_LTA_ACCESS SecSignID server LTA access option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidServerLtaAccess()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL SecSignID signature portal option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortal()
	{
		// The constructor reads the same flag through the enabled field to decide whether
		// ExternalUsers is required.
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER SecSignID signature portal option with secsigner} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortalSecsigner()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PORTAL_ARCHIVE_SHARE share option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPortalArchiveShare()
	{
		return LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CERT_OCSP_REGISTRY certificate and OCSP registry option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCertOcspRegistry()
	{
		return LicenceFeature.LICENCE_CERT_OCSP_REGISTRY.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_DISABLE_EVIDENCE_PRESERVATION disable evidence preservation option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasDisableEvidencePreservation()
	{
		return LicenceFeature.LICENCE_DISABLE_EVIDENCE_PRESERVATION.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_IDP_OIDC use identity providing server option} for OAuth is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUseIdpOidc()
	{
		return LicenceFeature.LICENCE_USE_IDP_OIDC.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USE_IDP_SAML use identity providing server option} for SAML is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUseIdpSaml()
	{
		return LicenceFeature.LICENCE_USE_IDP_SAML.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PROVIDE_ACME provide ACME server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasProvideAcme()
	{
		return LicenceFeature.LICENCE_PROVIDE_ACME.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FORM_EDITOR form editor option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFormEditor()
	{
		return LicenceFeature.LICENCE_FORM_EDITOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_FORM_EDITOR form editor option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasFormEditorOption()
	{
		// Reads the same constant as hasFormEditor, so the two methods always return the same
		// value.
		return LicenceFeature.LICENCE_FORM_EDITOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE SecSignID signature portal option with archive} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSecsignidSignaturePortalArchive()
	{
		return LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_UPLOAD_DOCUMENTS upload documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUploadDocuments()
	{
		return LicenceFeature.LICENCE_UPLOAD_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CHECK_DOCUMENTS check documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasCheckDocuments()
	{
		return LicenceFeature.LICENCE_CHECK_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_CONVERT_DOCUMENTS convert documents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasConvertDocuments()
	{
		return LicenceFeature.LICENCE_CONVERT_DOCUMENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AUTOSIGPOS auto signature position option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAutosigpos()
	{
		return LicenceFeature.LICENCE_AUTOSIGPOS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_BULK_SIGNATURE bulk signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasBulkSignature()
	{
		return LicenceFeature.LICENCE_BULK_SIGNATURE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_AI_SERVER AI server option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasAiServer()
	{
		return LicenceFeature.LICENCE_AI_SERVER.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_SIG_POS_NAVIGATOR signature position navigator option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasSigPosNavigator()
	{
		return LicenceFeature.LICENCE_SIG_POS_NAVIGATOR.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_QR_CODE_SIGNATURE QR code signature option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasQrCodeSignature()
	{
		return LicenceFeature.LICENCE_QR_CODE_SIGNATURE.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_USER_CONTINGENTS user contingents option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasUserContingents()
	{
		return LicenceFeature.LICENCE_USER_CONTINGENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_EID EID option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasEid()
	{
		return LicenceFeature.LICENCE_EID.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT payment option} is set.
	 * 
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPayment()
	{
		return LicenceFeature.LICENCE_PAYMENT.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT_USERCONTINGENTS payment option with user contingents} is set.
	 *
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPaymentUsercontingents()
	{
		return LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS.isLicensed();
	}

	/**
	 * Determines whether the {@link LicenceFeature#LICENCE_PAYMENT_INVOICE payment option with invoices} is set.
	 *
	 * @return <code>true</code> if the option is available, else <code>false</code>
	 */
	public boolean hasPaymentInvoice()
	{
		return LicenceFeature.LICENCE_PAYMENT_INVOICE.isLicensed();
	}

	/**
	 * Returns the start date of this licence.
	 *
	 * @return date or <code>null</code>
	 */
	public Date getValidFrom()
	{
		// Either the Date element from the XML or, when that element is absent, the signing time
		// of signer 0. expiryDate is measured from this value.
		return validFrom;
	}

	/**
	 * Returns midnight of January 1st of the current year.
	 *
	 * @return start of the current year
	 */
	public static Date getStartOfYear()
	{
		// Uses a calendar in the default time zone and locale, so the instant returned depends on
		// the server's zone. Example: a call at 15:42:10.500 on the 200th day of a year returns
		// 00:00:00.000 on the first day of that same year.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Returns the expiry date of this licence.
	 *
	 * @return date or <code>null</code>
	 */
	public Date getExpiryDate()
	{
		return expiryDate;
	}

	/**
	 * Returns the stored user id limit.
	 *
	 * @return value
	 */
	public long getDocumentLimit()
	{
		// No -1 case here, unlike the option-bound getters, because the constructor requires Users
		// for every licence.
		return maxUserIds;
	}

	/**
	 * Returns the stored external user limit.
	 *
	 * @return value
	 */
	public long getStampLimit()
	{
		// Without the signature portal option this returns 0, because the constructor never reads
		// ExternalUsers in that case.
		return maxExternalUsers;
	}

	/**
	 * Returns the stored organisation limit.
	 *
	 * @return value
	 */
	public long getContingentLimit()
	{
		// The constructor requires Organisations, so this always returns the parsed value.
		return maxOrganisations;
	}

	/**
	 * Returns the archive limit, or -1 if the
	 * {@link LicenceFeature#LICENCE_ARCHIVE Archive} option is not set.
	 *
	 * @return value or -1
	 */
	public long getArchiveLimit()
	{
		// -1 marks the option as off, while 0 is a real limit the licence can carry. Example:
		// archive enabled with SigHashPerYear 5000 returns 5000; archive off returns -1 even
		// though the field would hold 0.
		return LicenceFeature.LICENCE_ARCHIVE.isLicensed() ? archiveLimit : -1;
	}

	/**
	 * Returns the verification limit, or -1 if none of the verify, scanning
	 * and workflow options is set.
	 *
	 * @return value or -1
	 */
	public long getVerifyLimit()
	{
		// Example: a licence with only scanning returns the VerifiedSigsPerYear count, because any
		// one of the three flags is enough. This is the same condition under which the constructor
		// read the value.
		return (LicenceFeature.LICENCE_VERIFY.isLicensed()
				|| LicenceFeature.LICENCE_SCANNING.isLicensed()
				|| LicenceFeature.LICENCE_WORKFLOW.isLicensed())
				? graceMillis : -1;
	}

	/**
	 * Returns the total verification limit, or -1 if none of the verify,
	 * scanning and workflow options is set.
	 *
	 * @return value or -1
	 */
	public long getVerifyTotalLimit()
	{
		// Same three-flag test as getVerifyLimit, but returns the VerifiedSigPagesPerYear count.
		return (LicenceFeature.LICENCE_VERIFY.isLicensed()
				|| LicenceFeature.LICENCE_SCANNING.isLicensed()
				|| LicenceFeature.LICENCE_WORKFLOW.isLicensed())
				? batchSize : -1;
	}

	/**
	 * Returns the simple signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignDocumentLimit()
	{
		// Returns CreatedSimpleSigsPerYear while sign is on. If sign is enabled only by a later
		// constructor, this instance returns its own default 0 instead of -1.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxSimpleSignaturesPerYear
				: -1;
	}

	/**
	 * Returns the local signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignPageLimit()
	{
		// Returns CreatedLocalSigsPerYear, the last of the seven sign counts.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxLocalSignaturesPerYear : -1;
	}

	/**
	 * Returns the signature count limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignCountLimit()
	{
		// Returns CreatedAdvancedSigsPerYear, which the constructor stores in endMillis.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? endMillis : -1;
	}

	/**
	 * Returns the remote identification limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteSignLimit()
	{
		// Returns the remote identification count, read from RemoteIdentificationsPerYear or its
		// fallback IdentificationsPerYear.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxRemoteIdentificationsPerYear : -1;
	}

	/**
	 * Returns the signature batch limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignBatchLimit()
	{
		// Returns CreatedAdvancedSealsPerYear, stored in intervalMillis.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? intervalMillis : -1;
	}

	/**
	 * Returns the qualified seal id signature limit, or -1 if the sign
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignTimeLimit()
	{
		// Returns CreatedQualifiedSealIdSigsPerYear.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSealIdSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified signature limit, or -1 if the sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getSignSizeLimit()
	{
		// Returns CreatedQualifiedSigsPerYear.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified seal signature limit, or -1 if the sign option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getSignFileLimit()
	{
		// Returns CreatedQualifiedSealsPerYear.
		return LicenceFeature.LICENCE_SIGN.isLicensed()
				? maxQualifiedSealSignaturesPerYear : -1;
	}

	/**
	 * Returns a remote signature limit, or -1 if the remote trust centre
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteSignLimitSecpki()
	{
		// Returns CreatedRemoteSigsPerYear, which the constructor stores in failureCount.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? failureCount : -1;
	}

	/**
	 * Returns the simple remote signature limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return number or -1
	 */
	public long getRemoteTrustcenterLimitX()
	{
		// Returns CreatedSimpleRmtSigsPerYear.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxSimpleRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns a remote trust centre limit, or -1 if the remote trust centre
	 * option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitY()
	{
		// Returns CreatedAdvancedRmtSigsPerYear, stored in durationMillis.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? durationMillis : -1;
	}

	/**
	 * Returns the qualified remote signature limit, or -1 if the remote trust
	 * centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitZ()
	{
		// Returns CreatedQualifiedRmtSigsPerYear.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxQualifiedRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns the qualified remote seal signature limit, or -1 if the remote
	 * trust centre option is not set.
	 *
	 * @return value or -1
	 */
	public long getRemoteTrustcenterLimitAa()
	{
		// Returns CreatedQualifiedRmtSealsPerYear.
		return LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()
				? maxQualifiedRemoteSealSignaturesPerYear : -1;
	}

	/**
	 * Returns the local and remote signature limit, or -1 if neither the sign
	 * nor the remote trust centre option is set.
	 *
	 * @return value or -1
	 */
	public long getSignWorkflowLimit()
	{
		// Returns 0 rather than -1 when either option is on but CreatedSigsPerYear was absent, so
		// callers cannot tell an absent element from an explicit zero.
		return (LicenceFeature.LICENCE_SIGN.isLicensed()
				|| LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed())
				? maxLocalAndRemoteSignaturesPerYear : -1;
	}

	/**
	 * Returns the e-mail signature limit, or -1 if the mail sign option is not set.
	 *
	 * @return value or -1
	 */
	public long getMailSignLimit()
	{
		// Returns CreatedEmailSigsPerYear while mail-sign is on, and -1 otherwise.
		return LicenceFeature.LICENCE_MAIL_SIGN.isLicensed()
				? mailSignLimit : -1;
	}

	/**
	 * Returns the e-mail verification limit, or -1 if the mail verify option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getMailVerifyLimit()
	{
		// Returns VerifiedEmailSigsPerYear while mail-verify is on, and -1 otherwise.
		return LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed()
				? maxEmailVerificationsPerYear : -1;
	}

	/**
	 * Returns the authentication limit, or -1 if the authentication option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getAuthenticationLimit()
	{
		// Returns SecRouterCertLoginsPerYear, stored in attemptCount.
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()
				? attemptCount : -1;
	}

	/**
	 * Returns the SecSignID login limit, or -1 if the authentication option
	 * is not set.
	 *
	 * @return value or -1
	 */
	public long getAuthenticationLimitAlt()
	{
		// If LICENCE_AUTHENTICATION is on and LICENCE_MOBILE_AUTHENTICATION is off, the
		// constructor never read SecSignIdLoginsPerYear and this returns 0. With mobile
		// authentication on and authentication off, it returns -1 although a count was parsed.
		return LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()
				? maxSecSignIdLoginsPerYear : -1;
	}

	/**
	 * Returns the stored password login limit; it does not depend on any
	 * licence option.
	 *
	 * @return value
	 */
	public long getWorkflowLimit()
	{
		// Never -1, because every loadable licence carries PasswordLoginsPerYear.
		return maxPasswordLoginsPerYear;
	}

	/**
	 * Returns the maximum number of FIDO authentications for this licence,
	 * or -1 if FIDO has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getFidoLimit()
	{
		// -1 means the fido option is off. A 0 from the file is returned as 0, a real limit.
		return LicenceFeature.LICENCE_FIDO.isLicensed()
				? maxFidoLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of TOTP authentications for this licence,
	 * or -1 if TOTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getTotpLimit()
	{
		// -1 means the totp option is off. A 0 from the file is returned as 0.
		return LicenceFeature.LICENCE_TOTP.isLicensed()
				? maxTotpLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of mail OTP authentications for this licence,
	 * or -1 if mail OTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getMailOtpLimit()
	{
		// -1 means the mail-otp option is off. A 0 from the file is returned as 0.
		return LicenceFeature.LICENCE_MAIL_OTP.isLicensed()
				? maxMailOtpLoginsPerYear : -1;
	}

	/**
	 * Returns the maximum number of SMS OTP authentications for this licence,
	 * or -1 if SMS OTP has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getSmsOtpLimit()
	{
		// -1 means the sms option is off. A 0 from the file is returned as 0.
		return LicenceFeature.LICENCE_SMS_OTP.isLicensed()
				? maxSmsPerYear : -1;
	}

	/**
	 * Returns the maximum number of EIDs for this licence,
	 * or -1 if EID has not been enabled by the ticket file.
	 *
	 * @return value or -1
	 */
	public long getEidLimit()
	{
		// -1 means the eid option is off. A 0 from the file is returned as 0.
		return LicenceFeature.LICENCE_EID.isLicensed()
				? eidLimit : -1;
	}

	/**
	 * Returns the stored byte array.
	 *
	 * @return byte array or <code>null</code>
	 */
	public byte[] getCertificateData()
	{
		// Returns the field's own array, so a caller that writes into it changes what later calls
		// on this instance return.
		return versionHash;
	}


	/**
	 * Checks whether a signature created by the given product at the given
	 * time is covered by the licence.
	 *
	 * @param productName name of the signature creation product, may be <code>null</code>
	 * @param signingTime creation time of the signature, may be <code>null</code>
	 * @param isMail      whether the signature is an e-mail signature
	 *
	 * @return <code>true</code> if the product name of the signing component matches the product names the licence is valid for
	 */
	public boolean isSignatureAccepted(String productName, Date signingTime, boolean isMail)
	{
		// Logs the inputs at debug level before any decision. The product name appears in the
		// message only when one is given.
		Logger.debug("Checked " + (isMail ? "e-mail " : "") + "signature was created" + (null == productName ? "" : (" with '" + productName + "'")) + " on " + signingTime);

		// special case for missing product name
		if (null == productName)
		{
			// !after means at or before issuedAt. Example: a signature timed exactly at the
			// SigCreatorProdRequiredStartDate instant takes this branch, and a licence holding
			// only archive and mail-sign accepts it through the last clause.
			if (signingTime != null && !signingTime.after(issuedAt))
			{
				// signature was created not later than the licence was issued
				return LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| hasVerifyTiff()
						|| hasMailVerify()
						|| LicenceFeature.LICENCE_SCANNING.isLicensed()
						|| hasWorkflow()
						|| (hasArchiveLicence() && (LicenceFeature.LICENCE_SIGN.isLicensed() || hasMailSign()));
			}

			// signature creation date missing or newer than the licence
			return isMail ? hasMailVerify() : (LicenceFeature.LICENCE_VERIFY.isLicensed() || hasVerifyTiff());
		}

		// check product names one by one
		boolean result;
		// Reached only with a non-null name, because the null case returns above. Java's string
		// switch would throw NullPointerException on null. Matching is exact and case-sensitive,
		// so a different spelling falls to the default case.
		switch (productName)
		{
			case "SecPKI API":
			case "SecPKI file":
				// ?: binds more loosely than ||, so for a non-mail signature this reads verify ||
				// (archive && sign). Example: archive and sign licensed, verify not, isMail false
				// gives true. The same licence with isMail true gives hasMailVerify().
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| (hasArchiveLicence() && LicenceFeature.LICENCE_SIGN.isLicensed());
				break;

			case "SecPKI email":
				// Same shape as the case above, with mail-sign in place of sign in the archive
				// clause.
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed()
						|| (hasArchiveLicence() && hasMailSign());
				break;

			case "SecSignerServer API":
			case "SecSignerServer":
				// Mail signatures need mail-verify and all others need verify. Archive does not
				// help in this case.
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed();
				break;

			case "SecArchiveClient":
				// isMail is ignored for this product name; only the scanning option counts.
				result = LicenceFeature.LICENCE_SCANNING.isLicensed();
				break;

			case "SecSigner":
				// Non-mail signatures of this product name need the workflow option.
				result = isMail ? hasMailVerify() : hasWorkflow();
				break;

			default:
				// Unknown names are logged at warn level and then treated like the two server
				// product names above.
				Logger.warn("Unknown signature creation product name \""
						+ productName + "\"found in signature.");
				result = isMail ? hasMailVerify() : LicenceFeature.LICENCE_VERIFY.isLicensed();
				break;
		}

		// accept the signature anyway if it was created before the licence was issued
		if (!result && LicenceFeature.LICENCE_ACCEPT_SIGS_WITH_WRONG_SIG_PROD_NAME_IF_OLD.isLicensed()
				&& signingTime != null && issuedAt != null
				&& signingTime.before(issuedAt))
		{
			// Only reached when result is false, the accept-old-wrong-prodname-sigs option is
			// enabled and the signing time is strictly before issuedAt. A null signing time never
			// qualifies. The null-name branch returned earlier, so this fallback applies only to
			// named products.
			Logger.debug("Signature of product \"" + productName
					+ "\" accepted without the required licence option because it has"
					+ " been created before " + issuedAt + ".");
			return true;
		}

		// default treatment
		return result;
	}

	/**
	 * Checks if the data process is included in the licence.
	 *
	 * @param dataProcessname name of the data process
	 * @param viaSoap         indicator if the call comes from SOAP
	 * @param criticalFlag    indicator if errors are printed critical
	 *
	 * @return true if the data process is allowed
	 */
	public boolean isDataProcessAllowed(String dataProcessname, boolean viaSoap, boolean criticalFlag)
	{
		// Exact, case-sensitive lookup in the static table. A name the static block never put
		// there, including null, gives null.
		DataProcessLicence licence = cache.get(dataProcessname);

		// ensure the data process name exists
		if (null == licence)
		{
			// An unknown name is refused here, before any feature, expiry or SOAP check. It is
			// logged at error level whatever criticalFlag says.
			Logger.error("Data process name '" + dataProcessname + "' not found in licence map. Please call Examplesoft.");
			return false;
		}

		// start scanning the licence options
		boolean result = false;
		// requiresAll() flips the stop rule of the loop below. It decides whether the listed
		// features are alternatives or are all required.
		boolean inverted = licence.requiresAll();
		// An empty or null feature array leaves result false, so such an entry is always refused
		// and logged as missing an option.
		LicenceFeature[] licences = licence.getLicenceFeatures();

		if (licences != null)
		{
			for (LicenceFeature feature : licences)
			{
				// Each pass computes result for one feature only, and earlier passes are not
				// combined. The outcome is that of the pass the loop stopped on, or of the last
				// pass. A feature with no clause in this chain leaves result false for its pass.
				// LICENCE_CARD_READER and LICENCE_SOFTKEY are satisfied by mail-sign or sign
				// rather than by their own flags.
				result = ((feature == LicenceFeature.LICENCE_ARCHIVE) && hasArchiveLicence())
						|| ((feature == LicenceFeature.LICENCE_SIGN) && LicenceFeature.LICENCE_SIGN.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_CARD_READER)
								&& (hasMailSign() || LicenceFeature.LICENCE_SIGN.isLicensed()))
						|| ((feature == LicenceFeature.LICENCE_SOFTKEY)
								&& (hasMailSign() || LicenceFeature.LICENCE_SIGN.isLicensed()))
						|| ((feature == LicenceFeature.LICENCE_DECRYPT) && LicenceFeature.LICENCE_DECRYPT.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_VERIFY) && LicenceFeature.LICENCE_VERIFY.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_VERIFY_TIFF) && hasVerifyTiff())
						|| ((feature == LicenceFeature.LICENCE_VERIFY_CERTIFICATE) && LicenceFeature.LICENCE_VERIFY_CERTIFICATE.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_SCANNING) && LicenceFeature.LICENCE_SCANNING.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_MAIL_SIGN) && hasMailSign())
						|| ((feature == LicenceFeature.LICENCE_MAIL_VERIFY) && hasMailVerify())
						|| ((feature == LicenceFeature.LICENCE_AUTHENTICATION) && hasAuthentication())
						|| ((feature == LicenceFeature.LICENCE_ADMIN) && LicenceFeature.LICENCE_ADMIN.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION) && hasAdminMobileAuthentication())
						|| ((feature == LicenceFeature.LICENCE_TIMESTAMP_SERVER) && hasTimestampServer())
						|| ((feature == LicenceFeature.LICENCE_ARCHISAFE_INTERFACE) && hasArchisafeInterface())
						|| ((feature == LicenceFeature.LICENCE_WORKFLOW) && hasWorkflow())
						|| ((feature == LicenceFeature.LICENCE_DRV_DB_SCANNING) && LicenceFeature.LICENCE_DRV_DB_SCANNING.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION) && hasMobileAuthentication())
						|| ((feature == LicenceFeature.LICENCE_PROVIDE_IDP_OIDC) && hasProvideIdpOidc())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER) && hasMobileAuthenticationWithExtOauthServer())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER) && hasMobileAuthenticationWithExtLdapServer())
						|| ((feature == LicenceFeature.LICENCE_PROVIDE_IDP_SAML) && hasProvideIdpSaml())
						|| ((feature == LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS) && hasMobileAuthenticationWithMultipleOrgs())
						|| ((feature == LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE) && hasPublicSignatureVerificationPage())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS) && hasSecsignidServerLtaAccess())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL) && hasSecsignidSignaturePortal())
						|| ((feature == LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE) && hasPortalArchiveShare())
						|| ((feature == LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI) && hasSignAtRemoteSecpki())
						|| ((feature == LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER) && hasSignAtRemoteTrustcenter())
						|| ((feature == LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR) && hasCertificateServiceMgr())
						|| ((feature == LicenceFeature.LICENCE_CERT_OCSP_REGISTRY) && hasCertOcspRegistry())
						|| ((feature == LicenceFeature.LICENCE_DISABLE_EVIDENCE_PRESERVATION) && hasDisableEvidencePreservation())
						|| ((feature == LicenceFeature.LICENCE_USE_IDP_OIDC) && hasUseIdpOidc())
						|| ((feature == LicenceFeature.LICENCE_USE_IDP_SAML) && hasUseIdpSaml())
						|| ((feature == LicenceFeature.LICENCE_GENERATE_CERTIFICATES) && hasGenerateCertificates())
						|| ((feature == LicenceFeature.LICENCE_MAILBOX) && LicenceFeature.LICENCE_MAILBOX.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX) && hasWorkflowMailInbox())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK) && hasSecsignidInstallerConnectionTestPingback())
						|| ((feature == LicenceFeature.LICENCE_MAIL_OTP) && hasMailOtp())
						|| ((feature == LicenceFeature.LICENCE_SMS_OTP) && hasSmsOtp())
						|| ((feature == LicenceFeature.LICENCE_FIDO) && hasFido())
						|| ((feature == LicenceFeature.LICENCE_FORM_EDITOR) && hasFormEditor())
						|| ((feature == LicenceFeature.LICENCE_WEBFORM_DESIGNER) && hasWebformDesigner())
						|| ((feature == LicenceFeature.LICENCE_FORM_PLUS) && LicenceFeature.LICENCE_FORM_PLUS.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_UPLOAD_DOCUMENTS) && hasUploadDocuments())
						|| ((feature == LicenceFeature.LICENCE_CONVERT_DOCUMENTS) && hasConvertDocuments())
						|| ((feature == LicenceFeature.LICENCE_CHECK_DOCUMENTS) && hasCheckDocuments())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE) && hasSecsignidSignaturePortalArchive())
						|| ((feature == LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER) && hasSecsignidSignaturePortalSecsigner())
						|| ((feature == LicenceFeature.LICENCE_SEAL_API) && LicenceFeature.LICENCE_SEAL_API.isLicensed())
						|| ((feature == LicenceFeature.LICENCE_AUTOSIGPOS) && hasAutosigpos())
						|| ((feature == LicenceFeature.LICENCE_BULK_SIGNATURE) && hasBulkSignature())
						|| ((feature == LicenceFeature.LICENCE_AI_SERVER) && hasAiServer())
						|| ((feature == LicenceFeature.LICENCE_SIG_POS_NAVIGATOR) && hasSigPosNavigator())
						|| ((feature == LicenceFeature.LICENCE_QR_CODE_SIGNATURE) && hasQrCodeSignature())
						|| ((feature == LicenceFeature.LICENCE_USER_CONTINGENTS) && hasUserContingents())
						|| ((feature == LicenceFeature.LICENCE_EID) && hasEid())
						|| ((feature == LicenceFeature.LICENCE_MANAGE_SMARTCARDS) && hasManageSmartcards())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT) && hasPayment())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS) && hasPaymentUsercontingents())
						|| ((feature == LicenceFeature.LICENCE_PAYMENT_INVOICE) && hasPaymentInvoice());

				// if all features are required stop at the first missing one, else at the first licensed one
				if (inverted ? !result : result)
				{
					// Example with features [mobile authentication, sign] and only sign licensed.
					// If requiresAll() is false, pass 1 gives false and continues, then pass 2
					// gives true and breaks. If requiresAll() is true, pass 1 gives false and
					// breaks, so the call returns false.
					break;
				}
			}
		}

		// report the missing licence options
		if (!result)
		{
			// Logging only: the message names the entry's options through Licence.describeOptions
			// and does not change the result.
			String message = "Data process " + dataProcessname + " requires the SecPKI option " + Licence.describeOptions(licences);
			// criticalFlag only chooses warn over info for this message.
			if (criticalFlag)
			{
				Logger.warn(message);
			}
			else
			{
				Logger.info(message);
			}
		}

		// refuse every data process once the licence has expired
		if (expiryDate != null)
		{
			// Runs after the feature test, so an expired licence still logs any missing option
			// first and then forces result to false.
			Date now = new Date();

			// after is strict, so at the exact expiry instant the process is still allowed.
			if (now.after(expiryDate))
			{
				Logger.error("Data process " + dataProcessname + " cannot be started, because the licence expired at " + expiryDate + ". Please call Examplesoft.");
				result = false;
			}
		}

		// disallow calling of certain data processes via SOAP
		if (viaSoap && !licence.isSoapAllowed())
		{
			// Checked last and returns directly. A SOAP call to an entry whose isSoapAllowed() is
			// false is refused even when the feature and expiry checks pass; viaSoap false skips
			// this check.
			Logger.error("Data process " + dataProcessname + " may not be called via SOAP. Please call Examplesoft if you think this should be possible.");
			return false;
		}

		return result;
	}

	/**
	 * Checks whether the given CA id is allowed for this licence.
	 *
	 * @param caId id of the ca
	 *
	 * @return boolean value
	 */
	public boolean isSerialInRange(long caId)
	{
		// these CA ids are always allowed
		if (caId == 502L || caId == 503L || caId == 504L || caId == 600L)
		{
			// These four fixed ids are accepted without looking at the licence, even when it
			// carries no customer range.
			return true;
		}

		// otherwise the CA id has to lie within the customer's range
		if (null != firstCustomerCaId)
		{
			// The range is inclusive, and the long caId is compared with the int bounds after
			// widening. Example: first 1000 and last 1099 accept 1000 and 1099 but refuse 1100;
			// when first is greater than last, nothing is accepted.
			return caId >= firstCustomerCaId.intValue() && caId <= lastCustomerCaId.intValue();
		}

		// by default no CA is allowed
		return false;
	}

	// ========================================================================
	// public enum LicenceFeature
	// ========================================================================

	/**
	 * Contains all options defined for a license.
	 */
	@SuppressWarnings("JavadocBlankLines")
	public enum LicenceFeature {
		/**
		 * SecArchive: long term hash archive (hash tree).
		 */
		LICENCE_ARCHIVE(1, "SecArchive", "archive", "long term hash archive (hash tree)"),
		/**
		 * Signing: File signature (COLD).
		 */
		LICENCE_SIGN(2, "Signing", "sign", "file signature (COLD)"),
		/**
		 * Verification: Signature verification.
		 */
		LICENCE_VERIFY(3, "Verification", "verify", "signature verification"),
		/**
		 * SecMail Signing: E-Mail signature.
		 */
		LICENCE_MAIL_SIGN(4, "SecMail Signing", "mail-sign", "e-mail signature"),
		/**
		 * SecAuthentication: Authentication functions for SecRouter.
		 */
		LICENCE_AUTHENTICATION(6, "SecAuthentication", "authentication", "authentication functions for SecRouter"),
		/**
		 * Card reader configuration.
		 */
		LICENCE_CARD_READER(7, "Card reader configuration", new LicenceFeature[] {LICENCE_MAIL_SIGN, LICENCE_SIGN}, "card reader configuration"),
		/**
		 * Administration.
		 */
		LICENCE_ADMIN(8, "Admin", "admin", "secpki administration functions"),
		/**
		 * Timestamp server.
		 */
		LICENCE_TIMESTAMP_SERVER(9, "Timestamp Server", "timestampserver", "time stamp server"),
		/**
		 * DRV DB scan process.
		 */
		LICENCE_DRV_DB_SCANNING(11, "DRV DB Scanprocess", "drvdbscanning", "cert management"),
		/**
		 * Decryption.
		 */
		LICENCE_DECRYPT(12, "Decryption", "decrypt", "decryption"),
		/**
		 * Certificate verification.
		 */
		LICENCE_VERIFY_CERTIFICATE(13, "Certificate Verification", new String[] {"verify", "verify-certificate"}, "certificate verification"),
		/**
		 * Workflow.
		 */
		LICENCE_WORKFLOW(15, "Workflow", "workflow", "workflow"),
		/**
		 * Softkey configuration.
		 */
		LICENCE_SOFTKEY(16, "Software key configuration", new LicenceFeature[] {LICENCE_MAIL_SIGN, LICENCE_SIGN}, "software key"),
		/**
		 * Scanning.
		 */
		LICENCE_SCANNING(18, "Scanning", "scanning", "signature verification"),
		/**
		 * SecMail verification.
		 */
		LICENCE_MAIL_VERIFY(19, "SecMail Verification", "mail-verify", "e-mail verification"),
		/**
		 * ArchiSafe interface.
		 */
		LICENCE_ARCHISAFE_INTERFACE(20, "ArchiSafe Interface", "archisafe-interface", "ArchiSafe TR-ESOR S.4 interface"),
		/**
		 * Mobile authentication.
		 */
		LICENCE_MOBILE_AUTHENTICATION(21, "Mobile authentication", "mobileauthentication", "mobile authentication / SecSign ID server"),
		/**
		 * Portal (incl. archive and share).
		 */
		LICENCE_PORTAL_ARCHIVE_SHARE(22, "Portal Archive and Share", "secsignidportal", "archive / share / portal"),
		/**
		 * disableevidencepreservation
		 */
		LICENCE_DISABLE_EVIDENCE_PRESERVATION(23, "Disable evidence preservation", "disableevidencepreservation", "disable evidence preservation"),
		/**
		 * TiffSignature Verification.
		 */
		LICENCE_VERIFY_TIFF(24, "TiffSignature Verification", "verify-tiff", "signature verification for signed tiff document with embedded signatures"),
		/**
		 * Provide Idp OIDC.
		 */
		LICENCE_PROVIDE_IDP_OIDC(25, "OAuth interface for mobile authentication", "provide-idp-oidc", "SecSign ID server offers Open ID Connect end points to perform a SecSign ID log-in."),
		/**
		 * Mobile Authentication with external OAuth server.
		 */
		LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER(26, "Mobile authentication with external OAuth server", "mobileauth-ext-oauth", "SecSign ID server uses an external OAuth server for account validation"),
		/**
		 * Mobile Authentication with external LDAP server.
		 */
		LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER(27, "Mobile authentication with external LDAP server", "mobileauth-ext-ldap", "SecSign ID server uses an external LDAP server for account validation"),
		/**
		 * Provide Idp SAML.
		 */
		LICENCE_PROVIDE_IDP_SAML(28, "SAML interface for mobile authentication", "provide-idp-saml", "SecSign ID server offers a SAML interface to perform a SecSign ID log-in."),
		/**
		 * Admin-mobile authentication.
		 */
		LICENCE_ADMIN_MOBILE_AUTHENTICATION(29, "Admin-MobileAuthentication", "admin-mobileauthentication", "secsign id server administration functions"),
		/**
		 * SecPKI Signing at remote SecPKI.
		 */
		LICENCE_SIGN_AT_REMOTE_SECPKI(32, "Signing at remote SecPKI", "sign-at-remote-secpki", "forward signatures to another SecPKI server"),
		/**
		 * SecPKI Signing at remote trustcenter (e.g. Sign-Me Portal).
		 */
		LICENCE_SIGN_AT_REMOTE_TRUSTCENTER(33, "Signing at remote Trustcenter", "sign-at-remote-trustcenter", "forward signatures to a trustcenter e.g. Sign-Me Portal of Bundesdruckerei"),
		/**
		 * BNetza Responder.
		 */
		LICENCE_CERT_OCSP_REGISTRY(34, "Certificate and OCSP registry", "cert-ocsp-registry", "BNetzA DAVE OCSP responder"),
		/**
		 * mailotp.
		 */
		LICENCE_MAIL_OTP(36, "Mail OTP", "mail-otp", "Mail OTP"),
		/**
		 * cert-gen.
		 */
		LICENCE_GENERATE_CERTIFICATES(37, "Certificate generation", "cert-gen", "Generation of certificates"),
		/**
		 * Public-Signature-Verification.
		 */
		LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE(38, "SecSign ID Dashboard Public Signature Verification Page", "public-signature-verification", "Public-Signature-Verification"),
		/**
		 * mail-inbox.
		 */
		LICENCE_MAILBOX(39, "Mailbox", "mail-inbox", "E-mail box"),
		/**
		 * secsignid-dashboard-ltaaccess (multi-tennant).
		 */
		LICENCE_SECSIGNID_SERVER_LTA_ACCESS(40, "SecSign ID Dashboard LTA Access", "secsignid-dashboard-ltaaccess", "The SecSign ID Server Dashboard has access to the different LTA of the different organizations/tenants"),
		/**
		 * Signature Portal.
		 */
		LICENCE_SECSIGNID_SIGNATURE_PORTAL(41, "SecSign ID Dashboard Signature Portal", "secsignid-signature-portal", "The SecSign ID Server Dashboard allows access to the signature portal."),
		/**
		 * use idp oidc (OIDC identity providers).
		 */
		LICENCE_USE_IDP_OIDC(42, "Identity Provider Authentication with OIDC", "use-idp-oidc", "Configuration of OIDC identity providers"),
		/**
		 * SMS OTP.
		 */
		LICENCE_SMS_OTP(43, "SMS OTP", "sms", "SMS OTP"),
		/**
		 * TOTP - Time-based one-time password.
		 */
		LICENCE_TOTP(44, "TOTP", "totp", "TOTP"),
		/**
		 * FIDO.
		 */
		LICENCE_FIDO(45, "FIDO", "fido", "FIDO"),
		/**
		 * use-certificate-service-mgr.
		 */
		LICENCE_USE_CERTIFICATE_SERVICE_MGR(46, "Use-Cert-Service-Mgr", "use-cert-service-mgr", "use the certificate service manager of a trustcenter to request certificates is enabled. (D-Trust CSM)"),
		/**
		 * plugin-registration
		 */
		LICENCE_PLUGIN_REGISTRATION(47, "Plugin Registration", "plugin-registration",
				"Enable Plugin Registration at the server: Plugins like Atlassian can register themself on the server using a public pin account and can request there own pin account to access some REST services. " +
						"This is only enabled on our cloud server. OnPremise customers just create an application user in the 'Atlassian Addon' user group."),
		/**
		 * atlassian (onpremise only)
		 */
		LICENCE_ATLASSIAN(48, "Atlassian", "atlassian", "Use Atlassian Plugins on a OnPremise server."),
		/**
		 * shibboleth (onpremise only)
		 */
		LICENCE_SHIBBOLETH(49, "Shibboleth", "shibboleth", "Use Shibboleth Plugins on a OnPremise server."),
		/**
		 * nextcloud (onpremise only)
		 */
		LICENCE_NEXTCLOUD(50, "Nextcloud", "nextcloud", "Use Nextcloud Plugins on a OnPremise server."),
		/**
		 * custom-addons (onpremise only)
		 */
		LICENCE_CUSTOM_ADDONS(51, "Custom Addons", "custom-addons", "Use Custom Plugins on a OnPremise server."),
		/**
		 * mobileauth-multiple-orgs
		 */
		LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS(52, "Mobile-auth-multiple-Orgs", "mobileauth-multiple-orgs", "The mobile authentication service can handle multiple organziations / multi-tennant capable"),

		/**
		 * install-client-connection-test.
		 */
		LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK(53, "Install Client Connection Test", "install-client-connection-test",
				"The ID-Server will offer a REST service for the Install Client to do a connection test with a ping back. This should only be enabled " +
						"on our prod server and not on onpremise servers."),
		/**
		 * Form Editor.
		 */
		LICENCE_FORM_EDITOR(54, "Form Editor", new String[] {"forms", "form-editor"}, "This Licence allows using PDF documents with forms, form assignments, filling out forms"),
		/**
		 * Signature Portal with SecSigner.
		 */
		LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER(55, "SecSign ID Dashboard Signature Portal with SecSigner", "secsignid-signature-portal-secsigner", "The SecSign ID Server Dashboard allows signatzures with the SecSigner"),

		/**
		 * signature-portal-archive.
		 */
		LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE(56, "Signature-Portal-Archive", "signature-portal-archive", "This Licence allows using the signature portal archive."),

		/**
		 * upload-documents.
		 */
		LICENCE_UPLOAD_DOCUMENTS(57, "Upload Documents", "upload-documents", "Allows workflow starter to request additional documents from a participant"),

		/**
		 * seal-api.
		 */
		LICENCE_SEAL_API(58, "Seal API", "seal-api", "Allows configuration and usage of seal REST API, see {@link SealConfig}"),

		/**
		 * check-documents.
		 */
		LICENCE_CHECK_DOCUMENTS(59, "Check Documents", "check-documents", "Allows workflow starter to request additional document checks from a participant"),

		/**
		 * manage-smartcards: Write certificates to smartcards via a smartcard tool
		 */
		LICENCE_MANAGE_SMARTCARDS(60, "Manage smartcards", "manage-smartcards", "Write certificates to smartcards via the Examplesoft smartcard tool (for Sample Agency)"),

		/**
		 * autosigpos: Allows usage of auto signature position selection feature
		 */
		LICENCE_AUTOSIGPOS(61, "Automatic signature position", "autosigpos", "Automatically position signature annotations based on users and keywords"),

		/**
		 * form-plus: allows extending PDF documents with new form fields
		 */
		LICENCE_FORM_PLUS(62, "Form Plus", "form-plus", "This Licence allows extending PDF documents with new form fields"),

		/**
		 * usercontingents: allows to enable user contingents for signatures and identifications
		 */
		LICENCE_USER_CONTINGENTS(63, "User Contingents", "usercontingents", "This Licence allows to enable user contingents for signatures and identifications (currently only used on our own server)"),

		/**
		 * Workflow SMTP Proxy API
		 */
		LICENCE_WORKFLOW_MAIL_INBOX(64, "Workflow mail inbox", "workflow-mail-inbox", "Allows usage of the SMTP proxy"),

		/**
		 * Document converter
		 */
		LICENCE_CONVERT_DOCUMENTS(65, "Convert Documents", "convert-documents", "Allows the usage of the document converter, to convert uploaded files to pdf"),

		/**
		 * Allows the usage of the eID to identify users
		 */
		LICENCE_EID(66, "eID", "eid", "Allows the usage of the eID to identify users"),

		/**
		 * use idp saml (SAML identity providers).
		 */
		LICENCE_USE_IDP_SAML(67, "Identity Provider Authentication with SAML", "use-idp-saml", "Configuration of SAML identity providers"),

		/**
		 * Allows payments.
		 */
		LICENCE_PAYMENT(68, "Payment", "payment", "Allows the usage of the payment providers like Stripe"),

		/**
		 * Allows payments for additional user contingents.
		 */
		LICENCE_PAYMENT_USERCONTINGENTS(69, "Payment for User Contingents", "payment-usercontingents", "Allows the usage of the payment providers like Stripe to buy user contingents"),

		/**
		 * Allows the payment of invoices.
		 */
		LICENCE_PAYMENT_INVOICE(70, "Payment for Invoices", "payment-invoice", "Allows the usage of the payment providers like Stripe to let users pay an invoice"),

		/**
		 * Automatic signature position selection feature (like autosigpos) but via ML.
		 */
		LICENCE_MACHINE_LEARNING_AUTOSIGPOS(71, "ML-based Automatic signature position", "ml-autosigpos", "Allows the usage of the Machine Learning-based AutoSigPos Feature. " +
				"For this feature a model, trained on various document images, is being used to automatically find possible signature positions with computer vision techniques."),

		/**
		 * Allows the Usage of the QR Code Signature Annotation
		 */
		LICENCE_QR_CODE_SIGNATURE(72, "Qr-Code-Signature", "qr-code-signature", "Allows the usage of the QR Code Signature Annotation"),

		/**
		 * Allows the usage of Bulk Signature Features
		 */
		LICENCE_BULK_SIGNATURE(73, "Bulk Signature", "bulk-signature", "Allows the usage of Bulk Signature Features"),

		/**
		 * Allows usage of the AI-Server and its Features
		 */
		LICENCE_AI_SERVER(74, "AiServer", "ai-server", "Allows usage of the AI-Server and its Features"),

		/**
		 * Signature Position Navigator
		 */
		LICENCE_SIG_POS_NAVIGATOR(75, "Signature Position Navigator", "sig-pos-navigator", "Signature Position Navigator"),

		/**
		 * Allows to provide ACME endpoints.
		 */
		LICENCE_PROVIDE_ACME(76, "Provide-ACME", "provide-acme", "Allows to provide ACME endpoints, i.e. to act as an ACME server"),

		/**
		 * Keycloak plugins
		 */
		LICENCE_KEYCLOAK(100, "Keycloak", "keycloak", "Keycloak plugins"),
		/**
		 * Typo3 plugins
		 */
		LICENCE_TYPO3(101, "Typo3", "typo3", "Typo3 plugins"),
		/**
		 * ADFS plugins
		 */
		LICENCE_ADFS(102, "ADFS", "adfs", "ADFS plugins"),

		/**
		 * true if signatures with the wrong product name shall be accepted, but only if created before sigProdNameRequiredStartDate
		 */
		LICENCE_ACCEPT_SIGS_WITH_WRONG_SIG_PROD_NAME_IF_OLD(103, "Accept Old Wrong Prodname Sigs", "accept-old-wrong-prodname-sigs", "true if signatures with the wrong product name shall be accepted, but only if created before sigProdNameRequiredStartDate"),

		/**
		 * Webform Designer
		 */
		LICENCE_WEBFORM_DESIGNER(104, "Webform Designer", "webform-designer", "Allows usage of the Webform Designer")

		;

		/**
		 * Licence option ID.
		 */
		private int            id;
		/**
		 * Licence option name (display text).
		 */
		private String         name;
		/**
		 * Licence option description.
		 */
		private String         description;
		/**
		 * Aliases for the licence option.
		 */
		private String[]       aliases;
		/**
		 * Licence option enabled?
		 */
		private boolean        enabled;

		/**
		 * Creates enum value.
		 * @param _id ID
		 * @param _name display text
		 * @param _alias see {@link #aliases}
		 * @param _description description text
		 */
		@SuppressWarnings("SameParameterValue")
		LicenceFeature(int _id, @NotNull String _name, @NotNull String _alias, @NotNull String _description) {
			// Wraps the single alias in a one-element array and delegates, so every constant ends
			// up with an aliases array.
			this(_id, _name, new String[] { _alias }, _description);
		}

		/**
		 * Creates enum value.
		 * @param _id ID
		 * @param _name display text
		 * @param _aliases see {@link #aliases}
		 * @param _description description text
		 */
		@SuppressWarnings("SameParameterValue")
		LicenceFeature(int _id, @NotNull String _name, @NotNull String[] _aliases, @NotNull String _description) {
			// enabled is not assigned by any constructor, so each constant starts as false when
			// the enum is initialised. Only the LicenceInfo constructor sets it, and the shown
			// code never clears it.
			this.id          = _id;
			this.name        = _name;
			// The array is stored as passed. For the constants built with new String[] {...} and
			// for the combining constructor, it is a fresh array that nothing else holds.
			this.aliases     = _aliases;
			this.description = _description;
		}

		/**
		 * Creates enum value.
		 * @param _id ID
		 * @param _name display text
		 * @param _options options whose aliases are combined into the aliases of this option
		 * @param _description description text
		 */
		@SuppressWarnings("SameParameterValue")
		LicenceFeature(int _id, @NotNull String _name, LicenceFeature[] _options, @NotNull String _description) {
			// Concatenates the aliases of the given constants in order. Example:
			// LICENCE_CARD_READER receives {mail-sign, sign} from LICENCE_MAIL_SIGN and
			// LICENCE_SIGN, so those two aliases enable it as well. The given constants must
			// already be built, which holds because they are declared above the constants that use
			// this form.
			this(_id, _name, Arrays.stream(_options).flatMap(x -> Arrays.stream(x.getAliases())).toArray(String[]::new), _description);
		}

		/**
		 * Returns licence option name.
		 * @return licence option name
		 */
		@NotNull
		public String getName() {
			// Display text, for example Admin for LICENCE_ADMIN. It plays no part in alias
			// matching.
			return this.name;
		}

		/**
		 * Returns licence option aliases.
		 * @return licence option aliases
		 */
		@NotNull
		private String[] getAliases() {
			// Returns the stored array itself. Being private, its only readers are findByAlias and
			// the combining constructor.
			return this.aliases;
		}

		/**
		 * Returns licence option enabled?
		 * @return allowed?
		 */
		public boolean isLicensed() {
			// Returns this constant's shared flag. It stays false until a licence enabling one of
			// the constant's aliases has been loaded.
			return this.enabled;
		}

		/**
		 * Searches for an option by its alias (see {@link #getAliases()}) and returns the result.
		 * @param _alias licence alias
		 * @return list with licence option definitions
		 * @throws IllegalArgumentException when no option matches the query
		 */
		@NotNull
		public static List<LicenceFeature> findByAlias(@NotNull String _alias) {
			// Collects every constant with a matching alias, in declaration order, into a new list
			// for each call.
			final List<LicenceFeature> result = new ArrayList<>();

			// Scans all constants and all their aliases with equalsIgnoreCase, so case never
			// matters. Example: VERIFY returns [LICENCE_VERIFY, LICENCE_VERIFY_CERTIFICATE], and
			// sms returns [LICENCE_SMS_OTP].
			for(LicenceFeature value : LicenceFeature.values())
				for(String alias : value.getAliases())
					if (alias.equalsIgnoreCase(_alias))
						result.add(value);

			// An alias that no constant carries is an error rather than an empty list. This is
			// what makes an unknown Option element abort the LicenceInfo constructor.
			if (result.isEmpty())
				throw new IllegalArgumentException("Given licence option doesn't match any existing licence option: " + _alias);

			// The list is created anew for each call, so a caller may change it without affecting
			// later lookups.
			return result;
		}
	}
}
