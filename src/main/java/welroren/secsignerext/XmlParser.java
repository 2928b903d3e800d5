package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides the basic parsing of XML documents into XmlElement trees.
 */
public class XmlParser {
    /**
     * Only static methods are offered; the protected constructor still lets subclasses such as
     * DefaultXmlParser exist.
     */
    protected XmlParser() {}

    /**
     * Always decodes as UTF-8 and never checks the declared encoding. The XML declaration is
     * skipped as a processing instruction, because parsing starts at offset 0.
     */
    public static XmlElement parse(byte[] xmlData) throws ParseException {
        final XmlInput xmlInput = new XmlInput(StringUtils.decode(xmlData, "UTF-8"));
        final ParseResult result = parseNodes(xmlInput, 0);
        // test if the root node could already be found, and if not
        // set the other nodes as (non root) children of a xml element.
        XmlElement root = result.getRoot();
        List<XmlNode> nodes = result.getNodes();
        // If no root was found, all top-level nodes become children of a synthetic element named
        // "xml". This is lenient, unlike buildRoot, which rejects such input.
        if (root == null) {
            root = new XmlElement(null, "xml");
            root.addChildren(nodes);
        }
        // set the document for this element and return the root element
        root.setParent(new XmlDocument(root));
        return root;
    }

    /**
     * Null data is rejected and a null charset name means UTF-8. With check set, an encoding
     * declared in the document that differs from charsetName causes the bytes to be decoded again.
     */
    public static XmlElement parseChecked(byte[] xmlData, String charsetName, boolean check)
            throws ParseException {
        if (xmlData == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }
        if (charsetName == null) {
            charsetName = "UTF-8";
        }
        return parseText(StringUtils.decode(xmlData, charsetName), xmlData, charsetName, check);
    }

    /**
     * Same as parseChecked with check always on.
     */
    public static XmlElement parseWithEncoding(byte[] xmlData, String charsetName) throws ParseException {
        if (xmlData == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }
        if (charsetName == null) {
            charsetName = "UTF-8";
        }
        return parseText(StringUtils.decode(xmlData, charsetName), xmlData, charsetName, true);
    }

    public static XmlElement parseUtf8(byte[] xmlData) throws ParseException {
        return parseWithEncoding(xmlData, "UTF-8");
    }

    /**
     * The declaration may appear anywhere in the text, not only at offset 0. It must be named
     * "xml" with version exactly "1.0". start moves past its "?>", so parseNodes never sees it.
     */
    public static XmlElement parseText(String xmlText, byte[] xmlData, String charsetName, boolean check)
            throws ParseException {
        int start = 0;
        String encoding = null;
        int pos = xmlText.indexOf("<?xml");
        if (0 <= pos) {
            int end = xmlText.indexOf("?" + ">", pos);
            if (0 > end) {
                throw new ParseException("End of XML version tag not found", 0);
            }
            String tagStr = xmlText.substring(pos + "<?".length(), end);
            start = end + "?>".length();
            XmlTag tag = new XmlTag(tagStr);
            if (!tag.getLocalName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + tagStr, 0);
            }
            if (!"1.0".equals(tag.getAttribute("version"))) {
                throw new ParseException("Unsupported XML version: " + tagStr, 0);
            }
            // This may be null when the declaration has no encoding attribute or there is no
            // declaration; in that case the check below is skipped.
            encoding = tag.getAttribute("encoding");
        }
        // If the text was decoded with another charset than the one declared, the bytes are
        // decoded again and the method recurses once. The recursive call passes the declared name
        // as charsetName, so the comparison then matches and recursion stops. Example: decoded as
        // ISO-8859-1 but declared UTF-8 leads to one re-parse with UTF-8.
        if (check && null != encoding) {
            if (null == charsetName) {
                // log a warning and go on with an unknown character set name
                Logger.warn("Unknown which character set '" + charsetName
                        + "' was used to decode the XML document. Will decode it again if its "
                        + "encoding '" + encoding + "' is specified within the document.");
                // A placeholder name, so the comparison below normally fails and the declared
                // encoding is used for a re-decode.
                charsetName = "<unknown>";
            }
            if (!charsetName.equalsIgnoreCase(encoding)) {
                if (null == xmlData) {
                    throw new ParseException("XML decoded with wrong character set (" + charsetName
                            + " instead of " + encoding + "), but original byte array is missing.", 0);
                }
                try {
                    // The String constructor that takes a charset name throws
                    // UnsupportedEncodingException for unknown names; that exception is mapped to
                    // a ParseException.
                    return parseText(new String(xmlData, encoding), xmlData, encoding, check);
                } catch (UnsupportedEncodingException eee) {
                    throw new ParseException("Unknown XML encoding " + encoding + ": " + eee, 0);
                }
            }
        }
        final XmlInput xmlInput = new XmlInput(xmlText);
        return buildRoot(parseNodes(xmlInput, start));
    }

    /**
     * This is the strict result check. Any top-level node outside the root fails, for example a
     * self-closing element or CDATA before the first open element, and so does a missing root.
     * Top-level text is never collected, because text is only read while an element is open.
     */
    private static XmlElement buildRoot(ParseResult result) throws ParseException {
        if (result.getNodes().size() > 0) {
            throw new ParseException("Found elements which could not assigned to the root element in xml"
                    + " document.", 0);
        }
        XmlElement root = result.getRoot();
        if (root == null) {
            throw new ParseException("Root element could not be found in xml document.", 0);
        }
        // set the document for this element and return the root element
        root.setParent(new XmlDocument(root));
        return root;
    }

    /**
     * Single pass over the input. p0 is the start of pending text and p1 is the cursor. edlt and
     * blldt hold the range of the last comment, so text read later leaves it out. End tags are not
     * matched against the open element by name.
     */
    private static ParseResult parseNodes(XmlInput xmlInput, final int offset) throws ParseException {
        int p0 = offset;
        int edlt = -1;
        int blldt = -1;
        // text of the current run read before its last comment
        String head = "";
        int p1 = offset;
        List<XmlNode> nodes = new ArrayList<>();
        XmlElement node = null;
        XmlElement root = null;
        final long length = xmlInput.getLength();
        while (p1 < length) {
            char ch = xmlInput.charAt(p1++);
            if (ch == '<') {
                ch = xmlInput.charAt(p1++);
                if (ch == '/') {
                    // End of element. Look for preceding text (like whitespace).
                    if (p0 < p1 - 2 && null != node) {
                        XmlText xtn = xmlInput.readText(p0, p1 - 2, edlt, blldt);
                        addNode(head.isEmpty() ? xtn : new XmlText(head + xtn.getTextAt(0)), node, nodes);
                    }
                    head = "";
                    // Find end of end tag
                    while (xmlInput.charAt(p1++) != '>');
                    p0 = p1;
                    if (node == null) {
                        throw new ParseException("Could not find opening eml element node in fragment.", -1);
                    }
                    // point to the parent node if it is an element
                    if (node.hasElementParent()) {
                        node = (XmlElement) node.getParent();
                    } else {
                        node = null;
                    }
                } else {
                    // Only the second dash of "<!--" is checked. Comments create no node. The text
                    // around comments therefore becomes one node with the comments cut out:
                    // "a<!--x-->b<!--y-->c" gives "abc".
                    if (ch == '!' && xmlInput.charAt(p1 + 1) == '-') {
                        // text before an earlier comment in this run is read into head first, so
                        // only one range is pending
                        if (edlt >= p0 && blldt < p1 - 2 && null != node) {
                            head += xmlInput.readText(p0, p1 - 2, edlt, blldt).getTextAt(0);
                            p0 = p1 - 2;
                        }
                        // skip the comment and remember its range; a comment right after the
                        // last one extends that range
                        if (edlt < p0 || blldt != p1 - 2) {
                            edlt = p1 - 2;
                        }
                        for (; ; p1++) {
                            ch = xmlInput.charAt(p1 + 0);
                            if (ch == '-' && xmlInput.charAt(p1 + 1) == '-' && xmlInput.charAt(p1 + 2)
                                    == '>') {
                                break;
                            }
                        }
                        // This is the index just after "-->".
                        blldt = p1 + 3;
                        p1 += 3;
                    } else {
                        if (p0 < p1 - 2 && null != node) {
                            XmlText xtn = xmlInput.readText(p0, p1 - 2, edlt, blldt);
                            addNode(head.isEmpty() ? xtn : new XmlText(head + xtn.getTextAt(0)), node, nodes);
                        }
                        head = "";
                        // ts is the index of the first character after "<".
                        final int ts = p1 - 1;
                        // find end of node
                        while (xmlInput.charAt(p1++) != '>');
                        p0 = p1;
                        switch (ch) {
                            // Processing instructions, including an XML declaration, produce no
                            // node.
                            case '?': {
                                continue;
                            }
                            case '!': {
                                String str = xmlInput.substring(ts - 1, p1);
                                // Any other "<!" construct, such as DOCTYPE, is dropped.
                                if (str.startsWith("<![CDATA[")) {
                                    // CDATA content may contain ">", so the first ">" found above
                                    // may not end the section; the real end is then searched from
                                    // there.
                                    if (!str.endsWith("]]>")) {
                                        int ptt = xmlInput.indexOf("]]>", p1);
                                        str = xmlInput.substring(ts - 1, ptt + 3);
                                        p1 = ptt + 3;
                                        p0 = p1;
                                    }
                                    addNode(new CdataText(str.substring("<![CDATA[".length(), str.length() -
                                            "]]>".length())), node, nodes);
                                }
                                continue;
                            }
                            default: {
                                // here we read the tag entries. i.
                                // e. <element key="value" >
                                final XmlTag tag = new XmlTag(xmlInput.substring(ts, p1 - 1));
                                if (tag.isProcessingInstruction()) {
                                    continue;
                                }
                                final XmlElement element = new XmlElement(tag);
                                // a self closing element is added without descending into it
                                if (tag.isSelfClosing()) {
                                    addNode(element, node, nodes);
                                } else {
                                    if (null != node) {
                                        // The element is linked to its parent before it becomes
                                        // the current node.
                                        node.addChild(element, false);
                                    } else if (null != root) {
                                        nodes.add(element);
                                    }
                                    // the newly created element is deeper within the tree and
                                    // becomes the current element
                                    node = element;
                                    // the first opened element becomes the root, if no nodes precede it
                                    if (nodes.isEmpty() && null == root) {
                                        root = element;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return new ParseResult(root, nodes);
    }

    private static void addNode(@NotNull XmlNode node, @Nullable XmlElement current, @NotNull List<XmlNode> nodes) {
        if (null != current) {
            current.addChild(node, false);
        } else {
            // add the new node to the list of nodes without a parent element
            nodes.add(node);
        }
    }

    /**
     * Parses the first length bytes without decoding the whole buffer first. If the charset name
     * cannot be looked up, the error is logged and the method falls back to decoding the range and
     * parsing it without the encoding check.
     */
    public static XmlElement parseWithLength(byte[] xmlData, long length, String charsetName) throws ParseException {
        if (xmlData == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }
        if (charsetName == null) {
            charsetName = "UTF-8";
        }
        Charset inputCharset;
        try {
            inputCharset = Charset.forName(charsetName);
        } catch (Exception ex) {
            // got a charset we cannot look up
            Logger.error(ex);
            // decode the XML data with the given charset name and parse it without checking the
            // declared encoding
            return parseText(StringUtils.decode(xmlData, 0, (int) length, charsetName), xmlData, charsetName, false);
        }
        int xmlDataStart = 0;
        String encoding;
        // The needles are encoded with the input charset so they match the raw bytes.
        final byte[] firstNeedle = "<?xml".getBytes(inputCharset);
        final byte[] secondNeedle = "?>".getBytes(inputCharset);
        int pos;
        if (0 <= (pos = ByteArrays.indexOf(firstNeedle, xmlData))) {
            // try to read the version of the XML document
            int end = ByteArrays.indexOfFrom(secondNeedle, xmlData, pos);
            if (0 > end) {
                throw new ParseException("End of XML version tag not found", 0);
            }
            // The +2 offsets assume "<?" and "?>" take two bytes each, as in ASCII-compatible
            // charsets.
            String tagStr = new String(xmlData, pos + 2, end - (pos + 2),
                    inputCharset);
            xmlDataStart = end + 2;
            XmlTag tag = new XmlTag(tagStr);
            if (!tag.getLocalName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + tagStr, 0);
            }
            if (!"1.0".equals(tag.getAttribute("version"))) {
                throw new ParseException("Unsupported XML version: " + tagStr, 0);
            }
            // try to read the encoding, if it is not specified, assume UTF-8
            encoding = Objects.toString(tag.getAttribute("encoding"), "UTF-8");
        } else {
            // in case there was no XML version defined, we leave it with the default encoding we got passed.
            encoding = charsetName;
        }
        // now we can create the input bytes with the correct encoding. An unknown encoding throws an exception.
        XmlInput xmlInput = new XmlInput(xmlData, length, Charset.forName(encoding));
        return buildRoot(parseNodes(xmlInput, xmlDataStart));
    }

    // Provides access to an XML stream, either represented as string or as byte data. When
    // byte data is wrapped, the given character set is used to convert the byte data to a string.
    private static class XmlInput {
        private String text = null;
        private byte[] bytes = null;
        private long length;
        private Charset charset = null;

        protected XmlInput(String text) {
            this.text = Objects.requireNonNull(text, "Cannot wrap string in XmlInput. String is null.");
            length = this.text.length();
        }

        protected XmlInput(byte[] xmlData, long length, Charset charset) {
            bytes = Objects.requireNonNull(xmlData, "Cannot wrap byte array in XmlInput. Byte array is " +
                    "null.");
            this.charset = charset;
            this.length = length;
        }

        // returns the string. If not available, then decodes the byte string. This can be expensive of course.
        @Override
        public String toString() {
            return (null != text ? text : new String(bytes, resolveCharset()));
        }

        private final Charset resolveCharset() {
            return ((null != charset) ? charset : StandardCharsets.UTF_8);
        }

        final long getLength() {
            return length;
        }

        final char charAt(int index) {
            if (null != text) {
                return text.charAt(index);
            }
            // Byte input is scanned one byte at a time. Markup characters are ASCII, and in UTF-8
            // every byte of a multi-byte character is 0x80 or above, so it never equals "<", ">"
            // or "-".
            return (char) bytes[index];
        }

        final String substring(int start, int end) {
            if (null != text) {
                return text.substring(start, end);
            }
            return new String(bytes, start, end - start, resolveCharset());
        }

        // search a string in our data. For byte data the needle is encoded with the input's charset
        // and searched for in the byte array.
        final int indexOf(String needle, int start) {
            if (null != text) {
                return text.indexOf(needle, start);
            }
            byte[] neb = needle.getBytes(resolveCharset());
            return ByteArrays.indexOfFrom(neb, bytes, start);
        }

        // read a text between the start and end point, skipping the range from cdataStart to cdataEnd.
        @NotNull
        final XmlText readText(int start, int end, int cdataStart, int cdataEnd) {
            if (null != text) {
                return readStringText(text, start, end, cdataStart, cdataEnd);
            }
            return readByteText(bytes, start, end, cdataStart, cdataEnd, resolveCharset());
        }

        // read text from a data buffer. This also performs a conversion of \r\n and \r to \n
        @NotNull
        private final XmlText readStringText(String xmlData, int start, int end, int cdataStart, int cdataEnd) {
            StringBuilder sb = new StringBuilder(end - start);
            // now just append the text to read
            for (int p2 = start; p2 < end; p2++) {
                // skip the range from cdataStart to cdataEnd
                if (p2 == cdataStart) {
                    p2 = cdataEnd;
                    if (p2 >= end) {
                        break;
                    }
                }
                char ch = xmlData.charAt(p2);
                if (ch == '\r') {
                    sb.append('\n');
                    if (p2 + 1 < end && xmlData.charAt(p2 + 1) == '\n') {
                        p2++;
                    }
                } else {
                    sb.append(ch);
                }
            }
            return new XmlText(sb.toString());
        }

        // read byte-encoded text from a data buffer. This also performs a conversion of \r\n and \r to \n
        @NotNull
        private final XmlText readByteText(byte[] xmlData, int start, int end, int cdataStart, int cdataEnd,
                                           Charset charset) {
            // -1 means no pending run of plain bytes. Runs are appended in bulk, and everything is
            // decoded once at the end, so multi-byte characters stay intact.
            int byteStart = -1;
            ByteAccumulator acc = new ByteAccumulator(end - start);
            // now just append the text to read
            for (int p2 = start; p2 < end; p2++) {
                // skip the range from cdataStart to cdataEnd
                if (p2 == cdataStart) {
                    // first append uncoded bytes up to now
                    if (byteStart > -1) {
                        acc.append(xmlData, byteStart, p2 - byteStart);
                        byteStart = -1;
                    }
                    p2 = cdataEnd;
                }
                byte ch = xmlData[p2];
                if (ch == '\r') {
                    // first append uncoded bytes up to now
                    if (byteStart > -1) {
                        acc.append(xmlData, byteStart, p2 - byteStart);
                        byteStart = -1;
                    }
                    acc.appendByte((byte) '\n');
                    if (p2 + 1 < end && xmlData[p2 + 1] == '\n') {
                        p2++;
                    }
                } else {
                    // mark this as the start for the next byte range
                    if (byteStart < 0) {
                        byteStart = p2;
                    }
                }
            }
            // have any bytes which have not been appended up to now?
            if (byteStart > -1) {
                acc.append(xmlData, byteStart, end - byteStart);
            }
            return new XmlText(acc.decode(charset));
        }
    }

    /**
     * root may be null. The nodes list holds only nodes that were parsed while no element was
     * open.
     */
    private static class ParseResult extends Pair<XmlElement, List<XmlNode>> {

        protected ParseResult(XmlElement root, List<XmlNode> remainingNodes) {
            super(root, remainingNodes);
        }

        final XmlElement getRoot() {
            return getFirst();
        }

        final List<XmlNode> getNodes() {
            return getSecond();
        }
    }
}
