package welroren.secsignerext;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Validates a certificate chain up to a root.
 */
public class CertificateChainValidator
{
  /** store of CA certificates */
  private CertificateStore caCerts;
  private long createdAt;

  /**
   * Creates a certificate chain validator which looks up issuer certificates in the given store.
   * @param caCerts A certificate store to retrieve CA certificates from during validation.
   */
  public CertificateChainValidator( @NotNull CertificateStore caCerts )
  {
    createdAt = System.currentTimeMillis();
    // A null store is rejected here, so every later method can use caCerts without a null check.
    Objects.requireNonNull( caCerts, "Cannot create a certificate chain validator without caCertsAndInfo" );
    this.caCerts = caCerts;
  }

  /**
   * Adds the given CA certificates to the certificate store of this validator.
   * @param certs The CA certificates to add to the chain validator
   */
  public void addCertificates( Certificate2[] certs )
  {
    // Adds to the same store object that getCaCertsAndInfo returns, so later validations see these
    // certificates too.
    caCerts.addCertificates( certs );
  }

  /**
   * Returns the store of CA certificates.
   * @return the certificate store
   */
  public CertificateStore getCaCertsAndInfo()
  {
    // This is the live store held by this validator, so changes made through it affect later
    // validations.
    return this.caCerts;
  }

  /**
   * Collects all CA certificates which match the given issuer name, or the issuer and serial number
   * or key identifier of the given authority key identifier.
   */
  public Certificate2[] findIssuerCandidates( DistinguishedName subjectName, AuthorityKeyIdentifierExt authorityKeyIdentifier )
  {
    byte[] akid = null;
    DistinguishedName issuerName = null;
    BigInteger issuerSerial = null;
    if( null != authorityKeyIdentifier )
    {
      akid = authorityKeyIdentifier.getKeyIdentifier();
      issuerName = authorityKeyIdentifier.getAuthorityCertIssuer();
      issuerSerial = authorityKeyIdentifier.getAuthorityCertSerialNumber();
    }
    Certificate2[] certs1 = null;
    if( null != issuerName && issuerSerial != null )
    {
      // BigInteger.toByteArray gives the minimal two's-complement form, so serial 255 becomes
      // {0x00, 0xFF}; the lookup key holds exactly that byte form.
      IssuerSerial lookupKey = new IssuerSerial( issuerName, issuerSerial.toByteArray() );
      certs1 = this.caCerts.findCertificates( lookupKey );
    }
    Certificate2[] certs2 = null;
    if( null != akid )
    {
      // Here the key identifier takes the place of the serial, paired with the name passed in;
      // validateChainFull passes the issuer name of the certificate under check.
      IssuerSerial lookupKey = new IssuerSerial( subjectName, akid );
      certs2 = this.caCerts.findCertificates(lookupKey);
    }
    // The name-only lookup always runs, so candidates are found even without an authority key
    // identifier.
    IssuerSerial lookupKey = new IssuerSerial( subjectName, null );
    Certificate2[] certs3 = this.caCerts.findCertificates( lookupKey );
    // The set drops certificates that more than one lookup returned, relying on Certificate2
    // equality. Its iteration order is undefined, so the result has no defined order; it is never
    // null, only empty.
    Set<Certificate2> certs = new HashSet<>();
    if( null != certs1 ) certs.addAll( Arrays.asList( certs1 ) );
    if( null != certs2 ) certs.addAll( Arrays.asList( certs2 ) );
    if( null != certs3 ) certs.addAll( Arrays.asList( certs3 ) );
    return certs.toArray( new Certificate2[0] );
  }

  /**
   * Validates the given certificate against the current certificates in this CertificateChainValidator.
   * @param certificate The certificate whose chain is to be validated
   * @param testDate The date/time at which to test the given certificate. If this is null, the validity
   *                 period of the given certificate is not checked.
   * @param messages Any messages from checking the certificate will be added to this list. May be null, then
   *                 messages are not recorded.
   * @param failedCerts Descriptions of certificates failing the validation or in the checked chain are added
   *                 to this list, if it is not null.
   * @param ignoreSuspension If true, the suspension status of the certificate is ignored.
   * @param ignorePolicy If true, the policy restriction of the certificate is ignored.
   * @param checkQualified Check whether the certificate is qualified.
   * @param checkSecureSignatureDevice Check whether the private key of the certificate is on a qualified
   *                      signature creation device.
   * @return 1 if the chain is valid up to a trust anchor, -2 if the chain belongs to a trust center which
   *         is not trusted, -1 if no trusted issuer was found and -3 if the validation failed otherwise.
   */
  public int validateChain( Certificate2 certificate, Date testDate, List<String> messages, List<String> failedCerts, boolean ignoreSuspension, boolean ignorePolicy, boolean checkQualified, boolean checkSecureSignatureDevice )
  {
    // Delegates without an unvalidated-certificate list and without a trace.
    return validateChainWithTrace( certificate, testDate, messages, failedCerts, null, null, ignoreSuspension, ignorePolicy, checkQualified, checkSecureSignatureDevice );
  }

  /**
   * Validates the given certificate against the current certificates in this CertificateChainValidator.
   * @param certificate The certificate whose chain is to be validated
   * @param testDate The date/time at which to test the given certificate. If this is null, the validity
   *                 period of the given certificate is not checked.
   * @param messages Any messages from checking the certificate will be added to this list. May be null, then
   *                 messages are not recorded.
   * @param failedCerts Descriptions of certificates failing the validation or in the checked chain are added
   *                 to this list, if it is not null.
   * @param unvalidatedCerts Certificates failing the validation or in the checked chain are added to this
   *                         list, if it is not null.
   * @param ptMessageTrace A list of encoded messages describing the certificate validation process. May be null.
   * @param ignoreSuspension If true, the suspension status of the certificate is ignored.
   * @param ignorePolicy If true, the policy restriction of the certificate is ignored.
   * @param checkQualified Check whether the certificate is qualified.
   * @param checkSecureSignatureDevice Check whether the private key of the certificate is on a qualified
   *                      signature creation device.
   * @return 1 if the chain is valid up to a trust anchor, -2 if the chain belongs to a trust center which
   *         is not trusted, -1 if no trusted issuer was found and -3 if the validation failed otherwise.
   */
  public int validateChainWithTrace( Certificate2 certificate, Date testDate, List<String> messages, List<String> failedCerts, List<Certificate2> unvalidatedCerts, List<ProtocolMessage> ptMessageTrace, boolean ignoreSuspension, boolean ignorePolicy, boolean checkQualified, boolean checkSecureSignatureDevice )
  {
    // A null verifyingOtherOrg leaves the qualification check governed by checkQualified alone.
    return validateChainFull( certificate, testDate, messages, failedCerts, unvalidatedCerts, ptMessageTrace, ignoreSuspension, ignorePolicy, checkQualified, null, checkSecureSignatureDevice );
  }

  /**
   * Validates the given certificate against the current certificates in this CertificateChainValidator.
   * @param certificate The certificate whose chain is to be validated
   * @param testDate The date/time at which to test the given certificate. If this is null, the validity
   *                 period of the given certificate is not checked.
   * @param messages Any messages from checking the certificate will be added to this list. May be null, then
   *                 messages are not recorded.
   * @param failedCerts Descriptions of certificates failing the validation or in the checked chain are added
   *                 to this list, if it is not null.
   * @param unvalidatedCerts Certificates failing the validation or in the checked chain are added to this
   *                         list, if it is not null.
   * @param ptMessageTrace A list of encoded messages describing the certificate validation process. May be null.
   * @param ignoreSuspension If true, the suspension status of the certificate is ignored.
   * @param ignorePolicy If true, the policy restriction of the certificate is ignored.
   * @param checkQualified Check whether the certificate is qualified.
   * @param verifyingOtherOrg If Boolean.TRUE, the check whether the certificate is qualified is skipped. May be null.
   * @param checkSecureSignatureDevice Check whether the private key of the certificate is on a qualified
   *                      signature creation device.
   * @return 1 if the chain is valid up to a trust anchor, -2 if the chain belongs to a trust center which
   *         is not trusted, -1 if no trusted issuer was found and -3 if the validation failed otherwise.
   */
  public int validateChainFull( Certificate2 certificate, Date testDate, List<String> messages, List<String> failedCerts, List<Certificate2> unvalidatedCerts, List<ProtocolMessage> ptMessageTrace, boolean ignoreSuspension, boolean ignorePolicy, boolean checkQualified, Boolean verifyingOtherOrg, boolean checkSecureSignatureDevice )
  {
    // Describing the starting certificate also writes its type and serial into the trace ahead of
    // any date entries.
    String certDescr = describeCertificate( certificate, ptMessageTrace );
    if( testDate != null )
    {
      Date activationDate = certificate.getNotBefore();
      Date expirationDate = getEffectiveEndDate( certificate );
      if( null != ptMessageTrace )
      {
        ptMessageTrace.add( new ProtocolMessage( 1, activationDate ) );
        ptMessageTrace.add( new ProtocolMessage( 2, expirationDate ) );
        ptMessageTrace.add( new ProtocolMessage( 3, testDate ) );
      }
      // The end date is the revocation date when that is earlier than notAfter. A testDate equal
      // to either bound still passes.
      if( testDate.after( expirationDate ) || testDate.before( activationDate ) )
      {
        String message = Messages.formatWithArgs( 90000100, new String[]{ certDescr, "" + activationDate, "" + expirationDate, "" + testDate } );
        if( null != messages ) messages.add( message );
        if( null != failedCerts ) failedCerts.add( certificate.toString() );
        if( null != unvalidatedCerts ) unvalidatedCerts.add( certificate );
        if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6000 ) );
        return -3;
      }
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 5 ) );
    }
    // lastChecked moves up one issuer per pass, so the catch block reports the certificate being
    // worked on when the exception occurred.
    Certificate2 lastChecked = certificate;
    try
    {
      Long currentOrfid = null;
      Certificate2 trustAnchor = null;
      List<ProtocolMessage> trustCenterDateCheckTrace = null;
      boolean first = true;
      // Each pass climbs one issuer. The loop ends only through a return or an exception; the path
      // length test at its end stops it once cnt exceeds the constraint of the accepted issuer.
      for( int cnt=0; ; cnt++ )
      {
        String msg;
        // The starting certificate was already described into the trace above, so the trace is fed
        // from the second pass on only.
        String lastCertDescr = describeCertificate( lastChecked, first ? null : ptMessageTrace );
        // The date checks of the issuer accepted in the previous pass are appended here, right
        // after that issuer's description, so the trace lists each certificate before its dates.
        if( null != trustCenterDateCheckTrace ) CollectionUtil.copyInto( trustCenterDateCheckTrace, ptMessageTrace );
        // The suspension, policy, qualification and device checks apply only to the starting
        // certificate, since first is true only in pass 0; issuers are never tested this way.
        if( !ignoreSuspension && first && lastChecked instanceof Certificate2 )
        {
          if( !checkNotSuspended( lastChecked, lastCertDescr, failedCerts, unvalidatedCerts, messages, ptMessageTrace ) ) return -3;
        }
        if( !ignorePolicy && first && lastChecked instanceof Certificate2 )
        {
          if( !checkNoPolicyRestriction( lastChecked, lastCertDescr, failedCerts, unvalidatedCerts, messages, ptMessageTrace ) ) return -3;
        }
        // Boolean.TRUE for verifyingOtherOrg skips this check even when checkQualified is set;
        // null counts like false.
        if( checkQualified && ( null == verifyingOtherOrg || !verifyingOtherOrg ) && first && lastChecked instanceof Certificate2 )
        {
          if( !checkQualified( lastChecked, lastCertDescr, failedCerts, unvalidatedCerts, messages, ptMessageTrace ) ) return -3;
        }
        if( checkSecureSignatureDevice && first && lastChecked instanceof Certificate2 )
        {
          if( !checkSecureSignatureDevice( lastChecked, lastCertDescr, failedCerts, unvalidatedCerts, messages, ptMessageTrace ) ) return -3;
        }

        if( lastChecked instanceof Certificate2 )
        {
          Certificate2 castLastChecked = lastChecked;
          // Reaching a trust anchor does not stop the climb. The root is still sought, and
          // trustAnchor lets a missing or unmatched root still yield 1.
          if( castLastChecked.isTrustAnchor() )
          {
            Logger.debug( "Certificate \"" + castLastChecked.getSubjectName().getStringForm() + "\", SN=0x" +
                lastChecked.getSerialNumber().toString( 16 ) + " is a trust anchor. Certificate chain completed." +
                  " Will continue to look for the root certificate." );
            trustAnchor = lastChecked;
          }
          // The trust center id comes from the first certificate in the chain that carries one and
          // is kept for all higher levels. It decides between -2 and -1 when no trusted root is
          // reached.
          if( null == currentOrfid )
          {
            currentOrfid = castLastChecked.getTrustCenterId();
            if( null != currentOrfid )
              Logger.debug( "Certificate \"" + castLastChecked.getSubjectName().getStringForm() + "\", SN=0x" +
                  lastChecked.getSerialNumber().toString( 16 ) + " belongs to the trusted CA " + caCerts.getTrustCenterName(currentOrfid) + " in SecPKI." );
          }
        }
        //Get the issuer name
        DistinguishedName sn = lastChecked.getIssuerName();
        if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 7, sn.getStringForm() ) );
        //Retrieve an Authority Key Identifier extension if available;
        CertificateExtension[] aks = null;
        // Only Certificate2 instances are read for an authority key identifier; other certificates
        // are looked up by issuer name alone.
        if( lastChecked instanceof Certificate2 )
          aks = lastChecked.getExtensions( ObjectIdentifier.of( ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER ) );
        AuthorityKeyIdentifierExt aki = null;
        if( null != aks )
        {
          // More than one authority key identifier extension leaves the issuer ambiguous, so the
          // chain fails with -3.
          if( aks.length == 1 ) aki = (AuthorityKeyIdentifierExt)aks[0];
          else
          {
            msg = Messages.formatWithArg( 90000101, "auth" );
            if( null != messages ) messages.add( msg );
            if( null != failedCerts ) failedCerts.add( lastChecked.toString() );
            if( null != unvalidatedCerts ) unvalidatedCerts.add( lastChecked );
            if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6001 ) );
            return -3;
          }
        }
        //Retrieve the candidate issuer certificates using the authority key identifier and the issuer name
        Certificate2[] issuerCertCandidates = findIssuerCandidates( sn, aki );
        // Fallback for an empty combined lookup. Without a subject key identifier the key is the
        // issuer name with null, the same name-only key already tried.
        if( issuerCertCandidates.length < 1 )
        {
          //Look up the issuer name together with the subject key identifier of the last checked certificate
          byte[] subjectKeyId = null;
          if( lastChecked instanceof Certificate2 )
          {
            CertificateExtension[] skis = lastChecked.getExtensions( ObjectIdentifier.of( ObjectIdentifier.SUBJECT_KEY_IDENTIFIER ) );
            if( skis != null )
            {
              if( skis.length != 1 )
              {
                msg = Messages.formatWithArg( 90000101, "subject" );
                if( null != messages ) messages.add( msg );
                if( null != failedCerts ) failedCerts.add( lastChecked.toString() );
                if( null != unvalidatedCerts ) unvalidatedCerts.add( lastChecked );
                if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6002 ) );
                return -3;
              }
              subjectKeyId = ( (KeyIdentifierExtension)skis[0] ).getKeyIdentifier();
            }
          }
          issuerCertCandidates = caCerts.findCertificates( new IssuerSerial( sn, subjectKeyId ) );
          // Only a null result from the store takes this branch. An empty array falls through to
          // the candidate loop, finds no issuer and ends in the no-issuer branch below.
          if( null == issuerCertCandidates )
          {
            //No issuer found: the chain is valid if it already reached a trust anchor
            if( trustAnchor != null )
            {
              Logger.info( "No root certificate found, but the certificate chain had completed at a trust anchor before already." );
              // The trust anchor is appended at most once. When unvalidatedCerts is null,
              // failedCerts gets no entry here either.
              if( null != unvalidatedCerts && !unvalidatedCerts.contains(trustAnchor) )
              {
                if( null != failedCerts ) failedCerts.add( trustAnchor.toString() );
                unvalidatedCerts.add( trustAnchor );
              }
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 24 ) );
              return 1;
            }
            int errNo;
            // -2 when a trust center id was seen on the way up, -1 when none was seen, as the
            // return contract states.
            if( null != currentOrfid )
            {
              String trustCenterName = caCerts.getTrustCenterName( currentOrfid );
              if (null != messages)
              {
                messages.add(Messages.formatWithArgs(61000017, new String[]{lastCertDescr, sn.getStringForm(), trustCenterName}));
              }
              Logger.error( "The certificate chain validation failed since the current organisation is not configured to trust the trustcenter " + trustCenterName + "." );
              errNo = -2;
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 5012, trustCenterName ) );

            }
            else
            {
              if( null != messages ) messages.add( Messages.formatWithArgs( 61000001, new String[]{lastCertDescr, sn.getStringForm()} ) );
              errNo = -1;
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6003 ) );
            }
            if( null != unvalidatedCerts ) unvalidatedCerts.add( lastChecked );
            if( null != failedCerts ) failedCerts.add( lastChecked.toString() );
            return errNo;
          }
        }
        Certificate2 issuerCert = null;
        int pathLength = 0;
        // Details of rejected candidates are kept apart and reported only when no candidate
        // matches, so a later match leaves no messages from rejected ones.
        List<String> unmatchedCnlmList = new ArrayList<>();
        List<Certificate2> unmatchedCertsList = new ArrayList<>();
        List<String> unmatchedMessages = new ArrayList<>();
        for( Certificate2 issuerCertCandidate : issuerCertCandidates )
        {
          List<String> cnlmList = new ArrayList<>();
          List<Certificate2> unmatchedCerts = new ArrayList<>();
          List<String> candidateMessages = new ArrayList<>();
          List<ProtocolMessage> candidateProtocolMessages = new ArrayList<>();
          List<ProtocolMessage> dateProtocolMessages = new ArrayList<>();
          // One-element array used as an out parameter for the candidate's path length constraint.
          int[] pathLengthArray = new int[1];
          Certificate2 pic = issuerCertCandidate;
          Logger.debug( "Checking potential issuer certificate " + pic.getDisplayName()
              + " with SN " + pic.getSerialNumber() );
          // The first candidate that passes is accepted and the rest are not tested. Since the
          // candidates come without a defined order, which of several valid issuers wins is not
          // fixed.
          if( !checkIssuerMatch( lastChecked, pic, lastCertDescr, pathLengthArray,
              cnlmList, unmatchedCerts, candidateMessages, candidateProtocolMessages, dateProtocolMessages ) )
          {
            Logger.debug( "Issuer cert \"" + pic.getSubjectName().getStringForm()
                + "\", SN=0x" + pic.getSerialNumber().toString( 16 )
                + " with matching name does not match. Trying next." );
            CollectionUtil.copyInto( cnlmList, unmatchedCnlmList );
            CollectionUtil.copyInto( unmatchedCerts, unmatchedCertsList );
            CollectionUtil.copyInto( candidateMessages, unmatchedMessages );
          }
          else
          {
            issuerCert = pic;
            pathLength = pathLengthArray[0];
            CollectionUtil.copyInto( cnlmList, failedCerts );
            CollectionUtil.copyInto( unmatchedCerts, unvalidatedCerts );
            CollectionUtil.copyInto( candidateMessages, messages );
            CollectionUtil.copyInto( candidateProtocolMessages, ptMessageTrace );
            // The accepted issuer's date trace is held back until that issuer has been described
            // in the next pass or at the root.
            trustCenterDateCheckTrace = dateProtocolMessages;
            break;
          }
        }
        // Every candidate failed. With a trust anchor already passed the chain still counts as
        // valid; otherwise the collected candidate failures are reported.
        if( null == issuerCert )
        {
          if( trustAnchor != null )
          {
            Logger.info( "No matching root certificate found, but the certificate chain had completed at a trust anchor before already." );
            if( null != failedCerts && !failedCerts.contains( trustAnchor.toString() ) ) failedCerts.add( trustAnchor.toString() );
            if( null != unvalidatedCerts && !unvalidatedCerts.contains( trustAnchor ) ) unvalidatedCerts.add( trustAnchor );
            if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 24 ) );
            return 1;
          }
          else
          {
            CollectionUtil.copyInto( unmatchedCnlmList, failedCerts );
            CollectionUtil.copyInto( unmatchedCertsList, unvalidatedCerts );
            CollectionUtil.copyInto( unmatchedMessages, messages );
            if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6003 ) );
            return -3;
          }
        }
        Logger.debug( "Issuer cert \"" + issuerCert.getSubjectName().getStringForm()
                + "\", SN=0x" + issuerCert.getSerialNumber().toString( 16 ) + " matches." );
        // An issuer equal to the certificate itself means a self-signed root, and the chain ends
        // here either way.
        if( lastChecked.equals( issuerCert ) )
        {
          //Yes, it's a self-signed cert.
          Logger.debug( "Issuer cert \"" + issuerCert.getSubjectName().getStringForm()
                + "\", SN=0x" + issuerCert.getSerialNumber().toString( 16 ) + " is a root certificate. Certificate chain completed." );
          //make sure there is no second copy of this cert in the unvalidated certs.
          if( null != unvalidatedCerts )
          {
            // Removing an existing copy and appending again keeps the root exactly once, at the
            // end of the list. Its description goes to failedCerts only when it was not listed
            // yet.
            int idx = unvalidatedCerts.indexOf( issuerCert );
            if( idx >= 0 ) unvalidatedCerts.remove( idx );
            else if( null != failedCerts ) failedCerts.add( issuerCert.toString() );
            unvalidatedCerts.add( issuerCert );
          }
          //adds the description of the root certificate to the trace
          describeCertificate( issuerCert, ptMessageTrace );
          CollectionUtil.copyInto( trustCenterDateCheckTrace, ptMessageTrace );
          // A root that is not itself a trust anchor fails even when a trust anchor was passed
          // lower in the chain.
          if( issuerCert.isTrustAnchor() )
          {
            if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 24 ) );
            return 1;
          }
          else
          {
            Logger.error( "The certificate chain has been completed up to the root certificate \""
                + issuerCert.getSubjectName().getStringForm() + "\", SN=0x" + issuerCert.getSerialNumber().toString( 16 )
                + " but it belongs to the trustcenter " + ( currentOrfid == null?"<null>":caCerts.getTrustCenterName(currentOrfid) )
                + ". The current organisation is not configured to trust that trustcenter." );
            int errorNo;
            if( null != currentOrfid )
            {
              String trustCenterName = caCerts.getTrustCenterName( currentOrfid );
              if( null != messages )
              {
                messages.add( Messages.formatWithArgs( 61000017, new String[]{ lastCertDescr, sn.getStringForm(), trustCenterName } ) );
              }
              Logger.error( "The certificate chain validation failed since the current organisation is not configured to trust the trustcenter " + trustCenterName + "." );
              errorNo = -2;
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 5012, trustCenterName ) );
            }
            else
            {
              if( null != messages ) messages.add( Messages.formatWithArgs( 61000001, new String[]{ lastCertDescr,sn.getStringForm() } ) );
              errorNo = -1;
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6003 ) );
            }
            return errorNo;
          }
        }
        //continue on the next level of certificates in the chain
        lastChecked = issuerCert;
        // cnt counts steps above the starting certificate, and pathLength is the constraint of the
        // issuer just accepted. An issuer constraint of 0 passes at cnt 0 (0 > 0 is false) but
        // fails at cnt 1 with -3; a constraint of 2 allows cnt up to 2.
        if( cnt > pathLength )
        {
          msg = Messages.formatWithArg( 90000104, "10" );
          if( null != messages ) messages.add( msg );
          if( null != ptMessageTrace )
            ptMessageTrace.add( new ProtocolMessage( 6006 ) );
          return -3;
        }
        first = false;
      }
    }
    catch( Exception ex )
    {
      // Any exception during the climb, including a ParseException for duplicate validity model
      // extensions, ends with -3.
      if( null == testDate ) Logger.error( "testDate is null" );
      Logger.error( ex );
      String ermsg = Messages.getText( 90000105 );
      ermsg += ": ";
      ermsg += lastChecked + " ";
      ermsg += ex;
      Logger.error( ermsg );
      if( null != messages ) messages.add( ermsg );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6007 ) );
      return -3;
    }
  }

  /**
   * Finds the issuer certificate with the given CA name for the given certificate.
   * @param attributeCertificate The certificate whose issuer is searched. May be null if there is only
   *                             one candidate.
   * @param caName The name of the issuing CA
   * @return The issuer certificate, or null if none was found
   * @throws ServiceException if several candidates were found and attributeCertificate is null
   */
  public Certificate2 findAttributeIssuer( Certificate2 attributeCertificate, DistinguishedName caName )
      throws ServiceException, IOException, FidoProtocolException, ParseException
  {
    Certificate2[] issuerCertCandidates = findIssuerCandidates( caName, null );

    // findIssuerCandidates never returns null, so only the empty case applies here.
    if (issuerCertCandidates == null || issuerCertCandidates.length < 1) {
      return null;
    }
    else if( issuerCertCandidates.length == 1) {
      return issuerCertCandidates[0];
    }
    else {
      // Several candidates with no certificate to test them against cannot be told apart.
      if( null == attributeCertificate ) {
        throw new ServiceException( "Cannot uniquely identity the issuer certificate of the attribute certificate since the certificate chain validator has found " + issuerCertCandidates.length + " possible base certificate issuer certificates." );
      } else {
        // The first candidate that passes isIssuer is returned; null when none passes.
        for (Certificate2 pic : issuerCertCandidates) {
          if( isIssuer( attributeCertificate, pic ) ) {
            return pic;
          }
        }
      }
      return null;
    }
  }

  /**
   * Checks whether the given potential issuer certificate issued the given certificate and
   * is valid at the date used for the check.
   * @param certificate The certificate whose issuer is to be checked
   * @param potentialIssuerCert The candidate issuer certificate
   * @return true if potentialIssuerCert matches as issuer of certificate
   */
  public static boolean isIssuer( Certificate2 certificate, Certificate2 potentialIssuerCert ) throws IOException, FidoProtocolException, ParseException
  {
    // These lists only satisfy checkIssuerMatch, which adds to messages and the description list
    // without null checks; their contents are dropped. With a null path length array the
    // constraint is not reported.
    List<String> messages = new ArrayList<>();
    List<Certificate2> failedCerts = new ArrayList<>();
    List<String> failedCerts1 = new ArrayList<>();
    List<ProtocolMessage> ptMessageTrace = new ArrayList<>();
    List<ProtocolMessage> dateTrace = new ArrayList<>();
    return checkIssuerMatch( certificate, potentialIssuerCert,
        describeCertificate( certificate, null ), null, messages, failedCerts, failedCerts1,
        ptMessageTrace, dateTrace );
  }

  /**
   * Checks whether the given issuer certificate candidate issued lastChecked, is a CA and is
   * valid at the date used for the check.
   *
   * @param lastChecked    A certificate for which an issuer is to be identified.
   * @param issuerCert The candidate issuer of lastChecked to check
   * @param lastCertDescr The name of lastChecked for error messages
   * @param pathLength An array to be filled with the path length constraint of the issuer certificate
   *                   in pathLength[0]. May be null.
   * @param cnlmList      The description of lastChecked is added to this list.
   * @param failedCerts lastChecked is added to this list, if it is not null.
   * @param messages      Messages from the check are added to this list.
   * @param ptMessageTrace A list of encoded messages describing the check. May be null.
   * @param dateTrace      A list of encoded messages describing the date check. May be null.
   * @return true if the certificate correctly signed lastChecked, false otherwise.
   * @throws ParseException if lastChecked contains several validation model extensions.
   */
  private static boolean checkIssuerMatch( Certificate2 lastChecked, Certificate2 issuerCert,
                                          String lastCertDescr, int[] pathLength, List<String> cnlmList,
                                          List<Certificate2> failedCerts, List<String> messages,
                                          List<ProtocolMessage> ptMessageTrace,
                                          List<ProtocolMessage> dateTrace )
    throws IOException, FidoProtocolException, ParseException
  {
    // messages and cnlmList must not be null. The authority key identifier is compared before the
    // signature, so a mismatch rejects the candidate without verifying the signature.
    if( lastChecked instanceof Certificate2 )
    {
      if( !matchAuthorityIdentifier( lastChecked, issuerCert, lastCertDescr, cnlmList, failedCerts, messages, ptMessageTrace ) )
        return false;
    }
    if( lastChecked.isSignedBy( issuerCert ) )
    {
      boolean selfSigned = lastChecked.equals( issuerCert );
      String message;
      {
        String[] messageParams = { lastCertDescr, issuerCert.getSubjectName().getStringForm() };
        if( !selfSigned )
        {
          message = Messages.formatWithArgs( 61000002, messageParams );
        }
        else
        {
          message = Messages.formatWithArg( 61000003, lastCertDescr );
        }
      }
      int code = selfSigned?27:20;
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( code ) );
      int maxPathLengthConstraint;
      boolean certIsCa;
      try
      {
        // An InvalidClassException while reading the constraint rejects this candidate and does
        // not propagate.
        maxPathLengthConstraint = issuerCert.getPathLengthConstraint();
        if( null != pathLength && pathLength.length > 0 ) pathLength[0] = maxPathLengthConstraint;
        //a negative path length constraint means the issuer may not act as CA
        certIsCa = maxPathLengthConstraint >= 0;
      }
      catch( InvalidClassException cea )
      {
        messages.add( cea.getMessage() );
        cnlmList.add( lastChecked.toString() );
        if( null != failedCerts ) failedCerts.add( lastChecked );
        if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6009 ) );
        return false;
      }
      // A negative constraint rejects the issuer even though its signature matched.
      if( !certIsCa )
      {
        messages.add( Messages.formatWithArg( 90000107, "" + issuerCert.getSubjectName() ) );
        cnlmList.add( lastChecked.toString() );
        if( null != failedCerts ) failedCerts.add( lastChecked );
        if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6010 ) );
        Logger.error( "CA certificate of " + issuerCert.getSubjectName().getStringForm()
              + " does not have the correct basic constraints or KeyUsage for a CA." );
        return false;
      }

      // Issuer validity is checked at the current time by default, not at the testDate given to
      // validateChainFull. With the chain model the issuer must have been valid when lastChecked
      // was generated.
      boolean useCurrentDate = true;
      CertificateExtension[] valModEx = lastChecked.getExtensions( ObjectIdentifier.of( ObjectIdentifier.VALIDITY_MODEL ) );
      if( null != valModEx )
      {
        if( valModEx.length != 1 )
        {
          // Thrown outside the try below, so it reaches the caller; validateChainFull turns it
          // into -3.
          throw new java.text.ParseException( "Certificate to validate contains several validation-model-extensions.", 0 );
        }
        else
        {
          useCurrentDate = !( (ValidityModel)valModEx[0] ).isChain();
          if( !useCurrentDate ) Logger.info( "Chain validity model will be used for " + lastCertDescr + "." );
        }
      }
      Date ssgd;
      try
      {
        // getGenerationDate throws for several generation date extensions; that is caught below
        // and only rejects this candidate, with no trace entry.
        if( useCurrentDate ) ssgd = new Date();
        else ssgd = getGenerationDate( lastChecked );
      }
      catch( java.text.ParseException e )
      {
        messages.add( e.getMessage() );
        cnlmList.add( lastChecked.toString() );
        if( null != failedCerts ) failedCerts.add( lastChecked );
        return false;
      }
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 14 ) );
      Date notBefore = issuerCert.getNotBefore();
      Date notAfter = getEffectiveEndDate( issuerCert );
      // Self-signed roots get no date entries in the trace, although their dates are still
      // checked.
      if( !selfSigned && null != dateTrace )
      {
        dateTrace.add( new ProtocolMessage( 1, notBefore ) );
        dateTrace.add( new ProtocolMessage( 2, notAfter) );
        dateTrace.add( new ProtocolMessage( 3, ssgd ) );
      }
      // A check date equal to notBefore or to the effective end date passes.
      if( ssgd.after( notAfter ) || ssgd.before( notBefore ) )
      {
        String dateMessage = Messages.formatWithArgs( 90000100, new String[]{ Messages.getText( 61000005 ) + "'" + issuerCert.getSubjectName().getStringForm() + "'", "" + notBefore, "" + notAfter, "" + ssgd } );
        messages.add( dateMessage );
        cnlmList.add( lastChecked.toString() );
        if( null != failedCerts ) failedCerts.add( lastChecked );
        if( null != dateTrace ) dateTrace.add( new ProtocolMessage( 6000 ) );
        return false;
      }
      else
      {
        if( !selfSigned && null != dateTrace ) dateTrace.add( new ProtocolMessage( 5 ) );
      }
      // On success lastChecked is still recorded in cnlmList and failedCerts, since those lists
      // also collect every certificate of the checked chain.
      messages.add( message );
      Logger.debug( message );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      return true;
    }
    else
    {
      String msg = Messages.formatWithArgs( 90000108, new String[]{ lastCertDescr, issuerCert.getSubjectName().getStringForm() } );
      messages.add( msg );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6011 ) );
      return false;
    }
  }

  /**
   * Retrieves the generation date of the given certificate.
   * If not present, the notBefore date is taken as generation date.
   * @param cert The certificate to retrieve the generation date from.
   * @return The generation date of the certificate.
   * @throws ParseException if the certificate contains several generation dates.
   */
  private static Date getGenerationDate( Certificate2 cert ) throws ParseException
  {
    // Without the extension notBefore serves as generation date; more than one extension throws.
    CertificateExtension[] generationDateExt = cert.getExtensions( ObjectIdentifier.of( ObjectIdentifier.DATE_EXTENSION ) );
    if( null != generationDateExt )
    {
      if( generationDateExt.length != 1 )
      {
        throw new ParseException( "Cert contains several dates of cert generation.", 0 );
      }
      else
      {
        return ( (DateExtension)generationDateExt[0] ).getDate();
      }
    }
    else
    {
      return cert.getNotBefore();
    }
  }

  /**
   * Returns the end date which should be used for checking the date validity of the certificate.
   * This is the notAfter date, or the revocation date if the certificate was revoked before it.
   * @param cert The certicate to check.
   * @return The end date to use for checking the date validity of the given certificate
   */
  private static Date getEffectiveEndDate( Certificate2 cert )
  {
    Date notAfter = cert.getNotAfter();
    Date revocationDate = cert.getRevocationDate();
    if( revocationDate != null )
    {
      Long reason = cert.getRevocationReason();
      Logger.debug( "The certificate was revoked at " + revocationDate +
          " with reason code " + reason
          + ". The signatures of the checked certificates until the revocation are trustworthy." );
      // A revocation a few months before expiry moves the end date back to the revocation date; a
      // revocation after notAfter leaves notAfter in force.
      if( revocationDate.before( notAfter ) ) return revocationDate;
    }
    return notAfter;
  }

  /**
   * Describe a given certificate in a string. This will contain
   * the certificate type, the subject name and the serial number.
   * @param certficateToCheck The certificate to render into a message
   * @param protocolMessageTrace Trace to add the description parts to. May be null.
   * @return The message
   */
  private static String describeCertificate( Certificate2 certficateToCheck, List<ProtocolMessage> protocolMessageTrace )
  {
    String certDescr = "";
    String msgCertType = null;
    // Certificate2 gets the 61000004 type text, replaced by 61000005 when its path length
    // constraint is non-negative.
    if( certficateToCheck instanceof Certificate2 )
    {
      Certificate2 certToVerify = certficateToCheck;
      String certTypeName = certToVerify.getSubjectName().getStringForm();
      certDescr += " " + Messages.getText( 90000109 ) + " '" + certTypeName + "'";
      msgCertType = Messages.getText( 61000004 );
      if( null != protocolMessageTrace ) protocolMessageTrace.add( new ProtocolMessage( 1000, certTypeName ) );
      try
      {
        if( 0 <= certToVerify.getPathLengthConstraint() )
        {
          msgCertType = Messages.getText( 61000005 );
        }
      }
      catch( InvalidClassException e )
      {
        // The first type text stays; the error is only logged.
        Logger.error( e );
      }
    }
    else if( certficateToCheck instanceof AttributeCertificate)
    {
      msgCertType = Messages.getText( 61000006 );
      if( null != protocolMessageTrace ) protocolMessageTrace.add( new ProtocolMessage( 5003, ((AttributeCertificate)certficateToCheck).getIssuerInfo() ) );
    }
    // For a type other than Certificate2 or AttributeCertificate, msgCertType stays null and the
    // text begins with "null". The serial prints as lowercase hex, so serial 31 gives "SN=0x1f".
    certDescr = msgCertType + certDescr + ", SN=0x" + certficateToCheck.getSerialNumber().toString( 16 );
    if( null != protocolMessageTrace )
    {
      protocolMessageTrace.add( new ProtocolMessage( 12, msgCertType ) );
      protocolMessageTrace.add( new ProtocolMessage( 13, certficateToCheck.getSerialNumber().toString( 16 ) ) );
    }
    return certDescr;
  }

  /**
   * Checks whether the given issuer certificate matches the authority key identifier extension
   * (authority cert issuer and serial number, or key identifier) of the given certificate.
   * @param certificateToCheck The certificate whose authority key identifier is checked.
   * @param issuerCert The issuer certificate to check whether it issued certificateToCheck.
   * @param cnlmList The description of certificateToCheck is added to this list if the check fails.
   * @param failedCerts certificateToCheck is added to this list if the check fails and the list is not null.
   * @param messages Messages are added to this list if the check fails.
   * @return true if there is no authority key identifier or it matches issuerCert
   */
  private static boolean matchAuthorityIdentifier( Certificate2 certificateToCheck, Certificate2 issuerCert,
                                                  String lastCertDescr, List<String> cnlmList,
                                                  List<Certificate2> failedCerts, List<String> messages,
                                                  List<ProtocolMessage> ptMessageTrace ) throws IOException
  {
    // No authority key identifier means nothing to compare, and the candidate passes.
    CertificateExtension[] extensions = certificateToCheck.getExtensions( ObjectIdentifier.of( ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER ) );
    if( null != extensions )
    {
      if( extensions.length != 1 )
      {
        String msg = Messages.formatWithArg( 90000101, "auth");
        messages.add( msg );
        cnlmList.add( certificateToCheck.toString() );
        if( null != failedCerts ) failedCerts.add( certificateToCheck );
        if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6001 ) );
        return false;
      }
      else
      {
        AuthorityKeyIdentifierExt akie = (AuthorityKeyIdentifierExt)extensions[0];
        // Issuer and serial, when both are present, take precedence, and the key identifier is
        // then not compared.
        if( null != akie.getAuthorityCertIssuer() && null != akie.getAuthorityCertSerialNumber() )
        {
          // The authority cert issuer names the issuer of issuerCert, so it is compared with
          // issuerCert's issuer name, not its subject name.
          if( !akie.getAuthorityCertIssuer().equals( issuerCert.getIssuerName() )
               || !issuerCert.getSerialNumber().equals( akie.getAuthorityCertSerialNumber() ) )
          {
            String[] messageParams = { lastCertDescr, issuerCert.getSubjectName().getStringForm() };
            messages.add( Messages.formatWithArgs( 90000110, messageParams ) );
            cnlmList.add( certificateToCheck.toString() );
            if( null != failedCerts ) failedCerts.add( certificateToCheck );
            if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6008 ) );
            return false;
          }
        }
        else if( null != akie.getKeyIdentifier() )
        {
          CertificateExtension[] keyIdentifierExts = issuerCert.getExtensions( ObjectIdentifier.of( ObjectIdentifier.SUBJECT_KEY_IDENTIFIER ) );
          // A candidate with no subject key identifier, or with a null one, passes this check.
          if( null != keyIdentifierExts )
          {
            if( keyIdentifierExts.length != 1 )
            {
              String msg = Messages.formatWithArg( 90000101, "subject");
              messages.add( msg );
              cnlmList.add( certificateToCheck.toString() );
              if( null != failedCerts ) failedCerts.add( certificateToCheck );
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6002 ) );
              return false;
            }
            KeyIdentifierExtension kie = (KeyIdentifierExtension)keyIdentifierExts[0];
            if( null != kie.getKeyIdentifier() && !Arrays.equals( akie.getKeyIdentifier(), kie.getKeyIdentifier() ) )
            {
              String[] messageParams = { lastCertDescr, issuerCert.getSubjectName().getStringForm() };
              messages.add( Messages.formatWithArgs( 90000110, messageParams ) );
              cnlmList.add( certificateToCheck.toString() );
              if( null != failedCerts ) failedCerts.add( certificateToCheck );
              if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 6008 ) );
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Checks whether lastChecked is suspended. If so, a message is added to messages and
   * lastChecked is added to the lists of failed certificates.
   * @param lastChecked    The certificate to check.
   * @param lastCertDescr The name of lastChecked for error messages
   * @param cnlmList      The description of lastChecked is added to this list if the check fails.
   * @return true if the certificate is not suspended
   */
  private static boolean checkNotSuspended( Certificate2 lastChecked,
                                            String lastCertDescr, List<String> cnlmList,
                                            List<Certificate2> failedCerts, List<String> messages,
                                            List<ProtocolMessage> ptMessageTrace )
  {
    // messages and cnlmList must not be null; the same holds for the other check methods below.
    if( lastChecked.isSuspended() )
    {
      String message = Messages.formatWithArg( 90000111, lastCertDescr );
      messages.add( message );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 5000 ) );
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Checks whether lastChecked has a policy restriction. If so, a message is added to messages and
   * lastChecked is added to the lists of failed certificates.
   * @param lastChecked    The certificate to check.
   * @param lastCertDescr The name of lastChecked for error messages
   * @param cnlmList      The description of lastChecked is added to this list if the check fails.
   * @return true if the certificate has no policy restriction
   */
  private static boolean checkNoPolicyRestriction( Certificate2 lastChecked, String lastCertDescr,
                                                 List<String> cnlmList, List<Certificate2> failedCerts,
                                                 List<String> messages, List<ProtocolMessage> ptMessageTrace )
  {
    // Any non-null policy restriction fails, whatever its content.
    if( null != lastChecked.getPolicyRestriction() )
    {
      String message = Messages.formatWithArg( 90000113, lastCertDescr );
      messages.add( message );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 5001 ) );
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Checks whether lastChecked is a qualified certificate. If not, a message is added to messages and
   * lastChecked is added to the lists of failed certificates.
   * @param lastChecked    The certificate to check.
   * @param lastCertDescr The name of lastChecked for error messages
   * @param cnlmList      The description of lastChecked is added to this list if the check fails.
   * @return true if the certificate is qualified
   */
  private static boolean checkQualified( Certificate2 lastChecked,
      String lastCertDescr, List<String> cnlmList,
      List<Certificate2> failedCerts, List<String> messages,
      List<ProtocolMessage> ptMessageTrace )
  {
    if( !lastChecked.isQualified() )
    {
      Logger.debug( "Certificate is not qualified: "+lastCertDescr );
      String message = Messages.getText( 10020104 );
      messages.add( message );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 1010 ) );
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Checks whether the private key of lastChecked is on a qualified signature creation device. If not,
   * a message is added to messages and lastChecked is added to the lists of failed certificates.
   * @param lastChecked    The certificate to check.
   * @param lastCertDescr The name of lastChecked for error messages
   * @param cnlmList      The description of lastChecked is added to this list if the check fails.
   * @return true if the private key is on a qualified signature creation device
   */
  private static boolean checkSecureSignatureDevice( Certificate2 lastChecked,
                                          String lastCertDescr, List<String> cnlmList,
                                          List<Certificate2> failedCerts, List<String> messages,
                                          List<ProtocolMessage> ptMessageTrace )
  {
    if( !lastChecked.isKeyOnSecureDevice() )
    {
      Logger.debug( "The private key of the signature certificate is not on a qualified signature creation device: "+lastCertDescr );
      String message = Messages.getText( 10020110 );
      messages.add( message );
      cnlmList.add( lastChecked.toString() );
      if( null != failedCerts ) failedCerts.add( lastChecked );
      if( null != ptMessageTrace ) ptMessageTrace.add( new ProtocolMessage( 1040 ) );
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Returns true if this Checker is older than the given number of seconds.
   */
  public boolean isOlderThanSeconds( long seconds )
  {
    long now = System.currentTimeMillis();
    // Strictly older: with seconds 60 this is true only from 60001 ms after creation. 1000 *
    // seconds is long arithmetic and wraps for seconds above about 9.2e15.
    return createdAt + 1000  *seconds < now;
  }
}
