package welroren.secsignerext;
import java.util.Date;
import java.util.HashMap;

/**
 * One licence record: holder, number, dates, numeric limits and signature fields. Class-wide, it
 * also holds the table that says which licence features each named data process needs. The class
 * is final, so that table cannot be widened by subclassing.
 */
public final class LicenceInfo
{
	/**
	 * Static and not final, so it can be reassigned. It is created when the class initializes,
	 * before the static block below runs, whether or not any instance is ever built.
	 */
	private static PolicyRegistry policyRegistry = new PolicyRegistry();

	// Maps the name of a data process to the licence features it requires
	private static final HashMap<String, DataProcessLicence> cache = new HashMap<>();

	/**
	 * The per-instance fields below have no initializers. Object fields start as null and the long
	 * fields start as 0 until something assigns them.
	 */
	private String licenceHolder;
	private long licenceNumber;
	/**
	 * java.util.Date is mutable, so a caller holding the same Date object can change these three
	 * values in place.
	 */
	private Date issueDate;
	private Date validFrom;
	private Date validUntil;
	/**
	 * Twenty-nine primitive long limits. A limit never assigned reads as 0, not as "absent"; only
	 * a boxed type can express absence.
	 */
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
	/**
	 * Raw signature bytes, kept next to the algorithm name in the following field. Java arrays are
	 * mutable, so anyone holding the same array reference can change the contents.
	 */
	private byte[] signature;
	private String signatureAlgorithm;
	/**
	 * These two limits are boxed Integer, unlike the long limits above, so they can be null.
	 * Unboxing a null into an int throws NullPointerException.
	 */
	private Integer firstOptionalLimit;
	private Integer secondOptionalLimit;

	/**
	 * This block must stay below the declaration of cache. Static initializers run in textual
	 * order, and reading cache before its declaration is an illegal forward reference. The whole
	 * block compiles into one class-initialization method, which the JVM caps at 64 KB of
	 * bytecode, and every added entry counts toward that cap. If anything here throws, class
	 * initialization fails with ExceptionInInitializerError, and every later use of the class gets
	 * NoClassDefFoundError. HashMap.put replaces an existing value, so a key entered twice
	 * silently keeps only the later entry.
	 */
	static
	{
		// Long-term archive server requests, all tied to LICENCE_ARCHIVE. Some entries use the
		// two-flag form with true, true; the rest use the one-argument form. Keys are plain
		// strings matched exactly. Renaming a listed class or method does not update these
		// literals.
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
		// ArchiveOverSignerBL entries in this group use LICENCE_ARCHIVE. Further down,
		// checkTimeStampAge also uses LICENCE_ARCHIVE, but checkLicence and sendStatusMessage of
		// the same class are tied to LICENCE_ADMIN.
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.overHash",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.overSign",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkHashes",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		// The evidence-record REST calls keep LICENCE_ARCHIVE but pass false, false, whereas the
		// server-side archive requests above pass true, true or nothing.
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.computeHashOfFile",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		cache.put("welroren.secsignid.rest.v1.EvidenceRecord.exportEvidenceRecord",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE, false, false));
		// Certificate verification has its own feature, separate from LICENCE_VERIFY used for
		// signature verification just below.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqVerifyCertificate",
				new DataProcessLicence(LicenceFeature.LICENCE_VERIFY_CERTIFICATE, true, true));
		// Signature verification lists six features; any change to this set changes which licences
		// reach reqVerifySignature. The order of the array is kept as written.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_VERIFY_TIFF,
								LicenceFeature.LICENCE_MAIL_VERIFY, LicenceFeature.LICENCE_SCANNING, 
								LicenceFeature.LICENCE_ARCHIVE, LicenceFeature.LICENCE_WORKFLOW }, true, true));
		// A one-element array with the array overload, not the single-feature constructor used for
		// most entries.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqMergeSignatures",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SCANNING }, true, true));
		// This field-value read lists three features with false, false. The related
		// readExtendedPersonalDataFields further down is tied to LICENCE_ADMIN with true, true, so
		// the two reads are governed differently.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.readExtendedPersonalDataFieldValue",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_SCANNING, LicenceFeature.LICENCE_WORKFLOW },
						false, false));
		// searchUserId lists four features. The similarly named searchUser further down in the
		// same class is tied only to LICENCE_MOBILE_AUTHENTICATION.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.searchUserId",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_SCANNING,
						LicenceFeature.LICENCE_WORKFLOW }, true, true));
		// This key is all lower case and does not follow the class-plus-method pattern of its
		// neighbours, so it has to be matched exactly as spelled here.
		cache.put("welroren.secpki.signdocuments", 
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW));
		// TLS-session cache operations, all tied to LICENCE_AUTHENTICATION. The add, check and get
		// entries use the one-argument form; remove, refresh and the certificate operations pass
		// true, true.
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
		// The background job that removes old TLS sessions shares the feature of the cache calls
		// above.
		cache.put("welroren.secpki.bl.TLSSessionBL.removeOldTLSSessions",
				new DataProcessLicence(LicenceFeature.LICENCE_AUTHENTICATION));

		// E-mail signing requests and the EmailBL jobs that sign and send mails, all tied to
		// LICENCE_MAIL_SIGN through the one-argument form.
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
		// Signing requests tied to LICENCE_SIGN. The interactive requests pass true, true; the
		// directory-signing job uses the one-argument form.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqSign",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqSignForPortal",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));
		cache.put("welroren.secpki.bl.FileSignatureBL.signFilesInDirectory",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN));
		// The two PAdES steps list LICENCE_MOBILE_AUTHENTICATION before LICENCE_SIGN. The
		// calculate and insert entries must be kept identical, or one step could be allowed
		// without the other.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqCalculatePadesHashToSign",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SIGN }, true, true));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.reqInsertPadesSignature",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_SIGN }, true, true));
		// These SignaturePortalSecAppServer entries use LICENCE_SIGN. The workflow entries of the
		// same class, further down, use LICENCE_SECSIGNID_SIGNATURE_PORTAL instead.
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.reqSignMobileAuth",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));	
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.reqMobileAuthSignatures",
				new DataProcessLicence(LicenceFeature.LICENCE_SIGN, true, true));	
		// Card-reader control requests, tied to LICENCE_CARD_READER. Only reqGetCardReaderState
		// passes true, true.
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
		// These three PKIUserSecAppServer sign-request-queue calls are also tied to
		// LICENCE_CARD_READER, not to the admin or sign features used by most of that class.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSignRequestQueuesNotApprovedYet",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getSignRequestQueueForApproval",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.approveSignRequestQueue",
				new DataProcessLicence(LicenceFeature.LICENCE_CARD_READER));
		
		// Soft sign unit management on ControlSecAppServer, plus the job that disables expired
		// units, all tied to LICENCE_SOFTKEY.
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
		
		// File archiving lists LICENCE_VERIFY before LICENCE_ARCHIVE and passes true, true.
		cache.put("welroren.secpki.bl.FileArchivingBL.archiveFiles",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_VERIFY, LicenceFeature.LICENCE_ARCHIVE }, true, true));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkTimeStampAge",
				new DataProcessLicence(LicenceFeature.LICENCE_ARCHIVE));
		// checkLicence and sendStatusMessage belong to ArchiveOverSignerBL but are tied to
		// LICENCE_ADMIN, unlike the other methods of that class.
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.checkLicence",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secpki.hasharchive.ArchiveOverSignerBL.sendStatusMessage",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// The three TrustedCABL imports each write out the same 14 features as separate array
		// literals. A feature added to or removed from one has to be edited in all three by hand.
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
		// The expiring-algorithm check sits in a different package from its neighbours and is tied
		// to LICENCE_CERT_OCSP_REGISTRY.
		cache.put("welroren.dave.bl.CryptoAlgBL.lookForExpiringAlgorithms",
				new DataProcessLicence(LicenceFeature.LICENCE_CERT_OCSP_REGISTRY)); 
		// From here the entries are mostly tied to LICENCE_ADMIN. The two-flag form with true,
		// true appears only on some of them, so the flags have to be copied per entry rather than
		// assumed per group.
		cache.put("welroren.secappserver.bl.SecPKIServerBL.logMemoryUsage",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// A bare key with no package and no method part, matched only by this exact string.
		cache.put("SecPKIAdm", new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// pingServer accepts either admin feature listed and passes true, true.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.pingServer",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, true, true));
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
		// reqDeleteOldData, reqExportHashTrees, getOverSigInfo and reqImportHashTrees belong to
		// PKILongTermArchiveSecAppServer but are tied to LICENCE_ADMIN, not LICENCE_ARCHIVE like
		// the archive requests at the top.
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

		// Trust-center administration requests, tied to LICENCE_ADMIN. Only reqImportCertBatch,
		// reqInsertTrustedCAAccess and reqStartCRLDownloads pass true, true.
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
		// setPersonDataChoice is placed among the trust-center entries but belongs to
		// PKIUserSecAppServer. It matches getPersonDataChoice, which also passes true, true.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.setPersonDataChoice",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true));
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.reqStartCRLDownloads",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, true, true)); 

		// PIN/TAN administration, all tied to LICENCE_ADMIN through the one-argument form.
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.getPinErrorHistory",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.changePinAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.reqGetPinTanAdminAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		cache.put("welroren.secappserver.pintan.PINTANAdminSecAppServer.reqWritePinTanAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN)); 
		
		// The PIN/TAN user-side calls, including pinAuthentication and changePin, are also tied to
		// LICENCE_ADMIN.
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

		
		// Server control operations (schedules, shutdown, maintenance mode), all tied to
		// LICENCE_ADMIN.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqGetRunningSchedules",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqShutdownSecPKI",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqFinishMaintenanceMode",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		// Background checks on user certificates and database changes, tied to LICENCE_ADMIN
		// through the one-argument form.
		cache.put("welroren.user.bl.UserStatusBL.validateActiveUserCerts",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		cache.put("welroren.secappserver.bl.AdoptDataBaseChangesBL.checkDataBaseForChanges",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));
		// Setting the master password is tied to LICENCE_ADMIN, like the other ControlSecAppServer
		// operations.
		cache.put("welroren.secappserver.pki.ControlSecAppServer.reqSetMasterPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN));

		// Requesting a revocation list lists seven features with false, false. Generating one
		// further down needs only LICENCE_GENERATE_CERTIFICATES.
		cache.put("welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION,
								LicenceFeature.LICENCE_SIGN, LicenceFeature.LICENCE_MAIL_SIGN,
								LicenceFeature.LICENCE_VERIFY_CERTIFICATE, LicenceFeature.LICENCE_WORKFLOW,
								LicenceFeature.LICENCE_SCANNING }, false, false));
		cache.put("welroren.secpki.bl.RevokedCertBL.generateCertificateRevocationList",
				new DataProcessLicence(new LicenceFeature[]
				{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES }, false, false));
		// ACME certificate renewal accepts either admin feature. Placing a new ACME order, further
		// down, uses LICENCE_PROVIDE_ACME instead.
		cache.put("welroren.acme.AcmeCertificateRequestor.renewAcmeCert",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_ADMIN, LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, false,
						false));

		// Mobile-authentication session calls pass true, true. The ID lifecycle calls that follow
		// (create, import, delete, lock, update) pass false, false.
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

		// Geolocation import lists LICENCE_MOBILE_AUTHENTICATION and LICENCE_PORTAL_ARCHIVE_SHARE
		// together.
		cache.put("welroren.secappserver.bl.CountryWhoIsIPBL.importGeoLocationFromURL",
				new DataProcessLicence(
						new LicenceFeature[]
						{ LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE }, false,
						false)); 

		// The one-argument form with LICENCE_PORTAL_ARCHIVE_SHARE; the only other entry for this
		// feature alone is getPortalConfiguration further down.
		cache.put("welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation",
			new DataProcessLicence(LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE)); 


		// getUser of PKIUserSecAppServer is tied to LICENCE_MOBILE_AUTHENTICATION with true, true.
		// It is paired with setUser, which lives in PKIMobileAuthSecAppServer.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.setUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, true, true));
		cache.put("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSoftKeyForSecSignId",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));

		// These two PKIUserSecAppServer calls use LICENCE_MOBILE_AUTHENTICATION through the
		// one-argument form, unlike getUser just above.
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.getCertificateOfUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));
		cache.put("welroren.secappserver.pki.PKIUserSecAppServer.searchUser",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION));

		// Inactivity and retention jobs for mobile-authentication users, passing false, false.
		cache.put("welroren.mobile.bl.SecSignIDUseBL.lockInactiveSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_MOBILE_AUTHENTICATION, false, false));
		// From here some jobs use the three-flag array form with true, false, false. The extra
		// leading flag separates them from the two-flag entries around them.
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
		// The only entry that lists three features here, including
		// LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE.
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
		// This user-contingent job is tied to LICENCE_PAYMENT, not LICENCE_USER_CONTINGENTS like
		// the user-contingent REST calls below.
		cache.put("welroren.secsignid.service.idserver.UserContingentService.deactivateInvalidPackagesAndRemoveUserGroups",
				new DataProcessLicence(LicenceFeature.LICENCE_PAYMENT, false, false));
		// Mail analysis is tied to LICENCE_AI_SERVER, like the AI REST calls at the end.
		cache.put("welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails",
				new DataProcessLicence(LicenceFeature.LICENCE_AI_SERVER, false, false));
		// REST configuration calls tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION. Nearly all REST
		// entries from here on pass false, false.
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
		// Signature annotation management lists the signature-portal feature and the
		// remote-trust-center feature. The ForWorkflows variants further down list only the portal
		// feature.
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
		// Long-term-archive access uses the three-flag form with true, false, false and lists
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION first.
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
		// FIDO settings, metadata, registration and authentication, all tied to LICENCE_FIDO.
		cache.put("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		cache.put("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_FIDO, false, false));
		// This key is in the SecSignId class but is tied to LICENCE_FIDO, unlike the other
		// getUserDetails variants there.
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
		// eID configuration calls, all tied to LICENCE_EID.
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.getSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.changeSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		cache.put("welroren.secsignid.rest.v2.EidConfiguration.testSettings",
				new DataProcessLicence(LicenceFeature.LICENCE_EID, false, false));
		// Payment configuration and transactions use LICENCE_PAYMENT. The user-contingent payment
		// settings and invoices that follow each have their own feature.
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
		// Deletion history, grace periods, devices, push and SMS settings, block lists, plugin
		// registrations: all tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// User-contingent management, all tied to LICENCE_USER_CONTINGENTS, including the type and
		// API-package calls below.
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
		// This Organization key is tied to LICENCE_USER_CONTINGENTS. The other Organization keys
		// further down need the multiple-organizations feature.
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
		// These four boss.v1 keys end one segment earlier than the boss.v1.TwoStepAuth keys below,
		// which end in a method name.
		cache.put("welroren.secsignid.rest.boss.v1.EmailOnboarding",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.ResetPassword",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.UserData",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.boss.v1.UserStatus",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// The hpp.v1 onboarding and transaction calls reuse the method names start and status.
		// Only the class segment tells the four keys apart.
		cache.put("welroren.secsignid.rest.hpp.v1.Onboarding.start",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Onboarding.status",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Transaction.start",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.hpp.v1.Transaction.status",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Access-token and TOTP calls, tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
		cache.put("welroren.secsignid.rest.v2.AccessToken.requestAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.AccessToken.deleteAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.AccessToken.getAccessToken",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Organization, tenant-configuration and tenant calls use the three-flag form with true,
		// false, false and also list LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS.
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
		// User administration calls in the v1 User class, all tied to
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// PINAccount has lockUser and unlockUser keys of its own. They are distinct from the User
		// keys of the same method names only because the class segment differs.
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
		// Extended person-data types, tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// The ForRegistAuthAdmin variants of the user list and details are tied to
		// LICENCE_GENERATE_CERTIFICATES. The plain variants beside them use
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_GENERATE_CERTIFICATES, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
				new DataProcessLicence(LicenceFeature.LICENCE_GENERATE_CERTIFICATES, false, false));
		// The many getUserDetails sections are each a separate key. A new section needs its own
		// entry here.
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
		// Of the three create variants, only the one for a different organization adds the
		// multiple-organizations feature and the three-flag form.
		cache.put("welroren.secsignid.rest.v1.SecSignId.createSecSignId", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", 
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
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
		// Remote signature accounts list LICENCE_SIGN_AT_REMOTE_TRUSTCENTER before the admin
		// feature, with true, false, false.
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
		// External users of the signature portal list the portal feature and the admin feature
		// with true, false, false.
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
		// Login, two-step authentication, onboarding, OTP, transaction release and token sessions,
		// all tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION. The v2 and boss.v1 TwoStepAuth keys
		// differ only in their package segment.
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
		// Self-service and admin updates on SecSignId, all tied to
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// Signature images in the signature portal use the portal feature alone.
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
		// This entry wraps its single feature in an array and uses the array overload, while its
		// neighbours pass the feature directly.
		cache.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION }, false, false));
		// Confirmation items, user groups, data processes and data items, all tied to
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// SoftSignUnit calls list LICENCE_GENERATE_CERTIFICATES and LICENCE_SOFTKEY. The
		// PIN-letter export and the two create-certificate entries below list only
		// LICENCE_GENERATE_CERTIFICATES.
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
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKeyAndPinLetter",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
					false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES, LicenceFeature.LICENCE_SOFTKEY },
						false, false));
		cache.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						false, false));
		// Hyphens cannot occur in Java identifiers, so this key is not a plain class-and-method
		// name. It has to be matched exactly as written, suffix included.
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
		// CertProfile calls need LICENCE_GENERATE_CERTIFICATES; only getCertProfileListForUser
		// adds LICENCE_SOFTKEY.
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
		// Smartcard-profile calls live in the v1 package and smartcard calls in v2, all tied to
		// LICENCE_MANAGE_SMARTCARDS. initSmartcard is keyed under the v1 SmartcardProfile class.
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
		// The smartcard section of the user details uses the single-feature form with
		// LICENCE_MANAGE_SMARTCARDS.
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
			new DataProcessLicence(LicenceFeature.LICENCE_MANAGE_SMARTCARDS, false, false));
		// Registration-authority calls need LICENCE_GENERATE_CERTIFICATES. The two calls after
		// updateRegistrationAuthorityCertProfiles need LICENCE_MANAGE_SMARTCARDS instead.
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
		// PIN-letter management under registration authorities, tied to
		// LICENCE_GENERATE_CERTIFICATES.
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
		// Certificate signing requests, tied to LICENCE_GENERATE_CERTIFICATES.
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
		// The REST card-reader calls are tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION, not the
		// LICENCE_CARD_READER used by the ControlSecAppServer card-reader requests.
		cache.put("welroren.secsignid.rest.v1.CardReader.getCardReaderList",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		cache.put("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));	
		// Signature-password calls on the trust-center server are tied to
		// LICENCE_GENERATE_CERTIFICATES and pass true, true.
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.changeSignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.resetSignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		cache.put("welroren.secappserver.pki.PKITrustcenterSecAppServer.verifySignaturePassword",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_GENERATE_CERTIFICATES },
						true, true));	
		// These two SignaturePortalSecAppServer workflow calls pass true, true, unlike the
		// signature-portal REST calls that follow.
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL },
						true, true));	
		cache.put("welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow",
				new DataProcessLicence(new LicenceFeature[]{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL },
						true, true));	
		// Statistics, e-mail templates and groups, app update messages and PIN accounts, all tied
		// to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// Password policies, LDAP directories, trust centers, schedules, tasks and server
		// sessions, all tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// Acting as a SAML identity provider needs LICENCE_PROVIDE_IDP_SAML. The
		// LoginConfiguration SAML keys further down need LICENCE_USE_IDP_SAML, a separate feature.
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
		// Acting as an OIDC provider needs LICENCE_PROVIDE_IDP_OIDC. Using an external OIDC
		// provider needs LICENCE_USE_IDP_OIDC.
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
		// Global login through an external identity provider uses the USE_IDP features, matching
		// the identity-provider entries near the end.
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
		// Enrollment, duplicate check, four-eyes, sign-up and contact-directory configuration, all
		// tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// The XS2A two-step calls and CAF token, tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// Single-element arrays with the array overload.
		cache.put("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", 
			new DataProcessLicence(new LicenceFeature[]{LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION}, false, false));
		cache.put("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", 
			new DataProcessLicence(new LicenceFeature[]{LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION}, false, false));
		
		// Unlike the other three-flag entries, which all start with true, these two
		// remote-signature configuration entries pass false, false, false.
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", 
				new DataProcessLicence(
					new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false, false));
		cache.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration", 
				new DataProcessLicence(
					new LicenceFeature[]
					{ LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL}, false, false, false));
		// Signature-portal configuration, patterns, metadata, contexts, templates, portfolios and
		// workflows, all tied to LICENCE_SECSIGNID_SIGNATURE_PORTAL with false, false.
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
		// This SPWorkflowConfig key sits in the rest.v1 package, not signatureportal.v1 like the
		// other SPWorkflowConfig keys, so it has to be looked up with that path.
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
		// The ForWorkflows lookups each have their own key. They need only the portal feature,
		// whatever their non-workflow counterparts require.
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
		// Webhooks and webhook subscriptions, tied to the portal feature.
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
		// One array instance is passed to all four remote-signature entries below. They all refer
		// to the same object.
		LicenceFeature[] spFeatures = {LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER } ;
		// The signature-level keys that follow are not plain class-and-method names. Remote
		// signature levels need the trust-center feature in addition to the portal feature and use
		// the three-flag form.
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
			new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		cache.put("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
				new DataProcessLicence(spFeatures, true, false, false));
		// Local signature levels, timestamps and verification need only the portal feature, with
		// false, false.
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
		// This signature type adds LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER to the portal
		// feature and uses the three-flag form.
		cache.put("welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL, LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER }, true, false, false));
		// Remote signature providers and signature history, tied to
		// LICENCE_SIGN_AT_REMOTE_TRUSTCENTER alone.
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
		// Certificate service managers, tied to LICENCE_USE_CERTIFICATE_SERVICE_MGR.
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
		// Certificate and OCSP registry calls, timestamps, CRLs and algorithm lists, all tied to
		// LICENCE_CERT_OCSP_REGISTRY.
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
		// Signature creation with a selected certificate profile lists the registry feature and
		// the certificate-generation feature.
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
		
		// The ArchiSafeServer requests are the only two-flag entries here that pass true, false
		// rather than true, true or false, false.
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
		// External OIDC and SAML identity providers need the USE_IDP features, not the PROVIDE_IDP
		// ones.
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
		// Mailbox calls, tied to LICENCE_MAILBOX.
		cache.put("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", 
				new DataProcessLicence(LicenceFeature.LICENCE_MAILBOX, false, false));
		cache.put("welroren.secsignid.rest.mailbox.v1.Email.deleteMails", 
			new DataProcessLicence(LicenceFeature.LICENCE_MAILBOX, false, false));
		// External, external-type and generic user groups and group templates, all tied to
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// The v1 ServerConnection key has a feature of its own. The v2 ConnectionTest key just
		// below uses LICENCE_ADMIN_MOBILE_AUTHENTICATION.
		cache.put("welroren.secsignid.rest.v1.ServerConnection", 
			new DataProcessLicence(LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK, false, false));
		
		cache.put("welroren.secsignid.rest.v2.ConnectionTest", 
			new DataProcessLicence(LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION, false, false));
		// Dashboard, theme, text and e-mail customization, tied to
		// LICENCE_ADMIN_MOBILE_AUTHENTICATION.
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
		// Tenant-user management, tied to LICENCE_ADMIN_MOBILE_AUTHENTICATION without the
		// multiple-organizations feature.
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
		// Forms, components, fields, instances and field values, all tied to LICENCE_FORM_EDITOR.
		// Webform templates below use LICENCE_WEBFORM_DESIGNER.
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
		// Timestamp quota calls pass false, false. The reminder job uses the one-argument form.
		cache.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER, false, false));
		cache.put("welroren.secpki.bl.TimestampQuotaBL.remindAboutExpiringTimestampQuotas",
			new DataProcessLicence(LicenceFeature.LICENCE_TIMESTAMP_SERVER));
		// Portfolio archive calls, tied to LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE alone.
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
		// Seal configurations and sign configurations are both tied to LICENCE_SEAL_API.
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
		// Automatic signature positioning, tied to LICENCE_AUTOSIGPOS.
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
		// Signature-portal user images, profiles and searches, tied to the portal feature.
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
		// This directory job is tied to LICENCE_ADMIN with false, false, while the other admin
		// background jobs use the one-argument form.
		cache.put("welroren.mobile.bl.ExtLdapDirBL.checkForDeletedUsers",
				new DataProcessLicence(LicenceFeature.LICENCE_ADMIN, false, false));
		// SMTP signing, signature checking and inbox configuration each use a different feature.
		cache.put("welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSignConfiguration.updateSmtpSignConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_SIGN, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_VERIFY, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.updateSmtpSigcheckConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_MAIL_VERIFY, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX, false, false));
		cache.put("welroren.secsignid.rest.v1.SmtpInboxConfiguration.updateSmtpInboxConfiguration",
				new DataProcessLicence(LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX, false, false));	
		cache.put("welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration",
				new DataProcessLicence(new LicenceFeature[]
					{ LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE }, false, false)); 
		// AI provider, chatbot, classification, prompt, automation history and mail upload calls,
		// all tied to LICENCE_AI_SERVER.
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
		// Placing an ACME order needs LICENCE_PROVIDE_ACME. Renewing the server's own ACME
		// certificate is keyed separately under the admin features.
		cache.put("welroren.acme.AcmeRequest.newOrder",
				new DataProcessLicence(new LicenceFeature[]
					{LicenceFeature.LICENCE_PROVIDE_ACME}, false, false));
		// The three sbd.v1 calls each need a different feature: LICENCE_ADMIN, LICENCE_SIGN and
		// LICENCE_VERIFY.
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
}
