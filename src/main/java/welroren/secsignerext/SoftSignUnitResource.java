/*
 * Serves REST requests on soft sign units, which are stored records of a private key or HSM key
 * reference together with its certificate. GET requests fetch lists, details, file exports, CSV
 * reports and seal lists. POST requests create units or change a unit's PIN, status, attributes or
 * active role, and DELETE requests remove units. Every handler leaves its result in the inherited
 * responseData map, and render() turns that map into the list page or the details page. Creation
 * covers uploaded keys, HSM certificates, server key generation and CSV bulk import, and sends
 * initial-password mails only after all units exist. Listing and reporting share
 * matchesSearchFilters, which parses each certificate to apply the filters the database query
 * cannot.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Handler whose doGet, doPost and doDelete choose an operation from the first path segment and
 * from request parameters. GET and POST authenticate the caller before routing. Most operations
 * then check their own named permission before they touch the database.
 */
public class SoftSignUnitResource extends SmartcardRequestHandler
{
  /*-------------.
  | ::  GET   :: |
  '-------------*/

  @Override
  protected void doGet(RequestContext context,
                     Connection connection) throws SQLException,
                                                   ServiceException,
                                                   WorkflowException
  {
    // Authentication runs before any routing, so an unknown path is reported only for a caller who
    // has already been authenticated.
    authenticateExternalRequest(context, connection);

    // A recognised keyword in the first segment selects a fixed operation, compared
    // case-insensitively. Any other first segment is read as one or more soft sign unit IDs.
    if (hasPathSegments())
    {
      if (getPathSegment(0).equalsIgnoreCase("ActiveSignUnits"))
      {
        // Returns the org's single record of which units hold the signer roles. It needs the
        // complete-list permission.
        responseData = getActiveSignUnits(context, connection);
      }
      else if ("report".equalsIgnoreCase(getPathSegment(0)))
      {
        // Builds a CSV report over all certificate profiles the caller may see. The file goes back
        // under the "file" key.
        responseData = getSoftSignUnitReport(context, connection);
      }
      else if ("AvailableSeals".equalsIgnoreCase(getPathSegment(0)))
      {
        // This route adds its entry to responseData instead of replacing the map. When the org has
        // no seals, responseData is left as it was.
        addAvailableSeals(context, connection);
      }
      else if (getPathSegment(0).equalsIgnoreCase("SecSignId"))
      {
        // The keyword alone searches users. A second segment is the username whose active units
        // are listed, so "SecSignId/x" lists the units of x. Three or more segments are an unknown
        // endpoint.
        final int segCount = getPathSegmentCount();
        if (segCount == 1)
        {
          responseData = searchUsersForCertificates(context, connection);
        }
        else if (segCount == 2)
        {
          responseData = getAvailableSoftSignUnits(getPathSegment(1), context, connection);
        }
        else
        {
          throw unknownEndpoint();
        }
      }
      else
      {
        // The first segment may carry several IDs. All of them feed the ZIP export, but the
        // details view reads only the first one.
        Long[] idList = getIdsFromPath(0).toArray(new Long[0]);
        // The ZIP route needs exactly two segments with "softkeyzip" second. Other second segments
        // such as cert, certchain, softkey or softkeyandpinletter go to getSoftSignUnitDetails.
        if ((getPathSegmentCount() == 2) && getPathSegment(1).equalsIgnoreCase("softkeyzip"))
        {
          responseData = exportSoftKeysZip(idList, context, connection);
        }
        else
        {
          // getSoftSignUnitDetails rejects paths of more than two segments itself, so "5/cert/x"
          // fails there and not here.
          responseData = getSoftSignUnitDetails(idList[0], context, connection);
        }
      }
    }
    else if (null != getSoftkeyDownloadAuthCode())
    {
      // With no path but a download auth code present, a null ID is passed. For a Type22Session,
      // getSoftSignUnitDetails then takes the unit ID from the session's download ticket.
      responseData = getSoftSignUnitDetails(null, context, connection);
    }
    else
    {
      // A bare GET lists units. If the secsignid parameter is set, it lists that user's units
      // instead.
      responseData = getSoftSignUnitList(context, connection);
    }
  }



  /*--------------.
  | ::  POST   :: |
  '--------------*/

  @SuppressWarnings("SpellCheckingInspection")
  @Override
  protected void doPost(RequestContext context,
                      Connection connection) throws SQLException,
                                                    ServiceException,
                                                    WorkflowException
  {
    // Same authentication step as GET, done before any parameter is read.
    authenticateExternalRequest(context, connection);

    if (hasPathSegments())
    {
      // CsrDetails only parses and describes the posted PEM request. Nothing is stored.
      if (getPathSegment(0).equalsIgnoreCase("CsrDetails"))
      {
        responseData = getCsrDetails(getParameter("csr_pem"), connection);
      }
      else
      {
        // Any other segment must parse as a unit ID. The kind of change comes from the "update"
        // parameter inside updateSoftSignUnit.
        Long id = getPathSegmentAsLong(0);
        updateSoftSignUnit(id, context, connection);
      }
    }
    else
    {
      // A POST without a path creates units. The returned map may hold download files, or reject
      // reasons when the CSR was soft-rejected.
      responseData = createSoftSignUnit(context, connection);
    }
  }



  /*-----------------.
  | ::  DELETE   :: |
  '-----------------*/

  // delete soft sign units
  @Override
  protected void doDelete(RequestContext context, Connection connection)
    throws WorkflowException
  {
    // The segment may list several IDs, all of which are deleted in order. A DELETE without a path
    // is an unknown endpoint.
    if (hasPathSegments()) {
      Long[] itemIds = getIdsFromPath(0).toArray(new Long[0]);
      deleteSoftSignUnits(itemIds, context, connection);
    }
    else
    {
      throw unknownEndpoint();
    }
  }



  /**
   * Resolved from the ServiceLocator on every call. The list and report code calls it twice, once
   * to build the query pattern and once to run it.
   */
  @NotNull
  private SoftSignUnitService2 getSoftSignUnitService() throws WorkflowException
  {
    return ServiceLocator.getInstance().getSoftSignUnitService2();
  }



  /**
   * Applies one change chosen by the "update" parameter: pin, status, attributes or activeprofile.
   * Any other value, including a missing one, answers "method not allowed". The general update
   * permission is checked first for all four kinds, and activeprofile needs a second one.
   */
  private void updateSoftSignUnit(Long softkeyId,
                                  RequestContext context,
                                  Connection connection)
    throws WorkflowException, ServiceException, SQLException, ConfigException
  {
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit"))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to create a soft sign unit.", 403);
    }

    // The org ID is read once, before the try. The status history row and the active-unit record
    // are both written under the caller's org.
    final Long orgId = getOrgId();

    try
    {
      final SoftSignUnitDao dao = new SoftSignUnitDao(context, getDatabase());
      final String updType = getParameter("update");

      // PIN change: the stored PKCS#12 is re-encrypted under the new PIN, and the PIN itself is
      // stored protected by the master password when one has been entered.
      if ("pin".equalsIgnoreCase(updType))
      {
        final String unencryptedNewPin = getParameter("pin");

        // Only a missing "pin" parameter is rejected here. An empty string goes on to the
        // re-encryption.
        if (null == unencryptedNewPin)
        {
          throw new WorkflowException("Missing the new encryption password in the request to change a soft key's encryption password.", 400);
        }

        final SoftSignUnit sun = dao.findById(softkeyId, connection);
        // The key is re-encrypted before anything is written. A key that cannot be decrypted, or a
        // key held in an HSM, ends the request with 400 and leaves the row unchanged.
        final byte[][] pkcs12AndPemCertChain = reencryptSoftKey(sun, unencryptedNewPin);

        // The encrypted flag stored below must match how newPassword was produced. Readers such as
        // the PIN letter export use the flag to decide whether to call MasterPassword.decrypt.
        final boolean masterPasswordEntered = MasterPassword.isEntered();
        final String newPassword;

        try
        {
          if (masterPasswordEntered)
          {
            Logger.info("The new encryption password for the soft key will be encrypted with the entered master password.");
            newPassword = MasterPassword.encrypt(unencryptedNewPin);
          }
          else
          {
            Logger.warn("The new encryption password for the soft key will be stored in plain text in the database since no master password has been entered.");
            newPassword = unencryptedNewPin;
          }
        }
        catch (Exception ex)
        {
          throw new WorkflowException("Could not decrypt and re-encrypt a soft key using the given new password: " + ex.getMessage(),  400, ex);
        }

        // Index 0 of the re-encryption result is the new PKCS#12. The certificate at index 1 is
        // not needed for a PIN change.
        sun.setPkcs12(pkcs12AndPemCertChain[0]);
        sun.setPassword(newPassword);
        sun.setEncrypted(masterPasswordEntered);
        // A PIN the user has chosen no longer counts as the initial password.
        sun.setAuthPwdIsInitial(Boolean.FALSE);
        sun.setUnitId(softkeyId);

        // update a signunit in table
        dao.updateUnit(sun, connection);
      }
      else if ("status".equalsIgnoreCase(updType))
      {
        final String statusText = getParameter("status");
        // Only the exact text "1" activates the unit. Any other value, including a missing
        // "status" parameter, deactivates it.
        final boolean activate = Objects.equals("1", statusText);

        final String revReasonText;
        final int revReasonCode;

        if (activate)
        {
          // -1 marks an activation. The unit's stored revocation reason becomes null in that case,
          // and -1 still reaches revokeSoftKeyCertificate as the CRL reason.
          revReasonCode = -1; // no revocation
        }
        else
        {
          revReasonText = getParameter("revocReasonCode");

          // A blank reason defaults to 0, and any other text must parse as an int. So "" gives 0,
          // "4" gives 4, and "x" gives a 400.
          if (StringUtils.isBlank(revReasonText))
          {
            Logger.debug("The revocReasonCode missing in SoftSignUnit revocation request. Will assume \"unspecified\".");
            revReasonCode = 0; // unspecified
          }
          else
          {
            try
            {
              revReasonCode = Integer.parseInt(revReasonText);
            }
            catch (Exception ex)
            {
                throw new WorkflowException("revocReasonCode '" + revReasonText + "' in SoftSignUnit revocation request is no integer: " + ex.getMessage(), 400, ex);
            }
          }
        }

        // description of the status change
        final String statusChangeDesc = getParameter("statusChangeOrderDesc");

        // read status from database
        final SoftSignUnit sun = dao.findById(softkeyId, connection);
        // isActive() may return null. Only an explicit TRUE counts as already active.
        final boolean alreadyActiveState = Boolean.TRUE.equals(sun.isActive());

        // The only no-op is activating a unit that is already active. A deactivation always goes
        // ahead, even on an inactive unit, and then writes another history row and runs the
        // revocation step again.
        if (!(alreadyActiveState && activate))
        {
          sun.setUnitId(softkeyId);
          sun.setActive(activate);
          sun.setRevocReasonTypeId(activate ? null : (long) revReasonCode);
          sun.setStatusChangeDate(new Date()); // set date when status value was changed
          // The whole loaded unit is written back with the new state, the reason (null on
          // activation) and the time of the change.
          dao.updateUnit(sun, connection);

          // create new dataset into DB for historical info
          final SoftSignUnitHistDao daoHist = new SoftSignUnitHistDao(RequestContext.getCurrent(), null);
          final boolean revokeCertIfPossible;

          try
          {
            // The history row stores the unit, org, the caller's user ID, the direction, the
            // reason code and the optional free-text description from statusChangeOrderDesc.
            daoHist.recordEvent(softkeyId, orgId, getUserId().getId(), activate, activate ? null : (long) revReasonCode, statusChangeDesc, connection);
            // Assigned inside the try so that a failed history write ends the request before any
            // revocation reaches a CA.
            revokeCertIfPossible = !activate;
          }
          catch (Exception ex)
          {
            throw new WorkflowException("Could not store the activation or revocation event in the softkey event history: " + ex.getMessage(),  500, ex);
          }

          // Runs only after the unit row and history row are written. What happens depends on the
          // sign mode of the unit's certificate profile, and an activation under sign mode 6
          // throws a ConfigException.
          revokeSoftKeyCertificate(softkeyId, revokeCertIfPossible, revReasonCode, context, connection);
        }
      }
      else if ("attributes".equalsIgnoreCase(updType))
      {
        // sun carries only the unit ID and selects the row to update. newAttributes holds the
        // values from the request.
        final SoftSignUnit sun = new SoftSignUnit();
        sun.setUnitId(softkeyId);

        Logger.debug("Updating the SoftSignUnit with ID " + softkeyId + ".");

        final List<String> nullableFieldList = new LinkedList<>();
        // Missing certowneremail, procedurename or description parameters are recorded as column
        // names. They go to setNullColumns so that the update clears those columns.
        final SoftSignUnit newAttributes = createUnitFromRequest(true, nullableFieldList);

        if (!nullableFieldList.isEmpty())
        {
          newAttributes.setNullColumns(nullableFieldList.toArray(new String[0]));
        }

        long count = dao.update(newAttributes, sun, connection);

        // The update must change exactly one row. Zero rows, for example an unknown ID, gives a
        // 500 with the actual count.
        if (1L != count)
        {
          throw new WorkflowException("The database update of SoftSignUnit " + softkeyId + " has changed " + count + " database rows instead of 1.", 500);
        }
      }
      else if ("activeprofile".equalsIgnoreCase(updType))
      {
        // Choosing the unit for a signer role needs a second permission on top of the general
        // update permission.
        if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit"))
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to set the active soft sign unit.", 403);
        }

        final String activeprofile = getParameter("activeprofile");
        // Exactly one of the six role slots gets the unit ID, picked case-insensitively from
        // activeprofile, and the other five go to setActiveUnits as null. For example,
        // activeprofile=CrlSigner sets only crlUnitId.
        Long tsUnitId = null;
        Long rootUnitId = null;
        Long ocspUnitId = null;
        Long crlUnitId = null;
        Long timestampUnitId = null;
        Long certExportZipUnitId = null;

        if ("TrustedListSigner".equalsIgnoreCase(activeprofile))
        {
          tsUnitId = softkeyId;
        }
        else if ("Root".equalsIgnoreCase(activeprofile))
        {
          rootUnitId = softkeyId;
        }
        else if ("OcspSigner".equalsIgnoreCase(activeprofile))
        {
          ocspUnitId = softkeyId;
        }
        else if ("CrlSigner".equalsIgnoreCase(activeprofile))
        {
          crlUnitId = softkeyId;
        }
        else if ("TimestampSigner".equalsIgnoreCase(activeprofile))
        {
          timestampUnitId = softkeyId;
        }
        else if ("CertExportZipSigner".equalsIgnoreCase(activeprofile))
        {
          certExportZipUnitId = softkeyId;
        }
        else
        {
          // A missing or unknown role name gives a 400 before any database write.
          throw new WorkflowException("The active profile of a soft sign unit shall be updated but the posted activeprofile '" + activeprofile + "' is not valid.", 400);
        }

        // Store the active sign units in the database
        final ActiveSignUnitDao daoActiveSignUnit = new ActiveSignUnitDao(context, getDatabase());
        // Stored per org, using the org ID read at the start of the method.
        daoActiveSignUnit.setActiveUnits(tsUnitId, rootUnitId, ocspUnitId, crlUnitId, timestampUnitId, certExportZipUnitId, orgId, connection);
      }
      else
      {
        // Reached for any "update" value outside the four known kinds, including a missing
        // parameter.
        throw methodNotAllowed();
      }
    }
    catch (ValidationException cp)
    {
        // A ValidationException from the DAO layer becomes a 500 with the original message.
        throw new WorkflowException("Soft sign unit shall be updated but a db error occured: " + cp.getMessage(),  500, cp);
    }
  }


  /**
   * Sets a new passphrase/PIN for decrypting the soft key.
   * @return A byte array containing the 0: PKCS#12 file and 1: the certificate.
   * @throws WorkflowException In case of an error.
   */
  private byte[][] reencryptSoftKey(final SoftSignUnit sun, final String newPassword) throws WorkflowException
  {
    // A key held in an HSM has no PKCS#12 in the row to re-encrypt, so either HSM field being set
    // gives a 400.
    if ((null != sun.getHsmKeyAlias()) || (null != sun.getHsmKeySpec()))
    {
      throw new WorkflowException("HSM key password change not implemented.", 400);
    }

    final byte[] importPkcs12;
    final String unencryptedPassphraseForPkcs12;
    final String encryptedPassphraseForPkcs12;

    // The stored passphrase goes to SoftKeyEncryptor in exactly one of two slots. It is the
    // master-password-encrypted slot when isEncrypted() is true and the plain slot otherwise, and
    // the other slot stays null.
    if (sun.isEncrypted())
    {
      // The stored password is encrypted with the master password
      importPkcs12 = sun.getPkcs12();
      unencryptedPassphraseForPkcs12 = null;
      encryptedPassphraseForPkcs12 = sun.getKeyPassword();
    }
    else
    {
      // Both branches take the same PKCS#12. Only the slot that receives the stored key password
      // differs.
      importPkcs12 = sun.getPkcs12();
      unencryptedPassphraseForPkcs12 = sun.getKeyPassword();
      encryptedPassphraseForPkcs12 = null;
    }

    MasterPassword.isEntered();

    try
    {
      final SoftKeyEncryptor ske =
        new SoftKeyEncryptor(sun.getHsmKeyAlias(), sun.getHsmKeySpec(), importPkcs12, /*importPem*/null, encryptedPassphraseForPkcs12, unencryptedPassphraseForPkcs12, /* newEncryptedPin */ null, /* generateDummyPinIfNull */ true);
      // encryptWithPassword returns the PKCS#12 protected under newPassword together with the
      // certificate. The PIN change and the ZIP export both rely on this two-element layout.
      return ske.encryptWithPassword(newPassword, true);
    }
    catch (Exception ex)
    {
      // Any failure to decrypt or re-encrypt becomes a 400 carrying the cause's message.
      throw new WorkflowException("Could not decrypt and re-encrypt a soft key using the given new password: " + ex.getMessage(),  400, ex);
    }
  }



  /*---------------.
  | ::  POST    :: |
  '---------------*/

  @SuppressWarnings({"SpellCheckingInspection", "CallToSuspiciousStringMethod"})
  private Map<String, Object> createSoftSignUnit(final RequestContext context,
                                                 final Connection connection)
    throws WorkflowException
  {
    // postedCsr stays null when no csr_pem is posted. Later it selects CSR issuance over server
    // key generation, and the soft-reject handler fills it from the exception when it is still
    // null.
    byte[] postedCsr;

    try
    {
      final String postedCsrInPemForm = getParameter("csr_pem");
      // A csr_pem that decodes to nothing is an error, but a missing csr_pem is not. Without it
      // the key is uploaded, referenced in an HSM or generated on the server.
      final byte[] uploadedCsr = (postedCsrInPemForm == null) ? null : PemCodec.decodePem(postedCsrInPemForm.getBytes(StandardCharsets.UTF_8));

      if (null != postedCsrInPemForm)
      {
        if (null == uploadedCsr)
        {
          throw new WorkflowException("Could not decode the PEM encoded submitted certification request.", 400);
        }
      }

      postedCsr = uploadedCsr;
    }
    catch (Exception ex)
    {
      // The WorkflowException thrown just above is caught here too and wrapped again, still as a
      // 400.
      throw new WorkflowException("Could not decode the PEM encoded submitted certification request " + ex.getMessage(), 400, ex);
    }

    // Boolean.parseBoolean reads a missing or non-"true" value as false. Submitting for
    // authorization and overriding remarks must both be requested explicitly.
    final boolean submitReqForAuth = Boolean.parseBoolean(getParameter("submit_req_for_authorization"));
    final boolean overrideRemarks = Boolean.parseBoolean(getParameter("override_remarks"));
    final String submitterEmail = getParameter("submitter_email_addr");
    final String procedureNameStr = getParameter("procedure_name");
    Date validFrom;

    try
    {
      // The optional start of validity is passed to certificate creation and, after a soft reject,
      // stored with the queued CSR.
      validFrom = LoginStepBase.parseDate(getParameter("valid_not_before"));
    }
    catch (ParseException ex)
    {
      throw new WorkflowException("Could not decode the submitted valid-not-before date: " + ex.getMessage(), 400, ex);
    }

    // These locals sit outside the try because the soft-reject handler reads them. certProfId is
    // set only on the single-unit path, and the handler needs it to queue a CSR.
    Long certProfId = null;
    Long profOrgId = null;
    Map<String, Object> resultMap = new HashMap<String, Object>();
    CertProfile profile = null;
    int authorizedCount = 0;
    // Initial-password mails are collected here and sent only after every unit has been created.
    // The reject handler clears the list so that a rejected request sends no mail.
    LinkedList<InitialPasswordMail> createdMails = new LinkedList<>();

    try
    {
      // One SoftkeyService instance generates passwords, certificates and units on both the CSV
      // path and the single-unit path.
      final SoftkeyService emailValidator = ServiceLocator.getInstance().resolve(SoftkeyService.class);
      CertificateResult certificateResult = null;
      String extCustomerId = null;

      // Both addresses are checked before anything is created. A comma raises a soft reject unless
      // override_remarks is true, and the handler below turns that reject into reason entries.
      validateEmailAddress(submitterEmail, postedCsr, overrideRemarks);

      String certOwnerEmail = getParameter("subject_email_addr");
      validateEmailAddress(certOwnerEmail, postedCsr, overrideRemarks);

      final HttpRequest3 request = getRequest();

      // When several uploads are present, the CSV file wins, then the PKCS#12 upload, then the HSM
      // certificate. With none of them the key is generated on the server or taken from the CSR.
      final UploadedFile uploadedSoftKey = request.getUploadedFile("softkey");
      final UploadedFile externSealFile = request.getUploadedFile("hsm_cert");
      final UploadedFile csvFile = request.getUploadedFile("csv_file");

      // Bulk path: each CSV row gets a server-generated key, a certificate and a unit under the
      // profile named in that row.
      if (null != csvFile)
      {
        if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList"))
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create a certificate and a soft sign unit for the uploaded csv user data.", 403);
        }

        // The upload is read as ISO-8859-1. Each row maps a header name to its values, and
        // takeSingleCsvValue insists on one value per field.
        final CsvFile expertedCsvFile = CsvParser.parse(new ByteArrayInputStream(csvFile.getContent()), StandardCharsets.ISO_8859_1);
        final List<String> columnNameList = Arrays.asList(expertedCsvFile.getHeaders());
        Logger.debug("Processing a user list in csv format to create a private key and a certificate for each user. The csv field names are: " + columnNameList);

        final List<Map<String, String[]>> dataList = expertedCsvFile.getRows();
        int lineNumber = 0;

        for (Map<String, String[]> dataRow: dataList)
        {
          // The counter starts at 1 for the first data row and is used only in the log line.
          lineNumber++;
          Logger.debug("Importing the user from line " + lineNumber + " of the csv file.");

          final String[] cvsUserEmailArray = dataRow.get("subject_email_addr");
          final String cvsUserEmail = takeSingleCsvValue(cvsUserEmailArray, "subject_email_addr");

          // Rows without subject_email_addr are skipped silently. They do not fail the import.
          if (null == cvsUserEmail)
          {
            Logger.debug("Skipping a line of the csv file since it does not contain an entry in the subject_email_addr column.");
            continue;
          }

          // get given certificate profile name for csv data
          final String[] cvsProfileNameArray = dataRow.get("cert_profile");
          final String csvCertProfileNameStr = takeSingleCsvValue(cvsProfileNameArray, "cert_profile");

          // A row with an e-mail but no cert_profile ends the whole import with a 400. Units
          // created for earlier rows are not undone here.
          if (null == csvCertProfileNameStr)
          {
            throw new WorkflowException("The cert_profile field in the line of subject_email_addr='" + cvsUserEmail + "' in the uploaded csv file could is missing.", 400);
          }

          // CSV users never bring a CSR, so every key is generated on the server. Subject fields
          // the file does not provide stay null.
          postedCsr = null;
          final String csvSerNum = null;
          final String[] csvGivenNameArray = dataRow.get("subject_given_name");
          final String csvGivenName = takeSingleCsvValue(csvGivenNameArray, "subject_given_name");
          final String[] csvSurnameArray = dataRow.get("subject_surname");
          final String csvSurname = takeSingleCsvValue(csvSurnameArray, "subject_surname");
          // The common name is the given name, a space and the surname.
          final String csvCommonName = csvGivenName + " " + csvSurname;
          final String csvTitle = null;

          final String[] csvOrgArray = dataRow.get("subject_org");
          final String certOrg = takeSingleCsvValue(csvOrgArray, "subject_org");

          final String csvOrgUnit = null;
          final String csvCountry = null;
          final String csvState = null;
          final String csvLocality = null;
          final String csvPostCode = null;
          final String csvStreetAddr = null;
          final String csvUpn = null;
          final String csvRestriction = null;
          final List<String> externAccounts = new ArrayList<String>();
          final String[] externGuidArray = dataRow.get("extern_guid");
          final String externGuid = takeSingleCsvValue(externGuidArray, "extern_guid");

          // extern_guid may hold several accounts separated by ';'. For example, "a;b" adds the
          // two accounts "a" and "b".
          if (null != externGuid)
          {
            final String externGuidArray2[] = externGuid.split(";");
            for(String item : externGuidArray2)
            {
              externAccounts.add(item);
            }
          }

          final String csvDnsName = null;
          final byte[][] pkcs12AndPemCsr = null;
          final byte[] rootPkcs12 = null;
          final String rootPwd = null;
          final String crlDistPoint = null;
          final String ocspServerUrl = null;

          Logger.debug("Creating a certificate and private key for '" + csvCommonName + "' of '" + certOrg + "', e-mail = '" + cvsUserEmail + "', external accounts = " + externAccounts + ", using the certificate profile '" + csvCertProfileNameStr + "'.");

          // subject_org is mandatory. The row is rejected only after the e-mail and profile checks
          // above.
          if (StringUtils.isBlank(certOrg))
          {
            throw new WorkflowException("The subject_org field in the uploaed csv file could is missing. This field is mandatory since it will be regarded as the certificate profile name.", 400);
          }

          // find the certificate profile with the given name
          CertProfile filterCertProfile = new CertProfile();
          // The profile is looked up by the name in the row's cert_profile column, within the
          // caller's org.
          filterCertProfile.setName(csvCertProfileNameStr);
          List<CertProfile> profileList;

          try
          {
            final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
            profileList = certProfileService.findCertProfiles(filterCertProfile, getOrgId());
          }
          catch (Exception ex)
          {
            throw new MailException("CertProfile with name " + certOrg + " specified in the subject_org field in the uploaed csv file could not be found. Hence, no certificate can be created with it.", 14, ex);
          }

          // Verify that found profile list contains only one entry.
          int profileCount = profileList.size();

          // The name must match exactly one profile. Zero or several matches end the import.
          if (1 != profileCount)
          {
            throw new MailException("CertProfile with name " + certOrg + " specified in the subject_org field in the uploaed csv file found " + profileCount + " times instead of once. Hence, no certificate can be created with it.", 14);
          }

          profile = profileList.get(0);

          // CSV import depends on generated passwords, so the profile must have random passwords
          // switched on.
          if (!profile.isRandomPassword())
          {
            throw new MailException("CertProfile with name " + certOrg + " specified in the subject_org field in the uploaded csv file needs to be changed: The generation of a random password needs to be switched on.", 14);
          }

          // The PKCS#12 password and the initial secret are generated independently, so each user
          // gets two different values.
          final String pkcs12Password = emailValidator.generateInitPassword(3, getOrgId(), connection);

          final String confirmIdentified = getParameter("confirm_csv_users_identified_by_me");
          Logger.trace("Request parameter confirm_csv_users_identified_by_me=" + confirmIdentified);
          // The confirmation is one request parameter and applies to every row. When set, the
          // caller is recorded as the one who identified each subject.
          final boolean confirmCertById = Boolean.parseBoolean(confirmIdentified);

          final Long identifiedById;

          if (confirmCertById)
          {
            identifiedById = getUserId().getId();
          }
          else
          {
            identifiedById = null;
          }

          // A profile that requires identification rejects the row unless the caller confirmed it
          // for the whole upload.
          if (Boolean.TRUE.equals(profile.getConfirmIdentified()) && ! confirmCertById)
          {
            throw new MailException("CertProfile with ID " + certProfId + " referenced in the imported csv file requires a confirmation that the certificate subject has been identified.", 403);
          }

          final String initSecret = emailValidator.generateInitPassword(3, getOrgId(), connection);
          // Any valid_not_before from the request is dropped for CSV-created certificates.
          validFrom = null;

          final CertificateResult csvCertificateResult =
            emailValidator.createCertificate(profile.getId().longValue(), csvSerNum, postedCsr, false,
                                             csvCommonName, csvGivenName, csvSurname, csvTitle, certOrg, csvOrgUnit,
                                             cvsUserEmail, csvCountry, csvState, csvLocality, csvPostCode, csvStreetAddr,
                                             csvUpn, (csvDnsName == null) ? null : new String[] {csvDnsName}, pkcs12AndPemCsr, validFrom,
                                             StringUtils.isBlank(ocspServerUrl) ? null : ocspServerUrl,
                                             StringUtils.isBlank(crlDistPoint) ? null : crlDistPoint,
                                             csvRestriction, pkcs12Password, rootPkcs12, rootPwd, false,
                                             getOrgId(), connection);

          final byte[] csvPkcs12 = csvCertificateResult.getPkcs12();
          final byte[] csvCert = csvCertificateResult.getCertificate();

          // use given cert profile to get set cert profile parameters
          final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
          // getCertificateCreationFlags returns two flags read from the profile: index 0 decides
          // whether a mail is sent, and index 1 whether a SecSignID is created.
          boolean[] certProfileParams = certProfileService.getCertificateCreationFlags(profile, csvPkcs12, csvCertificateResult);

          boolean sendMail = certProfileParams[0];
          boolean createNewSecSignID = certProfileParams[1];

          final Long certProfOrgId = getOrgId();

          // The unit is stored with key location 2 and no explicit owner ID. The holder is
          // identified by the row's e-mail address.
          Pair<SoftSignUnit, InitialPasswordMail> pair = emailValidator.createSoftSignUnit(profile.getId(), profile.getOrgId(), csvPkcs12, initSecret,
                                                                                           pkcs12Password, null, csvCert,
                                                                                           certProfOrgId, null, sendMail,
                                                                                           null, 2, null,
                                                                                           null, externAccounts, extCustomerId,
                                                                                           cvsUserEmail, submitterEmail, null,
                                                                                           null, identifiedById, procedureNameStr,
                                                                                           connection);

          SoftSignUnit softKey = pair.getFirst();
          final InitialPasswordMail initPwdMail = pair.getSecond();

          // A mail is returned only when the service prepared one. It is queued and sent after all
          // rows succeed.
          if (null != initPwdMail)
          {
            createdMails.add(initPwdMail);
          }

          if (createNewSecSignID)
          {
            // Created after the unit so that the audit entry can name the new unit's ID.
            createSecSignIdForUnit(cvsUserEmail, softKey, connection);
          }
        }
      }
      else
      {
        Long identifiedById = null;
        final String certProfIdStr = getParameter("cert_profile");

        // A blank cert_profile is allowed here. Only the generation branch below requires a
        // profile.
        if (!StringUtils.isBlank(certProfIdStr))
        {
          try
          {
            // Long.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8.
            certProfId = Long.decode(certProfIdStr);
          }
          catch (Exception ex)
          {
              throw new WorkflowException("cert_profile '" + certProfIdStr + "' in create-soft-sign-unit request is no integer: " + ex.getMessage(), 400, ex);
          }

          try
          {
            final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
            profile = certProfileService.getCertProfile(certProfId, getOrgId());
            profOrgId = profile.getOrgId();
          }
          catch (Exception ex)
          {
            // A MailException with code 14 is mapped to a 400 by the handler at the end of the
            // method.
            throw new MailException("CertProfile with ID " + certProfId + " specified in the create-soft-key request could not be found. Hence, no certificate can be created with it.", 14, ex);
          }
        }

        String initPwd = null;
        String initPin = null;
        Long certOwnerId = null;
        final List<String> externAccounts = new ArrayList<>();
        byte[] pkcs12file;
        String pkcs12password;
        String initText;
        String hsmKeyAlias;
        Long hsmKeySpec;
        byte[] hsmCert;
        int keyLocation;

        // Uploaded PKCS#12: the content is taken before the permission check, but nothing is
        // stored unless the check passes.
        if (null != uploadedSoftKey)
        {
          pkcs12file = uploadedSoftKey.getContent();

          if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit"))
          {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to upload a soft key.", 403);
          }

          // The upload's own password must be given. It is used below to read the certificate from
          // the PKCS#12.
          pkcs12password = getParameter("pin");
          if (pkcs12password == null || pkcs12password.isEmpty())
          {
            throw new WorkflowException("No password/PIN for the uploaded softkey specified.", 400);
          }

          initText = null;
          hsmKeyAlias = null;
          hsmKeySpec = null;
          postedCsr = null;
          hsmCert = null;
          // Uploaded keys and HSM certificates are both stored with key location 1. A posted CSR
          // is ignored on these paths.
          keyLocation = 1;
        }
        else if (null != externSealFile)
        {
          // HSM path: only the certificate is uploaded, and the private key is referenced by alias
          // and/or key spec.
          hsmCert = externSealFile.getContent();

          if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit"))
          {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to upload a HSM certificate.", 403);
          }

          hsmKeyAlias = getParameter("hsm_key_alias");
          final String hsmKeySpecStr = getParameter("hsm_key_spec");

          if (StringUtils.isBlank(hsmKeySpecStr))
          {
            hsmKeySpec = null;
          }
          else
          {
            try
            {
              // hsm_key_spec must be a decimal long, so "12" works and "0x0C" does not.
              hsmKeySpec = Long.valueOf(hsmKeySpecStr);
            }
            catch (Exception ex)
            {
              throw new WorkflowException("hsm_key_spec '" + hsmKeySpecStr + "' in SoftSignUnit creation request is no integer: " + ex.getMessage(), 400, ex);
            }
          }

          // At least one of alias or spec must identify the HSM key. The other may stay empty.
          if (StringUtils.isBlank(hsmKeyAlias) && (null == hsmKeySpec))
          {
            throw new WorkflowException("Neither HSM key alias nor HSM key spec for the uploaded certificate specified.", 400);
          }

          initText = null;
          postedCsr = null;
          pkcs12file = null;
          pkcs12password = null;
          keyLocation = 1;
        }
        else
        {
          // Generation path: a certificate is issued either for the posted CSR or for a key
          // generated on the server.
          pkcs12file = null;
          hsmCert = null;
          hsmKeyAlias = null;
          hsmKeySpec = null;

          // A SystemUser session skips the permission check.
          if ((session instanceof SystemUser) || hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit"))
          {
            if (null == profile)
            {
              // Generation needs a profile, but certProfId stays null when cert_profile was blank.
              throw new WorkflowException("cert_profile missing in create-soft-sign-unit request.", 400);
            }

            final String generatedforSpecUserStr = getParameter("confirmuseridentifiedbyme");
            Logger.trace("Request parameter confirmuseridentifiedbyme=" + generatedforSpecUserStr);
            final boolean generatedforSpecUser = Boolean.parseBoolean(generatedforSpecUserStr);

            // The caller is recorded as the identifier only when the confirmation flag is true.
            identifiedById = generatedforSpecUser ? getUserId().getId() : null;

            if (Boolean.TRUE.equals(profile.getConfirmIdentified()) && ! generatedforSpecUser)
            {
              throw new MailException("CertProfile with ID " + certProfId + " requires a confirmation that the certificate subject has been identified.", 403);
            }

            final String forSmartCardStr = getParameter("cert_is_for_smartcard");
            Logger.trace("Request parameter cert_is_for_smartcard=" + forSmartCardStr);
            final boolean forSmartCard = Boolean.parseBoolean(forSmartCardStr);

            // The smartcard flag picks which profile permission applies. A profile that allows
            // only softkeys rejects smartcard requests, and the reverse is also true.
            if (forSmartCard && ! profile.isSmartcardAllowed())
            {
              throw new MailException("CertProfile with ID " + certProfId + " does not allow to create certificates for private keys on a smartcard.", 403);
            }

            if ((! forSmartCard) && ! profile.isSoftkeyAllowed())
            {
              throw new MailException("CertProfile with ID " + certProfId + " does not allow to create certificates for softkeys.", 403);
            }

            final String softkeyOwnerUserName = getParameter("softkeyownerusername");
            final List<String> dnsNames = new ArrayList<String>();
            final String cnStr;
            final String givenNameStr;
            final String surnameStr;
            final String titleStr;
            final String orgNameStr;
            final String orgUnitStr;
            final String countryStr;
            final String stateOrProvinceStr;
            final String cityOrLocalityStr;
            final String postCodeStr;
            final String streetAddrStr;
            final String upnStr;

            // The subject comes either from request parameters or from an LDAP directory, chosen
            // by whether softkeyownerusername is present.
            if (null == softkeyOwnerUserName) /*----------- Fill in the subject data manually -----------*/
            {
              cnStr = getParameter("subject_cn");
              givenNameStr = getParameter("subject_given_name");
              surnameStr = getParameter("subject_surname");
              titleStr = getParameter("subject_title");
              orgNameStr = getParameter("subject_org");
              orgUnitStr = getParameter("subject_org_unit");
              countryStr = getParameter("subject_country");
              stateOrProvinceStr = getParameter("subject_state_province");
              cityOrLocalityStr = getParameter("subject_locality");
              postCodeStr = getParameter("subject_postal_code");
              streetAddrStr = getParameter("subject_street_addr");
              upnStr = getParameter("subject_upn");

              // DNS names are read as subject_dns_name0, subject_dns_name1 and so on, and reading
              // stops at the first missing index. If only names 0 and 2 are sent, only name 0 is
              // used.
              for (int i=0; ; i++)
              {
                final String dnsName = getParameter("subject_dns_name" + i);

                if (null == dnsName)
                {
                  break;
                }

                dnsNames.add(dnsName);
              }
            }
            else   /*----------- Take the subject data from the LDAP server -----------*/
            {
              // LDAP path: the owner's SecSignID is found or created, and its user ID becomes the
              // certificate owner. The certificate e-mail is replaced by the directory's address.
              final Pair<IdProfile, Long> idProf_UserId = lookUpLdapIdProfile(softkeyOwnerUserName, context, connection);
              final IdProfile idProfile = idProf_UserId.getFirst();
              certOwnerId = idProf_UserId.getSecond();

              titleStr = idProfile.getTitle();
              givenNameStr = idProfile.getFirstName();
              surnameStr = idProfile.getLastName();
              certOwnerEmail = idProfile.getEmailAddress();
              orgNameStr = idProfile.getCompanyName();
              orgUnitStr = idProfile.getDepartment();
              streetAddrStr = idProfile.getAddress1();
              postCodeStr = idProfile.getZipCode();
              cityOrLocalityStr = idProfile.getCity();
              stateOrProvinceStr = idProfile.getState();
              countryStr = idProfile.getCountry();
              upnStr = idProfile.getUserPrincipalName();

              // Without any given name or surname in the directory, the username itself becomes
              // the common name.
              if (StringUtils.isBlank(givenNameStr) && StringUtils.isBlank(surnameStr))
              {
                cnStr = softkeyOwnerUserName;
              }
              else
              {
                cnStr = givenNameStr + " " + surnameStr;
              }
            }

            // The key location comes from the profile's password send mode. It decides, among
            // other things, whether the generated PKCS#12 is returned in this response.
            keyLocation = profile.getPasswordSendModeId().intValue();
            // Prepares the initial password, PIN and secret for the owner's address. initText
            // becomes the secret stored with the unit.
            final InitPasswordInfo ipwdInfo = ServiceLocator.getInstance().getCertProfileService().prepareInitPasswordInfo(keyLocation, getUserId().getId(), certOwnerEmail, getOrgId());
            initPwd = ipwdInfo.getInitialPassword();
            initPin = ipwdInfo.getInitialPin();
            initText = ipwdInfo.getInitialSecret();

            // A random-password profile ignores any posted "pin". Otherwise the posted value
            // protects the generated PKCS#12.
            if (profile.isRandomPassword())
            {
              pkcs12password = emailValidator.generateInitPassword(3, getOrgId(), connection);
            }
            else
            {
              pkcs12password = getParameter("pin");
            }

            // CSR rules checked against the profile's CSR mode: mode 1 refuses an uploaded CSR,
            // and mode 3 demands one. A CSR must come without a PIN, and server generation must
            // have one.
            if (null != postedCsr)
            {
              if (profile.getCsrMode().intValue() == 1)
              {
                throw new WorkflowException("This certificate profile does not allow to upload a CSR.", 400);
              }
              else if ((pkcs12password != null) && ! pkcs12password.isEmpty())
              {
                throw new WorkflowException("A password/PIN for the softkey cannot be specified if a CSR has been uploaded, since you already have the private key then.", 400);
              }
            }
            else
            {
              // No CSR has been uploaded --> key generation on the server
              if (profile.getCsrMode().intValue() == 3)
              {
                throw new WorkflowException("This certificate profile requires to upload a CSR.", 400);
              }
              else if ((pkcs12password == null) || pkcs12password.isEmpty())
              {
                throw new WorkflowException("No password/PIN for softkey specified.", 400);
              }
            }

            if ((session instanceof SystemUser) || hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit"))
            {
              // A request that falls short of the profile's limits may be pushed through only with
              // the extra "low-CSR-limits" permission.
              final boolean overrideCsrLimits = Boolean.parseBoolean(getParameter("grant_auth_for_low_cert_profile_limits"));

              if (overrideCsrLimits)
              {
                if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits"))
                {
                  throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create a certificate for a request that does not fulfill the standard requirements of the certificate profile.", 403);
                }
              }

              final String serNum = getParameter("sernum");
              final String restriction = getParameter("restriction");
              extCustomerId = getParameter("subject_ext_customer_id");
              final byte[][] pkcs12AndPemCsr = null;

              // External accounts use the same numbering scheme as DNS names: ext_account_name0, 1
              // and so on, up to the first gap.
              for (int i=0; ; i++)
              {
                final String extAccountName = getParameter("ext_account_name" + i);

                if (null == extAccountName)
                {
                  break;
                }

                externAccounts.add(extAccountName);
              }

              // An optional root PKCS#12 and its password are passed on to certificate creation.
              final UploadedFile rootFile = request.getUploadedFile("root_softkeypkcs12");
              byte[] rootPkcs12 = (rootFile == null) ? null : rootFile.getContent();
              final String rootPwd = getParameter("root_pwd");
              final String crlDistPoint = getParameter("crl_dist_point");
              final String ocspServerUrl = getParameter("ocsp_url");
              final boolean fromCaUploadFormDialog = false;

              // certProfId is non-null here because a profile could only be loaded after it was
              // parsed.
              certificateResult = emailValidator.createCertificate(certProfId.longValue(), serNum, postedCsr, fromCaUploadFormDialog,
                                                                   cnStr, givenNameStr, surnameStr, titleStr, orgNameStr, orgUnitStr,
                                                                   certOwnerEmail, countryStr, stateOrProvinceStr, cityOrLocalityStr,
                                                                   postCodeStr, streetAddrStr, upnStr, dnsNames.toArray(new String[0]),
                                                                   pkcs12AndPemCsr, validFrom,
                                                                   StringUtils.isBlank(ocspServerUrl) ? null : ocspServerUrl,
                                                                   StringUtils.isBlank(crlDistPoint) ? null : crlDistPoint,
                                                                   restriction, pkcs12password, rootPkcs12, rootPwd, overrideCsrLimits,
                                                                   getOrgId(), connection);
            }
            else
            {
              throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create a certificate and a soft sign unit.", 403);
            }
          }
          else
          {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create a soft sign unit.", 403);
          }
        }

        byte[] certificate = null;
        Certificate2 x509Cert;

        // Without a CSR or an HSM certificate there is a keystore, either uploaded or generated.
        // The certificate is then read from that keystore instead of being issued on its own.
        if ((null == postedCsr) && (null == hsmCert))
        {
          final boolean hasKeyStore = null != pkcs12file;
          final String keyStorePassword;

          if (hasKeyStore)
          {
            keyStorePassword = pkcs12password;
          }
          else
          {
            // The PKCS#12 file has been generated on the server.
            Objects.requireNonNull(certificateResult, "The generated key has disappeared. Cannot download it.");
            pkcs12file = certificateResult.getPkcs12();
            keyStorePassword = certificateResult.getPassword();
          }

          // The PKCS#12 is opened with its password, and the first certificate found is used as
          // the unit's certificate.
          final Certificate2[] pkcs12CertArray = new CertRequestData(new ByteArrayInputStream(pkcs12file), keyStorePassword).getCertificates();

          if ((null == pkcs12CertArray) || pkcs12CertArray.length < 1)
          {
            throw new ServiceException("Could not find any X.509 certificate in the generated or uploaded PKCS#12 file.");
          }

          // Take the first certificate of the PKCS#12 file.
          x509Cert = pkcs12CertArray[0];

          // The generated PKCS#12 is returned only when the profile is present, does not mail a
          // download link, and the key location is not 2. An uploaded keystore is never echoed
          // back.
          if (!hasKeyStore && (profile != null) && !profile.isSendDownloadLink() && (keyLocation != 2))
          {
            resultMap.put("p12filename", x509Cert.getFileBaseName() + ".p12");
            resultMap.put("p12file", pkcs12file);
            // a browser's form gets the key file as its answer
            if (isHtmlRequest())
            {
              resultMap.put("file", new UploadedFile(pkcs12file, x509Cert.getFileBaseName() + ".p12"));
            }
          }
        }
        else
        {
          // The issued certificate for a CSR, or the uploaded certificate on the HSM path. On the
          // keystore path, certificate stays null.
          certificate = (null != postedCsr) ? certificateResult.getCertificate() : hsmCert;

          try
          {
            x509Cert = new Certificate2(certificate);
          }
          catch (Exception ex)
          {
            throw new ServiceException("Cannot parse the just created or uploaded certificate: " + ex.getMessage(), ex);
          }
        }

        final Long certProfOrgId = getOrgId();
        final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
        // Flag layout as on the CSV path: index 0 sends a mail, index 1 creates a SecSignID.
        final boolean[] options = certProfileService.getCertificateCreationFlags(profile, pkcs12file, certificateResult);
        final boolean sendMail = options[0];
        final boolean createSecSignID = options[1];

        if (null == certOwnerId)
        {
          // Without an owner from LDAP, the caller becomes the owner unless a mail is sent. In
          // that case the owner stays unset.
          certOwnerId = sendMail ? null : getUserId().getId();
        }

        final String insertIntoDbStr = getParameter("insert_softsignunit_into_database");
        Logger.trace("Request parameter insert_softsignunit_into_database=" + insertIntoDbStr);
        final SoftSignUnit softSignUnit;

        // A missing parameter or "true" inserts the unit. Any other value, such as "false" or
        // "no", skips insertion, and the download link below then cannot be sent.
        if ((insertIntoDbStr == null) || Boolean.parseBoolean(insertIntoDbStr))
        {
          Boolean validateCert = null;

          if (profile != null)
          {
            final int signMode = profile.getSignMode().intValue();

            // For sign modes 2 and 3 the new certificate is stored with validation switched off.
            // Other modes leave validateCert null for the service to decide.
            if ((signMode == 2) || (signMode == 3))
            {
              validateCert = Boolean.FALSE;
              Logger.debug("Validation of new certificate switched off since SecPKI cannot trust already a self-signed certificate that was just generated. The same applies to certificates of the built-in CA.");
            }
          }

          final Pair<SoftSignUnit, InitialPasswordMail> resultPair =
            emailValidator.createSoftSignUnit(certProfId, profOrgId, pkcs12file, initText, pkcs12password,
                                              null, certificate, certProfOrgId, certOwnerId, sendMail, validateCert,
                                              keyLocation, hsmKeyAlias, hsmKeySpec, externAccounts, extCustomerId,
                                              certOwnerEmail, submitterEmail, initPwd, initPin, identifiedById,
                                              procedureNameStr, connection);
          // The stored unit is needed below for the download link and for creating the SecSignID.
          softSignUnit = resultPair.getFirst();
          final InitialPasswordMail initPwdMail = resultPair.getSecond();

          if (null != initPwdMail)
          {
            createdMails.add(initPwdMail);
          }

          if (createSecSignID)
          {
            // The SecSignID is named by the certificate owner's e-mail address, which may have
            // come from LDAP.
            createSecSignIdForUnit(certOwnerEmail, softSignUnit, connection);
          }
        }
        else
        {
          softSignUnit = null;
        }

        // A p7b chain file is built only when certificate is non-null, which is the CSR and HSM
        // paths. So "file" never holds both a p12 and a p7b.
        if (null != certificate)
        {
          try
          {
            resultMap.put("p7bfilename", x509Cert.getFileBaseName() + ".p7b");
            // The chain is validated against the org's store. If validation fails, the p7b holds
            // just this certificate.
            resultMap.put("p7bfile", buildCertChainP7b(x509Cert, connection));
            // a browser's form gets the certificate chain file as its answer
            if (isHtmlRequest())
            {
              resultMap.put("file", new UploadedFile((byte[]) resultMap.get("p7bfile"), x509Cert.getFileBaseName() + ".p7b"));
            }
          }
          catch (Exception ex)
          {
            throw new ServiceException("Cannot prepare a certificate chain file (p7b) containing the certificate just generated: " + ex, ex);
          }
        }

        // A download-link profile mails the link instead of returning the key. This needs the unit
        // to have been inserted.
        if ((null != profile) && profile.isSendDownloadLink())
        {
          if ((null != softSignUnit) && (null != softSignUnit.getUnitId()))
          {
            Logger.debug("Sending a download link to the subject of the generated certificate.");
            new SoftSignUnitDao(context, null).sendDownloadLink(softSignUnit.getUnitId(), context, certProfOrgId, connection);
          }
          else
          {
            Logger.error("Cannot send a download link to the subject of the generated certificate because the softkey was not inserted into the database.");
          }
        }
      }
    }
    catch (CertSignSoftRejectException ex)
    {
      // Soft reject: the request is not failed outright. The reasons go back in the result map so
      // that the caller can override them or submit the request for authorization.
      Logger.error(ex);
      final List<String> errorList = ex.getRejectReasons();
      final StringBuilder errorReason = new StringBuilder();

      if (null != errorList)
      {
        // Each reason becomes its own key, rejectreason0, rejectreason1 and so on. errorReason
        // joins them without a separator for the notification.
        for (int i = 0; i < errorList.size(); i++)
        {
          final String line = errorList.get(i);
          resultMap.put("rejectreason" + i, line);
          Logger.warn("Reason for CSR rejection: " + line );
          errorReason.append(line);
        }
      }

      resultMap.put("submittermayoverride", ex.isSubmitterOverridable());
      // Mails already collected, including those for CSV rows processed before the reject, are
      // dropped.
      createdMails.clear();

      if (submitReqForAuth)
      {
        Logger.warn("The submitted CSR needs explicit authorization. It will be stored in the database and wait there for authorization.");

        // Queuing needs the profile ID, which is set only on the single-unit path. A reject on the
        // CSV path that is submitted for authorization ends here with a 500.
        if (null == certProfId)
        {
          throw new WorkflowException("The submitted CSR could not be stored in the database in the authorization queue since the certificate profile ID is null.", 500, ex);
        }

        if (null == submitterEmail)
        {
          throw new WorkflowException("The submitted CSR could not be stored in the database in the authorization queue since the submitter's e-mail address is null.", 400, ex);
        }

        // The requester must explain why a non-compliant request should be authorized. Without a
        // reason nothing is queued.
        final String reasonForCsrSubmission = getParameter("reason_for_violation");

        if (null == reasonForCsrSubmission)
        {
          throw new WorkflowException("The submitted CSR could not be stored in the database in the authorization queue since no reason has been specified why a request shall be submitted which does not comply with the rules.", 400, ex);
        }

        final boolean isGenerated;

        // When no CSR was posted, the key was generated on the server. The CSR built for it
        // travels in the exception and is queued with isGenerated true.
        if (null == postedCsr)
        {
          // The CSR has been generated on the server
          isGenerated = true;
          postedCsr = ex.getData();
          Objects.requireNonNull(postedCsr, "CSR missing in CertSignReqSoftRejectException.");
        }
        else
        {
          isGenerated = false;
        }

        final CertSignReqDao certReqSignDao = new CertSignReqDao(context, null);
        final CertSignReq csr = new CertSignReq();

        csr.setProfileId(certProfId);
        csr.setUserId(getUserId().getId());
        csr.setSubmitterEmail(submitterEmail);
        csr.setCsr(postedCsr);
        csr.setCsrGenerated(isGenerated);
        csr.setReason(reasonForCsrSubmission.getBytes(StandardCharsets.UTF_8));
        // validFrom is kept so that a later authorization can apply the requested start of
        // validity.
        csr.setValidNotBefore(validFrom);
        csr.setProcedureName(procedureNameStr);

        try
        {
          certReqSignDao.insert(csr, connection);
        }
        catch (Exception ex1)
        {
            throw new WorkflowException("The submitted CSR could not be stored in the database in the authorization queue: " + ex1.getMessage(), 500, ex1);
        }

        // Tells the caller that the request now waits for authorization and no certificate was
        // issued.
        resultMap.put("csr_inserted_into_auth_queue", Boolean.TRUE);

        final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, null);

        try
        {
          final CertificationRequest certReq = new CertificationRequest(postedCsr);
          final SecSignIdLookup idLookup = new SecSignIdLookup(context, getDatabase());
          // The registration authorities are notified with the caller's address, the submitter
          // address, the profile name, the CSR as text, the joined reject reasons and the stated
          // reason.
          softSignUnitDao.notifyRegAuthsOfPendingCsr(certProfId, idLookup.getEmailAddress(idLookup.findByUserIdId(getUserId().getId(), connection), connection), submitterEmail, profile.getName(), certReq.toString(), errorReason.toString(), reasonForCsrSubmission, getOrgId(), connection);
        }
        catch (Exception ex2)
        {
          throw new WorkflowException(ex2.getMessage(), 500, ex2);
        }
      }
      else
      {
        // Without submission the method still returns normally. The map of reasons and the
        // overridable flag is the whole response.
        Logger.warn("The submitted CSR was rejected, but could still be re-submitted for explicit authorization.");
      }
    }
    catch (WorkflowException ex)
    {
      // WorkflowExceptions keep their own status, so the 403s and 400s above pass through
      // unchanged.
      throw ex;
    }
    catch (MailException ex)
    {
      // A MailException keeps status 403 and becomes 400 otherwise. For example, the
      // profile-lookup failure with code 14 answers 400.
      throw new WorkflowException(ex.getMessage(), ex.getErrorCode() == 403 ? 403 : 400, ex);
    }
    catch (Exception ex)
    {
      // Any other failure, including service and parsing errors, is reported as a 400 without the
      // cause's message.
      throw new WorkflowException("Softsignunit could not be created.", 400, ex);
    }

    // Send the initial passwords of the created softkeys
    for (InitialPasswordMail initPwdMail : createdMails)
    {
      // Mails go out only after the try has completed, so they cover only units of a request that
      // was not rejected.
      Logger.trace("Sending the initial password of the softkey to the e-mail address '" + initPwdMail.getEmail() + "'.");

      try
      {
        final SoftSignUnitDao dao = new SoftSignUnitDao(context, getDatabase());
        // The first mail that fails ends the request. Mails for later units in the list are then
        // not sent.
        dao.sendInitialPasswordMail(initPwdMail.getEmail(), initPwdMail.getUserId(), initPwdMail.getPassword(), initPwdMail.getOrgName(), initPwdMail.getCertProfileName(), initPwdMail.getProfileId(), initPwdMail.getRequestOrgId(), connection);
      }
      catch (Exception ex)
      {
        throw new WorkflowException("Could not send the initial password of the softkey to the e-mail address '" + initPwdMail.getEmail() + "'.", ex);
      }
    }

    return resultMap;
  }



  /**
   * Creates a SecSignID named by the lowercased e-mail for a newly created unit. The caller's user
   * ID is recorded as the trigger, and an audit entry names the unit. The blank-address and
   * null-unit checks come before any creation.
   */
  private void createSecSignIdForUnit(String email,
                                      final SoftSignUnit sigUnit,
                                      final Connection connection)
    throws WorkflowException
  {
    if (StringUtils.isBlank(email))
      throw new WorkflowException("Cannot create a SecSignID for the just created certificate user because it does not have an e-mail adress.", 400);

    if (null == sigUnit)
      throw new WorkflowException("Cannot create a SecSignID for the just created certificate user because the soft key is null.", 400);

    Logger.debug("Create the SecSign ID '" + email + "' for the new certificate user " + sigUnit.getHolderName());

    try
    {
      email = email.toLowerCase();
      final boolean isSScardSingleSignOn = true;
      final Long createdByCertProfileTriggerUserId = getUserId().getId();
      final boolean invokeThirdPartyApi = false;
      final Long targetOrgId = getOrgId();
      final IdProfile idProf = null;
      final byte[] initAuthPassword = null;
      final String initialPasswordAuthCode = null;
      final AuditEntry auditInfo = new AuditEntry(6, "Created for the new SoftSignUnit: " + sigUnit.getUnitId());
      // The ID is created in the caller's org with the unit's holder name and no ID profile,
      // initial password or auth code.
      getEmailValidator().createSecSignId(email, sigUnit.getHolderName(), targetOrgId, idProf, isSScardSingleSignOn, initAuthPassword, invokeThirdPartyApi, initialPasswordAuthCode, createdByCertProfileTriggerUserId, auditInfo, connection);
      Logger.debug("Created the SecSign ID with username '" + email + "' in org '" + RequestContext.getCurrent().getOrgDirectory().getOrg(targetOrgId) + "' for a new certificate.");
    }
    catch (Exception ex)
    {
      // Any creation failure becomes a 400 naming the address.
      throw new WorkflowException("A SecSign ID '" + email + " for the new SoftSignUnit could not be created: " + ex.getMessage(), 400, ex);
    }
  }



  /**
   * Syntax checks for an optional e-mail address. A null address passes. A missing '@', or no '.'
   * after it, is a hard 400. A comma is only a soft reject that override_remarks suppresses, and
   * it carries the raw CSR so that the request can still be queued.
   */
  private void validateEmailAddress(final String emailAddress,
                                    final byte[] rawCsrInDerForm,
                                    final boolean overrideRemarks)
    throws CertSignSoftRejectException, WorkflowException
  {
    if (null == emailAddress)
      return;

    final int posAt = emailAddress.indexOf('@');

    if (posAt < 0)
      throw new WorkflowException("The specified e-mail address '" + emailAddress + "' is invalid since it does not contain an '@'.", 400);
    else if (emailAddress.indexOf('.', posAt) < 0)
      throw new WorkflowException("The specified e-mail address '" + emailAddress + "' is invalid since it does not contain an '.' in the part after '@'.", 400);
    else if (!overrideRemarks && (emailAddress.indexOf(',') >= 0))
    {
      final List<String> rejectReasonList = new ArrayList<String>();
      rejectReasonList.add("The specified e-mail address '" + emailAddress + "' contains a ','.");
      // The third argument marks the reject as overridable by the submitter, which the reject
      // handler reports as submittermayoverride.
      throw new CertSignSoftRejectException("The specified e-mail address might be invalid and should be double-checked.", rejectReasonList, true, rawCsrInDerForm);
    }
  }



  /** The certificates as a certs-only PKCS#7 structure (DER), encoded by the JDK's X.509 CertPath. */
  private static byte[] encodeCertsOnlyPkcs7(final List<Certificate2> certs) throws Exception
  {
    // Each Certificate2 is parsed again from its DER bytes by the JDK factory, because CertPath
    // accepts only java.security.cert certificates. The list order carries over into the PKCS#7.
    final java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");
    final List<java.security.cert.Certificate> x509Certs = new ArrayList<java.security.cert.Certificate>();

    for (Certificate2 cert : certs)
    {
      x509Certs.add(factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
    }

    return factory.generateCertPath(x509Certs).getEncoded("PKCS7");
  }

  /**
   * Builds a PEM-armoured certs-only p7b for a certificate. It uses the chain found by validating
   * against the org's certificate store, and falls back to the certificate alone when validation
   * does not succeed.
   */
  @SuppressWarnings("CallToSuspiciousStringMethod")
  private byte[] buildCertChainP7b(final Certificate2 x509Cert,
                                   final Connection connection)
    throws ServiceException, ParseException
  {
    final CertificateChainValidator validator;

    try
    {
      // A failure to obtain the validator is fatal. It is not treated like a failed validation.
      validator = RequestContext.getCurrent().getCertificateStore(connection).getChainValidator(getOrgId(), connection);
    }
    catch (Exception ex)
    {
      throw new ServiceException("Cannot get a certificate chain validator to download the certificate's chain.", ex);
    }

    final List<Certificate2> p7bCerts = new ArrayList<Certificate2>();

    try
    {
      final Date validationTime = new Date();
      final List<String> acceptedCaCertFps = null;
      final List<String> caCertSubjectsOfValidChains = null;
      final List<Certificate2> chain = new ArrayList<Certificate2>();
      // Validation at the current time fills chain. A return value of 1 means success, and any
      // other value keeps only the certificate itself.
      final int rc = validator.validateChainWithTrace(x509Cert, validationTime, acceptedCaCertFps, caCertSubjectsOfValidChains, chain, null, true, true, false, false);

      if (1 != rc)
      {
        Logger.warn("Could not validate the certificate chain of the specified certificate to download its chain. The p7b file to download will contain the certificate itself only.");
        p7bCerts.add(x509Cert);
      }
      else
      {
        for (Certificate2 cert : chain)
        {
          p7bCerts.add(cert);
        }
      }

      // The DER from encodeCertsOnlyPkcs7 is PEM-armoured and returned as UTF-8 bytes.
      final String p7bamored = PemCodec.encodePkcs7(encodeCertsOnlyPkcs7(p7bCerts), 8);
      return p7bamored.getBytes(StandardCharsets.UTF_8);
    }
    catch (Exception ex)
    {
      throw new ServiceException("Cannot prepare a certificate chain file (p7b): " + ex, ex);
    }
  }



  /**
   * Reads one CSV field. A missing column gives null, and a column that occurs more than once for
   * one user gives a 400. The value is trimmed and one pair of surrounding double quotes is
   * removed, so "  \"Sales\" " gives Sales and "\"x" stays "\"x".
   */
  private static String takeSingleCsvValue(final String[] csvValueArray, final String fieldName) throws WorkflowException
  {
    if (csvValueArray == null)
    {
      return null;
    }
    else if (csvValueArray.length != 1)
    {
      throw new WorkflowException("The uploaded csv file contains " + csvValueArray.length + " " + fieldName + " for a single user.", 400);
    }
    else
    {
      final String singleCsvValue = csvValueArray[0];

      if (singleCsvValue == null)
      {
        return null;
      }

      final String v = singleCsvValue.trim();

      if (v.startsWith("\"") && v.endsWith("\""))
      {
        return v.substring(1, v.length() - 1);
      }
      else
      {
        return v;
      }
    }
  }



  /**
   * Finds the softkey owner in the LDAP directories the caller's registration authorities may
   * search, and requires exactly one match over all of them. It then refreshes the owner's
   * existing ID profile from LDAP or creates a new SecSignID for them, and returns the LDAP
   * profile with the owner's user ID.
   */
  private Pair<IdProfile, Long> lookUpLdapIdProfile(final String certOwnerEmail,
                                                           RequestContext context,
                                                    final Connection connection)
    throws WorkflowException
  {
    final Long targetOrgId = getOrgId();
    final SecSignIdLookup lookupService = new SecSignIdLookup(context, getDatabase());

    // Despite its name, the parameter holds the owner's username. Callers pass
    // softkeyownerusername.
    Objects.requireNonNull(certOwnerEmail, "Softkey could not be created since no owner username has been specified in the request.");

    final RegistAuthDao signoDao = new RegistAuthDao(context, null);
    final List<Long> adminRegAuthIdList;

    try
    {
      // The directories come from the registration authorities whose administrator groups include
      // the session user.
      adminRegAuthIdList = signoDao.findLdapDirectoryIds(session, connection);
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search to register a smartcard: " + ex.getMessage(), 500, ex);
    }

    Logger.info("The session user may search in the following LDAP directories to generate a certificate: " + adminRegAuthIdList);

    // A caller with no searchable directory gets a 400 before any LDAP search.
    if (null == adminRegAuthIdList || adminRegAuthIdList.isEmpty())
      throw new WorkflowException("Cannot generate a softkey for '" + certOwnerEmail + "' since the current user is not assigned to the administrator user group of any registration auhority that may search at any LDAP server.", 400);

    final List<LdapEntry> ldapUsersWithSameName = new ArrayList<LdapEntry>();

    for (Long regAuthId : adminRegAuthIdList)
    {
      final boolean checkPassword = false;
      // Results from all directories are pooled. The same name found in two directories counts
      // twice and fails the check below.
      final List<LdapEntry> foundUsers = searchLdapUsers(certOwnerEmail, regAuthId, checkPassword, context, connection);
      ldapUsersWithSameName.addAll(foundUsers);
    }

    // Zero matches and multiple matches are both 500s, and the message gives the count.
    if (1 != ldapUsersWithSameName.size())
    {
      throw new WorkflowException("Softkey could not be generated since there are " + ldapUsersWithSameName.size() + " LDAP users having the name '" + certOwnerEmail + "'. Should have been exactly 1.", 500);
    }

    final LdapEntry foundLdapUser = ldapUsersWithSameName.get(0);
    final IdProfile foundIdProfile = foundLdapUser.getProfile();

    // Now check if an account for this user already exists in SecPKI.
    Logger.debug("Looking up the softkey owner username '" + certOwnerEmail + "' in SecPKI to check if the user has an account in SecPKI already.");
    final Long certOwnerId;

    final SecSignID secSignID;

    try
    {
      // A null result means the owner has no account in the caller's org yet.
      secSignID = lookupService.findByName(certOwnerEmail, targetOrgId, connection);
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Sotkey could not be registered since the look-up of the username '" + certOwnerEmail + "' failed: " + ex.getMessage(), 500, ex);
    }

    if (null != secSignID)
    {
      certOwnerId = secSignID.getUserIdId();

      // User exists in SecPKI. Update the data with data from the LDAP server
      Logger.debug("Update IdProfile for existing SecSign ID  '" + certOwnerEmail + "' (as softkey owner) with data from the LDAP server.");

      final IdProfileUpdater idProfUpdater = new IdProfileUpdater(context, null);
      final IdProfile updateIdProfile = new IdProfile();
      // updateIdProfile carries only the user ID and selects the row. foundIdProfile supplies the
      // new values.
      updateIdProfile.setUserIdId(certOwnerId);

      // Validate e-mail address
      if (StringUtils.isNotBlank(foundIdProfile.getEmailAddress()))
        foundIdProfile.setEmailAddressVerifd(Boolean.TRUE);

      // Validate mobile phone number
      if (StringUtils.isNotBlank(foundIdProfile.getMobilPhoneNr()))
        foundIdProfile.setMobilPhoneNrVerifd(Boolean.TRUE);

      try
      {
        // The e-mail address and mobile number from LDAP are marked as verified whenever present,
        // just before they overwrite the stored profile.
        idProfUpdater.update(foundIdProfile, updateIdProfile, connection);
      }
      catch (Exception ex)
      {
        throw new WorkflowException("Cannot update the IdProfile of SecSignID '" + certOwnerEmail + "' (as softkey owner) with data from LDAP: " + ex.getMessage(), 500, ex);
      }
    }
    else
    {
      try
      {
        Logger.debug("The username '" + certOwnerEmail + " of the softkey to generate does not exist in SecPKI yet. Will generate a SecSign ID with that name.");
        final byte[] initialPasswordHash = null;
        final String initialPasswordAuthCode = null;
        final boolean invokeThirdPartyApi = false;
        final Long triggeredByUserId = null;
        final boolean isSScardSingleSignOn = true;
        final AuditEntry auditInfo = new AuditEntry(3, "Was created to generate a softkey for an LDAP/AD user.");
        // The new ID is created with the full LDAP profile, without a password, auth code or
        // trigger user.
        getEmailValidator().createSecSignId(certOwnerEmail, null, targetOrgId, foundIdProfile, isSScardSingleSignOn, initialPasswordHash, invokeThirdPartyApi, initialPasswordAuthCode, triggeredByUserId, auditInfo, connection);
        // The ID is looked up again after creation to obtain the user ID, which createSecSignId
        // does not return.
        final SecSignID newSecSignID = findSecSignId(certOwnerEmail, false, context, connection);
        certOwnerId = newSecSignID.getUserIdId();
      }
      catch (Exception ex)
      {
        final String errMsg = "Could not create new SecSign ID '" + certOwnerEmail + "' to generate a softkey for this new user: " + ex.getMessage();
        Logger.error(errMsg);
        throw new WorkflowException(errMsg, 500, ex);
      }
    }

    return new Pair<>(foundIdProfile, certOwnerId);
  }



  /*--------------.
  | ::  DELETE  :: |
  '--------------*/

  private void deleteSoftSignUnits(final Long[] signUnitIds, RequestContext context, Connection connection)
          throws WorkflowException {
    // Permission is checked before the null check, so even an empty request is refused to a caller
    // without the permission.
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit")) {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to delete soft sign unit.", 403);
    }

    if(signUnitIds == null)
    {
        return;
    }

    // delete all given SignUnitIds in array
    for (Long pathItem: signUnitIds) {
      // IDs are deleted one by one with deleteActiveSignUnit. The first failure ends the loop with
      // a 500, after the IDs before it have already been handed to the DAO.
      SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, getDatabase());

      try {
        softSignUnitDao.deleteActiveSignUnit(pathItem.longValue(), connection);
      } catch (Exception ex) {
          throw new WorkflowException("SoftSignUnit item cannot be deleted: " + ex.getMessage(), 500, ex);
      }
    }
  }



  /*--------------.
  | ::  RENDER  :: |
  '--------------*/

  @Override
  public StringBuilder render()
  {
    // A response holding the "authpwdisinitial" key is rendered as the details page. Anything
    // else, such as a list keyed by unit ID, gets the list page.
    if (responseData.containsKey("authpwdisinitial"))
    {
      return buildDetailsPage();
    }
    else
    {
      return buildSoftSignUnitPage();
    }
  }



  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return supportedCodes;
  }



  /**
   * Builds an attribute-update unit from the certowneremail, procedurename, description and
   * cert_profile parameters. When collectNullAttributes is true, absent text parameters are
   * recorded so that the caller can clear those columns. cert_profile is applied only when
   * non-blank and is never cleared this way.
   */
  @NotNull
  private SoftSignUnit createUnitFromRequest(final boolean collectNullAttributes, final List<String> nullAttributes) throws WorkflowException
  {
    // The list is required even when collectNullAttributes is false, because it is checked before
    // use.
    Objects.requireNonNull(nullAttributes, "createSoftSignUnitFromRequestData() nullAttributes is null.");

    final SoftSignUnit unit = new SoftSignUnit();

    final String certOwnerEmail = getParameter("certowneremail");

    if (collectNullAttributes && (null == certOwnerEmail))
    {
      nullAttributes.add("certowneremail");
    }

    unit.setCertOwnerEmail(certOwnerEmail);

    final String procedureName = getParameter("procedurename");

    if (collectNullAttributes && (null == procedureName))
    {
      nullAttributes.add("procedureName");
    }

    unit.setProcedureName(procedureName);

    final String description = getParameter("description");

    if (collectNullAttributes && (null == description))
    {
      nullAttributes.add("description");
    }

    unit.setDescription(description);

    final String certProfileStr = getParameter("cert_profile");

    if (StringUtils.isNotBlank(certProfileStr))
    {
      final Long certProfileId;

      try
      {
        certProfileId = Long.decode(certProfileStr);
      }
      catch (Exception ex)
      {
        // Long.decode rules as in creation apply, and a non-number gives a 400.
        throw new WorkflowException("cert_profile '" + certProfileStr + "' in update-soft-sign-unit request is no integer: " + ex.getMessage(), 400, ex);
      }

      unit.setCertProfileId(certProfileId);
    }

    return unit;
  }



  /**
   * Renders the list pattern, then fills the HSM flag and empty defaults for missing attribute
   * placeholders in one token pass.
   */
  private StringBuilder buildSoftSignUnitPage()
  {
    final StringBuilder page = renderList(responseData, "softsignunit", true);
    final Map<String, Object> replacements = new HashMap<>();
    final String hsmConfigName = RequestContext.getCurrent().getServerSettings().getHsmConfigName();
    final String hsmLibraryPath = RequestContext.getCurrent().getServerSettings().getHsmLibraryPath();
    // HSM features count as active when either the HSM config name or the library path is set.
    replacements.put("%hsmactive%", Boolean.toString((null != hsmConfigName) || (null != hsmLibraryPath)));
    // a user's own units leave out their attributes without value: these read empty
    for (String attribute : SoftSignUnitDao.SIGN_UNIT_MAP_ATTRIBUTES)
    {
      replacements.putIfAbsent("%" + attribute.toLowerCase(Locale.ROOT) + "%", "");
    }
    return StringUtils.replaceTokens(page, replacements);
  }



  /**
   * Renders one entry per user certificate, with its text dump and PEM form. A certificate that
   * fails to parse is logged and its entry gets null text. %hascertificate% is true only if at
   * least one entry produced non-blank text.
   */
  private StringBuilder buildCertificateList(final Collection<UserCertificate> certificates)
  {
    final StringBuilder listPattern = loadPattern("pattern/pattern_details_cert_item.html");
    boolean hasCertificate = false;
    final StringBuilder entries = new StringBuilder();

    if (!CollectionUtil.isEmpty(certificates))
    {
      for (UserCertificate userCert : certificates)
      {
        final StringBuilder entry = loadPattern("pattern/pattern_details_cert_item_entry.html");
        String certText = null;
        String pemCert = null;
        final byte[] certBytes = userCert.getCertificate();

        try
        {
          if (certBytes != null)
          {
            certText = new Certificate2(certBytes).toString();
            pemCert = PemCodec.encodeCertificate(certBytes);
          }
        }
        catch (ParseException ex)
        {
          Logger.error(ex, "Cannot parse certificate");
        }

        // Only parsed certificates set the flag, so a list whose entries all fail to parse renders
        // as having no certificate.
        hasCertificate |= StringUtils.isNotBlank(certText);

        final Map<String, Object> entryMap = new HashMap<>();
        entryMap.put("%certificate%", certText);
        entryMap.put("%pemcertificate%", pemCert);
        StringUtils.replaceTokens(entry, entryMap);
        entries.append(entry);
      }
    }

    final Map<String, Object> listMap = new HashMap<>();
    listMap.put("%hascertificate%", String.valueOf(hasCertificate));
    listMap.put("%certificate-list%", entries.toString());
    StringUtils.replaceEverywhere(listPattern, listMap, false);
    return listPattern;
  }



  /**
   * Builds the details page from responseData. Sections are chosen by session type, the
   * certificate list is appended, the first token pass runs, and the history list is added for the
   * final replaceEverywhere pass.
   */
  private StringBuilder buildDetailsPage()
  {
    final StringBuilder page = loadPattern("pattern/pattern_softsignunit_details.html");
    final Map<String, String> placeholders = buildTranslationMap(new HashMap<>(), responseData);
    // a download code's session gets the download of its code, a dashboard user the exports and changes
    final boolean byCode = session instanceof Type22Session;
    // Exactly one of the two sections is removed, and both markers are then blanked in the
    // placeholders.
    StringUtils.removeSection(page, byCode ? "%softsignunit-manage%" : "%softsignunit-code%");
    placeholders.put("%softsignunit-manage%", "");
    placeholders.put("%softsignunit-code%", "");
    // Only a download-code session fills the URL-encoded code. Dashboard users get an empty value.
    placeholders.put("%softkeydownloadauthcode%", byCode ? StringUtils.urlEncode(((Type22Session) session).getData().getSoftkeyCode()) : "");
    final byte[] certBytes = (byte[]) responseData.get("certificate");
    final UserCertificate userCert = new UserCertificate();
    userCert.setCertificate(certBytes);
    // The single certificate of the unit is wrapped as a one-entry list so that the shared
    // certificate list renderer can be reused.
    page.append(buildCertificateList(CollectionUtil.asList(new UserCertificate[] {userCert})));
    StringUtils.replaceTokens(page, placeholders);
    // The history placeholder is added only after the first replacement pass, so its rendered list
    // is inserted by the second pass.
    placeholders.put("%softsignunithistory%", PatternRenderer.buildSoftsignUnitHistoryList(this, MapUtil.getMap(responseData, "softsignunithistory")).toString());
    StringUtils.replaceEverywhere(page, placeholders, false);
    return page;
  }



  /**
   * Returns either one export file, chosen by the second path segment, or the unit's detail map
   * with profile flags and history. A download-code session may reach only the unit of its ticket.
   * Other sessions need the details permission plus a per-export permission.
   */
  private Map<String, Object> getSoftSignUnitDetails(final Long unitId,
                                                     final RequestContext context,
                                                     final Connection connection)
    throws WorkflowException, ServiceException, SQLException
  {
    if (getPathSegmentCount() > 2)
    {
      throw unknownEndpoint();
    }

    final String downloadAuthCode;
    final Long unitId2;
    final Long orgId;

    if (session instanceof Type22Session)
    {
      // Download by user without account
      final Type22SessionData downloadTicket = ( (Type22Session) session).getData();
      downloadAuthCode = downloadTicket.getSoftkeyCode();
      final Long ticketUnitId = downloadTicket.getSoftKeyId();
      orgId = downloadTicket.getOrgId();

      // An explicit ID must equal the ticket's unit. With a null ID, as on the bare download-code
      // route, the ticket's unit is used.
      if ((null != unitId) && (ticketUnitId.longValue() != unitId.longValue()))
      {
        throw new WorkflowException("The requested softkey ID does not match the one of the download auth code.", 403);
      }

      unitId2 = ticketUnitId;
    }
    else
    {
      if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails"))
      {
        throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to get details of a softkey.", 403);
      }

      unitId2 = unitId;
      downloadAuthCode = null;
      // For ordinary sessions, downloadAuthCode stays null. Only ticket sessions may therefore use
      // softkeyandpinletter.
      orgId = getOrgId();
    }

    final SoftSignUnitDao dao = new SoftSignUnitDao(context, getDatabase());
    final SoftSignUnit sun;
    final Long userIdIdOfCertHolder;
    final SecSignID secSignID;

    try
    {
      final SoftSignUnitService2 softSignService = ServiceLocator.getInstance().getSoftSignUnitService2();
      sun = softSignService.getSoftSignUnitById(unitId2, orgId);
      // The holder's user ID may be null. The details are still returned, just without a
      // SecSignID.
      userIdIdOfCertHolder = dao.findUserIdIdForCert(sun, connection);
      final Long certOwnerOrgId = null;

      if (null != userIdIdOfCertHolder)
        secSignID = new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).findByUserIdId(userIdIdOfCertHolder, connection);
      else
      {
        Logger.info("Cannot generate all details for SoftSignUnit " + sun.getUnitId() + " since no UserId has been assigned to it.");
        secSignID = null;
      }
    }
    catch (Exception ex)
    {
      // A failed unit lookup and a failed holder lookup both answer 404.
      throw new WorkflowException("SoftSignUnit owner could not be found.", 404, ex);
    }

    // Check for export file
    if (getPathSegmentCount() == 2)
    {
      final Map<String, Object> retMap = new HashMap<String, Object>();

      // Certificate export
      if ("cert".equalsIgnoreCase(getPathSegment(1)))
      {
        Logger.debug("Exporting the certificate of the SoftSignUnit with ID " + unitId2 + ".");

        if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert"))
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to download the certificate of a softkey.", 403);
        }

        // The raw DER certificate is returned, named after the unit with a .der extension.
        retMap.put("export", sun.getUnitName() + ".der");
        retMap.put("cert", sun.getCertificate());
        retMap.put("file", new UploadedFile(sun.getCertificate(), sun.getUnitName() + ".der"));
      }
      // Certificate chain export
      else if ("certchain".equalsIgnoreCase(getPathSegment(1)))
      {
        Logger.debug("Exporting the certificate chain of the SoftSignUnit with ID " + unitId2 + ".");

        if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert"))
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to download the certificate chain of a softkey.", 403);
        }

        final byte[] chainBytes;

        try
        {
          final Certificate2 x509Cert = new Certificate2(sun.getCertificate());
          // Uses the same validated chain as creation. If validation fails, the file contains only
          // the certificate.
          chainBytes = buildCertChainP7b(x509Cert, connection);
        }
        catch (Exception ex)
        {
          throw new WorkflowException("Cannot prepare a certificate chain file (p7b) containing the certificate chain of a softkey: " + ex, 500, ex);
        }

        final String fileName = sun.getUnitName() + ".p7b";
        retMap.put("export", fileName);
        retMap.put("certchain", chainBytes);
        retMap.put("file", new UploadedFile(chainBytes, fileName));
      }
      // PKCS#12 export
      else if ("softkey".equalsIgnoreCase(getPathSegment(1)))
      {
        Logger.debug("Exporting the certificate and private key of the SoftSignUnit with ID " + unitId2 + ".");

        if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey"))
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to download the private key of a softkey.", 403);
        }

        if ((sun.getHsmKeyAlias() != null) || (sun.getHsmKeySpec() != null))
        {
          // HSM keys cannot be exported. This answers 404, unlike the 400 of the PIN change.
          throw new WorkflowException("The private key of SoftSignUnit " + unitId2 + " cannot be exported since the private key is in a HSM.", 404);
        }

        // Throws 403 when the profile forbids key download. A unit without a profile ID may be
        // downloaded.
        checkPrivKeyDownloadAllowed(sun.getCertProfileId(), sun.getUnitId(), true, context, connection);

        // The "export" name ends in .pkcs12 while the file is named .p12.
        retMap.put("export", sun.getUnitName() + ".pkcs12");

        final byte[] p12Data = sun.getPkcs12();

        if (null == p12Data)
        {
          throw new WorkflowException("SoftSignUnit " + unitId2 + " does not have a private key in the database.", 404);
        }

        retMap.put("softkey", p12Data);
        retMap.put("file", new UploadedFile(p12Data, sun.getUnitName() + ".p12"));
      }
      // ZIP file export
      else if ("softkeyandpinletter".equalsIgnoreCase(getPathSegment(1)))
      {
        Logger.debug("Exporting the certificate, private key and PIN letter of the SoftSignUnit with ID " + unitId2 + ".");

        UploadedFile pinLetterFile = null;

        if (null == downloadAuthCode)
        {
          throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to download the private key and PIN letter of a softkey.", 403);
        }

        // With throwMiscProEx true the check throws on refusal. Only the profile half of the
        // result is used here.
        final CertProfile certProfile = checkPrivKeyDownloadAllowed(sun.getCertProfileId(), sun.getUnitId(), true, context, connection).getSecond();

        if (null == certProfile)
        {
          throw new WorkflowException("The download of the private key and PIN letter of the SoftSignUnit with ID " + unitId2 + " is not possible since no certificate profile is assigned to the softkey.", 403);
        }

        // A PIN letter is generated only when the profile names one. Otherwise the bare PKCS#12 is
        // returned.
        if (null != certProfile.getRegAuthPinLetterId())
        {
          // A particular PIN letter has been specified for the download of an already existing private key
          Logger.debug("Generating a PIN letter for the download of the SoftSignUnit with ID " + unitId2 + " of '" + session.getUserName() + "'.");

          Objects.requireNonNull(secSignID, "Cannot generate a PIN letter for the SoftSignUnit with ID " + unitId2 + " of '" + session.getUserName() + "' since no SecSignID was found for it.");

          final RegAuthPinLetterService2 service = new RegAuthPinLetterService2(context, getDatabase());

          try
          {
            final String cryptoTokenPin = null;
            final String storedSoftKeyPin = sun.getKeyPassword();
            final String softKeyPasswordPin;

            // The stored key password is decrypted with the master password only when the unit's
            // encrypted flag says so. This mirrors how the PIN change stores it.
            if (sun.isEncrypted())
            {
              softKeyPasswordPin = MasterPassword.decrypt(storedSoftKeyPin);
            }
            else
            {
              softKeyPasswordPin = storedSoftKeyPin;
            }

            pinLetterFile = service.fillPinLetterPatterns(certProfile.getRegAuthPinLetterId(), secSignID, cryptoTokenPin, softKeyPasswordPin, null, certProfile.getOrgId(), connection);
          }
          catch (Exception ex)
          {
            throw new WorkflowException("Could not generate a PIN letter for the download of the SoftSignUnit with ID " + unitId2 + ": " + ex.getMessage(),  500, ex);
          }
        }

        final String p12Fn = sun.getUnitName() + ".p12";
        final byte[] p12File = sun.getPkcs12();

        if (null == p12File)
        {
            throw new WorkflowException("SoftSignUnit " + unitId2 + " does not have a private key in the database.", 404);
        }

        final UploadedFile p12UploadedFile = new UploadedFile(p12File, p12Fn);

        retMap.put("export", p12UploadedFile.getFileName());
        retMap.put("softkey", p12UploadedFile.getContent());

        // With a PIN letter, "file" is a ZIP of the PKCS#12 and the letter. Without one it is the
        // PKCS#12 itself.
        if (pinLetterFile != null)
        {
          final String exportZipFileName = sun.getUnitName() + "-key-and-PIN-letter.zip";

          try
          {
            final byte[] zipFileData = FileUtils.zipFiles(p12UploadedFile, pinLetterFile);
            retMap.put("file", new UploadedFile(zipFileData, exportZipFileName));
          }
          catch (IOException ex)
          {
            throw new WorkflowException("Cannot create a ZIP file containing the softkey and its PIN letter: " + ex.getMessage(), ex);
          }
        }
        else
        {
          retMap.put("file", p12UploadedFile);
        }

        // Runs after the response map is built, so the key is removed from the database even
        // though this response still delivers it.
        if (certProfile.isDeletePrivKeyOnDownload())
        {
          // The private key may be downloaded only once and must be removed from the database then
          Logger.debug("Deleting the downloaded private key of the SoftSignUnit with ID " + unitId2 + " of '" + session.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "'.");

          // This pattern selects the row by unit ID and org. The empty unit below only lists the
          // columns to set to NULL: the key and the download ticket data.
          final SoftSignUnit uploadSoftSignUnit = new SoftSignUnit();

          uploadSoftSignUnit.setUnitId(unitId2);
          uploadSoftSignUnit.setOrgId(orgId);

          final SoftSignUnit deleteSoftSignUnit = new SoftSignUnit();
          deleteSoftSignUnit.setNullColumns("softkey", "downloadTicket", "dwnldTicketCreated");
          long count;

          try
          {
            count = dao.update(deleteSoftSignUnit, uploadSoftSignUnit, connection);
          }
          catch (Exception ex)
          {
            throw new WorkflowException("Could not delete the downloaded private key of the SoftSignUnit with ID " + unitId2 + " of '" + session.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "': " + ex.getMessage(),  500, ex);
          }

          // Exactly one row must change, otherwise a 500. The key has then already been handed out
          // in the map.
          if (1L != count)
          {
            throw new WorkflowException("When trying to delete the downloaded private key of the SoftSignUnit with ID " + unitId2 + " of '" + session.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "' " + count + " rows were changed instead of 1.",  500);
          }
        }
      }
      else
        throw notImplemented();

      return retMap;
    }

    // This is the normal "get" (i.e. query) operation
    String certProfileName = null;
    // When the unit has no profile, download is reported as allowed and delete-on-download as off.
    Boolean isPrivKeyDownloadAllowed = Boolean.TRUE;
    Boolean deletePrivKeyOnDownload = Boolean.FALSE;

    try
    {
      sun.setUserIdId(userIdIdOfCertHolder);

      final Long certProfileId = sun.getCertProfileId();

      if (null != certProfileId)
      {
        // The profile is looked up in the caller's org even when the session is a download ticket.
        final CertProfile certProfile = ServiceLocator.getInstance().getCertProfileService().getCertProfile(certProfileId, getOrgId());
        if (null == certProfile)
        {
          // This 0-profile error is caught below and reported as a 404.
          throw new WorkflowException("CertProfile " + certProfileId + " of SoftSignUnit with ID " + unitId2 + " found 0 times.",  500);
        }
        certProfileName = certProfile.getName();
        isPrivKeyDownloadAllowed = certProfile.isPrivKeyDownloadAllowed();
        deletePrivKeyOnDownload = certProfile.isDeletePrivKeyOnDownload();
      }
    }
    catch (Exception ex)
    {
      throw new WorkflowException("SoftSignUnit could not be found",  404, ex);
    }

    // The unit is converted by signUnitToMap with false as its second argument. The list of
    // available units passes true.
    final Map<String, Object> map = SoftSignUnitDao.signUnitToMap(sun, false);

    map.put("certprofile", certProfileName);
    map.put("privkeydownloadallowed", isPrivKeyDownloadAllowed);
    map.put("deleteprivkeyondownload", deletePrivKeyOnDownload);

    // SoftSignUnit history
    map.put("softsignunithistory", getHistoryMap(unitId2, context, connection));

    return map;
  }



  /**
   * Returns a ZIP file which contains a PKCS#12 file with the certificate and private key and a password file for each of the requested soft keys.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private Map<String, Object> exportSoftKeysZip(final Long[] unitIds,
                                                final RequestContext context,
                                                final Connection connection)
    throws WorkflowException, ServiceException, SQLException
  {
    // Builds one in-memory ZIP holding, for each exportable unit, a PKCS#12 re-encrypted under a
    // fresh random password and a text file with that password. HSM keys, units whose profile
    // forbids download, units without a key and units that fail re-encryption are skipped with a
    // log line, but a unit that cannot be found fails the whole export.
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey"))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to download the private key of a softkey.", 403);
    }

    Logger.debug("Will create an export ZIP file containing the selected softkeys in PKCS#12 format.");

    final Long requestedByOrgId = getOrgId();
    new SoftSignUnitDao(context, getDatabase());

    final ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream();
    final ZipOutputStream zipOut = new ZipOutputStream(memoryBuffer);

    for (Long unitId : unitIds)
    {
      final SoftSignUnit sun;

      try
      {
        final SoftSignUnitService2 softSignService = ServiceLocator.getInstance().getSoftSignUnitService2();
        // Each ID is looked up within the caller's org. An ID outside it gives a 404 for the whole
        // request.
        sun = softSignService.getSoftSignUnitById(unitId, requestedByOrgId);
      }
      catch (Exception ex)
      {
        throw new WorkflowException("SoftSignUnit " + unitId + " could not be found.", 404, ex);
      }

      Logger.debug("Putting the certificate and private key of the SoftSignUnit with ID " + unitId + " into the export ZIP.");

      if ((sun.getHsmKeyAlias() != null) || (sun.getHsmKeySpec() != null))
      {
        Logger.warn("The private key of SoftSignUnit " + unitId + " cannot be put into the export ZIP since the private key is in a HSM. Will skip this SoftSignUnit.");
        continue;
      }

      // throwMiscProEx is false, so a forbidden download only skips the unit.
      final boolean allowed =
        checkPrivKeyDownloadAllowed(sun.getCertProfileId(), sun.getUnitId(), false, context, connection).getFirst();

      if (!allowed)
      {
        Logger.warn("The private key of SoftSignUnit " + unitId + " must not be exported according to its certificate profile. Will skip this SoftSignUnit.");
        continue;
      }

      if (null == sun.getPkcs12())
      {
        Logger.warn("SoftSignUnit " + unitId + " does not have a private key in the database. Will skip this SoftSignUnit.");
        continue;
      }

      // Encrypt a PKCS#12 with a random password
      final String exportPassword = Base64Codec.encode(RequestContext.getSecureRandom().randomBytes(9));
      final byte[][] encryptionResult;

      try
      {
        // The result holds the re-encrypted PKCS#12 at index 0 and the certificate at index 1. The
        // stored key itself is not changed.
        encryptionResult = reencryptSoftKey(sun, exportPassword);
      }
      catch (Exception ex)
      {
        Logger.error(ex, "The private key of the SoftSignUnit " + unitId + " could not be encrypted with a random password. Will skip this SoftSignUnit.");
        continue;
      }

      String dirName = String.valueOf(sun.getUnitId());

      try
      {
        final byte[] certData = encryptionResult[1];

        if (null == certData)
        {
          Logger.warn("Missing certificate for the SoftSignUnit " + unitId + ". Hence, cannot find out the holder's e-mail address to use it as name of the export p12 file.");
        }
        else
        {
          final DistinguishedName subjectName = new Certificate2(certData).getSubjectName();

          final String subjectEmail = (subjectName == null) ? null : subjectName.getEmailAddress();

          if (null == subjectEmail)
          {
            Logger.warn("Missing subject e-mail address in the certificate for the SoftSignUnit " + unitId + ". Hence, cannot find out the holder's e-mail address to use it as name of the export p12 file.");
          }
          else
          {
            dirName = subjectEmail + "_" + dirName;
          }
        }
      }
      catch (Exception ex)
      {
        throw new WorkflowException("SoftSignUnit owner could not be found.", 404, ex);
      }

      // Both files share the folder. Repeating an ID repeats the entry names, which
      // ZipOutputStream rejects with an IOException, ending in a 500.
      final String p12FileName = dirName + "/" + sun.getUnitName() + ".pkcs12";
      final String passwordFileName = dirName + "/" + sun.getUnitName() + "-password.txt";

      try
      {
        zipOut.putNextEntry(new ZipEntry(p12FileName));
        zipOut.write(encryptionResult[0]); // The encrypted PKCS#12
        zipOut.closeEntry();

        zipOut.putNextEntry(new ZipEntry(passwordFileName));
        zipOut.write(exportPassword.getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
      }
      catch (IOException ex)
      {
        Logger.error(ex);
        throw new WorkflowException("Could not write the private key of the selected SoftSignUnit " + unitId + " as " + p12FileName + " into the export zip.", 500, ex);
      }
    }

    try
    {
      // Closing writes the ZIP's central directory. The buffer is complete only after this call.
      zipOut.close();
    }
    catch (IOException ex)
    {
      throw new WorkflowException("Failed to close the export ZIP file containing the selected private keys from in the database.", 500, ex);
    }

    final byte[] zipFileBytes = memoryBuffer.toByteArray();
    final Map<String, Object> retMap = new HashMap<>();
    // The ZIP is always returned, and it may be empty when every unit was skipped.
    retMap.put("file", new UploadedFile(zipFileBytes, "SoftSignUnits.zip"));
    return retMap;
  }



  /**
   * Collects the unit's history rows into a map keyed by each row's ID as text, each value being
   * the entry map built by getHistoryEntryMap.
   */
  private Map<String, Object> getHistoryMap(final Long unitId, final RequestContext context, final Connection connection)
    throws WorkflowException
  {
    // pattern selecting the history entries of the unit
    final SoftSignUnitHist histPattern = new SoftSignUnitHist();
    histPattern.setUnitId(unitId);

    final List<SoftSignUnitHist> entities;
    final SoftSignUnitHistDao dao = new SoftSignUnitHistDao(context, null);

    try
    {
      entities = dao.findByExample(histPattern, connection);
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Cannot read the history of the SoftSignUnit with ID '" + unitId + "' from the database: " + ex.getMessage(), 500, ex);
    }

    final Map<String, Object> entityMap = new HashMap<>();

    for (SoftSignUnitHist entity : entities)
    {
      final Map<String, Object> oneMap = getHistoryEntryMap(entity, connection);
      final String idStr = entity.getId().toString();
      entityMap.put(idStr, oneMap);
    }

    return entityMap;
  }



  /**
   * Converts one history row to a map and adds the SecSignID of the user who triggered it plus a
   * localized action label. A failed user lookup is only logged, and the entry is then returned
   * without triggersecsignid.
   */
  private Map<String, Object> getHistoryEntryMap(final SoftSignUnitHist histEntry, final Connection connection)
  {
    final Map<String, Object> entityMap = AbstractDao.toMap(histEntry);

    new SecSignIdLookup(RequestContext.getCurrent(), getDatabase());

    try
    {
      final Long secSignIdUserId1 = histEntry.getUserIdRef();
      final SecSignID secSignID1 = new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).findByUserIdId(secSignIdUserId1, connection);
      entityMap.put("triggersecsignid", secSignID1.getSecSignId());
    }
    catch (Exception ex)
    {
      Logger.error(ex, "Could not look up a SecSign ID of the SoftSignUnit history event with ID " + histEntry.getId());
    }

    final String actionStr;

    // The label uses one of two translation keys, chosen by whether the event was an activation.
    if (histEntry.isActivation().booleanValue())
    {
      actionStr = localize("10000333");
    }
    else
    {
      actionStr = localize("10000334");
    }

    entityMap.put("softsignunitactionstr", actionStr);

    return entityMap;
  }



  private Map<String, Object> toIdProfMap(SoftSignUnitIdProf idProfile)
  {
    Map<String, Object> profileMap = AbstractDao.toMap(idProfile);

    // hide the activation date if it is not set
    if (idProfile.getActivationDate() == null)
    {
      profileMap.put("activationdatetime", null);
    }

    // A null active flag is shown as false.
    profileMap.put("active", Boolean.TRUE.equals(idProfile.getActive()));
    // the list's row names the holder under the key of a unit's own map
    profileMap.put("holdername", profileMap.remove("holder"));
    return profileMap;
  }



  /**
   * Decides from the unit's certificate profile whether its private key may be downloaded, and
   * returns that decision with the profile. Without a profile ID the answer is true with a null
   * profile. A profile ID that matches nothing is a 500. With throwMiscProEx true, a refusal
   * becomes a 403 instead of false.
   */
  private Pair<Boolean, CertProfile> checkPrivKeyDownloadAllowed(Long certProfileId,
                                                                 Long unitId,
                                                                 boolean throwMiscProEx,
                                                                 RequestContext context,
                                                                 Connection connection) throws WorkflowException
  {
    boolean keyDownloadAllowed;
    CertProfile certProfile;

    if (null == certProfileId)
    {
      // Look up does not make sense since the certificate profile ID has not been stored in the database then
      Logger.warn("Cannot determine whether the download of the private key of the SoftSignUnit with ID " + unitId + " is allowed by a certificate profile since the certificate profile ID has not been stored in the database. Default value is to allow the download then.");
      keyDownloadAllowed = true;
      certProfile = null;
    }
    else
    {
      try
      {
        final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
        certProfile = certProfileService.getCertProfile(certProfileId, getOrgId());
      }
      catch (Exception ex)
      {
        throw new WorkflowException("Could not query the certificate profile " + certProfileId + " from the database to determine whether the download of the private key of the SoftSignUnit with ID " + unitId + " is allowed: " + ex.getMessage(), 500, ex);
      }

      if (certProfile == null)
      {
        throw new WorkflowException("Found 0 certificate profiles with ID " + certProfileId + " in the database to determine whether the download of the private key of the SoftSignUnit with ID " + unitId + " is allowed instead of 1.", 500);
      }

      keyDownloadAllowed = certProfile.isPrivKeyDownloadAllowed();

      if (!keyDownloadAllowed && throwMiscProEx)
      {
        throw new WorkflowException("The download of the private key of the SoftSignUnit with ID " + unitId + " is not allowed according to its certificate profile.", 403);
      }
    }

    return new Pair<>(keyDownloadAllowed, certProfile);
  }



  /**
   * Gets certificate details of all SoftSignUnits that the current user may access as a CSV report.
   */
  private Map<String, Object> getSoftSignUnitReport(final RequestContext context, final Connection connection)
    throws SQLException, ServiceException, WorkflowException
  {
    // Permission to create the report is checked separately from list permissions.
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport"))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to create a report about the soft sign units.", 403);
    }

    Logger.debug("Generating a report about the softkeys.");

    // Callers with the complete-list permission see profiles beyond their own. The flag is passed
    // on as permitSystemUser inverted.
    final boolean completeList = hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList");

    // The caller's own SecSignID provides the user ID that limits which profiles are listed.
    final SecSignID currentUserSession = findSecSignId(session.getUsername(), false, context, connection);

    // get all certificate profiles which are accessible by the current user
    final List<CertProfile> certProfList;

    final boolean permitSystemUser = !completeList;
    final boolean onlyActive = true;
    final boolean onlyValid = true;
    final boolean onlyStandardProfiles = false;
    final Long certProfileIdFilter = getCertProfileFilter();

    // Only active, valid profiles are included, optionally narrowed to the one given in
    // cert_profile_filter.
    certProfList = ServiceLocator.getInstance().getCertProfileService().listFilteredCertProfiles(certProfileIdFilter, currentUserSession.getUserIdId(), getOrgId(), onlyActive, permitSystemUser, onlyValid, onlyStandardProfiles);

    final int certProfCount = certProfList.size();

    Logger.debug("The current userId " + currentUserSession.getUserIdId() + " has access to " + certProfCount + " active certificate profiles. The report will include the soft keys generated using these certificate profiles.");

    final StringBuilder csvFile = new StringBuilder();
    final Long userOrgId = getOrgId();

    // "sep=;" names the delimiter for the spreadsheet import
    csvFile.append("sep=;\r\n");
    // The header names 13 columns in the same order as the fields appendReportRows writes for each
    // row.
    csvFile.append("Zertifikat Subjekt" + ";" +
                   "Besitzer Nachname" + ";" +
                   "Besitzer Vorname" + ";" +
                   "Besitzer E-Mail" + ";" +
                   "Subject Org" + ";" +
                   "Verfahren" + ";" +
                   "Externe ID" + ";" +
                   "g\u00fcltig nicht vor" + ";" +
                   "g\u00fcltig nicht nach" + ";" +
                   "gesperrt am" + ";" +
                   "Status" + ";" +
                   "Softkey ID" + ";" +
                   "UserId" + "\r\n");

    int keyCount = 0;

    // iterate over all certificate profiles to get the soft keys of each of them
    for (CertProfile certProfile: certProfList)
    {
      final Long certProfileId = certProfile.getId();
      final String certProfileName = certProfile.getName();
      // Each profile adds its own block, and a profile with no matching unit adds nothing.
      keyCount += appendReportRows(certProfileId, certProfileName, csvFile, userOrgId, connection);
    }

    final Map<String, Object> reportMap = new HashMap<String, Object>();
    reportMap.put("export", "softkeys-report.csv");
    // Encoded as ISO-8859-1, so characters outside Latin-1, for example in subject names, become
    // '?' in the file.
    reportMap.put("file", new UploadedFile(csvFile.toString().getBytes(StandardCharsets.ISO_8859_1), "softkeys-report.csv"));

    return reportMap;
  }



  /**
   * Appends one block for a profile's units. Each unit that passes the certificate filters and has
   * a holder gets one CSV row built from the list row, the holder's Person record, an external ID
   * and the revocation date. The rows are sorted and counted, and the method returns how many were
   * written.
   */
  private int appendReportRows(final Long certProfileId,
                               final String certProfileName,
                               final StringBuilder csvFile,
                               final Long orgIdOfSessionUser,
                               final Connection connection) throws ServiceException, WorkflowException, SQLException
  {
    final RequestContext context = RequestContext.getCurrent();
    final ExtPersonDataDao extDao = new ExtPersonDataDao(context, getDatabase());
    final PersonDao personDao = new PersonDao(context, getDatabase());

    // Same filter parameters as the list view. The report applies them to every unit of the
    // profile.
    final Boolean crtKUDigSig = getBooleanParameter("isCrtKUDigSig");
    final Boolean crtKUNonRep = getBooleanParameter("isCrtKUNonRep");
    final Boolean crtKUKeyEnc = getBooleanParameter("isCrtKUKeyEnc");
    final Boolean crtKUDataEnc = getBooleanParameter("isCrtKUDataEnc");
    final Boolean crtKUKeyAgr = getBooleanParameter("isCrtKUKeyAgr");
    final Boolean crtKUKeyCertSign = getBooleanParameter("isCrtKUKeyCertSign");
    final Boolean crtKUCrlSign = getBooleanParameter("isCrtKUCrlSign");
    final Boolean crtKUEncipherOnly = getBooleanParameter("isCrtKUEncipherOnly");
    final Boolean crtKUDecipherOnly = getBooleanParameter("isCrtKUDecipherOnly");
    final Boolean crtKUTspSign = getBooleanParameter("isCrtKUTspSign");
    final Boolean crtKUOcspSign = getBooleanParameter("isCrtKUOcspSign");
    final Boolean crtKUTslSign = getBooleanParameter("isCrtKUTslSign");
    final Boolean crtKUTlsClientAuth = getBooleanParameter("isCrtKUTlsClientAuth");
    final Boolean crtKUEmailSig = getBooleanParameter("isCrtKUEmailSig");
    final String subjCommonNameFilter = getParameter("subjCommonNameFilter");
    final String subjCountryFilter = getParameter("subjCountryFilter");
    final String subjStateFilter = getParameter("subjStateFilter");
    final String subjLocalityFilter = getParameter("subjLocalityFilter");
    final String subjStreetFilter = getParameter("subjStreetFilter");
    final String subjectZipCodeFilter = getParameter("subjectZipCodeFilter");
    final String subjOrgFilter = getParameter("subjOrgFilter");
    final String subjOrgUnitFilter = getParameter("subjOrgUnitFilter");
    final String subjEMailAddrFilter = getParameter("subjEMailAddrFilter");
    final String subjDnsNameFilter = getParameter("subjDnsNameFilter");
    final String eccCurveFilter = getParameter("eccCurveFilter");
    final String rsaKeyLenFilter = getParameter("rsaKeyLenFilter");
    final String hashAlgFilter = getParameter("hashAlgFilter");
    final Integer trustedCAIdFilter = getIntParameter("trustedCAIdFilter");

    Logger.trace("The report generation might be slow because all certificates have to be parsed to check if they match some of the given search criteria and to retrieve the revocation date.");
    CertificateChainValidator validator = null;

    // The validator is built only for the trusted-CA filter, because matchesSearchFilters uses it
    // for nothing else.
    if (null != trustedCAIdFilter)
    {
      try
      {
        validator = context.getCertificateStore(connection).getChainValidator(getOrgId(), connection);
      }
      catch (Exception ex)
      {
        throw new ServiceException("Could not get a certificate chain validator to match the trusted CA ID of the searched SoftSignUnits: " + ex.getMessage(), ex);
      }
    }

    final boolean getNumResultsOnly = false;
    final boolean completeList = hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList");
    final Long rowLimit = null;

    // get necessary SoftSignUnitList
    final SoftSignUnitIdProf signUnitListPattern =
      getSoftSignUnitService().buildSoftSignUnitListPattern(certProfileId,
                                                            completeList,
                                                            getNumResultsOnly,
                                                            /*sortByNotAfter*/ false,
                                                            rowLimit,
                                                            getParameters(),
                                                            getUserId().getId(),
                                                            orgIdOfSessionUser);

    final List<SoftSignUnitIdProf> softSignUnitIdProfList;

    try
    {
      softSignUnitIdProfList = getSoftSignUnitService().listSoftSignUnits(signUnitListPattern, getOrgId());
    }
    catch (Exception ex)
    {
      throw new ServiceException("Cannot retrieve the details of SoftSignUnit for the certificate profile '" + certProfileId + "' in org with ID '" + orgIdOfSessionUser + "': " + ex.getMessage(), ex);
    }

    int keyCount = 0;

    if (!softSignUnitIdProfList.isEmpty())
    {
      final List<String> certDetailsParams = new ArrayList<String>(softSignUnitIdProfList.size());

      for (SoftSignUnitIdProf signUnitIdProf: softSignUnitIdProfList)
      {
        // Check all the search filters which cannot be checked by SQL but need to parse the certificate.
        final Pair<Certificate2, Boolean> certificate_isMatch =
          matchesSearchFilters(signUnitIdProf,
                               crtKUDigSig,
                               crtKUNonRep,
                               crtKUKeyEnc,
                               crtKUDataEnc,
                               crtKUKeyAgr,
                               crtKUKeyCertSign,
                               crtKUCrlSign,
                               crtKUEncipherOnly,
                               crtKUDecipherOnly,
                               crtKUTspSign,
                               crtKUOcspSign,
                               crtKUTslSign,
                               crtKUTlsClientAuth,
                               crtKUEmailSig,
                               subjCommonNameFilter,
                               subjCountryFilter,
                               subjStateFilter,
                               subjLocalityFilter,
                               subjStreetFilter,
                               subjectZipCodeFilter,
                               subjOrgFilter,
                               subjOrgUnitFilter,
                               subjEMailAddrFilter,
                               subjDnsNameFilter,
                               eccCurveFilter,
                               rsaKeyLenFilter,
                               hashAlgFilter,
                               trustedCAIdFilter,
                               validator,
                               connection);

        final boolean isMatch = certificate_isMatch.getSecond();

        if (!isMatch)
        {
          continue;
        }

        final Certificate2 cert = certificate_isMatch.getFirst();
        final Long certHolderId = signUnitIdProf.getUserIdId();

        // A unit without a holder cannot give name columns, so it is left out of the report and
        // the count.
        if (null == certHolderId)
        {
          Logger.warn("SoftSignUnit with ID " + signUnitIdProf.getUnitId() + " skipped for the report since it does not have a userIdId.");
          continue;
        }

        // Nested pattern: select the personId of the UserId row with the holder's ID, then fetch
        // the Person whose ID is in that set.
        final UserId userId1 = new UserId();
        userId1.setId(certHolderId);

        final UserId listPattern = new UserId();
        // The 1L is only a marker that selects the personId column. It is not a filter value.
        listPattern.setPersonId(1L);

        userId1.setSelectListPattern(listPattern);
        userId1.setTableName("UserId");

        final Person userNestedPattern = new Person();

        try
        {
          userNestedPattern.addCondition("personId", Entity.IN, userId1);
        }
        catch (ValidationException ex)
        {
          throw new ServiceException("Cannot set pattern IN condition for personId to find SoftSignUnits for the certificate profile '" + certProfileId + "' in org with ID '" + orgIdOfSessionUser + "': " + ex.getMessage(), ex);
        }

        final Person person = new Person();

        // select first and last name, email and ID
        person.setLastName("");
        person.setFirstName("");
        person.setEmail("");
        person.setId(1L);

        userNestedPattern.setSelectListPattern(person);

        final List<Person> personList;

        try
        {
          personList = personDao.findByExample(userNestedPattern, connection);
        }
        catch (Exception ex)
        {
          throw new ServiceException("Cannot retrieve the person details to find SoftSignUnit " + signUnitIdProf.getUnitId() + " for the certificate profile '" + certProfileId + "' in org with ID '" + orgIdOfSessionUser + "': " + ex.getMessage(), ex);
        }

        final long personCount = personList.size();

        // The holder must map to exactly one person. Otherwise the whole report fails.
        if (1L != personCount)
        {
          throw new ServiceException(personCount + " persons found for SoftSignUnit " + signUnitIdProf.getUnitId() + " for the certificate profile '" + certProfileId + "' in org with ID '" + orgIdOfSessionUser + "'.");
        }

        final Person person1 = personList.get(0);

        final StringBuilder row = new StringBuilder();

        // 1. subject name
        row.append("\"");
        row.append(signUnitIdProf.getCertSubject());
        row.append("\";\"");

        // 2. owner's last and first name
        if (null != person1.getLastName())
        {
          row.append(person1.getLastName());
        }

        row.append("\";\"");

        if (null != person1.getFirstName())
        {
          row.append(person1.getFirstName());
        }

        // 3. add email
        row.append("\";\"");
        row.append(person1.getEmail());
        row.append("\";\"");

        // 4. add certificate Organization
        final String org = cert.getSubjectName().getOrganization();
        row.append(org == null ? "" : org);

        row.append("\";\"");

        // 5. procedure name
        final String procedureName = signUnitIdProf.getProcedureName();
        row.append(procedureName == null ? "" : procedureName);

        row.append("\";");

        final ExtPersonData extPerson = new ExtPersonData();
        extPerson.setPersonId(person1.getId());
        // The external ID column is filled from the first ExtPersonData of data type 11, quoted.
        // Without one the column stays empty.
        extPerson.setPersonDataTypeId(11L);

        final List<ExtPersonData> extPersonList;

        try
        {
          extPersonList = extDao.findByExample(extPerson, connection);
        }
        catch (Exception ex)
        {
          throw new ServiceException("Cannot retrieve the extended person details to find SoftSignUnits for the certificate profile '" + certProfileId + "' in org with ID '" + orgIdOfSessionUser + "': " + ex.getMessage(), ex);
        }

        if (!extPersonList.isEmpty())
        {
          row.append("\"");
          row.append(extPersonList.get(0).getContent());
          row.append("\"");
        }

        row.append(";");

        // Dates are written as four-digit year, month and day joined by dashes.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // 6. certificate not valid before
        row.append(sdf.format(signUnitIdProf.getNotBefore()));
        row.append(";");

        // 7. certificate not valid after
        row.append(sdf.format(signUnitIdProf.getNotAfter()));
        row.append(";");

        // 8. certificate revocation date
        final Date revocationDate = findRevocationDate(cert.getSerialNumber().toString(10), certHolderId, connection);

        if (null != revocationDate)
          row.append(sdf.format(revocationDate));

        row.append(";");

        // 9. status
        Boolean isActive = signUnitIdProf.getActive();
        // The status column holds one of two localized texts, chosen by the active flag.
        String translationKey = isActive.booleanValue() ? "10000247" : "10000245";
        row.append(localize(translationKey));
        row.append(";");

        // 10. UnitId
        row.append(signUnitIdProf.getUnitId());
        row.append(";");

        // 11. UserId
        row.append(certHolderId);
        row.append("\r\n");

        certDetailsParams.add(row.toString());

        ++keyCount;
      }

      // Each block has the profile name, a blank line, the rows sorted as strings (so by quoted
      // subject first), a count line and a separator.
      if (keyCount > 0)
      {
        // add certprofile name and the sorted certificate rows
        csvFile.append(certProfileName);
        csvFile.append("\r\n"); // new line

        csvFile.append("\r\n"); // new line

        certDetailsParams.sort(null);
        for (String key : certDetailsParams)
        {
          csvFile.append(key);
        }

        csvFile.append("\r\n" + "Number of softkeys: " + certDetailsParams.size());
        csvFile.append("\r\n");
        csvFile.append("\r\n" + "##############################");
        csvFile.append("\r\n");
        csvFile.append("\r\n");
      }
    }

    return keyCount;
  }



  /**
   * Returns the revocation date of the user certificate with this serial number whose certificate
   * hash is linked to the given user, or null when no such row exists. Only the first match is
   * used.
   */
  private Date findRevocationDate(final String certSerialnumber, final Long originalUserId, final Connection connection) throws ServiceException
  {
    final UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
    userCrtBelongsTo.setUserIdId(originalUserId);
    userCrtBelongsTo.setTableName("UserCrtBelongsTo");

    final UserCrtBelongsTo select = new UserCrtBelongsTo();
    // In select-list patterns a set field only marks the column to select. Here that is the
    // certificate hash, and below the revocation date.
    select.setHashCertificate(1L);

    userCrtBelongsTo.setSelectListPattern(select);

    final UserCertificate userCert = new UserCertificate();
    userCert.setSerialNumber(certSerialnumber);

    try
    {
      userCert.addCondition("hashCertificate", Entity.IN, userCrtBelongsTo);
    }
    catch (Exception ex)
    {
      throw new ServiceException("Could not set the IN condition to select the usercertificate for a softkey report: " + ex.getMessage(), ex);
    }

    final UserCertificate resultSelect = new UserCertificate();
    resultSelect.setRevocationDate(new Date());
    userCert.setSelectListPattern(resultSelect);

    final UserCertificateDao daoUserCert = new UserCertificateDao(RequestContext.getCurrent(), getDatabase());

    final List<UserCertificate> entitiesUserCert;

    try
    {
      entitiesUserCert = daoUserCert.findByExample(userCert, connection);
    }
    catch (SQLException ex)
    {
      throw new ServiceException("Could not select the usercertificate for a softkey report: " + ex.getMessage(), ex);
    }

    if (!entitiesUserCert.isEmpty())
    {
      return entitiesUserCert.get(0).getRevocationDate();
    }

    return null;
  }



  /**
   * Lists units visible to the caller, filtered by SQL where possible and by parsing certificates
   * otherwise, with optional paging. The result is a LinkedHashMap keyed by unit ID that keeps
   * query order and may end with paging metadata.
   */
  private Map<String, Object> getSoftSignUnitList(final RequestContext context, final Connection connection)
    throws ServiceException, WorkflowException, SQLException
  {
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList"))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to get list of soft sign units.", 403);
    }

    Logger.debug("Get the list of SoftSignUnits.");

    // A non-blank secsignid parameter switches to the per-user list of active units, which has its
    // own self-or-permission rule.
    final String secsignidUsername = getParameter("secsignid");

    if (!StringUtils.isBlank(secsignidUsername))
    {
      return getAvailableSoftSignUnits(secsignidUsername, context, connection);
    }
    else
    {
      final boolean getNumResultsOnly = false;
      final Long certProfileIdFilter = getCertProfileFilter();
      final Boolean crtKUDigSig = getBooleanParameter("isCrtKUDigSig");
      final Boolean crtKUNonRep = getBooleanParameter("isCrtKUNonRep");
      final Boolean crtKUKeyEnc = getBooleanParameter("isCrtKUKeyEnc");
      final Boolean crtKUDataEnc = getBooleanParameter("isCrtKUDataEnc");
      final Boolean crtKUKeyAgr = getBooleanParameter("isCrtKUKeyAgr");
      final Boolean crtKUKeyCertSign = getBooleanParameter("isCrtKUKeyCertSign");
      final Boolean crtKUCrlSign = getBooleanParameter("isCrtKUCrlSign");
      final Boolean crtKUEncipherOnly = getBooleanParameter("isCrtKUEncipherOnly");
      final Boolean crtKUDecipherOnly = getBooleanParameter("isCrtKUDecipherOnly");
      final Boolean crtKUTspSign = getBooleanParameter("isCrtKUTspSign");
      final Boolean crtKUOcspSign = getBooleanParameter("isCrtKUOcspSign");
      final Boolean crtKUTslSign = getBooleanParameter("isCrtKUTslSign");
      final Boolean crtKUTlsClientAuth = getBooleanParameter("isCrtKUTlsClientAuth");
      final Boolean crtKUEmailSig = getBooleanParameter("isCrtKUEmailSig");
      final String subjCommonNameFilter = getParameter("subjCommonNameFilter");
      final String subjCountryFilter = getParameter("subjCountryFilter");
      final String subjStateFilter = getParameter("subjStateFilter");
      final String subjLocalityFilter = getParameter("subjLocalityFilter");
      final String subjStreetFilter = getParameter("subjStreetFilter");
      final String subjectZipCodeFilter = getParameter("subjectZipCodeFilter");
      final String subjOrgFilter = getParameter("subjOrgFilter");
      final String subjOrgUnitFilter = getParameter("subjOrgUnitFilter");
      final String subjEMailAddrFilter = getParameter("subjEMailAddrFilter");
      final String subjDnsNameFilter = getParameter("subjDnsNameFilter");
      final String eccCurveFilter = getParameter("eccCurveFilter");
      final String rsaKeyLenFilter = getParameter("rsaKeyLenFilter");
      final String hashAlgFilter = getParameter("hashAlgFilter");
      final Integer trustedCAIdFilter = getIntParameter("trustedCAIdFilter");

      // Any of these filters, even an empty string, makes every certificate be parsed. SQL paging
      // is then switched off and applied to the filtered matches instead.
      final boolean hasMatchingConditions =
        (null != crtKUDigSig)
        || (null != crtKUNonRep)
        || (null != crtKUKeyEnc)
        || (null != crtKUDataEnc)
        || (null != crtKUKeyAgr)
        || (null != crtKUKeyCertSign)
        || (null != crtKUCrlSign)
        || (null != crtKUEncipherOnly)
        || (null != crtKUDecipherOnly)
        || (null != crtKUTspSign)
        || (null != crtKUOcspSign)
        || (null != crtKUTslSign)
        || (null != crtKUTlsClientAuth)
        || (null != crtKUEmailSig)
        || (null != subjCommonNameFilter)
        || (null != subjCountryFilter)
        || (null != subjStateFilter)
        || (null != subjLocalityFilter)
        || (null != subjStreetFilter)
        || (null != subjectZipCodeFilter)
        || (null != subjOrgFilter)
        || (null != subjOrgUnitFilter)
        || (null != subjEMailAddrFilter)
        || (null != subjDnsNameFilter)
        || (null != eccCurveFilter)
        || (null != rsaKeyLenFilter)
        || (null != hashAlgFilter)
        || (null != trustedCAIdFilter);

      if (hasMatchingConditions)
        Logger.trace("The search might be slow because all certificates have to be parsed to check if they match some of the given search criteria.");

      CertificateChainValidator validator = null;

      if (null != trustedCAIdFilter)
      {
        try
        {
          validator = context.getCertificateStore(connection).getChainValidator(getOrgId(), connection);
        }
        catch (Exception ex)
        {
          throw new ServiceException("Could not get a certificate chain validator to match the trusted CA ID of the searched SoftSignUnits: " + ex.getMessage(), ex);
        }
      }

      final Long rowOffset = getStartIndex();
      // With certificate filters, rowLimit is null and the database returns every candidate.
      // Paging then happens in the loop below.
      final Long rowLimit = hasMatchingConditions ? null : getMaxResultCount();
      Long sqlRowLimit = null;

      if (null != rowLimit)
      {
        sqlRowLimit = rowLimit.longValue();

        if (null != rowOffset)
        {
          // SQL fetches offset plus page size rows, because the skipping happens in Java. With
          // startindex 20 and maxlen 10 the query returns at most 30 rows, the first 20 are
          // skipped and 10 are returned.
          sqlRowLimit = sqlRowLimit + rowOffset.longValue();
        }

        // totalCount, processedCount and progressMessage are inherited fields set before the long
        // query, with 100 used when no page size is given.
        this.totalCount = sqlRowLimit;
      }
      else
      {
        this.totalCount = 100L; // default if no page size is requested
      }

      this.processedCount = 0L;
      this.progressMessage = "Query database for matching softkeys";

      final boolean completeList = hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList");

      // Do the long running query
      final SoftSignUnitIdProf signUnitListPattern =
        getSoftSignUnitService().buildSoftSignUnitListPattern(certProfileIdFilter,
                                                              completeList,
                                                              getNumResultsOnly,
                                                              /*sortByNotAfter*/ true,
                                                              sqlRowLimit,
                                                              getParameters(),
                                                              getUserId().getId(),
                                                              getOrgId());

      final List<SoftSignUnitIdProf> softSignUnitIdProfList = getSoftSignUnitService().listSoftSignUnits(signUnitListPattern, getOrgId());
      final long matchingSoftKeysFromDbQuery = softSignUnitIdProfList.size();
      final Map<String, Object> resultList = new LinkedHashMap<String, Object>();
      this.progressMessage = "Query database for overall number of matching softkeys";
      long overallResultCount = 0L;

      if (matchingSoftKeysFromDbQuery > 0L)
      {
        if (null != rowLimit)
        {
          // Re-query with no row limit only to find out the overall number of results
          signUnitListPattern.setOffset(0L);
          signUnitListPattern.setLimit(null);
          overallResultCount = getSoftSignUnitService().countSoftSignUnits(signUnitListPattern, getOrgId());
          Logger.info("The query for softkeys has " + overallResultCount + " results but only the first " + rowLimit + " will be returned to the browser since the browser did not want the whole list.");
        }
        else
        {
          // Without a limit, the rows fetched are all the rows.
          overallResultCount = matchingSoftKeysFromDbQuery;
        }

        // Number of matching entries to skip
        long limitValue = 0L;

        if (null != rowOffset)
        {
          limitValue = rowOffset;
        }

        try
        {
          long resultCount = 0L;
          long cnt2 = 0L;
          for (SoftSignUnitIdProf signUnitIdProf : softSignUnitIdProfList)
          {
            // canceled is checked once per unit, so a cancel stops the loop at the next row and
            // fails the request.
            if (canceled)
            {
              throw new ServiceException("The retrieval of softkeys was canceled");
            }

            if (hasMatchingConditions)
            {
              final Pair<Certificate2, Boolean> certificate_isMatch =
                matchesSearchFilters(signUnitIdProf,
                                     crtKUDigSig,
                                     crtKUNonRep,
                                     crtKUKeyEnc,
                                     crtKUDataEnc,
                                     crtKUKeyAgr,
                                     crtKUKeyCertSign,
                                     crtKUCrlSign,
                                     crtKUEncipherOnly,
                                     crtKUDecipherOnly,
                                     crtKUTspSign,
                                     crtKUOcspSign,
                                     crtKUTslSign,
                                     crtKUTlsClientAuth,
                                     crtKUEmailSig,
                                     subjCommonNameFilter,
                                     subjCountryFilter,
                                     subjStateFilter,
                                     subjLocalityFilter,
                                     subjStreetFilter,
                                     subjectZipCodeFilter,
                                     subjOrgFilter,
                                     subjOrgUnitFilter,
                                     subjEMailAddrFilter,
                                     subjDnsNameFilter,
                                     eccCurveFilter,
                                     rsaKeyLenFilter,
                                     hashAlgFilter,
                                     trustedCAIdFilter,
                                     validator,
                                     connection);

              final boolean isMatch = certificate_isMatch.getSecond();

              if (!isMatch)
              {
                continue; // No match
              }
            }

            // The first limitValue matching elements are skipped
            if (cnt2 >= limitValue)
            {
              // Rows before the offset are counted but not added. Only matches advance cnt2, so
              // the offset counts filtered results.
              final Map<String, Object> single = toIdProfMap(signUnitIdProf);
              final String key = signUnitIdProf.getUnitId().toString();
              resultList.put(key, single); // add to map

              ++resultCount;
              if (resultCount % 100L == 0L)
              {
                Logger.info("So far " + resultCount + " softkeys match the query.");
              }
            }

            ++cnt2;
          }

          Logger.info("Overall " + resultCount + " softkeys match the query.");

          if (hasMatchingConditions)
          {
            // With certificate filters, the overall count is the number of matches found. It is
            // not the SQL row count.
            overallResultCount = cnt2;
          }
        }
        catch (Exception ex)
        {
          throw new ServiceException("Failed to generate a REST response list for the matching softkeys found in the database: " + ex.getMessage(), ex);
        }
      }

      if (hasParameter("startindex", "maxlen"))
      {
        // The metadata sits in the same map as the units, under keys that are not numbers.
        resultList.put("overallResultCount", overallResultCount);
        resultList.put("resultListMaxLen", rowLimit);
        resultList.put("resultListStartIndex", rowOffset);
      }

      return resultList;
    }
  }



  /**
   * @return A pair of the parsed certificate and a Boolean which indicates if the certificate matches the given filters.
   */
  private static Pair<Certificate2, Boolean> matchesSearchFilters(final SoftSignUnitIdProf signUnitIdProf,
                                                                final Boolean crtKUDigSig,
                                                                final Boolean crtKUNonRep,
                                                                final Boolean crtKUKeyEnc,
                                                                final Boolean crtKUDataEnc,
                                                                final Boolean crtKUKeyAgr,
                                                                final Boolean crtKUKeyCertSign,
                                                                final Boolean crtKUCrlSign,
                                                                final Boolean crtKUEncipherOnly,
                                                                final Boolean crtKUDecipherOnly,
                                                                final Boolean crtKUTspSign,
                                                                final Boolean crtKUOcspSign,
                                                                final Boolean crtKUTslSign,
                                                                final Boolean crtKUTlsClientAuth,
                                                                final Boolean crtKUEmailSig,
                                                                final String subjCommonNameFilter,
                                                                final String subjCountryFilter,
                                                                final String subjStateFilter,
                                                                final String subjLocalityFilter,
                                                                final String subjStreetFilter,
                                                                final String subjectZipCodeFilter,
                                                                final String subjOrgFilter,
                                                                final String subjOrgUnitFilter,
                                                                final String subjEMailAddrFilter,
                                                                final String subjDnsNameFilter,
                                                                final String eccCurveFilter,
                                                                final String rsaKeyLenFilter,
                                                                final String hashAlgFilter,
                                                                final Integer trustedCAIdFilter,
                                                                final CertificateChainValidator validator,
                                                                final Connection connection)
    throws ServiceException, SQLException, WorkflowException
  {
    // The certificate is loaded through the service for each unit and returned with every verdict,
    // so the report can reuse the parsed copy. The first filter that fails returns false at once.
    final Certificate2 cert = ServiceLocator.getInstance().getSoftSignUnitService2().getCertificateOfSoftSignUnit(Long.valueOf(signUnitIdProf.getUnitId()), signUnitIdProf.getOrgId());
    final DistinguishedName subjectDn = cert.getSubjectName();

    // Check all the search filters which cannot be checked by SQL but need to parse the certificate.
    if (null != subjCommonNameFilter)
    {
      // All subject filters are case-insensitive substring tests, so filter "mit" matches CN
      // "Smith". A missing subject field fails any filter set on it.
      if ((null == subjectDn.getCommonName()) || (! subjectDn.getCommonName().toLowerCase().contains(subjCommonNameFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjCountryFilter)
    {
      if ((null == subjectDn.getCountry()) || (! subjectDn.getCountry().toLowerCase().contains(subjCountryFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjStateFilter)
    {
      if ((null == subjectDn.getState()) || (! subjectDn.getState().toLowerCase().contains(subjStateFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjLocalityFilter)
    {
      if ((null == subjectDn.getLocality()) || (! subjectDn.getLocality().toLowerCase().contains(subjLocalityFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjStreetFilter)
    {
      if ((null == subjectDn.getStreet()) || (! subjectDn.getStreet().toLowerCase().contains(subjStreetFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjectZipCodeFilter)
    {
      if ((null == subjectDn.getPostalCode()) || (! subjectDn.getPostalCode().toLowerCase().contains(subjectZipCodeFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjOrgFilter)
    {
      if ((null == subjectDn.getOrganization()) || (! subjectDn.getOrganization().toLowerCase().contains(subjOrgFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != subjOrgUnitFilter)
    {
      if ((null == subjectDn.getOrgUnit()) || (! subjectDn.getOrgUnit().toLowerCase().contains(subjOrgUnitFilter.toLowerCase())))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if ((null != subjEMailAddrFilter) || (null != subjDnsNameFilter))
    {
      String emailAddress = null;
      String[] dnsNames = null;
      // A certificate may have at most one subjectAltName extension, and a second one is a 500.
      // Its fourth text is read as the e-mail address and its text values as the DNS names.
      final CertificateExtension[] subjAltNameExtArray = cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_ALT_NAME));

      if (null != subjAltNameExtArray)
      {
        if (1 != subjAltNameExtArray.length)
        {
          throw new ServiceException("Found SoftSignUnit " + signUnitIdProf.getUnitId() + " contains several subjectAltName extensions.");
        }

        final CertificateAttributes subjAltNameExt = (CertificateAttributes) subjAltNameExtArray[0];
        emailAddress = subjAltNameExt.getFourthText();
        dnsNames = subjAltNameExt.getTextValues();
      }

      if (null != subjEMailAddrFilter)
      {
        if ((null == emailAddress) || (! emailAddress.toLowerCase().contains(subjEMailAddrFilter.toLowerCase())))
        {
          return new Pair<>(cert, Boolean.FALSE);
        }
      }

      // The DNS filter passes if any one name contains the text.
      if (null != subjDnsNameFilter)
      {
        boolean foundDnsName = false;

        if (dnsNames != null)
        {
          for (String dnsName: dnsNames)
          {
            if (dnsName.toLowerCase().contains(subjDnsNameFilter.toLowerCase()))
            {
              foundDnsName = true;
              break;
            }
          }
        }

        if (! foundDnsName)
        {
          return new Pair<>(cert, Boolean.FALSE);
        }
      }
    }

    // Without a keyUsage extension all bits read false. A filter asking for a bit fails, and a
    // filter asking for its absence passes.
    boolean isCrtKUDigSig = false;
    boolean isCrtKUNonRep = false;
    boolean isCrtKUKeyEnc = false;
    boolean isCrtKUDataEnc = false;
    boolean isCrtKUKeyAgr = false;
    boolean isCrtKUKeyCertSign = false;
    boolean isCrtKUCrlSign = false;
    boolean isCrtKUEncipherOnly = false;
    boolean isCrtKUDecipherOnly = false;

    final CertificateExtension[] keyUsageExtArray = cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.KEY_USAGE));

    if (null != keyUsageExtArray)
    {
      if (1 != keyUsageExtArray.length)
      {
        throw new ServiceException("Found SoftSignUnit " + signUnitIdProf.getUnitId() + " contains several keyUsage extensions.");
      }

      final KeyUsageExtension keyUsageExt = (KeyUsageExtension) keyUsageExtArray[0];
      isCrtKUDigSig = keyUsageExt.getDigitalSignature();
      isCrtKUNonRep = keyUsageExt.getNonRepudiation();
      isCrtKUKeyEnc = keyUsageExt.getKeyEncipherment();
      isCrtKUDataEnc = keyUsageExt.getDataEncipherment();
      isCrtKUKeyAgr = keyUsageExt.getKeyAgreement();
      isCrtKUKeyCertSign = keyUsageExt.getKeyCertSign();
      isCrtKUCrlSign = keyUsageExt.getCRLSign();
      isCrtKUEncipherOnly = keyUsageExt.getEncipherOnly();
      isCrtKUDecipherOnly = keyUsageExt.getDecipherOnly();
    }

    // Key usage filters are tri-state: null ignores the bit, TRUE requires it and FALSE requires
    // it unset.
    if ((null != crtKUDigSig) && (crtKUDigSig.booleanValue() != isCrtKUDigSig))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUNonRep) && (crtKUNonRep.booleanValue() != isCrtKUNonRep))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUKeyEnc) && (crtKUKeyEnc.booleanValue() != isCrtKUKeyEnc))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUDataEnc) && (crtKUDataEnc.booleanValue() != isCrtKUDataEnc))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUKeyAgr) && (crtKUKeyAgr.booleanValue() != isCrtKUKeyAgr))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUKeyCertSign) && (crtKUKeyCertSign.booleanValue() != isCrtKUKeyCertSign))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUCrlSign) && (crtKUCrlSign.booleanValue() != isCrtKUCrlSign))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUEncipherOnly) && (crtKUEncipherOnly.booleanValue() != isCrtKUEncipherOnly))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUDecipherOnly) && (crtKUDecipherOnly.booleanValue() != isCrtKUDecipherOnly))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }

    /*----------.
    | :: EKU :: |
    '----------*/

    boolean crtEKUOcspSign = false;
    // The remaining flag filters test extended key usages. TspSign is matched against time
    // stamping, OcspSign against OCSP signing, TslSign against TSL signing, TlsClientAuth against
    // client authentication and EmailSig against e-mail protection.
    boolean crtEKUTimeStamp = false;
    boolean crtEKUTslSign = false;
    boolean crtEKUClientAuth = false;
    boolean crtEKUEmailProt = false;

    final CertificateExtension[] extKeyUsageExtArray = cert.getExtensions(ObjectIdentifier.of(ObjectIdentifier.EXTENDED_KEY_USAGE));

    if (null != extKeyUsageExtArray)
    {
      if (1 != extKeyUsageExtArray.length)
      {
        throw new ServiceException("Found SoftSignUnit " + signUnitIdProf.getUnitId() + " contains several extKeyUsage extensions.");
      }

      final ExtendedKeyUsageExtension extKeyUsageExt = (ExtendedKeyUsageExtension) extKeyUsageExtArray[0];
      crtEKUOcspSign = extKeyUsageExt.isOcspSigning();
      crtEKUTimeStamp = extKeyUsageExt.isTimeStamping();
      crtEKUTslSign = extKeyUsageExt.isTslSigning();
      crtEKUClientAuth = extKeyUsageExt.isClientAuth();
      crtEKUEmailProt = extKeyUsageExt.isEmailProtection();
    }

    // Check if the certificate matches the searched data items
    if ((null != crtKUTspSign) && (crtKUTspSign.booleanValue() != crtEKUTimeStamp))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUOcspSign) && (crtKUOcspSign.booleanValue() != crtEKUOcspSign))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUTslSign) && (crtKUTslSign.booleanValue() != crtEKUTslSign))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUTlsClientAuth) && (crtKUTlsClientAuth.booleanValue() != crtEKUClientAuth))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }
    else if ((null != crtKUEmailSig) && (crtKUEmailSig.booleanValue() != crtEKUEmailProt))
    {
      return new Pair<>(cert, Boolean.FALSE);
    }

    // hashAlgFilter is compared case-insensitively with the algorithm name of the certificate's
    // public key info.
    if (null != hashAlgFilter)
    {
      PublicKeyInfo pk = cert.getPublicKeyInfo();

      if (! pk.getAlgorithmName().equalsIgnoreCase(hashAlgFilter))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != eccCurveFilter)
    {
      // A certificate without EC parameters fails a curve filter. Otherwise its curve OID string
      // must equal the filter, ignoring case.
      final CertificateProfile ecdomainParams = cert.getEcProfile();

      if ((null == ecdomainParams) || (! ecdomainParams.getCurve().getOid().equalsIgnoreCase(eccCurveFilter)))
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != rsaKeyLenFilter)
    {
      // The modulus length times 8 is compared in bits, so a length of 256 gives 2048. A zero
      // length, as for a key without a modulus, fails every key-length filter.
      int len = 8 * cert.getModulusLength();

      if (0 == len)
      {
        return new Pair<>(cert, Boolean.FALSE);
      }

      // "<2048" keeps keys below 2048 bits, ">4096" keeps keys above 4096, and any other text must
      // parse as an int to match exactly. For example, "3072" keeps only 3072-bit keys.
      if ("<2048".equalsIgnoreCase(rsaKeyLenFilter))
      {
        if (len >= 2048)
        {
          return new Pair<>(cert, Boolean.FALSE);
        }
      }
      else if (">4096".equalsIgnoreCase(rsaKeyLenFilter))
      {
        if (len <= 4096)
        {
          return new Pair<>(cert, Boolean.FALSE);
        }
      }
      else if (Integer.parseInt(rsaKeyLenFilter) != len)
      {
        return new Pair<>(cert, Boolean.FALSE);
      }
    }

    if (null != trustedCAIdFilter)
    {
      // Validation uses the earlier of expiry and now, so an expired certificate is checked as of
      // its last valid moment.
      Date validationTime = cert.getNotAfter();
      final Date currentTime = new Date();

      if (validationTime.after(currentTime))
      {
        validationTime = currentTime;
      }

      final List<String> errList = new ArrayList<String>();
      final List<String> caCertSubjectsOfValidChains = new ArrayList<String>();
      final List<Certificate2> chain = new ArrayList<Certificate2>();
      final boolean ignoreHasNoOcspUrl = true;
      final boolean ignoreHasNoSignOnlyBit = true;
      final boolean orgValidForAllUsers = false;

      final int valid = validator.validateChainFull(cert, validationTime, errList, caCertSubjectsOfValidChains, chain, null, /* fetch issuers */ true, ignoreHasNoOcspUrl, ignoreHasNoSignOnlyBit, null, orgValidForAllUsers);

      if (1 != valid)
      {
        Logger.warn("Cannot match the trusteCaId of the certificate with SN=" + cert.getSerialNumber().toString(10) + " issued by " + cert.getIssuerName().toFullString() + " since the certificate chain validation failed: " + (errList.isEmpty() ? "" : errList.get(0)));
        return new Pair<>(cert, Boolean.FALSE);
      }

      // The element after the end-entity certificate in the validated chain is its issuer. That
      // issuer's trust center ID must equal the filter, and a chain of one certificate fails.
      final Certificate2 caCert = (chain.size() < 2) ? null : chain.get(1);

      if ((null == caCert) || (null == caCert.getTrustCenterId()) || (trustedCAIdFilter.intValue() != caCert.getTrustCenterId().intValue()))
      {
          return new Pair<>(cert, Boolean.FALSE);
      }
    }

    return new Pair<>(cert, Boolean.TRUE);
  }



  /**
   * Returns the cert_profile_filter parameter as a Long, or null when absent. Long.valueOf accepts
   * decimal only, so "0x10" gives a 400.
   */
  private Long getCertProfileFilter() throws WorkflowException
  {
    final String certProfileStr = getParameter("cert_profile_filter");

    if (null != certProfileStr)
    {
      try
      {
        return Long.valueOf(certProfileStr);
      }
      catch (NumberFormatException ex)
      {
        throw new WorkflowException("Could not parse the specified cert_profile_filter integer to filter SoftSignUnits: " + ex.getMessage(), 400, ex);
      }
    }
    else
    {
      return null;
    }
  }



  /**
   * Returns the org's active-signer record as a map, with the six role units added under fixed
   * keys. An org without a record gets an empty map.
   */
  private Map<String, Object> getActiveSignUnits(final RequestContext context, final Connection connection)
    throws SQLException, ServiceException, WorkflowException
  {
    if (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList"))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to get list of soft sign units.", 403);
    }

    final Long orgId = getOrgId();
    final ActiveSignUnitDao activeSignUnitDao = new ActiveSignUnitDao(context, getDatabase());
    final Map<String, Object> resultMap;

    final ActiveSoftSign activeSign = activeSignUnitDao.findByOrgId(orgId, connection);

    if (activeSign != null)
    {
      resultMap = AbstractDao.toMap(activeSign);

      // The explicit keys repeat the six role fields under the names the client reads, next to
      // whatever AbstractDao.toMap produced.
      resultMap.put("tl-signunit",             activeSign.getTrustListSignUnit());
      resultMap.put("ocsp-signunit",           activeSign.getOcspSignUnit());
      resultMap.put("crl-signunit",            activeSign.getCrlSignUnit());
      resultMap.put("tsp-signunit",            activeSign.getTimestampSignUnit());
      resultMap.put("root-signunit",           activeSign.getRootSignUnit());
      resultMap.put("cert-export-zip-signunit", activeSign.getCertExportSignUnit());
    }
    else
    {
      resultMap = new HashMap<String, Object>();
    }

    return resultMap;
  }



  /**
   * Adds the org's seals to responseData under "availableseals", ordered by certificate expiry
   * with the latest first. Keys are the positions 0, 1, 2 and so on. Nothing is added when the org
   * has none.
   */
  private void addAvailableSeals(final RequestContext context, final Connection connection)
  {
    // get the list of available seals
    final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, null);
    final List<SoftSignUnit> seals = softSignUnitDao.findSealsByOrg(getOrgId(), false, connection);

    if (seals.isEmpty())
    {
      return;
    }

    final List<SoftSignUnit> newList = new ArrayList<SoftSignUnit>(seals);
    // The DAO's list is copied before sorting, so the returned list is never reordered.
    newList.sort(Comparator.comparing(SoftSignUnit::getCertValidNotAfter).reversed());

    // result map
    final Map<Integer, Object> map = new HashMap<>(newList.size());

    for (int i = 0; i < newList.size(); i++)
    {
      SoftSignUnit sun = newList.get(i);
      Map<String,Object> sealMap = new HashMap<>();
      sealMap.put("sealid", sun.getUnitId());
      sealMap.put("sealname", sun.getUnitName());
      sealMap.put("sealvaliduntil", sun.getCertValidNotAfter());
      // add to result map
      map.put(i, sealMap);
    }

    responseData.put("availableseals", map);
  }



  /**
   * Lists the active units of the named SecSignID, keyed by unit ID. Callers may list their own
   * units, compared case-insensitively, while listing others needs the list permission. Inactive
   * units are logged and left out.
   */
  private Map<String, Object> getAvailableSoftSignUnits(final String secSignID, final RequestContext context, final Connection connection)
    throws WorkflowException, SQLException
  {
    // An ordinary user may only get his own list.
    if ((!secSignID.equalsIgnoreCase(session == null ? null : session.getUsername())) && (!hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList")))
    {
      throw new WorkflowException("User '" + (session == null ? null : session.getUserName()) + "' is not allowed to get list of accessible soft sign units.", 403);
    }

    Logger.debug("Get all available signunits for user '" + secSignID + "'.");

    final Map<String, Object> accessableUnitsMap = new HashMap<String, Object>();
    final SecSignID secSignIdObj = findSecSignId(secSignID, false, context, connection);
    List<SoftSignUnit> availableUnits = null;

    try
    {
      final SoftSignUnitService2 softSignService = ServiceLocator.getInstance().getSoftSignUnitService2();
      // The ID is resolved to its user ID first, and the units are then read within the caller's
      // org.
      availableUnits = softSignService.getAllSoftSignUnits(secSignIdObj.getUserIdId(), getOrgId());
    }
    catch (Exception ex)
    {
      Logger.error(ex, "Could not read the available SoftSignUnits of SecSign ID " + secSignID + " from the database");
      throw new WorkflowException("Could not read the available SoftSignUnits of SecSign ID " + secSignID + " from the database: " + ex.getMessage(), 500, ex);
    }

    if (availableUnits != null)
    {
      // return only active signunits
      for (SoftSignUnit unit : availableUnits)
      {
        if (unit.isActive())
        {
          Logger.info("Add signunit with ID '" + unit.getUnitId() + "' because it is available.");
          Map<String, Object> unitMap = SoftSignUnitDao.signUnitToMap(unit, true);
          accessableUnitsMap.put(String.valueOf(unit.getUnitId()), unitMap);
        }
        else
        {
          Logger.info("Skip signunit with ID '" + unit.getUnitId() + "' because it is not active and therefore it is not available.");
        }
      }
    }

    return accessableUnitsMap;
  }



  /**
   * Parses a posted PEM CSR and reports its subject, key, hash algorithm, alternative names and
   * extensions. A CertProfile is used as the carrier, so the client can pre-fill a profile form.
   * The signature must verify, and the hash algorithm must match exactly one CryptoAlg row.
   */
  private Map<String, Object> getCsrDetails(final String postedCsrPEMStr,
                                            final Connection connection) throws WorkflowException
  {
    if (null == postedCsrPEMStr)
      throw new WorkflowException("The uploaded certificate signing request to parse is null.", 400);

    final byte[] uploadedCsr;

    try
    {
      uploadedCsr = PemCodec.decodePem(postedCsrPEMStr.getBytes(StandardCharsets.UTF_8));
    }
    catch (ParseException ex)
    {
      throw new WorkflowException("Could not PEM decode the uploaded certification request to get details about: " + ex.getMessage(), 400, ex);
    }

    if (null == uploadedCsr)
    {
      throw new WorkflowException("Could not decode the PEM encoded certification request to get details about.", 400);
    }

    final byte[] derEncodedCsr = uploadedCsr;
    CertificationRequest csr;

    try
    {
      csr = new CertificationRequest(derEncodedCsr);

      // A bad signature is raised as a ParseException so that the catch below reports it as a 400
      // together with decoding errors.
      if (! csr.isSignatureValid())
        throw new ParseException("The signature of the uploaded uploaded certification request to get details about could not be verified.", /* errorOffset unknown */ 0);
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Could not parse the uploaded certification request to get details about: " + ex.getMessage(), 400, ex);
    }

    final CertProfile csrDetails = new CertProfile();

    // 1. subject name components
    final DistinguishedName subjectName = csr.getSubject();
    csrDetails.setCommonName(subjectName.getCommonName());
    csrDetails.setSerialNumber(subjectName.getSerialNumber());
    csrDetails.setDnQualifier(subjectName.getDnQualifier());
    csrDetails.setTitle(subjectName.getTitle());
    csrDetails.setCountry(subjectName.getCountry());
    csrDetails.setState(subjectName.getState());
    csrDetails.setLocality(subjectName.getLocality());
    csrDetails.setStreet(subjectName.getStreet());
    csrDetails.setPostalCode(subjectName.getPostalCode());
    csrDetails.setOrganization(subjectName.getOrganization());
    csrDetails.setOrgUnit(subjectName.getOrgUnit());
    csrDetails.setEmail(subjectName.getEmailAddress());

    /* 2. key components */
    csrDetails.setEccCurve((csr.getEcParams() == null) ? null : csr.getEcParams().getOid());
    // Only the first byte of the key usage bit string is kept, as an unsigned value. A first byte
    // of 0xC0 gives 192.
    csrDetails.setKeyUsage((csr.getKeyUsage() == null) ? null : Long.valueOf(csr.getKeyUsage().getBytes()[0] & 0xFF));
    csrDetails.setKeyLength((csr.getPublicKey() == null) ? null : Integer.valueOf(csr.getKeySize()));

    /* 3. subject DN */
    csrDetails.setSubjectDn(csr.getSubjectDn());

    /* 4. hash algorithm */
    final String hashAlgName = csr.getHashAlgName();
    final CryptoAlgDao cryptoAlgDao = new CryptoAlgDao(RequestContext.getCurrent(), getDatabase());

    final List<CryptoAlg> foundAlgs;
    final CryptoAlg cryptoAlgPattern = new CryptoAlg();
    cryptoAlgPattern.setName(hashAlgName);

    try
    {
      foundAlgs = cryptoAlgDao.findByExample(cryptoAlgPattern, connection);
    }
    catch (SQLException ex)
    {
      throw new WorkflowException("Could not look up the certification request's hash algorithm " + hashAlgName + " in the database: " + ex.getMessage(), 400, ex);
    }

    // Zero or several algorithm rows with this name give a 400 naming the algorithm.
    if (1 != foundAlgs.size())
      throw new WorkflowException("The certification request contains the unknown hash algorithm " + hashAlgName, 400);

    csrDetails.setHashAlgId(foundAlgs.get(0).getId());

    final Map<String, Object> additionalAttribsMap = new HashMap<String, Object>();

    /* 5. subjectAltName */
    final CertificateAttributes subjAltName = csr.getSubjectAltName();
    // DNS names go into separate keys, csr_subject_dns_name0 and onward, outside the details map.
    final String[] dnsNames = subjAltName == null ? null : subjAltName.getTextValues();

    if (null != dnsNames)
      for (int i = 0; i < dnsNames.length; i++)
      {
        final String dnsName = dnsNames[i];
        additionalAttribsMap.put("csr_subject_dns_name" + i, dnsName);
      }

    if (null != subjAltName)
    {
      // When a subjectAltName exists, its fourth text replaces the e-mail taken from the subject
      // DN, even when that text is null.
      csrDetails.setEmail(subjAltName.getFourthText());
      csrDetails.setUserPrincipalName(subjAltName.getFifthText());
    }

    /*-------------------------------------------------.
    | :: Check which cert exts might be not supported  |
    '-------------------------------------------------*/
    final StringBuilder unsupportedExtsBuffer = new StringBuilder();
    final List<CertificateExtension> certExtList = csr.getExtensions();

    // Every extension OID in the CSR is listed, not only those that are unknown.
    if (null != certExtList)
    {
      for (CertificateExtension certExt: certExtList)
      {
        if (unsupportedExtsBuffer.length() > 0)
          unsupportedExtsBuffer.append(", ");

        unsupportedExtsBuffer.append(certExt.getOid().getOidString());
      }
    }

    additionalAttribsMap.put("csr_unsupported_cert_exts", unsupportedExtsBuffer.toString());

    /*-------------------------------------.
    | :: Check which CSR attribs exist     |
    '-------------------------------------*/
    final StringBuilder unsupportedAttribsBuffer = new StringBuilder();
    final List<CsrAttribute> csrAttribList = csr.getCsrAttributes();

    if (null != csrAttribList)
    {
      for (CsrAttribute attrib: csrAttribList)
      {
        if (unsupportedAttribsBuffer.length() > 0)
          unsupportedAttribsBuffer.append(", ");

        unsupportedAttribsBuffer.append(attrib.getOid().getOidString());
      }
    }

    additionalAttribsMap.put("csr_unsupported_attribs", unsupportedAttribsBuffer.toString());

    /*----------------------------------------------------.
    | :: Extract the set of extended key usage attributes |
    '----------------------------------------------------*/
    final StringBuilder unsupportedEkusBuffer = new StringBuilder();
    final List<CrtProfExtKeyUsg> ekuSet = new ArrayList<CrtProfExtKeyUsg>();
    final ExtendedKeyUsageExtension ekuExt = csr.getExtKeyUsage();

    // Extended key usages with a known OID go into ekuSet for the profile form. Other purposes are
    // listed as OIDs in csr_eku_unsupported.
    if (null != ekuExt)
    {
      if (ekuExt.isOcspSigning())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.OCSP_SIGNING).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isTimeStamping())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.TIME_STAMPING).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isTslSigning())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.TRUSTED_LIST_SIGNING).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isClientAuth())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.CLIENT_AUTH).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isServerAuth())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.SERVER_AUTH).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isEmailProtection())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.EMAIL_PROTECTION).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isIpsecEndSystem())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.IPSEC_END_SYSTEM).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isIpsecUser())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.IPSEC_USER).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isMsSmartcardLogon())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.MS_SMARTCARD_LOGON).getOidString());
        ekuSet.add(eku);
      }

      if (ekuExt.isMsCodeInd())
      {
        final CrtProfExtKeyUsg eku = new CrtProfExtKeyUsg();
        eku.setOid(ObjectIdentifier.of(ObjectIdentifier.MS_CODE_IND).getOidString());
        ekuSet.add(eku);
      }

      final List<ObjectIdentifier> ekuOidList = ekuExt.getOtherPurposes();

      if ((null != ekuOidList) && (! ekuOidList.isEmpty()))
      {
        for (ObjectIdentifier eku: ekuOidList)
        {
          if (unsupportedEkusBuffer.length() > 0)
          {
            unsupportedEkusBuffer.append(", ");
          }

          unsupportedEkusBuffer.append(eku.getOidString());
        }
      }
    }

    // The details map is nested under "csrdetails". The OID lists and DNS names stay at the top
    // level.
    final Map<String, Object> entityMap = certProfileToMap(csrDetails, ekuSet);
    additionalAttribsMap.put("csrdetails", entityMap);

    // 6. EKU OIDs which cannot be set via checkboxes are reported in a separate parameter
    additionalAttribsMap.put("csr_eku_unsupported", unsupportedEkusBuffer.toString());

    return additionalAttribsMap;
  }



  /**
   * Revokes the certificate of a soft sign unit at its CA if the sign mode of its certificate profile supports it.
   */
  private void revokeSoftKeyCertificate(final Long sgnUnitId,
                                        final boolean revokeCaIfPossible,
                                        final int crlReasonCode,
                                        final RequestContext context,
                                        final Connection connection) throws WorkflowException, ServiceException
  {
    getEmailValidator();
    // The unit is read again by example, so a status update sees the row as written just before.
    SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, getDatabase());
    List<SoftSignUnit> unitList;

    final SoftSignUnit unitWhere = new SoftSignUnit();
    unitWhere.setUnitId(sgnUnitId);

    try
    {
      unitList = softSignUnitDao.findByExample(unitWhere, connection);
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Could not query the certificates on SoftSignUnit " + sgnUnitId + " from the database for revocation: "+ ex.getMessage(), 500, ex);
    }

    final int unitCount = unitList.size();

    // Zero or several rows for the ID give a 500 and no revocation.
    if (1 != unitCount)
    {
      throw new WorkflowException("Found " + unitCount + " certificates on SoftSignUnit " + sgnUnitId + " in the database instead of 1. Hence, cannot revoke the certificate.", 500);
    }

    final SoftSignUnit oneUnit = unitList.get(0);
    final Long certProfileId = oneUnit.getCertProfileId();

    // Without a profile ID the sign mode is unknown, so the method only logs and returns.
    if (null == certProfileId)
    {
      Logger.warn("Cannot determine whether the certificate of the SoftSignUnit with ID " + sgnUnitId + " should be revoke at the Windows CA too since the certificate profile ID has not been stored in the database.");
      return;
    }

    final CertProfile certProfile;

    try
    {
      final CertProfileService certProfileService = ServiceLocator.getInstance().getCertProfileService();
      certProfile = certProfileService.getCertProfile(certProfileId, getOrgId());
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Could not query the certificate profile " + certProfileId + " from the database to revoke the certificate of the SoftSignUnit with ID " + sgnUnitId + " at a Windows CA: " + ex.getMessage(), 500, ex);
    }

    if (certProfile == null)
    {
      throw new WorkflowException("Found 0 certificate profiles with ID " + certProfileId + " in the database to revoke the certificate of the SoftSignUnit with ID " + sgnUnitId + " at a Windows CA instead of 1.", 500);
    }

    final Certificate2 x509Cert;

    try
    {
      // The stored DER certificate must parse, because modes 5 and 6 need its serial number.
      x509Cert = new Certificate2(oneUnit.getCertificate()); // certificate file in der format
    }
    catch (Exception ex)
    {
      throw new WorkflowException("Could not parse the certificate of the SoftSignUnit " + sgnUnitId + " to revoke it at a Windows CA: " + ex.getMessage(), 500, ex);
    }

    final Long orgId = getOrgId();
    final int signMode = certProfile.getSignMode().intValue();

    // Sign mode 1 regenerates the org's CRL whatever the direction. Mode 5 revokes by serial
    // number at the external CA named in the profile, passing the reason code. Mode 6 revokes
    // through the certificate service manager facade, and other modes only log.
    switch (signMode)
    {
      case 1:
        Logger.trace("Will generate a new CRL including all revoked SoftSignUnits which have been signed by SecPKI's CA.");
        softSignUnitDao.generateCrl(orgId, connection);
        break;

      case 5:
        {
          final String windowsCaName = certProfile.getWindowsCaName();

          if (null == windowsCaName)
          {
            throw new WorkflowException("The certificate of the SoftSignUnit with ID " + sgnUnitId + " has no reference to a Windows CA in its certificate profile with ID " + certProfileId + ". Therefore it will not be revoked at a Windows CA too.", 500);
          }

          Logger.debug("Will revoke the SoftSignUnit's (" + sgnUnitId + ") certificate of " + x509Cert.getFileBaseName() + " with SN=" + x509Cert.getSerialNumber() + " at a Windows CA.");
          EmailValidator.revokeAtWindowsCa(x509Cert.getSerialNumber(), windowsCaName, crlReasonCode);
        }
        break;

      case 6:
        // Mode 6 cannot undo a revocation. An activation, passed in as revokeCaIfPossible false,
        // is therefore refused with a ConfigException.
        if (!revokeCaIfPossible)
        {
          throw new ConfigException(false, "A revocation cannot be undone at the D-Trust CSM.");
        }

        try
        {
          ServiceLocator.getInstance().getCertServiceMgrFacade().revokeCertificate(orgId, x509Cert, crlReasonCode, certProfile);
        }
        catch (Exception ex)
        {
          throw new ConfigException(false, "Could not revoke the certificate at the D-Trust CSM.", ex);
        }
        break;

      default:
        Logger.trace("The certificate of the SoftSignUnit with ID " + sgnUnitId + " belongs to the certificate profile with ID " + certProfileId + ". This profile has the sign mode " + signMode + " for which revocation in the CA is not possible by SecPKI.");
        break;
    }
  }
}
