package welroren.secsignerext;

/**
 * Marks a structure that is written as one DER value through {@link ASN1Object}.
 */
public interface ASN1Encodable {
}
