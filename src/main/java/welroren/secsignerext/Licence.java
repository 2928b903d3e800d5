/*
 * Holds the dates and yearly limits read from a licence and turns them into a readable multi-line
 * report. toString walks the fields in a fixed order and prints each limit either as its number or
 * as "unlimited" when it is zero. It checks the static LicenceFeature flags to decide which limit
 * lines and which option names to include, so the report depends on both this object and that
 * shared feature state. describeOptions is a separate helper that joins feature names into one
 * phrase for messages.
 */
package welroren.secsignerext;
import java.text.DateFormat;
import java.util.Date;

import welroren.secsignerext.LicenceInfo.LicenceFeature;

/**
 * Licence has some limit information. This limit information is extracted from the licence to be used by this software.<br>
 */
public final class Licence
{
  /**
   * Returned by getProductName and printed on the report's first line; if it is null,
   * StringBuilder.append writes the text "null".
   */
  private String productName;
  /**
   * Name of the signer of the licence
   */
  private String licenceHolder;

  /**
   * Printed after "Licence issued". toString formats it with no null check, so it must be set
   * before the report is built.
   */
  private Date validFrom;
  /**
   * Expiry date of the licence, null if the licence never expires.
   */
  private Date expiryDate;
  /**
   * Verified signatures newer than this date must carry the signature creation product name.
   */
  private Date issuedAt;

  /*
   * In this section the limit information is listed: Limits are 0 if no limit is set for the parameter.
   */
  private long archiveLimit;
  /**
   * toString prints this value as the yearly limit on signature verifications, and only when
   * verify, scanning or workflow is licensed.
   */
  private long graceMillis;
  /**
   * toString prints this value as the yearly limit on pages in verified signed documents, under
   * the same three-flag condition as graceMillis.
   */
  private long batchSize;
  private long maxLocalSignaturesPerYear;
  private long maxQualifiedSignaturesPerYear;
  private long maxQualifiedSealSignaturesPerYear;
  /**
   * toString prints this value as the overall yearly limit on remote signature creations, in the
   * remote trust-centre section.
   */
  private long failureCount;
  /**
   * Shown only when the eID feature is licensed, as the yearly limit on eID identifications.
   */
  private long eidLimit;
  private long maxQualifiedSealIdSignaturesPerYear;
  private long maxLocalAndRemoteSignaturesPerYear;
  private long maxSimpleSignaturesPerYear;
  /**
   * toString prints this value as the yearly limit on advanced signature creations, in the local
   * signing section.
   */
  private long endMillis;
  private long maxRemoteIdentificationsPerYear;
  /**
   * toString prints this value as the yearly limit on advanced seal signature creations, in the
   * local signing section.
   */
  private long intervalMillis;
  /**
   * Printed on every report, whatever features are licensed.
   */
  private long maxUserIds;
  private long maxExternalUsers;
  /**
   * Printed on every report, whatever features are licensed.
   */
  private long maxOrganisations;
  private long maxSimpleRemoteSignaturesPerYear;
  /**
   * toString prints this value as the yearly limit on advanced remote signature creations.
   */
  private long durationMillis;
  private long maxQualifiedRemoteSignaturesPerYear;
  private long maxQualifiedRemoteSealSignaturesPerYear;
  private long mailSignLimit;
  private long maxEmailVerificationsPerYear;
  /**
   * toString prints this value as the yearly limit on certificate log-ins, shown only when
   * authentication is licensed.
   */
  private long attemptCount;
  private long maxSecSignIdLoginsPerYear;
  /**
   * One of the few limits printed with no feature guard, so it appears in every report.
   */
  private long maxPasswordLoginsPerYear;
  private long maxFidoLoginsPerYear;
  private long maxTotpLoginsPerYear;
  private long maxMailOtpLoginsPerYear;
  private long maxSmsPerYear;

  /**
   * Shown in hex through HexUtil.toHex on the version-hash line. That line has no feature guard,
   * so it appears in every report.
   */
  private byte[] versionHash;

  public String getProductName()
  {
    return productName;
  }

  /**
   * Joins the names of the given options with " or ", "Unknown" if there are none.
   */
  static String describeOptions(LicenceFeature[] options)
  {
    // The builder starts empty, so its length after the loop tells whether any name was added.
    final StringBuilder stringBuilder = new StringBuilder();
    // Because the null test is part of the loop condition, a null array skips the loop instead of
    // throwing and falls through to the "Unknown" fallback.
    for (int i = 0; options != null && i < options.length; i++)
    {
      // Puts the separator before every name except the first, so {A, B, C} becomes "A or B or C"
      // and a single option gets no separator at all.
      if (i > 0)
      {
        stringBuilder.append(" or ");
      }
      stringBuilder.append(options[i].getName());
    }
    // Catches both a null array and a zero-length array, because neither appends anything in the
    // loop.
    if (stringBuilder.length() < 1)
    {
      stringBuilder.append("Unknown");
    }
    return stringBuilder.toString();
  }

  /**
   * Builds a multi-line report with each line ending in "\r\n". Which limit lines appear depends
   * on the global LicenceFeature flags, not on fields of this instance, so two Licence objects
   * print different sections only if the flags change between calls.
   */
  @Override
  public String toString()
  {
    final StringBuilder stringBuilder = new StringBuilder();
    // Every line of the report ends in CRLF, whatever platform the code runs on.
    stringBuilder.append("SecPKI licenced for ").append(getProductName()).append("\r\n");

    // getDateTimeInstance uses the JVM's default locale and time zone, so the same licence prints
    // different date text on different machines. The one formatter is reused for all three dates.
    final DateFormat df = DateFormat.getDateTimeInstance();
    stringBuilder.append("Licence issued ").append(df.format(validFrom)).append("\r\n");
    // A null expiry date takes the "never expire" wording. Both branches share the line break
    // appended just after the if.
    if (expiryDate == null)
    {
      stringBuilder.append("Licence does never expire.");
    }
    else
    {
      stringBuilder.append("Licence expires ").append(df.format(expiryDate));
    }
    stringBuilder.append("\r\n");

    // Shows the zero-means-unlimited rule used on every limit line: maxUserIds 0 prints "=
    // unlimited" and 500 prints "= 500".
    stringBuilder.append("Maximum allowed number of userIDs = ");
    if (maxUserIds == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxUserIds);
    stringBuilder.append("\r\n");
    // The external-user line appears only when the signature portal feature is licensed, even if
    // maxExternalUsers is non-zero.
    if (LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL.isLicensed())
    {
      stringBuilder.append("Maximum allowed number of external users = ");
      if (maxExternalUsers == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxExternalUsers);
      stringBuilder.append("\r\n");
    }
    stringBuilder.append("Maximum allowed number of organisations = ");
    if (maxOrganisations == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxOrganisations);
    stringBuilder.append("\r\n");

    // The hash archive limit comes from archiveLimit and is printed only while the archive feature
    // is licensed.
    if (LicenceFeature.LICENCE_ARCHIVE.isLicensed())
    {
      stringBuilder.append("Maximum allowed number of signature hashes in the hash archive per year = ");
      if (archiveLimit == 0) stringBuilder.append("unlimited"); else stringBuilder.append(archiveLimit);
      stringBuilder.append("\r\n");
    }

    // Any one of verify, scanning or workflow is enough to show this line.
    if (LicenceFeature.LICENCE_VERIFY.isLicensed() || LicenceFeature.LICENCE_SCANNING.isLicensed() || LicenceFeature.LICENCE_WORKFLOW.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed signature verifications per year = ");
      if (graceMillis == 0) stringBuilder.append("unlimited"); else stringBuilder.append(graceMillis);
      stringBuilder.append("\r\n");
    }

    // Uses the same condition as the block above, so the verification line and the page line
    // always appear together, verifications first.
    if (LicenceFeature.LICENCE_VERIFY.isLicensed() || LicenceFeature.LICENCE_SCANNING.isLicensed() || LicenceFeature.LICENCE_WORKFLOW.isLicensed())
    {
      stringBuilder.append("Maximum allowed number of allowed pages in all verified signed documents per year = ");
      if (batchSize == 0) stringBuilder.append("unlimited"); else stringBuilder.append(batchSize);
      stringBuilder.append("\r\n");
    }

    // Local signing prints seven lines in a fixed order: simple, advanced, advanced seal,
    // qualified seal ID, qualified, qualified seal, and local. The advanced and advanced seal
    // values come from endMillis and intervalMillis.
    if (LicenceFeature.LICENCE_SIGN.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed simple signature creations per year = ");
      if (maxSimpleSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxSimpleSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed advanced signature creations per year = ");
      if (endMillis == 0) stringBuilder.append("unlimited"); else stringBuilder.append(endMillis);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed advanced seal signature creations per year = ");
      if (intervalMillis == 0) stringBuilder.append("unlimited"); else stringBuilder.append(intervalMillis);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed Qualified Seal ID signature creations per year = ");
      if (maxQualifiedSealIdSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxQualifiedSealIdSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed qualified signature creations per year = ");
      if (maxQualifiedSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxQualifiedSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed qualified seal signature creations per year = ");
      if (maxQualifiedSealSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxQualifiedSealSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed local signature creations per year = ");
      if (maxLocalSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxLocalSignaturesPerYear);
      stringBuilder.append("\r\n");
    }

    // Remote trust-centre signing prints six lines in a fixed order. The advanced remote value
    // comes from durationMillis and the overall remote value from failureCount.
    if (LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed simple remote signature creations per year = ");
      if (maxSimpleRemoteSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxSimpleRemoteSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed advanced remote signature creations per year = ");
      if (durationMillis == 0) stringBuilder.append("unlimited"); else stringBuilder.append(durationMillis);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed qualified remote signature creations per year = ");
      if (maxQualifiedRemoteSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxQualifiedRemoteSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed qualified remote seal signature creations per year = ");
      if (maxQualifiedRemoteSealSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxQualifiedRemoteSealSignaturesPerYear);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed remote signature creations per year = ");
      if (failureCount == 0) stringBuilder.append("unlimited"); else stringBuilder.append(failureCount);
      stringBuilder.append("\r\n");
      stringBuilder.append("Maximum number of allowed remote identifications per year = ");
      if (maxRemoteIdentificationsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxRemoteIdentificationsPerYear);
      stringBuilder.append("\r\n");
    }

    // The combined local and remote line needs local signing or remote trust-centre signing.
    // Remote signing through LICENCE_SIGN_AT_REMOTE_SECPKI does not make it appear.
    if (LicenceFeature.LICENCE_SIGN.isLicensed() || LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed local and remote signature creations per year = ");
      if (maxLocalAndRemoteSignaturesPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxLocalAndRemoteSignaturesPerYear);
      stringBuilder.append("\r\n");
    }

    // The e-mail signing limit comes from mailSignLimit and is gated by the mail-sign flag.
    if (LicenceFeature.LICENCE_MAIL_SIGN.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed e-mail signature creations per year = ");
      if (mailSignLimit == 0) stringBuilder.append("unlimited"); else stringBuilder.append(mailSignLimit);
      stringBuilder.append("\r\n");
    }

    // The e-mail verification limit is gated by the mail-verify flag, a separate flag from mail
    // signing.
    if (LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed e-mail signature verifications per year = ");
      if (maxEmailVerificationsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxEmailVerificationsPerYear);
      stringBuilder.append("\r\n");
    }

    // Certificate log-ins are gated by LICENCE_AUTHENTICATION, while the ID log-in line below uses
    // the mobile authentication flag.
    if (LicenceFeature.LICENCE_AUTHENTICATION.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed certificate log-ins at the SecRouter per year = ");
      if (attemptCount == 0) stringBuilder.append("unlimited"); else stringBuilder.append(attemptCount);
      stringBuilder.append("\r\n");
    }

    // Shown only when mobile authentication is licensed.
    if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed SecSign ID log-ins per year = ");
      if (maxSecSignIdLoginsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxSecSignIdLoginsPerYear);
      stringBuilder.append("\r\n");
    }

    // Printed with no feature check, unlike the other log-in methods that follow.
    stringBuilder.append("Maximum number of allowed Password log-ins per year = ");
    if (maxPasswordLoginsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxPasswordLoginsPerYear);
    stringBuilder.append("\r\n");

    // FIDO, TOTP, mail OTP, SMS and eID each print one line, gated only by their own flag.
    if (LicenceFeature.LICENCE_FIDO.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed FIDO log-ins per year = ");
      if (maxFidoLoginsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxFidoLoginsPerYear);
      stringBuilder.append("\r\n");
    }

    if (LicenceFeature.LICENCE_TOTP.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed TOTP log-ins per year = ");
      if (maxTotpLoginsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxTotpLoginsPerYear);
      stringBuilder.append("\r\n");
    }

    if (LicenceFeature.LICENCE_MAIL_OTP.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed Mail OTP log-ins per year = ");
      if (maxMailOtpLoginsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxMailOtpLoginsPerYear);
      stringBuilder.append("\r\n");
    }

    if (LicenceFeature.LICENCE_SMS_OTP.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed SMS per year = ");
      if (maxSmsPerYear == 0) stringBuilder.append("unlimited"); else stringBuilder.append(maxSmsPerYear);
      stringBuilder.append("\r\n");
    }

    if (LicenceFeature.LICENCE_EID.isLicensed())
    {
      stringBuilder.append("Maximum number of allowed eID identifications per year = ");
      if (eidLimit == 0) stringBuilder.append("unlimited"); else stringBuilder.append(eidLimit);
      stringBuilder.append("\r\n");
    }

    // Printed for every licence, between the limit lines and the option list.
    stringBuilder.append("Licenced SecPKI version hash ").append(HexUtil.toHex(versionHash)).append("\r\n");



    // Each licensed option adds its label followed by a space, so the line ends with a space
    // before CRLF. If no flag is set, the line is just this prefix. Labels appear in the order
    // written here, not in the order of the enum.
    stringBuilder.append("Enabled options: ");
    if (LicenceFeature.LICENCE_ARCHIVE.isLicensed()) stringBuilder.append("SecArchive ");
    if (LicenceFeature.LICENCE_SIGN.isLicensed()) stringBuilder.append("Signing ");
    if (LicenceFeature.LICENCE_SIGN_AT_REMOTE_SECPKI.isLicensed()) stringBuilder.append("Signing-Remote-SecPKI ");
    if (LicenceFeature.LICENCE_SIGN_AT_REMOTE_TRUSTCENTER.isLicensed()) stringBuilder.append("Signing-Remote-Trustcenter ");
    if (LicenceFeature.LICENCE_USE_CERTIFICATE_SERVICE_MGR.isLicensed()) stringBuilder.append("Use-Cert-Service-Mgr ");
    if (LicenceFeature.LICENCE_DECRYPT.isLicensed()) stringBuilder.append("Decryption ");
    if (LicenceFeature.LICENCE_VERIFY.isLicensed()) stringBuilder.append("Verification ");
    if (LicenceFeature.LICENCE_VERIFY_TIFF.isLicensed()) stringBuilder.append("TiffSignature-Verification ");
    if (LicenceFeature.LICENCE_VERIFY_CERTIFICATE.isLicensed()) stringBuilder.append("Certificate-Verification ");
    if (LicenceFeature.LICENCE_SCANNING.isLicensed()) stringBuilder.append("Scanning ");
    if (LicenceFeature.LICENCE_MAIL_OTP.isLicensed()) stringBuilder.append("Mail-OTP ");
    if (LicenceFeature.LICENCE_SMS_OTP.isLicensed()) stringBuilder.append("SMS ");
    if (LicenceFeature.LICENCE_TOTP.isLicensed()) stringBuilder.append("TOTP ");
    if (LicenceFeature.LICENCE_FIDO.isLicensed()) stringBuilder.append("FIDO ");
    if (LicenceFeature.LICENCE_PLUGIN_REGISTRATION.isLicensed()) stringBuilder.append("Plugin-Registration ");
    if (LicenceFeature.LICENCE_ATLASSIAN.isLicensed()) stringBuilder.append("Atlassian ");
    if (LicenceFeature.LICENCE_SHIBBOLETH.isLicensed()) stringBuilder.append("Shibboleth ");
    if (LicenceFeature.LICENCE_NEXTCLOUD.isLicensed()) stringBuilder.append("Nextcloud ");
    if (LicenceFeature.LICENCE_TYPO3.isLicensed()) stringBuilder.append("Typo3 ");
    if (LicenceFeature.LICENCE_ADFS.isLicensed()) stringBuilder.append("ADFS ");
    if (LicenceFeature.LICENCE_KEYCLOAK.isLicensed()) stringBuilder.append("Keycloak ");
    if (LicenceFeature.LICENCE_CUSTOM_ADDONS.isLicensed()) stringBuilder.append("Custom-Addons ");
    if (LicenceFeature.LICENCE_MAIL_SIGN.isLicensed()) stringBuilder.append("SecMail-Signing ");
    if (LicenceFeature.LICENCE_MAIL_VERIFY.isLicensed()) stringBuilder.append("SecMail-Verification ");
    if (LicenceFeature.LICENCE_AUTHENTICATION.isLicensed()) stringBuilder.append("SecAuthentication ");
    if (LicenceFeature.LICENCE_ADMIN.isLicensed()) stringBuilder.append("Admin ");
    if (LicenceFeature.LICENCE_ADMIN_MOBILE_AUTHENTICATION.isLicensed()) stringBuilder.append("Admin-Mobile-Authentication ");
    if (LicenceFeature.LICENCE_TIMESTAMP_SERVER.isLicensed()) stringBuilder.append("Timestamp-Server ");
    if (LicenceFeature.LICENCE_ARCHISAFE_INTERFACE.isLicensed()) stringBuilder.append("ArchiSafe-Interface ");
    if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION.isLicensed()) stringBuilder.append("Mobile-Authentication ");
    if (LicenceFeature.LICENCE_PROVIDE_IDP_OIDC.isLicensed()) stringBuilder.append("Provide-IdP-OIDC ");
    if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_OAUTH_SERVER.isLicensed()) stringBuilder.append("Mobile-auth-ext-OAuth ");
    if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_EXT_LDAP_SERVER.isLicensed()) stringBuilder.append("Mobile-auth-ext-LDAP ");
    if (LicenceFeature.LICENCE_PROVIDE_IDP_SAML.isLicensed()) stringBuilder.append("Provide-IdP-SAML ");
    if (LicenceFeature.LICENCE_MOBILE_AUTHENTICATION_WITH_MULTIPLE_ORGS.isLicensed()) stringBuilder.append("Mobile-auth-multiple-Orgs ");
    if (LicenceFeature.LICENCE_PUBLIC_SIGNATURE_VERIFICATION_PAGE.isLicensed()) stringBuilder.append("Public-Signature-Verification ");
    if (LicenceFeature.LICENCE_SECSIGNID_SERVER_LTA_ACCESS.isLicensed()) stringBuilder.append("SecSignID-Dashboard-LTA-Access ");
    if (LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL.isLicensed()) stringBuilder.append("SecSignID-Signature-Portal ");
    if (LicenceFeature.LICENCE_PORTAL_ARCHIVE_SHARE.isLicensed()) stringBuilder.append("SecSignID-Portal ");
    if (LicenceFeature.LICENCE_DISABLE_EVIDENCE_PRESERVATION.isLicensed()) stringBuilder.append("Disable-Evidence-Preservation ");
    if (LicenceFeature.LICENCE_ACCEPT_SIGS_WITH_WRONG_SIG_PROD_NAME_IF_OLD.isLicensed()) stringBuilder.append("Accept-old-wrong-product-name-sigs ");
    if (LicenceFeature.LICENCE_WORKFLOW.isLicensed()) stringBuilder.append("Workflow ");
    if (LicenceFeature.LICENCE_DRV_DB_SCANNING.isLicensed()) stringBuilder.append("DRV-DB-Scanprocess ");
    if (LicenceFeature.LICENCE_CERT_OCSP_REGISTRY.isLicensed()) stringBuilder.append("Cert-OCSP-Registry ");
    if (LicenceFeature.LICENCE_GENERATE_CERTIFICATES.isLicensed()) stringBuilder.append("Certificate-Generation ");
    // This label and the next contain spaces themselves, so splitting the option line on
    // whitespace does not give back one label per option.
    if (LicenceFeature.LICENCE_USE_IDP_SAML.isLicensed()) stringBuilder.append("Use IdP SAML ");
    if (LicenceFeature.LICENCE_USE_IDP_OIDC.isLicensed()) stringBuilder.append("Use IdP OIDC ");
    if (LicenceFeature.LICENCE_PROVIDE_ACME.isLicensed()) stringBuilder.append("Provide-ACME ");
    if (LicenceFeature.LICENCE_MAILBOX.isLicensed()) stringBuilder.append("Mail-Inbox ");
    if (LicenceFeature.LICENCE_SECSIGNID_INSTALLER_CONNECTION_TEST_PINGBACK.isLicensed()) stringBuilder.append("Install-Client-Connection-Test ");
    if (LicenceFeature.LICENCE_FORM_EDITOR.isLicensed()) stringBuilder.append("Form-Editor ");
    if (LicenceFeature.LICENCE_FORM_PLUS.isLicensed()) stringBuilder.append("Form-Plus ");
    if (LicenceFeature.LICENCE_WEBFORM_DESIGNER.isLicensed()) stringBuilder.append("Webform-Designer ");
    if (LicenceFeature.LICENCE_UPLOAD_DOCUMENTS.isLicensed()) stringBuilder.append("Upload-documents ");
    if (LicenceFeature.LICENCE_CONVERT_DOCUMENTS.isLicensed()) stringBuilder.append("Convert-documents ");
    if (LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_ARCHIVE.isLicensed()) stringBuilder.append("Signature-Portal-Archive ");
    if (LicenceFeature.LICENCE_SECSIGNID_SIGNATURE_PORTAL_SECSIGNER.isLicensed()) stringBuilder.append("SecSignID-Signature-Portal-with-SecSigner ");
    if (LicenceFeature.LICENCE_SEAL_API.isLicensed()) stringBuilder.append("Seal-API ");
    if (LicenceFeature.LICENCE_AUTOSIGPOS.isLicensed()) stringBuilder.append("AutoSigPos ");
    if (LicenceFeature.LICENCE_BULK_SIGNATURE.isLicensed()) stringBuilder.append("BulkSignature ");
    if (LicenceFeature.LICENCE_AI_SERVER.isLicensed()) stringBuilder.append("AiServer ");
    if (LicenceFeature.LICENCE_SIG_POS_NAVIGATOR.isLicensed()) stringBuilder.append("SigPosNavigator ");
    if (LicenceFeature.LICENCE_QR_CODE_SIGNATURE.isLicensed()) stringBuilder.append("Qr-Code-Signature ");
    if (LicenceFeature.LICENCE_USER_CONTINGENTS.isLicensed()) stringBuilder.append("UserContingents ");
    if (LicenceFeature.LICENCE_WORKFLOW_MAIL_INBOX.isLicensed()) stringBuilder.append("Workflow-mail-inbox ");
    if (LicenceFeature.LICENCE_EID.isLicensed()) stringBuilder.append("eID ");
    if (LicenceFeature.LICENCE_PAYMENT.isLicensed()) stringBuilder.append("Payment ");
    if (LicenceFeature.LICENCE_PAYMENT_USERCONTINGENTS.isLicensed()) stringBuilder.append("Payment-UserContingents ");
    if (LicenceFeature.LICENCE_PAYMENT_INVOICE.isLicensed()) stringBuilder.append("Payment-Invoice ");
    stringBuilder.append("\r\n");

    // issuedAt is formatted with the same formatter as the other dates and has no null check, so
    // it must also be set for toString to finish.
    stringBuilder.append("Signature creation product name required in verified signature newer than ").append(df.format(issuedAt));
    stringBuilder.append("\r\n");

    // The holder name is written as stored; a null holder prints as "null".
    stringBuilder.append("Licence signed by ");
    stringBuilder.append(licenceHolder);
    stringBuilder.append("\r\n");

    return stringBuilder.toString();
  }
}
