/*
 * Wraps one signature found in a PDF file: the file bytes with the two byte ranges the signature
 * covers, its CMS signed data, the signature dictionary chain, and validation material from the
 * Document Security Store. The constructor merges the signer's certificates with the extra ones
 * and assigns each single-status OCSP response to the certificate it names, so later lookups see
 * DSS data before data embedded in the signature. Many accessors branch on the subfilter: for
 * adbe.x509.rsa_sha1 they return null or work from signerCertBytes instead of the CMS signer.
 * verify checks the byte-range data in the way the subfilter requires, and clear drops the buffers
 * and signed data.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PdfSignature {

    /**
     * Stores the passed arrays, dictionary and list by reference. The dictionary must be non-null
     * because the page index is read from it at once, and signatureInfo must be non-null because
     * its certificates are read.
     */
    public PdfSignature(byte[] contents,
                        int rangeStart1, int rangeLength1, int rangeStart2, int rangeLength2,
                        SignedData signatureInfo,
                        byte[] signatureBytes,
                        byte[] signerCertBytes,
                        Certificate2[] extraCerts,
                        OcspResponse2[] ocspResponses,
                        CertificateList[] timestamps,
                        int signatureNumber, Date signingTime, String subFilter, PdfDictionary dictionary,
                        List<PdfDictionary> dictionaries,
                        int docVersion, boolean isLast) throws ParseException, InvalidSignatureException {
        this.contents = contents;
        this.rangeStart1 = rangeStart1;
        this.rangeLength1 = rangeLength1;
        this.rangeStart2 = rangeStart2;
        this.rangeLength2 = rangeLength2;
        this.signerCertBytes = signerCertBytes;
        this.signatureInfo = signatureInfo;
        this.signingDate = signingTime;
        this.signatureNumber = signatureNumber;
        this.signatureBytes = signatureBytes;
        this.dictionary = dictionary;
        this.dictionaryChain = dictionaries;
        this.lastInFile = isLast;
        this.docVersion = docVersion;
        // Reads the page index from the signature dictionary through the key path P, Prop_Page.
        pageIndex = dictionary.getIntValue(new String[]{"P", "Prop_Page"});
        // A null or empty subfilter falls back to adbe.pkcs7.detached, so every later switch on
        // the subfilter gets a non-null value.
        if (subFilter!=null && !subFilter.isEmpty()) {
            this.subFilter = subFilter;
        } else {
            this.subFilter = "adbe.pkcs7.detached";
        }

        // For ETSI.RFC3161 the signature bytes are a timestamp token. Storing them as
        // timestampBytes makes hasTimestamp true and lets getVerifier and verify parse the token.
        if (this.subFilter.equals("ETSI.RFC3161")) {
            timestampBytes = this.signatureBytes;
        }

        // Signer 0's certificates come first, then extraCerts, and a null array counts as length
        // zero. With 2 signer certificates and 3 extra ones the array has 5 entries, with the
        // extras at indexes 2 to 4.
        Certificate2[] sigCerts = signatureInfo.getCertificates(0);

        int length1 = sigCerts == null ? 0 : sigCerts.length;
        int length2 = extraCerts  == null ? 0 : extraCerts.length;
        certificates = new Certificate2[length1 + length2];
        if (null != sigCerts) {
            System.arraycopy(sigCerts, 0, certificates, 0, length1);
        }
        if (null != extraCerts) {
            System.arraycopy(extraCerts, 0, certificates, length1, length2);
        }
        // Each DSS OCSP response is kept only if it carries exactly one status. It goes to the
        // first certificate whose serial number matches the CertId and whose issuer name, hashed
        // with the CertId's algorithm, equals the CertId's issuer name hash. The break stops after
        // that certificate, and responses that match no certificate are dropped.
        if (ocspResponses!=null) {
            for (OcspResponse2 or : ocspResponses) {
                SingleResponseBuilder[] ss = or.getSingleResponses();
                if (null == ss) {
                    Logger.warn("Ignoring OCSP response from PDF's Document Security Store since there is no cert status in it: " + or);
                } else if (ss.length != 1) {
                    Logger.warn("Ignoring OCSP response from PDF's Document Security Store since there are " + ss.length + " cert status in it: " + or);
                } else {
                    SingleResponseBuilder s = ss[0];
                    for (Certificate2 c : certificates) {
                        CertId certId = s.getCertId();
                        if (certId.getSerialNumber().equals(c.getSerialNumber())) {
                            Digest digest = DigestRegistry.getInstance(certId.getHashAlgorithm().getAlgorithm());
                            try {
                                digest.update(c.getIssuerName().getEncoded());
                            } catch (Exception e) {
                                Logger.warn("Ignoring OCSP response from PDF's Document Security Store due to issuer name error: " + e.getMessage());
                            }
                            if (Arrays.equals(digest.digest(), certId.getIssuerNameHash())) {
                                Logger.info("Assigned the OCSP response produced at " + or.getProducedAt() + " from the PDF's DSS to the certificate of '" + c.getSubjectName().getDisplayName() + "', SN=" + c.getSerialNumber());
                                validationInfo.put(c.getEncoded(), or.getEncoded());
                                break;
                            }
                        }
                    }
                }
            }
        }
        this.timestamps = timestamps;
    }

    /**
     * Holds the DSS OCSP responses keyed by encoded certificate. Its initializer runs before the
     * constructor body, so the constructor can already store into it.
     */
    private OcspResponseStore validationInfo = new OcspResponseStore();

    /**
     * Whole PDF file bytes; the byte ranges are offsets into this array. Set to null by clear.
     */
    private byte[] contents;
  /** The two byte ranges of the PDF file covered by the signature.
   * @see #getByteRangeData() */
    private int rangeStart1;
    private int rangeLength1;
    private int rangeStart2;
    private int rangeLength2;
  /** PKCS#7 signed data of the signature. */
  private SignedData signatureInfo;

  /**
   * Signer 0's certificates followed by the extra certificates, built in the constructor.
   */
  private Certificate2[] certificates;
  /**
   * Certificate lists passed to the constructor as timestamps. getCertificateLists puts them
   * before those embedded in the signature.
   */
  private CertificateList[] timestamps;

  private PdfDictionary dictionary;
  /**
   * Dictionary chain passed to the constructor. Its last entry is the fallback for the signature
   * rectangle.
   */
  private List<PdfDictionary> dictionaryChain = new ArrayList<>();

  private byte[] signatureBytes;
  private byte[] signerCertBytes;
  /**
   * Set only for the ETSI.RFC3161 subfilter, where it refers to the same array as signatureBytes.
   */
  private byte[] timestampBytes;
  private Date signingDate;
  private String subFilter;
  private int signatureNumber;
  /**
   * Flag passed in by the caller and only reported back by isLastInFile.
   */
  private boolean lastInFile;
  private int docVersion;
  private int pageIndex;

    /**
     * For adbe.x509.rsa_sha1 the value is not read from the signed data, so null is returned.
     * Every other subfilter reads signer 0's value.
     */
    public byte[] getSignatureValue() throws IOException, ParseException {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
        else return signatureInfo.getSignatureValue(0);
    }

    /**
     * Returns all PDF file bytes from the start of the file up to the end of the second byte range.
     */
    public byte[] getSignedBytes() {
        // Covers offset 0 up to the end of the second range, with the gap included. With
        // rangeStart2 = 1000 and rangeLength2 = 200 the result holds bytes 0 to 1199. arraycopy
        // throws IndexOutOfBoundsException when that end lies past the file bytes.
        byte[] res = new byte[rangeStart2+rangeLength2];
        System.arraycopy(contents, 0, res, 0, res.length);
        return res;
    }

    public byte[] getByteRangeData() {
        // The long casts keep start plus length from overflowing int, so a huge range is caught as
        // out of bounds instead of wrapping negative. On such a range the error is logged and the
        // contents array itself is returned, not a copy.
        if (rangeStart1 < 0 || rangeLength1 < 0 || rangeStart2 < 0 || rangeLength2 < 0 ||
                (long) rangeStart1 + rangeLength1 > contents.length ||
                (long) rangeStart2 + rangeLength2 > contents.length) {
            Logger.error("ByteRange of PDF document version " + docVersion + " signature in signature dictionary with number " + signatureNumber + " lies outside of the document. The signature is invalid.");
            return contents;
        }

        // Joins the two ranges without the gap between them. Ranges 0+100 and 150+50 give 150
        // bytes: file bytes 0 to 99 followed by 150 to 199.
        byte[] res = new byte[rangeLength1+rangeLength2];
        System.arraycopy(contents, rangeStart1, res, 0, rangeLength1);
        System.arraycopy(contents, rangeStart2, res, rangeLength1, rangeLength2);
        return res;
    }

  public int getRangeLength1() { return rangeLength1; }
  public int getRangeStart2() { return rangeStart2; }
  public int getRangeLength2() { return rangeLength2; }

  public SignedData getSignatureInfo() { return signatureInfo; }
  public Date getSigningDate() { return signingDate; }
  /**
   * The CMS accessors in this class use signer index 0.
   */
  public CmsSignerInfo getSignerInfo() { return signatureInfo.getSignerInfo(0); }

    /**
     * For adbe.x509.rsa_sha1 the certificate is parsed from signerCertBytes on every call. A parse
     * failure is rethrown with a PDF.getSignersCert prefix.
     */
    public Certificate2 getSignerCertificate() throws ParseException {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            try {
                return new Certificate2(signerCertBytes);
            } catch (ParseException ie) {
                throw new ParseException("PDF.getSignersCert: "+ie,0);
            }
        }
      else {
            return signatureInfo.getSignerCertificate(0);
        }
    }

  /**
   * This accessor and the similar ones below return null for adbe.x509.rsa_sha1. For other
   * subfilters they read signer 0's attributes from the CMS signed data.
   */
  public String getSignerName() throws ParseException {
      if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
      else return signatureInfo.getSignerName(0);
  }
  public String getLocation() throws ParseException {
      if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
      else return signatureInfo.getLocation(0);
  }
  public String getReason() throws ParseException {
      if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
      else return signatureInfo.getReason(0);
  }
    /** Returns null if the signer certificate of an adbe.x509.rsa_sha1 signature cannot be read. */
    public String[] getSignerNames() {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            try {
                Certificate2 certificate2 = new Certificate2(signerCertBytes);
                // Names come from the certificate alone, with an empty list of further
                // certificates.
                return SignedData.getSignerNames(
                        certificate2, Collections.emptyList()
                );
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
        }
        else return signatureInfo.getSignerNames(0);
    }
  public String getContactInfo() throws ParseException {
      if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
      else return signatureInfo.getContactInfo(0);
  }
    public SignatureProperty[] getSignatureProperties() {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
        else return signatureInfo.getSignatureProperties(0);
    }
    public SignatureProperty[] getDocumentProperties() {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) return null;
        else return signatureInfo.getDocumentProperties(0);
    }
    /** Looks the OCSP response up in the responses taken from the Document Security Store first, then in the signature. */
    public byte[] getOcspResponse(byte[] certificate, int index) {
        byte[] res = validationInfo.get(certificate);
        return res != null ? res : signatureInfo.getOcspResponse(certificate, index);
    }
    /**
     * DSS responses come first and are included whatever the index; only the embedded lookup uses
     * the index. The result is an empty array, never null.
     */
    public byte[][] getOcspResponses(int index) {
        List<byte[]> list = new ArrayList<>();
        byte[][] stored = validationInfo.getAll();
        if (null != stored) {
            list.addAll(Arrays.asList(stored));
        }
        byte[][] embedded = signatureInfo.getOcspResponses(index);
        if (null != embedded) {
            list.addAll(Arrays.asList(embedded));
        }
        return list.toArray(new byte[0][]);
    }
    /**
     * Uses the same order as getOcspResponses: first the lists passed to the constructor, then
     * those embedded for the index. The result is an empty array when there are none.
     */
    public CertificateList[] getCertificateLists(int index) {
        List<CertificateList> list = new ArrayList<>();
        if (null != timestamps) {
            list.addAll(Arrays.asList(timestamps));
        }
        CertificateList[] embedded = signatureInfo.getCertificateLists(index);
        if (null != embedded) {
            list.addAll(Arrays.asList(embedded));
        }
        return list.toArray(new CertificateList[0]);
    }
    public List<CertificateInfo> getCertificateInfos(Certificate2 certificate) throws ParseException {
        // Returns an empty list, not null, for adbe.x509.rsa_sha1.
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) return Collections.emptyList();
        else return signatureInfo.getCertificateInfos(certificate, 0);
    }
  public Certificate2[] getCertificates() { return certificates; }
  /** Returns the digest matching the signature's subfilter. */
    public Digest getVerifier() throws ParseException, InvalidSignatureException {
        try {
            switch (getSubFilter()) {
                case "adbe.pkcs7.detached" :
                // CMS-based subfilters take the digest named by signer 0's signer info.
                case "ETSI.CAdES.detached" : return getSignerInfo().getDigest();
                case "ETSI.RFC3161" :
                    TimeStampToken timeStampToken = new TimeStampToken(new ByteArrayInputStream(timestampBytes));
                    // The token's own hash algorithm decides the digest.
                    return DigestRegistry.getInstance(timeStampToken.getHashAlgorithm().getAlgorithm());
                case "adbe.pkcs7.sha1" :
                    return getSignerInfo().getDigest();
                case "adbe.x509.rsa_sha1" :
                    // adbe.x509.rsa_sha1 carries only a raw RSA value, so the digest algorithm
                    // must be recovered from the signature itself.
                    Certificate2 pdfCertificate2 = new Certificate2(signerCertBytes);

                    ASN1Object o;
                    try { o = AsnReader.read(signatureBytes); }
                    catch (Exception e) {
                        throw new ParseException("Signature in signature dictionary with number " + signatureNumber + " using subfilter " + getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
                    }
                    ASN1OctetString os; if (o instanceof ASN1OctetString) os = (ASN1OctetString)o; else throw new ParseException("DER encoded signature in signature dictionary with number " + signatureNumber +
                            " using subfilter " + getSubFilter() + " is not an octet string but " + o.getClass().getName(), 0);

                    byte[] signValue = os.getOctets();
                    // Performs the raw RSA public operation, signature^e mod n, with the
                    // certificate's exponent and modulus. This recovers the padded block, which
                    // parseDigestPadding reads for the algorithm OID.
                    byte[] rawSigPadded = new BigInteger(1, signValue).modPow(new BigInteger(1, pdfCertificate2.getPublicExponent()),
                            new BigInteger(1, pdfCertificate2.getModulus())).toByteArray();
                    return DigestRegistry.getInstance(RsaPaddingUtils.parseDigestPadding(rawSigPadded, true, null).getAlgorithmOid());
                default: throw new ParseException("Signature in signature dictionary with number " + signatureNumber + " uses unknown subfilter " + getSubFilter() + ".",0);
            }
        } catch (IOException ie) {
            Logger.error(ie);
            throw new ParseException("IOException in verify: "+ie,0);
        }
    }

    /**
     * Reads an entry from the signature's dictionary
     * @param name the key of entry to be read
     * @param defaultValue not used
     * @return the value of entry or null if key is not present
     */
    public String getDictionaryString(PdfName name, String defaultValue) {
        try {
            PdfObject o = dictionary.getObject(name);
            if (null == o) return null;
            // String objects yield their decoded text, and any other object yields its toString
            // form.
            if (o instanceof PdfStringObject2) return ((PdfStringObject2) o).getString();
            return o.toString();
        } catch (Exception e) {
            Logger.error(e);
            // Errors are logged and returned as a message string rather than thrown.
            return "PDF dictionary entry " + name + " error: "+e.getMessage(); }
    }

    public boolean hasDictionaryEntry(PdfName name) {
        return dictionary.hasKey(name);
    }

    public String getSubFilter() { return subFilter; }
    public PdfDictionary getDictionary() { return dictionary; }
    /**
     * Returns the last entry of the chain passed to the constructor.
     */
    public PdfDictionary getLastDictionary() { return CollectionUtil.last(dictionaryChain); }
    @Override
    public String toString() { return signatureInfo!= null? signatureInfo.toString(): "PDF signature";}
    public boolean isLastInFile() { return this.lastInFile; }
    public int getDocVersion() { return this.docVersion; }
    /** Verifies the signature over the signed byte ranges according to its subfilter.
     *
     * @param deeper passed on to the signature and timestamp verification
     */
    public boolean verify(Date timeNow, CertificateChainValidator ocspp, boolean deeper, List<ProtocolMessage> protocolMessagesConsumerCopy) throws ParseException, FidoProtocolException, InvalidSignatureException {
        try {
            // Every subfilter checks the concatenated byte ranges. An out-of-range ByteRange
            // yields the whole file instead, as getByteRangeData shows.
            byte[] signedData = this.getByteRangeData();

            switch (getSubFilter()) {
                case "adbe.pkcs7.detached" :
                case "ETSI.CAdES.detached" : {
                    // Signer 0 is checked against the range data, using the signing time given to
                    // the constructor and the caller's current time.
                    return signatureInfo.verify(0, signedData, null, null,
                            signingDate, timeNow, deeper, protocolMessagesConsumerCopy);
                }
                case "ETSI.RFC3161" :
                    TimeStampToken rfc3161tsr = new TimeStampToken(new ByteArrayInputStream(timestampBytes));
                    // The range data is hashed with the token's algorithm, and the token itself
                    // checks that imprint.
                    Digest md = DigestRegistry.getInstance(rfc3161tsr.getHashAlgorithm().getAlgorithm()); md.update(signedData);
                    return rfc3161tsr.verify(null, md.digest(), timeNow, ocspp, null,
                            null, null, protocolMessagesConsumerCopy,
                            60L, true, deeper);
                case "adbe.pkcs7.sha1" :
                    // adbe.pkcs7.sha1 signs the SHA-1 hash of the ranges as encapsulated content,
                    // so that hash must equal the signed content.
                    Sha1Digest dsha1 = new Sha1Digest(); dsha1.update(signedData);

                    // The non-short-circuit & runs verifySigner even when the hashes differ, so
                    // the signer check and its protocol messages happen either way.
                    return Arrays.equals(dsha1.digest(), signatureInfo.getSignedContent()) & signatureInfo.verifySigner(0, timeNow, ocspp,
                            deeper, false, protocolMessagesConsumerCopy);

                case "adbe.x509.rsa_sha1" :
                    // The dictionary's certificate is installed in signatureInfo as signer 0 and
                    // added to its certificate set, so verifySigner can check it. This changes
                    // signatureInfo.
                    Certificate2 pdfCertificate2 = new Certificate2(signerCertBytes);
                    signatureInfo.setSignerCertificate(pdfCertificate2, 0);
                    signatureInfo.addCertificate(pdfCertificate2);

                    ASN1Object o;
                    try { o = AsnReader.read(signatureBytes); }
                    catch (Exception e) {
                        throw new ParseException("Signature in signature dictionary with number " + signatureNumber + " using subfilter " + getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
                    }
                    ASN1OctetString os; if (o instanceof ASN1OctetString) os = (ASN1OctetString)o; else throw new ParseException("DER encoded signature in signature dictionary with number " + signatureNumber +
                            " using subfilter " + getSubFilter() + " is not an octet string but " + o.getClass().getName(), 0);

                    // These octets, not the block recovered by getVerifier, become the signature
                    // value set below.
                    byte[] rawSigPadded = os.getOctets();

                    // getVerifier parses the signature again and recovers the digest algorithm
                    // with the certificate's public key.
                    Digest pdfDigest = getVerifier();
                    CmsSignerInfo pdfSignerInfo = signatureInfo.createSignerInfo(true, null,
                            pdfDigest, false, pdfCertificate2,
                            null, null, null, null);

                    // A signer info built for the dictionary certificate with that digest receives
                    // the signature octets, and then verifySigner checks signer 0.
                    signatureInfo.setSignatureValue(pdfSignerInfo, rawSigPadded);
                    return signatureInfo.verifySigner(0, timeNow, ocspp,
                            deeper, false, protocolMessagesConsumerCopy);
                default: throw new ParseException("Signature in signature dictionary with number " + signatureNumber + " uses unknown subfilter " + getSubFilter() + ".",0);
            }
        } catch (IOException ie) { Logger.error(ie); throw new ParseException("IOException in verify: "+ie, 0); }
    }

    /**
     * True only for ETSI.RFC3161 signatures, and false after clear.
     */
    public boolean hasTimestamp() {
        return null != timestampBytes;
    }

  public SignatureFieldInfo getSignatureFieldInfo() throws ParseException {
        return this.signatureInfo.getSignatureFieldInfo(0);
  }

  public int getPageIndex() {
        return this.pageIndex;
  }

  public float[] getSignatureRect() {
        // The rectangle is read from the signature dictionary first, then from the last dictionary
        // of the chain. The result is null when neither has a readable Rect.
        float[] res = readRect(this.dictionary);
      if (res == null) {
          res = readRect(this.getLastDictionary());
      }
      return res;
  }

  /**
   * A missing Rect gives null without logging. A parse error is logged and also gives null.
   */
  private static float[] readRect(PdfDictionary dic) {
       if (dic == null) return null;
       try {
           if (!dic.hasKey(PdfName.RECT)) return null;
           return dic.getTyped(PdfName.RECT, PdfArray.class).toFloatArray();
       } catch (ParseException pe) {
           Logger.error(pe);
       }
       return null;
  }

  public int getSignatureFieldNumber() {
        // Throws NullPointerException after clear, because clear sets the dictionary to null.
        return this.getDictionary().getObjectNumber();
  }

  /**
   * Releases the dictionary and drops the file bytes, signed data, certificates and date. The
   * ranges, subfilter, chain, OCSP store and timestamps stay. Accessors that go through
   * signatureInfo then throw NullPointerException.
   */
  public void clear() {
        contents = null;

      if (dictionary!=null) dictionary.release();
        dictionary = null;
      certificates = null;
      signatureInfo = null;
        signatureBytes = null;
      signerCertBytes = null;
      timestampBytes = null;
      signingDate = null;
  }

  public static boolean hasAdobeMarker(byte[] bytes) {
        // True when the PdfKeywords.sigKey byte sequence occurs anywhere in bytes.
        return ByteArrays.indexOf(PdfKeywords.sigKey, bytes) >= 0;
  }
}
