/*
 * Turns one DER certificate extension entry, a sequence of OID, optional critical BOOLEAN and an
 * OCTET STRING value, into a subclass picked by OID, and writes it back as DER. parse unwraps and
 * decodes the octets, then hands the result to create, which picks the subclass; a failure in
 * either step keeps a non-critical extension as a RawCertExtension but fails a critical one with a
 * ParseException. Subclass constructors set the protected oid, critical and value (or rawValue)
 * fields, and every encoding method rebuilds the sequence from them through toAsn1.
 * explicitCritical is set only by the factory methods, after construction, and records whether a
 * FALSE critical flag was coded so that re-encoding writes it again.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class is the abstract base for all X.509 v3 extensions.
 * It also acts as a factory for all known certificate extensions
 */
public abstract class CertificateExtension extends ASN1Object implements ASN1Encodable
{
  /**
   *  The object identifier of the certificate extension
   */
  protected ObjectIdentifier oid;

  /**
   *  The critical flag of the certificate extension
   */
  protected boolean critical;

  /**
   *  The flag when the Critical field for the certificate extension
   *  is explicitly DER coded
   */
  private boolean explicitCritical;

  /**
   *  The parsed value of the certificate extension
   */
  protected ASN1Object value;
  /**
   *  The unparsed DER encoding of the certificate extension value
   */
  protected byte[] rawValue;

  /**
   *  default constructor to hide the public constructor
   */
  protected CertificateExtension()
  {
  }

  /**
   *  Parse a certificate extension
   *  @param seq an ASN.1 sequence holding the certificate extension
   *  @return returns a CertificateExtension instance
   *  @exception ParseException when the certificate extension could not
   *             be handled
   */
  public static CertificateExtension parse(ASN1Sequence seq)
                       throws IOException, java.text.ParseException
  {
    // Elements are read by position, as extnID, optional critical BOOLEAN and extnValue; an
    // element of another type fails the cast with a ClassCastException, which parse does not
    // catch.
    ObjectIdentifier oid = (ObjectIdentifier)seq.get(0);
    boolean critical = false;
    boolean explicitCritical = false;
    ASN1OctetString extValue;
    ASN1Object valU;
    // The second element decides the layout: a BOOLEAN moves the value to the third element,
    // anything else is taken as the value itself. Example: {oid, TRUE, octets} gives critical true
    // and explicitCritical false, {oid, octets} gives both false.
    ASN1Object object = seq.get(1);
    if (object instanceof ASN1Boolean)
    {
      // A coded TRUE leaves explicitCritical false because toAsn1 writes the flag for every
      // critical extension anyway.
      critical = ((ASN1Boolean)object).getValue();
      extValue = (ASN1OctetString)seq.get(2);
      // a coded FALSE has to be kept when encoding again
      if (!critical)
        explicitCritical = true;
    }
    else
      extValue = (ASN1OctetString)object;
    // try to parse value as a ASN.1 structure and
    // fallback to the raw bytes if that fails for uncritical extensions

    byte[] rawExtValue = extValue.getOctets();
    ByteArrayInputStream bais = new ByteArrayInputStream(rawExtValue);
    try
    {
      // The extnValue octets hold a DER encoding of their own, decoded here into an ASN1Object; a
      // ParseException means the bytes are not valid DER.
      valU = AsnReader.read(bais);
    }
    catch (ParseException pe)
    {
      // A non-critical extension is kept even when its value can't be decoded, so the rest of the
      // certificate still parses; a critical one makes the whole parse fail.
      if (!critical)
      {
        Logger.warn("Unhandled uncritical certificate extension with non-DER value: " + oid.getOidString()
          + " value= " + HexUtil.toHex(rawExtValue));
        // With no decodable value only the raw octets are kept; explicitCritical is copied because
        // only the factory methods set it.
        CertificateExtension rawExt = new RawCertExtension(oid, critical, null, rawExtValue);
        rawExt.explicitCritical = explicitCritical;
        return rawExt;
      }
      else
      {
        throw new ParseException ("Could not decode the value " + HexUtil.toHex(rawExtValue) +
            " of the cert extension " + oid.getOidString() + ": " + pe.getMessage(), 0);
      }
    }
    try
    {
      // create and the subclass constructors it calls can throw other exceptions too, such as
      // ClassCastException from a cast or IllegalArgumentException from MonetaryValueExtension, so
      // catching Exception lets every such failure take the same raw or error path.
      return create(valU, oid, critical, explicitCritical);
    }
    catch (Exception e)
    {
      // Same split as for a decoding failure, but the decoded value is kept, so toAsn1 later
      // re-encodes it instead of using raw bytes. A critical failure is rethrown as a
      // ParseException that carries the original message.
      if (!critical)
      {
        Logger.warn("Could not decode the value " + HexUtil.toHex(rawExtValue) +
            " of the uncritical certificate extension " + oid.getOidString() + ": " + e.getMessage());
        CertificateExtension rawExt = new RawCertExtension(oid, critical, valU, null);
        rawExt.explicitCritical = explicitCritical;
        return rawExt;
      }
      else
      {
        throw new ParseException ("Could not decode the value " + HexUtil.toHex(rawExtValue) +
            " of the critical certificate extension " + oid.getOidString() + ": " + e.getMessage(), 0);
      }

    }
  }

  /**
   *  Create a CertificateExtension instance
   *  @param value the DER coded value of the certificate extension
   *  @param oid the object identifier of the extension
   *  @param critical the flag if the extension may not be ignored
   *  @param explicitCritical the flag if the critical field is explicitly coded
   *  @return returns a CertificateExtension instance
   */
  public static CertificateExtension create(ASN1Object value, ObjectIdentifier oid, boolean critical, boolean explicitCritical) throws IOException, java.text.ParseException
  {
    // The first constant for which oid.matches returns true picks the class, and several constants
    // share one class, such as TEXT_CONTENT and TEXT_CONTENT_ALT. SERVICE_LOCATOR throws even for
    // a non-critical extension; when called from parse, that case becomes a RawCertExtension. An
    // unmatched critical OID also throws, with the hex of the value's encoding in the message.
    CertificateExtension certExt = null;

    if (oid.matches(ObjectIdentifier.BOOLEAN_EXTENSION) || oid.matches(ObjectIdentifier.BOOLEAN_EXTENSION_ALT))
      certExt = new BooleanExtension(oid, critical, value);
    else if (oid.matches(ObjectIdentifier.ATTRIBUTE_TABLE))
      certExt = new AttributeTable(oid, critical, value);
    else
      if (oid.matches(ObjectIdentifier.KEY_USAGE))
        certExt = new KeyUsageExtension(oid, critical, value);
      else
      if (oid.matches(ObjectIdentifier.OID_DEFAULT_EXTENSION))
        certExt = new OidDefaultExtension(oid, critical, value);
      else
      if (oid.matches(ObjectIdentifier.EXTENDED_KEY_USAGE))
        certExt = new ExtendedKeyUsageExtension(oid, critical, value);
      else
      if (oid.matches(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD))
        certExt = new PrivateKeyUsagePeriod(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CERTIFICATE_ATTRIBUTES))
        certExt = new CertificateAttributes(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.NAME_EXTENSION))
        certExt = new NameExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.SUBJECT_ALT_NAME))
        certExt = new GeneralNamesExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.DATE_EXTENSION))
        certExt = new DateExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.PROCURATION))
        certExt = new ProcurationExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.MONETARY_VALUE))
        certExt = new MonetaryValueExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.AGE_EXTENSION))
        certExt = new AgeExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ADMISSIONS))
        certExt = new AdmissionsExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_CONTENT))
        certExt = new TextContent(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_EXTENSION))
        certExt = new TextExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ISIS_REQ_CERT))
        certExt = new IsisReqCert(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.STRING_EXTENSION))
        certExt = new StringExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CERT_HASH_INFO))
        certExt = new CertHashInfo(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_CONTENT_ALT))
        certExt = new TextContent(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.PASS_THROUGH_EXTENSION))
        certExt = new PassThroughExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.PASS_THROUGH_EXTENSION_ALT))
        certExt = new PassThroughExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.BASIC_CONSTRAINTS))
        certExt = new BasicConstraintsExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.NAME_CONSTRAINTS))
        certExt = new NameConstraintsExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.POLICY_CONSTRAINTS_EXT))
        certExt = new PolicyConstraintsExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.STRING_PAIRS))
        certExt = new StringPairsExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER))
        certExt = new AuthorityKeyIdentifierExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER))
        certExt = new KeyIdentifierExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS))
        certExt = new AuthorityInfoAccessExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS_ALT))
        certExt = new AuthorityInfoAccessExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.POLICY_CONSTRAINTS))
        certExt = new PolicyConstraints(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.SKIP_CERTS))
        certExt = new SkipCertsExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.NETSCAPE_CERT_TYPE))
        certExt = new NetscapeCertType(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_VALUE))
        certExt = new TextValueExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ADDITIONAL_TEXT))
        certExt = new AdditionalText(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_VALUE_B))
        certExt = new TextValueExtensionB(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.COMPLEMENTARY_TEXT))
        certExt = new ComplementaryText(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_VALUE_C))
        certExt = new TextValueExtensionC(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TEXT_ATTRIBUTE))
        certExt = new TextAttribute(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.OTHER_TEXT))
        certExt = new OtherText(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.GENERIC_EXTENSION))
        certExt = new GenericExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.QC_STATEMENTS))
        certExt = new QcStatements(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CRL_DISTRIBUTION_POINTS))
        certExt = new CRLDistPointsExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.BLANK_EXTENSION))
        certExt = new BlankExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.QC_TYPE))
        certExt = new QcTypes(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.QC_COUNTRIES))
        certExt = new QcCountries(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.MONETARY_VALUE_ALT))
        certExt = new MonetaryValueExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.DELEGATING_CONTENT))
        certExt = new DelegatingContent(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.INTEGER_EXTENSION))
        certExt = new IntegerExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT))
        certExt = new IssuingDistPointExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CERTIFICATE_ISSUER))
        certExt = new CRLCertIssuerExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.GENERIC_EXTENSION_VALUE))
        certExt = new GenericExtensionValue(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ENUMERATED_EXTENSION))
        certExt = new EnumeratedExt(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.RAW_STRING_EXTENSION))
        certExt = new RawStringExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CERT_KEY_INDEX))
        certExt = new CertKeyIndexExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.RAW_VALUE_EXTENSION))
        certExt = new RawCertExtension(oid, critical, value, null);
      else if (oid.matches(ObjectIdentifier.RAW_VALUE_EXTENSION_2))
        certExt = new RawCertExtension(oid, critical, value, null);
      else if (oid.matches(ObjectIdentifier.RAW_VALUE_EXTENSION_3))
        certExt = new RawCertExtension(oid, critical, value, null);
      else if (oid.matches(ObjectIdentifier.NTP_TIME_INFO))
        certExt = new NtpTimeInfo(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.TIMING_POLICY))
        certExt = new TimingPolicy(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.NOTICE_EXTENSION))
        certExt = new NoticeExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.SIGNER_EXTENSION))
        certExt = new SignerExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CHAIN_EXTENSION))
        certExt = new ChainExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.PROXY_EXTENSION))
        certExt = new ProxyExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.REFERENCE_EXTENSION))
        certExt = new ReferenceExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.SERVICE_LOCATOR))
        throw new java.text.ParseException(
  "Will not obey service locator OCSP request extension " + value, 0);
      else if (oid.matches(ObjectIdentifier.ENTRUST_EXTENSION))
        certExt = new EntrustExtension(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.VALIDITY_MODEL))
        certExt = new ValidityModel(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.ROLE_ATTRIBUTE))
        certExt = new RoleAttribute(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.EMPTY_VALUE))
        certExt = new EmptyValue(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CSM_REVOCATION_PASSWORD))
        certExt = new CsmRevocationPassword(oid, critical, value);
      else if (oid.matches(ObjectIdentifier.CSM_AUTHORITY_REVOCATION_PASSWORD))
        certExt = new CsmAuthorityRevocationPassword(oid, critical, value);
      else if (critical) // we don't know this critical extension
        throw new java.text.ParseException("Found unknown critical extension, OID=" +
                                oid.getOidString() + ", DER coded value=" + HexUtil.toHex(value.getEncoded()), 0);
      else // we don't know this uncritical extension
      {
        // An unmatched non-critical OID is logged at info level and kept with its decoded value,
        // so encoding writes it back unchanged.
        Logger.info("Unhandled uncritical certificate extension: " + oid.getOidString() +
                                " value= " + HexUtil.toHex(value.getEncoded()));
        certExt = new RawCertExtension(oid, critical, value, null);
      }
    // Each branch either assigns certExt or throws, so it is not null here; explicitCritical is
    // set after construction because no subclass constructor takes it.
    certExt.explicitCritical = explicitCritical;
    return certExt;
  }

  /**
   *  Get the object identifier of the certificate extension
   *  @return returns the certificate extension object identifier
   */
  public ObjectIdentifier getOid()
  {
    return oid;
  }

  /**
   * Returns true if this extension is marked as critical.
   * @return returns true if the extension is critical.
   */
  public boolean isCritical()
  {
    return critical;
  }

  @Override
  public void encode(OutputStream out) throws IOException
  {
    // The sequence is rebuilt from the current fields on each call rather than copied from the
    // parsed input.
    toAsn1().encode(out);
  }

  @Override
  public long getEncodedLength()
  {
    // Any exception from toAsn1, such as the IllegalStateException when neither value nor rawValue
    // is set, is printed to standard output and reported as a length of 0.
    try{return toAsn1().getEncodedLength();}
    catch(Exception e){ System.out.println("certExt derLen " + e);}
    return 0;
  }

  @Override
  public byte[] getEncoded()
  {
    // Unlike the two length methods, this lets an exception from toAsn1 reach the caller.
    return toAsn1().getEncoded();
  }

  @Override
  public long getContentLength()
  {
    // Same handling as getEncodedLength: a failure prints a message and returns 0.
    try{return toAsn1().getContentLength();}
    catch(Exception e){ System.out.println("certExt valDerLen " + e); }
    return 0;
  }

  private final ASN1Sequence toAsn1()
  {
    ASN1Sequence seq = new ASN1Sequence(true);

    seq.add(oid);

    // DER leaves out a default FALSE, so the flag is written only for critical extensions or when
    // FALSE was coded in the parsed input. Example: parsing {oid, FALSE, octets} sets
    // explicitCritical, and FALSE is written again here.
    if (critical || explicitCritical)
      seq.add(ASN1Boolean.valueOf(critical));

    // value takes precedence over rawValue: value is re-encoded and wrapped in an OCTET STRING,
    // while rawValue is wrapped as it is.
    if (value != null)
    {
      seq.add(new ASN1OctetString(value.getEncoded()));
    }
    else if (rawValue != null)
    {
      seq.add(new ASN1OctetString(rawValue));
    }
    else
      throw new IllegalStateException(
        "No value is set for the cert extension " + oid.getOidString());

    return seq;
  }

}
