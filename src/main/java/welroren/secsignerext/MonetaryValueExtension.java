package welroren.secsignerext;

import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * This class represents a monetary value certificate extension
 * with the fix base 10
 */
public class MonetaryValueExtension extends CertificateExtension
{
  /**
   * The largest accepted power of 10 of the amount
   */
  private static final int MAX_EXPONENT = 1000;

  private String currency;
  private BigInteger amount;

  /**
   * Create a MonetaryValueExtension instance
   */
  public MonetaryValueExtension(ObjectIdentifier oid,
                boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    BigInteger base;
    BigInteger exponent;

    if (value instanceof ASN1Sequence)
    {
      ASN1Sequence seq = (ASN1Sequence)value;
      currency = seq.get(0).toString();

      ASN1Integer baseInt = (ASN1Integer)seq.get(1);
      ASN1Integer exponentInt = (ASN1Integer)seq.get(2);
      base = baseInt.getValue();
      exponent = exponentInt.getValue();
    }
    else
    {
      // string encoding of the monetary value
      StringTokenizer st = new StringTokenizer(value.toString(), ",\" ");

      currency = st.nextToken();
      base = new BigInteger(st.nextToken());
      exponent = new BigInteger(st.nextToken());
    }

    // The exponent is bounded to 0..1000. This makes intValue exact and keeps the size of the
    // power of ten limited.
    if (exponent.signum() < 0 || exponent.compareTo(BigInteger.valueOf(MAX_EXPONENT)) > 0)
      throw new IllegalArgumentException("Monetary value exponent out of range: " + exponent);

    byte[] mulBase = {10};
    BigInteger multiplier = new BigInteger(mulBase);

    // amount = base * 10^exponent, e.g. base 25 with exponent 3 gives 25000.
    this.amount = base.multiply(multiplier.pow(exponent.intValue()));
  }

  /**
   * Get the human readable value of this certificate extension
   * for display
   * @param indent the padding string for each indentation level
   * @param withIndent flag if also the first line should be indented
   * @return returns the display string
   */
  @Override
  public String toDisplayString(String indent, boolean withIndent)
  {
    StringBuilder sb = new StringBuilder();

    if (withIndent)
      sb.append(indent);

    sb.append(amount);
    sb.append(" ");
    // the human readable text for key "cur" + currency,
    // the currency code is passed as fallback
    sb.append(TextLookup.getText("cur" + currency, currency));

    return sb.toString();
  }
}
