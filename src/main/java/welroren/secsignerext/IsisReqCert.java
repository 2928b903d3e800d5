/*
 * Represents an extension that carries one certificate, either a public-key certificate or an
 * attribute certificate, or only the certificate kind with no content. Decoding accepts a context
 * tag 0 or 1 around an OCTET STRING of certificate bytes, or an untagged certificate SEQUENCE,
 * while the creating constructors always produce the tagged form. At most one of the two
 * certificate fields is set, and toDisplayString prints whichever is present.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

public class IsisReqCert extends CertificateExtension {
  private Certificate2 publicKeyCertificate;
  private AttributeCertificate attributeCertificate;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public IsisReqCert(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object) throws ParseException, IOException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    if (asn1Object instanceof ASN1TaggedObject) {
      ASN1TaggedObject taggedObject = (ASN1TaggedObject) asn1Object;
      int tag = taggedObject.getTagNo();
      // The tag is checked before the content is cast, so an unknown tag fails with the tag number
      // as the error offset.
      if (tag < 0 || tag > 1) {
        throw new ParseException("Unknown tag in isis-req-cert: " + tag, tag);
      }
      byte[] bytes = ((ASN1OctetString)taggedObject.getObject()).getOctets();
      switch (tag) {
        case 0:
          publicKeyCertificate = new Certificate2(bytes);
          break;

        case 1:
          attributeCertificate = new AttributeCertificate(bytes);
          break;
      }
    }
    else {
      // An untagged value is read directly as a public-key certificate sequence.
      publicKeyCertificate = new Certificate2((ASN1Sequence)value);
    }
  }

  /**
   * Erzeugen neuer isis-req-cert-Erweiterungen
   */
  public IsisReqCert(Certificate2 certificate) throws ParseException {
    this.oid = ObjectIdentifier.of(ObjectIdentifier.ISIS_REQ_CERT);
    this.critical = false;
    // A null certificate fails here, before any type check.
    ASN1OctetString asn1OctetString = new ASN1OctetString(certificate.getEncoded());
    // Any non-null argument passes this check, so it is wrapped under tag 0 and kept as the
    // public-key certificate.
    if (certificate instanceof Certificate2) {
      value = new ASN1TaggedObject(asn1OctetString, 0, false);
      publicKeyCertificate = certificate;
    }
    else if (certificate instanceof AttributeCertificate) {
      value = new ASN1TaggedObject(asn1OctetString, 1, false);
      attributeCertificate = (AttributeCertificate)certificate;
    }
    else {
      throw new ParseException("certType " + certificate.getClass().getName(), 0);
    }
  }

  /**
   * Erzeugen neuer isis-req-cert-Erweiterungen ohne Inhalt
   */
  public IsisReqCert(int certificateType) throws ParseException {
    this.oid = ObjectIdentifier.of(ObjectIdentifier.ISIS_REQ_CERT);
    this.critical = false;
    ASN1OctetString asn1OctetString = new ASN1OctetString(new byte[0]);
    // Type 1 maps to tag 0 and type 2 to tag 1. The OCTET STRING is empty and neither certificate
    // field is set.
    switch (certificateType) {
      case 1:
        value = new ASN1TaggedObject(asn1OctetString, 0, false);
        break;

      case 2:
        value = new ASN1TaggedObject(asn1OctetString, 1, false);
        break;

      default:
        throw new ParseException("certType " + certificateType, 0);
    }
  }

  /**
   * Null when the extension holds an attribute certificate or was created without content.
   */
  public Certificate2 getPublicKeyCertificate() {
    return publicKeyCertificate;
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    final String nextIndent = indent + "    ";
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    builder.append("{\n");
    if (null != publicKeyCertificate) {
      builder.append(nextIndent + "publicKeyCertificate = " + publicKeyCertificate.toDisplayString(nextIndent, true) + '\n');
    }
    else if (null != attributeCertificate) {
      builder.append(nextIndent + "attributeCertificate = " + attributeCertificate.toDisplayString(nextIndent, true) + '\n');
    }
    builder.append(indent + "}");
    return builder.toString();
  }
}
