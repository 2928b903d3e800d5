/*
 * Builds the XML for an evidence response in one of two layouts chosen by the version flag. In the
 * 1.2 layout each entry becomes a tresorxaip evidenceRecord element directly under the response,
 * with AOID and optional VersionID as attributes and no per-entry result. Otherwise the entries
 * sit in an EvidenceResultSequence, and each EvidenceResult holds its result, an AOID element and
 * an optional VersionID element. In both layouts the evidence record text, when present, is
 * wrapped in an ec:asn1EvidenceRecord element.
 */
package welroren.secsignerext;

public class ArchiveEvidenceResponse extends ArchiveResponse {
    private ArchiveEvidenceResult[] evidenceEntries;

    public ArchiveEvidenceResponse(boolean version12, String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, ArchiveEvidenceResult[] evidenceEntries) {
        super(version12, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.evidenceEntries = evidenceEntries;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresor", "ArchiveEvidenceResponse");
        super.writeHeader(response, null);

        if (null != this.evidenceEntries) {
            // Created only outside the 1.2 layout; the loop uses it only in that same branch.
            XmlElement evidenceSequence = null;
            if (!this.isVersion12()) {
                evidenceSequence = new XmlElement("tresor", "EvidenceResultSequence");
                response.addChild(evidenceSequence);
            }

            for (ArchiveEvidenceResult evidenceEntry : this.evidenceEntries) {
                // Declared before the branches because the record element is filled in after them:
                // in the 1.2 layout it already exists, otherwise it is created only when there is
                // a record.
                XmlElement evidenceRecordElement = null;
                XmlElement evidenceResult = null;

                if (this.isVersion12()) {
                    evidenceRecordElement = new XmlElement("tresorxaip", "evidenceRecord");
                    response.addChild(evidenceRecordElement);
                    evidenceRecordElement.setAttribute("AOID", evidenceEntry.getAoid());
                    String versionId = evidenceEntry.getVersionId();
                    if (null != versionId) {
                        evidenceRecordElement.setAttribute("VersionID", versionId);
                    }
                } else {
                    evidenceResult = new XmlElement("tresor", "EvidenceResult");
                    evidenceSequence.addChild(evidenceResult);
                    writeResult(evidenceResult, evidenceEntry.getResultMajor(), evidenceEntry.getResultMinor(), evidenceEntry.getResultMessage());

                    XmlElement aoid = new XmlElement("tresor", "AOID");
                    evidenceResult.addChild(aoid);
                    aoid.addChild(new XmlText(evidenceEntry.getAoid()));

                    String versionId = evidenceEntry.getVersionId();
                    if (null != versionId) {
                        XmlElement versionIdElement = new XmlElement("tresor", "VersionID");
                        evidenceResult.addChild(versionIdElement);
                        versionIdElement.addChild(new XmlText(versionId));
                    }
                }

                String evidenceRecord = evidenceEntry.getEvidenceRecord();
                if (null != evidenceRecord) {
                    // Outside the 1.2 layout an entry without a record gets no evidenceRecord
                    // element at all, while in the 1.2 layout the element is always present,
                    // though possibly empty.
                    if (!this.isVersion12()) {
                        evidenceRecordElement = new XmlElement("tresor", "evidenceRecord");
                        evidenceResult.addChild(evidenceRecordElement);
                    }

                    XmlElement asn1EvidenceRecord = new XmlElement("ec", "asn1EvidenceRecord");
                    evidenceRecordElement.addChild(asn1EvidenceRecord);
                    asn1EvidenceRecord.addChild(new XmlText(evidenceRecord));
                }
            }
        }

        return response;
    }
}
