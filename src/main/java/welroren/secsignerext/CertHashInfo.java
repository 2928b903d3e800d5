/*
 * Holds a hash algorithm and a certificate hash as an extension, built from those two values or
 * decoded from SEQUENCE { algorithm, OCTET STRING hash }. Both constructors set the fields and the
 * ASN.1 value together, and toDisplayString prints the algorithm block and then the hash in hex.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

public class CertHashInfo extends CertificateExtension {
  private AlgorithmIdentifier hashAlgorithm;
  private byte[] certificateHash;

  /**
   * Erzeugen neuer certHash-Erweiterungen
   */
  public CertHashInfo(AlgorithmIdentifier algorithmIdentifier, byte[] certificateHash) {
    this.hashAlgorithm = algorithmIdentifier;
    this.certificateHash = certificateHash;
    oid = ObjectIdentifier.of(ObjectIdentifier.CERT_HASH_INFO);
    this.critical = false;
    // Element order matters, because the decoding constructor reads the algorithm at index 0 and
    // the hash at index 1.
    ASN1Sequence sequence = new ASN1Sequence(true);
    sequence.add(algorithmIdentifier);
    sequence.add(new ASN1OctetString(certificateHash));
    value = sequence;
  }

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public CertHashInfo(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object) throws ParseException, IOException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence)asn1Object;
    hashAlgorithm = new AlgorithmIdentifier((ASN1Sequence)sequence.get(0));
    certificateHash = ((ASN1OctetString)sequence.get(1)).getOctets();
  }

  public AlgorithmIdentifier getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getCertificateHash() {
    return certificateHash;
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    final String nextIndent = indent + "    ";
    final String evenNext = indent + "        ";
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    builder.append("{\n");
    builder.append(nextIndent + "hashAlgorithm = \n" + hashAlgorithm.toDisplayString(nextIndent, true) + '\n');
    // The hash is written as hex with spaces between bytes, one indent level deeper than its
    // label.
    builder.append(nextIndent + "certificateHash = \n" + evenNext + HexUtil.toHex(certificateHash, ' ') + '\n');
    builder.append(indent + "}");
    return builder.toString();
  }
}
