/*
 * Builds or decodes the qcStatements extension, a SEQUENCE of statements that each hold an OID and
 * an optional value. Decoding records every statement as an OID and parsed-value pair and hands
 * each value to CertificateExtension.create. It keeps the last monetary-value, QC-type and country
 * statements in typed fields, and sets a flag if any statement OID matches one of three legal-type
 * OIDs. toDisplayString prints the recorded pairs one per line.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * qcStatements-Erweiterung für qualifzierte Zertifikate
 */
public class QcStatements extends CertificateExtension {
  /**
   * Each entry is a two-slot array holding the statement OID and the parsed value, or null when
   * the statement has no value.
   */
  private List<Object[]> statements = new ArrayList<>();
  private MonetaryValueExtension retentionStatement;
  private QcTypes qcTypes;
  private QcCountries qcCountries;

  private boolean legalQcTypeFlag;

  /**
   * Erzeuge eine qcStatement-Erweiterung für elektr. Zertifikate ohne Limit.
   */
  public QcStatements(boolean electronicSignatures, boolean electronicSeals, boolean websiteAuthentication){
    oid = ObjectIdentifier.of(ObjectIdentifier.QC_STATEMENTS);
    critical = false;
    // Only value is built here. statements, the typed fields and the flag keep their defaults, so
    // the getters return null and toDisplayString shows no entries.
    ASN1Sequence lvl1Sequence = new ASN1Sequence(true);
    this.value = lvl1Sequence;
    //QcCompliance
    ASN1Sequence lvl2QcCompliance = new ASN1Sequence(true);
    lvl1Sequence.add(lvl2QcCompliance);
    lvl2QcCompliance.add(ObjectIdentifier.of(ObjectIdentifier.QC_COMPLIANCE));
    //QcType
    ASN1Sequence lvl2QcType = new ASN1Sequence(true);
    lvl1Sequence.add(lvl2QcType);
    lvl2QcType.add(ObjectIdentifier.of(ObjectIdentifier.QC_TYPE));
    //QcTypes
    ASN1Sequence lvl3QcTypes = new ASN1Sequence(true);
    if (electronicSignatures)
      lvl3QcTypes.add(ObjectIdentifier.of(ObjectIdentifier.QC_TYPE_ESIGN));
    if (electronicSeals)
      lvl3QcTypes.add(ObjectIdentifier.of(ObjectIdentifier.QC_TYPE_ESEAL));
    if (websiteAuthentication)
      lvl3QcTypes.add(ObjectIdentifier.of(ObjectIdentifier.QC_TYPE_WEB));
    lvl2QcType.add(lvl3QcTypes);
  }

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public QcStatements(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) throws ParseException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence) asn1Object;
    for (int i=0; i < sequence.size(); i++){
      Object[] statement = new Object[2];
      // The pair is added before it is filled, so it keeps its position even when its value slot
      // stays null.
      statements.add(statement);
      ASN1Sequence statementSeq = (ASN1Sequence) sequence.get(i);
      ObjectIdentifier statementOid = (ObjectIdentifier) statementSeq.get(0);
      legalQcTypeFlag |= statementOid.matches(ObjectIdentifier.LEGAL_QC_TYPE);
      legalQcTypeFlag |= statementOid.matches(ObjectIdentifier.LEGAL_QC_TYPE_2);
      legalQcTypeFlag |= statementOid.matches(ObjectIdentifier.LEGAL_QC_TYPE_3);
      statement[0] = statementOid;
      if (statementSeq.size() > 1) {
        ASN1Object statementObject = statementSeq.get(1);
        try {
          // The outer extension's critical flag is passed on to each statement value.
          CertificateExtension ce = CertificateExtension.create(statementObject, statementOid, critical, false);
          statement[1] = ce;
          if (ce instanceof MonetaryValueExtension) {
            retentionStatement = (MonetaryValueExtension)ce;
          }
          if (ce instanceof QcTypes) {
            qcTypes = (QcTypes)ce;
          }
          if (ce instanceof QcCountries) {
            qcCountries = (QcCountries)ce;
          }
        }
        catch(Exception e) {
          // Any failure while parsing a statement value is rethrown as a ParseException whose
          // message includes the original exception's text.
          throw new ParseException("qcs " + e, 0);
        }
      }
    }
  }

  @Override
  public ObjectIdentifier getOid() {
    return ObjectIdentifier.of(ObjectIdentifier.QC_STATEMENTS);
  }

  public MonetaryValueExtension getRetentionStatement() {
    return retentionStatement;
  }

  public QcTypes getQcTypes() {
    return qcTypes;
  }

  public QcCountries getQcCountries() {
    return qcCountries;
  }

  public boolean hasLegalQcType() {
    return legalQcTypeFlag;
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    StringBuilder builder = new StringBuilder();
    final String nextIndent = indent + "    ";
    final String next2Indent = nextIndent + "    ";
    if (first)
      builder.append(indent);
    builder.append("{\n");
    for (Object[] o : statements) {
      builder.append(nextIndent);
      builder.append(((ObjectIdentifier)o[0]).toString());
      ASN1Object ao = (ASN1Object) o[1];
      if (ao != null) {
        builder.append(" = ");
        // Nested values are rendered without a leading indent, because they follow " = " on the
        // same line.
        builder.append(ao.toDisplayString(next2Indent, false));
      }
      builder.append("\n");
    }
    builder.append(indent + "}");
    return builder.toString();
  }
}
