/*
 * Represents a signature-creator product attribute: a SEQUENCE of two attribute pairs, each an OID
 * followed by text, one for the product name and one for the version. One constructor builds that
 * sequence from the given strings, and the other checks and decodes it. Both pass the
 * SIG_CREATOR_PRODUCT identifier to ExtensionBase.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class SigCreatorProduct extends ExtensionBase {
  private String productName;
  private String productVersion;

  /**
   * Erzeuge eine neue Erweiterung.
   */
  public SigCreatorProduct(String productName, String productVersion){
    super(ObjectIdentifier.of(ObjectIdentifier.SIG_CREATOR_PRODUCT));
    this.productName = productName;
    this.productVersion = productVersion;
    // Appends the name and then the version to the sequence obtained from the base class, each as
    // an OID plus IA5 text.
    ASN1Sequence sequence = getValueSequence();
    ASN1Sequence attribute = new ASN1Sequence(true);
    attribute.add(ObjectIdentifier.of(ObjectIdentifier.PRODUCT_NAME));
    attribute.add(new Asn1Ia5Text(productName));
    sequence.add(attribute);
    attribute = new ASN1Sequence(true);
    attribute.add(ObjectIdentifier.of(ObjectIdentifier.PRODUCT_VERSION));
    attribute.add(new Asn1Ia5Text(productVersion));
    sequence.add(attribute);
  }

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public SigCreatorProduct(ASN1Sequence sequence ) throws ParseException {
    super(ObjectIdentifier.of(ObjectIdentifier.SIG_CREATOR_PRODUCT), sequence);
    // Exactly two attributes of exactly two elements each are accepted. Their order is free, since
    // each one is matched by OID.
    if (sequence.size() != 2) {
      throw new ParseException("SigCreatorProduct size " + sequence.size(), 0);
    }
    for (int i=0; i<sequence.size(); i++) {
      ASN1Sequence attribute = (ASN1Sequence) sequence.get(i);
      if (attribute.size() != 2) {
        throw new ParseException("SigCreatorProduct attribute " + i + " size " + attribute.size(), 0);
      }
      ObjectIdentifier attributeOid = (ObjectIdentifier) attribute.get(0);
      // The value is taken in its string form, whatever its ASN.1 type.
      String attributeValue = attribute.get(1).toString();
      // If both attributes carry the same OID, the second overwrites the first and the other field
      // stays null.
      if (attributeOid.matches(ObjectIdentifier.PRODUCT_NAME)){
        productName = attributeValue;
      }
      else if (attributeOid.matches(ObjectIdentifier.PRODUCT_VERSION)){
        productVersion = attributeValue;
      }
      else {
        throw new ParseException("SigCreatorProduct attribute " + i + " OID " + attributeOid, 0);
      }
    }
  }

  public String getProductName() {
    return productName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    final String nextIndent = indent + "    ";
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    builder.append("{\n");
    // The first line is the attribute type block, followed by the name and the version, each keyed
    // by its OID.
    builder.append(getAttributeType().toDisplayString(nextIndent, true) + '\n');
    builder.append(nextIndent + ObjectIdentifier.of(ObjectIdentifier.PRODUCT_NAME) + " = " + productName + '\n');
    builder.append(nextIndent + ObjectIdentifier.of(ObjectIdentifier.PRODUCT_VERSION) + " = " + productVersion + '\n');
    builder.append(indent + "}");
    return builder.toString();
  }
}
