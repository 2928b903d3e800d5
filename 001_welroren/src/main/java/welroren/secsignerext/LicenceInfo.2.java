package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A licence read from a signed file. Fields whose element is absent or whose option is disabled
 * keep their defaults: 0 for counts and null for objects.
 */
public final class LicenceInfo {

  private static final HashMap<String, DataProcessLicence> cache = new HashMap<String, DataProcessLicence>();

  /**
   * Returns the keys of the static cache as a new array. The order follows HashMap iteration and
   * is not stable between calls that change the map.
   */
  public static String[] getOptionNames() {
    return cache.keySet().toArray(new String[0]);
  }

  /**
   * Collects only the options whose licence reports isEnabled(). An empty cache gives an empty
   * array.
   */
  public static String[] getEnabledOptionNames() {
    LinkedList<String> opts = new LinkedList<String>();
    cache.forEach((option, licence) -> {
      if (licence.isEnabled()) {
        opts.add(option);
      }
    });

    return opts.toArray(new String[0]);
  }

  public static String[] getOptionNamesWithPrefix(String prefix) {
    // When isNullOrEmpty holds for the prefix, the REST option prefix is used instead.
    if (StringUtils.isEmpty(prefix)) {
      prefix = "welroren.secsignid.rest.";
    }
    ArrayList<String> result = new ArrayList<>();
    for (String key : cache.keySet()) {
      // The match is case-sensitive and also includes a key equal to the prefix itself.
      if (key.startsWith(prefix)) {
        result.add(key);
      }
    }

    return result.toArray(new String[0]);
  }

  private String customer;

  private Date issuedAt;

  private Date expiryDate;

  private Date validFrom;

  private long maxUserIds;

  private long maxExternalUsers;

  private long maxOrganisations;

  private long archiveLimit;

  private long graceMillis;

  private long batchSize;

  private long maxLocalSignaturesPerYear;

  private long failureCount;

  private long maxLocalAndRemoteSignaturesPerYear;

  private long maxSimpleSignaturesPerYear;

  private long endMillis;

  private long maxRemoteIdentificationsPerYear;

  private long intervalMillis;

  private long maxQualifiedSealIdSignaturesPerYear;

  private long maxQualifiedSignaturesPerYear;

  private long maxQualifiedSealSignaturesPerYear;

  private long maxSimpleRemoteSignaturesPerYear;

  private long durationMillis;

  private long maxQualifiedRemoteSignaturesPerYear;

  private long maxQualifiedRemoteSealSignaturesPerYear;

  private long mailSignLimit;

  private long maxEmailVerificationsPerYear;

  private long attemptCount;

  private long maxSecSignIdLoginsPerYear;

  private long maxPasswordLoginsPerYear;

  private long maxFidoLoginsPerYear;
  
  private long maxTotpLoginsPerYear;

  private long maxMailOtpLoginsPerYear;

  private long maxSmsPerYear;

  private long eidLimit;

  private byte[] versionHash;

  private String licenceHolder;

  private Integer firstCustomerCaId;

  private Integer lastCustomerCaId;
  
  /**
   * Reads a signed licence from licData in a fixed order: signature, signer, embedded XML,
   * options, then limits. Any failure is thrown as ParseException. Option flags set before a later
   * failure stay set, because they live in static LicenceOption state.
   */
  public LicenceInfo(InputStream licData) throws IOException, ParseException {
    SignedData signedData = new SignedData(licData);
    Certificate2 signatoryCert = signedData.getSignerCertificate(0);
    boolean valid;
    try {
      // Only signer index 0 is verified, and its certificate is the one checked for authorization
      // below.
      valid = signedData.verify(0, null, null, false, false, null);
    } catch (FidoProtocolException e) {
      // A FidoProtocolException from verification is reported as a ParseException, so callers only
      // handle one failure type for a rejected licence.
      throw new ParseException("SecPKI licences uses an expired hash algorithm: " + e, 0);
    }

    if (!valid)
      throw new ParseException("The signature of the SecPKI licence file is damaged.", 0);
    // The holder name is taken before the authorization check so that the rejection message can
    // name the signer.
    this.licenceHolder = signatoryCert.getSubject().getName();

    if (!SignerVerifier.isAuthorizedSigner(signatoryCert))
      throw new ParseException("The licence was not signed by an authorized ExampleCorp employee. Signer is " + this.licenceHolder, 0);
    byte[] licenseDocument = signedData.getSignedContent();
    // A null content means the signature carries no embedded licence XML, so there is nothing to
    // parse.
    if (null == licenseDocument)
      throw new ParseException("The licence signature does not contain the licence XML. SecSigner includeTbsData=on required.", 0);

    // The content is parsed as UTF-8, and every later lookup reads a direct child of its root
    // element.
    XmlElement licenseElement = XmlParser.parseUtf8(licenseDocument);

    XmlElement nameElem = licenseElement.getChild("Customer");
    if (null == nameElem)
      throw new ParseException("Customer's name missing in licence file", 0);
    // customer holds the element's content as returned by toXmlFragment.
    this.customer = nameElem.toXmlFragment();

    XmlElement optionsElem = licenseElement.getChild("EnabledOptions");
    if (null == optionsElem)
      throw new ParseException("Enabled options missing licence file", 0);
    XmlElement[] optionsArray = optionsElem.getChildren("Option");
    // Options are switched on in static LicenceOption state, and every block below that tests
    // isEnabled() or enabled reads that state, so this loop must run before them. Flags are only
    // set to true here; nothing in this constructor clears one.
    for (XmlElement optionElem : optionsArray) {
      // The option text is lower-cased before the alias lookup, and every option the lookup yields
      // for that alias is enabled.
      LicenceOption.findByAlias(optionElem.toXmlFragment().toLowerCase())
          .forEach(option -> ((LicenceOption) option).enabled = true);
    }
    
    XmlElement validDaysElem = licenseElement.getChild("ValidDays");
    if (null == validDaysElem)
      throw new ParseException("Number of valid days missing in licence file", 0);
    int validDays;
    try {
      // ValidDays is read as an int, unlike the long limits below. A value beyond the int range is
      // reported as no integer.
      validDays = Integer.parseInt(validDaysElem.toXmlFragment());
    } catch (Exception e) {
      throw new ParseException("Number of valid days '" + validDaysElem.toXmlFragment() + "' is no integer.", 0);
    }

    // validFrom defaults to the signing time of signer 0. A Date element in the content overrides
    // it.
    this.validFrom = signedData.getSigningTime(0);
    XmlElement validFromElem = licenseElement.getChild("Date");
    if (null != validFromElem) {
      String validFromString = validFromElem.toXmlFragment();
      if (null != validFromString) {
        // The pattern is parsed in the default time zone, so the licence starts at local midnight.
        // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
        // instead of failing. Text after the date is ignored. An unparsable date escapes as the
        // ParseException from parse.
        this.validFrom = new SimpleDateFormat("yyyy-MM-dd").parse(validFromString);
      }
    }

    // Zero or a negative ValidDays means no expiry: expiryDate stays null and no date check runs.
    // With ValidDays 30, expiryDate is validFrom plus 30 days, and loading fails if that moment
    // has already passed.
    if (0 < validDays) {
      this.expiryDate = DateUtils.addDays(this.validFrom, validDays);
      if (this.expiryDate.before(new Date())) {
        throw new ParseException("The licence is already expired at " + this.expiryDate, 0);
      }
    }

    XmlElement maxUserIdsElem = licenseElement.getChild("Users");
    if (null == maxUserIdsElem)
      throw new ParseException("Maximum number of allowed userIDs missing in licence file", 0);
    try {
      // Every limit follows the same rule. The element text must parse as a long, and a value
      // beyond the long range is reported as no integer. Only negative values are rejected, so
      // zero passes.
      this.maxUserIds = Long.parseLong(maxUserIdsElem.toXmlFragment());
    } catch (Exception e) {
      throw new ParseException("Maximum number of allowed userIDs '" + maxUserIdsElem.toXmlFragment() + "' is no integer.", 0);
    }
    if (this.maxUserIds < 0L) {
      throw new ParseException("Maximum number of allowed userIDs must be positve, not " + this.maxUserIds, 0);
    }

    if (LicenceOption.LICENCE_SECSIGNID_SIGNATURE_PORTAL.enabled) {
      // When the option is off, this element is not read and maxExternalUsers keeps its default of
      // 0, the same as a licence value of 0. The same holds for every option-gated limit below.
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

    if (LicenceOption.LICENCE_ARCHIVE.isEnabled()) {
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

    // One pair of counts covers all three options. Enabling any of them makes both elements
    // mandatory.
    if (LicenceOption.LICENCE_VERIFY.isEnabled() || LicenceOption.LICENCE_SCANNING.isEnabled()
        || LicenceOption.LICENCE_WORKFLOW.isEnabled()) {
      XmlElement gracePeriodElem = licenseElement.getChild("VerifiedSigsPerYear");
      if (null == gracePeriodElem)
        throw new ParseException("Maximum number of allowed signature verifications per year missing in the licence file", 0);
      try {
        // graceMillis receives the VerifiedSigsPerYear count, not a time span.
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
        // batchSize receives the VerifiedSigPagesPerYear count.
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

    // With signing enabled, all seven creation limits below are mandatory. A single missing or
    // malformed one rejects the whole licence.
    if (LicenceOption.LICENCE_SIGN.isEnabled()) {
      XmlElement signaturesPerYearElem = licenseElement.getChild("CreatedSimpleSigsPerYear");
      if (null == signaturesPerYearElem)
        throw new ParseException("Maximum number of allowed simple signature creations per year missing in the licence file",
            0);
      try {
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

      signaturesPerYearElem = licenseElement.getChild("CreatedAdvancedSigsPerYear");
      if (null == signaturesPerYearElem)
        throw new ParseException("Maximum number of allowed advanced signature creations per year missing in the licence file",
            0);
      try {
        // endMillis receives the CreatedAdvancedSigsPerYear count.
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
        // intervalMillis receives the CreatedAdvancedSealsPerYear count.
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

    // With remote signing enabled, every count in this block is mandatory, except that the
    // identification count may come from either element name.
    if (LicenceOption.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isEnabled()) {
      XmlElement signaturesPerYearElem = licenseElement.getChild("CreatedSimpleRmtSigsPerYear");
      if (null == signaturesPerYearElem)
        throw new ParseException(
            "Maximum number of allowed simple remote signature creations per year missing in the licence file", 0);
      try {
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
        // durationMillis receives the CreatedAdvancedRmtSigsPerYear count.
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
      // The fallback name is only consulted when RemoteIdentificationsPerYear is absent, so the
      // newer name wins when both are present.
      if (signaturesPerYearElem == null)
        signaturesPerYearElem = licenseElement.getChild("IdentificationsPerYear");
      if (null == signaturesPerYearElem)
        throw new ParseException(
            "Maximum number of allowed remote identifications per year missing in the licence file", 0);
      try {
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
        // failureCount receives the CreatedRemoteSigsPerYear count.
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

    // Unlike the other limits, CreatedSigsPerYear is optional. An absent element sets 0, which
    // cannot be told apart from an explicit 0.
    if (LicenceOption.LICENCE_SIGN.isEnabled() || LicenceOption.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isEnabled()) {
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

    if (LicenceOption.LICENCE_MAIL_SIGN.isEnabled()) {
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

    if (LicenceOption.LICENCE_MAIL_VERIFY.isEnabled()) {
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

    if (LicenceOption.LICENCE_AUTHENTICATION.isEnabled()) {
      XmlElement routerLoginElem = licenseElement.getChild("SecRouterCertLoginsPerYear");
      if (null == routerLoginElem)
        throw new ParseException(
            "Maximum number of allowed certificate log-ins at the SecRouter per year missing in the licence file", 0);
      try {
        // attemptCount receives the SecRouterCertLoginsPerYear count.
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

    if (LicenceOption.LICENCE_MOBILE_AUTHENTICATION.isEnabled()) {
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

    // The password log-in limit is mandatory whatever options are enabled.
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

    if (LicenceOption.LICENCE_FIDO.isEnabled()) {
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

    if (LicenceOption.LICENCE_TOTP.isEnabled()) {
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

    if (LicenceOption.LICENCE_MAIL_OTP.isEnabled()) {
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

    if (LicenceOption.LICENCE_SMS_OTP.isEnabled()) {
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

    if (LicenceOption.LICENCE_EID.isEnabled()) {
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

    // Without a SigCreatorProdRequiredStartDate element, issuedAt stays at the epoch (time value
    // 0).
    this.issuedAt = new Date(0L);
    XmlElement oldestElem = licenseElement.getChild("SigCreatorProdRequiredStartDate");
    if (null != oldestElem) {
      // This element is read with getTextContent, while the others are read with toXmlFragment.
      String nowString = oldestElem.getTextContent();
      if (null != nowString) {
        // This uses the same lenient yyyy-MM-dd parsing as validFrom. issuedAt holds this start
        // date.
        this.issuedAt = new SimpleDateFormat("yyyy-MM-dd").parse(nowString);
      }
    }

    // The customer CA ID range is optional, and without it both IDs stay null. Once
    // FirstCustomerCAId is given, LastCustomerCAId is required. Values outside the int range are
    // rejected as no integer.
    XmlElement firstCustomerCaIdElem = licenseElement.getChild("FirstCustomerCAId");
    if (null != firstCustomerCaIdElem) {
      try {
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

    // Version is mandatory, and its text is hex-decoded into versionHash.
    XmlElement versionElem = licenseElement.getChild("Version");
    if (null == versionElem) {
      throw new ParseException("Version hash missing in licence file", 0);
    }
    this.versionHash = HexUtil.decode(versionElem.toXmlFragment());
  }

}
