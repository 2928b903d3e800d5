/*
 * Decodes a policy-constraints SEQUENCE of context-tagged integers, with tag 0 for
 * requireExplicitPolicy and tag 1 for inhibitPolicyMapping, and renders each present value as a
 * German sentence. Either field may be absent, in which case it stays null. Any other tag aborts
 * decoding.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PolicyConstraints extends CertificateExtension {
  private ASN1Integer requireExplicitPolicy;
  private ASN1Integer inhibitPolicyMapping;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public PolicyConstraints(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) throws ParseException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence)asn1Object;
    for (int i=0; i<sequence.size(); i++){
      ASN1TaggedObject object = (ASN1TaggedObject) sequence.get(i);
      int tag = object.getTagNo();
      // Elements may come in any order, and a repeated tag overwrites the earlier value.
      switch (tag){
        case 0:
          // content read as INTEGER (universal tag 2)
          requireExplicitPolicy = (ASN1Integer)object.getObject(2);
          break;
        case 1:
          inhibitPolicyMapping = (ASN1Integer)object.getObject(2);
          break;
        default:
          throw new ParseException("unknown tag in polCnstr: " + tag, tag);
      }
    }
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    // Each sentence ends with a newline plus this deeper indent. For indent "", that tail is five
    // characters and is cut off after the last sentence.
    String nextIndent = indent + "    ";
    if (first)
      builder.append(indent);
    if (null != requireExplicitPolicy) {
      builder.append("Eine von ");
      // 0 means this CA; for example, 2 yields "Eine von der 2. folgenden CA ...".
      int i = requireExplicitPolicy.getValue().intValue();
      if (0 == i) {
        builder.append("dieser");
      }
      else {
        builder.append("der " + i + ". folgenden");
      }
      builder.append(" CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.");
      builder.append('\n');
      builder.append(nextIndent);
    }
    if (null != inhibitPolicyMapping){
      builder.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht erlaubt");
      int i = inhibitPolicyMapping.getValue().intValue();
      // A value of 0 adds no qualifier. For example, 1 appends "(beginnend mit dem 1. folgenden
      // Zertifikat)".
      if (0 != i) {
        builder.append(" (beginnend mit dem " + i + ". folgenden Zertifikat)");
      }
      builder.append('\n');
      builder.append(nextIndent);
    }
    // strip the trailing line break and indent
    builder.setLength(builder.length() - nextIndent.length() - 1);
    return builder.toString();
  }
}
