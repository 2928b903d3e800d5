package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An extension whose value is a SEQUENCE, identified by its attribute type; encoded as
 * SEQUENCE { type, value }.
 */
public abstract class ExtensionBase extends ASN1Object {
  private final ObjectIdentifier attributeType;
  private final ASN1Sequence valueSequence;

  /** A new extension with an empty value sequence for the subclass to fill. */
  protected ExtensionBase(ObjectIdentifier attributeType) {
    this(attributeType, new ASN1Sequence(true));
  }

  /** An extension read with its value sequence. */
  protected ExtensionBase(ObjectIdentifier attributeType, ASN1Sequence valueSequence) {
    this.attributeType = attributeType;
    this.valueSequence = valueSequence;
  }

  public ObjectIdentifier getAttributeType() {
    return attributeType;
  }

  public ASN1Sequence getValueSequence() {
    return valueSequence;
  }

  @Override
  public void encode(OutputStream out) throws IOException {
    ASN1Sequence sequence = new ASN1Sequence(true);
    sequence.add(attributeType);
    sequence.add(valueSequence);
    sequence.encode(out);
  }
}
