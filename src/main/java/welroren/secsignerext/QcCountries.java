/*
 * Collects the country codes of a decoded SEQUENCE of strings into an upper-cased set and prints
 * them after a fixed sentence.
 */
package welroren.secsignerext;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class QcCountries extends CertificateExtension {
  private HashSet<String> countries = new HashSet<>();

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public QcCountries(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence) asn1Object;
    for (int i=0; i<sequence.size(); i++) {
      Asn1Ia5Text printableString = (Asn1Ia5Text) sequence.get(i);
      // Upper-casing before adding makes codes that differ only in case collapse; for example,
      // "de" and "DE" give the single entry "DE".
      countries.add(printableString.toString().toUpperCase());
    }
  }

  @NotNull
  public HashSet<String> getCountries() {
    return countries;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    if (first)
      builder.append(indent);
    builder.append("Qualified certificate under the legislation of: ");
    // HashSet order is unspecified, and each code is followed by a space, including the last one.
    for (String country : countries) {
      builder.append(country);
      builder.append(' ');
    }
    return builder.toString();
  }
}
