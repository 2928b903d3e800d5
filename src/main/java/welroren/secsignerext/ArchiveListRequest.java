/*
 * Parses a list request, always in the non-1.2 form, into search criteria: MetaData children
 * become category/value pairs, and an optional single ArchiveEntry gives an after/before date
 * interval. Every malformed part fails with an ArchiveRequestException carrying major code 1 and
 * minor code 5. The request as a whole must carry meta data or an interval.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

public class ArchiveListRequest extends ArchiveRequest {
    /**
     * One entry per MetaData child, in document order; null when getChildrenByName returns null.
     */
    private MetaDataEntry[] metaData;
    /**
     * Bounds parsed from the ArchiveEntry attributes; either may stay null, but not both once an
     * ArchiveEntry is given.
     */
    private Date after;
    private Date before;

    public ArchiveListRequest(XmlElement requestNode) throws ArchiveRequestException {
        super(false, requestNode, false);

        XmlElement[] metaDataElements = requestNode.getChildrenByName("MetaData");
        if (null != metaDataElements) {
            int count = metaDataElements.length;
            this.metaData = new MetaDataEntry[count];

            for (int i = 0; i < count; i++) {
                XmlElement metaDataElement = metaDataElements[i];
                // The category comes from the category attribute; if it is missing, the message
                // names the node by its zero-based position, e.g. 0 for the first MetaData child.
                QualifiedName attrNode = metaDataElement.getAttributeNode("category");
                if (null == attrNode) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveListRequest contains no category attribute in the MetaData node " + i + ".");
                }
                String category = attrNode.toString();
                String value = metaDataElement.getTextContent();
                // Blank text, such as only spaces, counts as empty and is rejected, while an
                // accepted value is stored with its original whitespace.
                if (null == value || value.trim().isEmpty()) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveListRequest contains an empty meta data value in the MetaData node " + i + ".");
                }
                metaData[i] = new MetaDataEntry(category, value);
            }
        }

        XmlElement[] elements = requestNode.getChildrenByName("ArchiveEntry");
        int count = null == elements ? 0 : elements.length;

        // Zero or one ArchiveEntry is allowed; two or more fail.
        if (count > 1) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveListRequest contains " + count + " ArchiveEntry. It may contain at most one.");
        }

        if (count > 0) {
            XmlElement archiveEntry = elements[0];
            QualifiedName nodeAfter = archiveEntry.getAttributeNode("after");
            if (null != nodeAfter) {
                String afterDate = nodeAfter.toString();
                // A parse failure is rethrown with the offending text and the parser's message,
                // and the ParseException is kept as the cause.
                try {
                    this.after = DateUtils.parseXmlDateTime(afterDate);
                } catch (ParseException e) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveListRequest ArchiveEntry.after \"" + afterDate + "\" is no valid dateTime: " + e.getMessage(), e);
                }
            }

            QualifiedName nodeBefore = archiveEntry.getAttributeNode("before");
            if (null != nodeBefore) {
                String beforeDate = nodeBefore.toString();
                try {
                    this.before = DateUtils.parseXmlDateTime(beforeDate);
                } catch (ParseException e) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveListRequest ArchiveEntry.before \"" + beforeDate + "\" is no valid dateTime: " + e.getMessage(), e);
                }
            }

            // An ArchiveEntry with neither bound is rejected even when meta data is present.
            if (null == this.after && null == this.before) {
                throw new ArchiveRequestException(1, 5,
                        "ArchiveListRequest contains neither a \"before\" nor an \"after\" attribute in the ArchiveEntry node.");
            }
        }

        // For example, a request with only an ArchiveEntry after attribute passes, while one with
        // neither MetaData nor ArchiveEntry fails here.
        if (null == this.metaData && null == this.after && null == this.before) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveListRequest contains neither meta data to look for nor an archive entry interval.");
        }
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveListRequest";
    }

    @Override
    public ArchiveResponse createResponse(String errorText, int errorCode) {
        // Error responses carry major code 1, the given minor code and no entries.
        return new ArchiveListResponse(this.getRequestId(), this.getProfile(), 1, errorCode, errorText, null);
    }
}
