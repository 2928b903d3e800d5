package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import welroren.common.GeneralOptions;

/**
 * Panel to show xml parts with a tabular view
 */
public class XmlViewer extends JPanel {
    // Show only 70k of text characters
    private int maxTextLength = 70000;
    private JTextPane textPane;
    private JTextPane xmlPane;
    private XmlTable table;
    private GeneralOptions options;
    private Object[] headerRow;
    /**
     * The XML pane's line of each table row; an attribute's row is on its element's line.
     * xmlLines counts the lines while loadXml builds them.
     */
    private final List<Integer> rowLines = new ArrayList<>();
    private int xmlLines;
    /**
     * These arrays go to appendChars with an explicit offset and count. openParen, listSeparator
     * and colonSeparator take 2, the others take 1.
     */
    private final static char attributeMark[] = { 'i' };
    private final static char textMark[] = { 'b' };
    private final static char equalsSign[] = { '=' };
    private final static char openParen[] = { ' ', '(' };
    private final static char closeParen[] = { ')' };
    private final static char listSeparator[] = { ' ', ',' };
    private final static char colonSeparator[] = { ':', ' ' };

    /**
     * Create panel
     */
    public XmlViewer(GeneralOptions options) {
        // applyStyles reads every color from options, so null is rejected here.
        if (options == null) {
            throw new IllegalArgumentException("properties is null");
        } else {
            this.options = options;
        }
        // Use one document for all texts
        textPane = new JTextPane();
        textPane.setEditable(false);
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPane.setBackground(Color.white);
        // Use one document all for all texts with xml formatting
        xmlPane = new JTextPane();
        xmlPane.setEditable(false);
        xmlPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        xmlPane.setBackground(Color.white);
        // Add table
        headerRow = new String[]{
                "Elemente", "Text"
        };
        table = new XmlTable();
        table.setEditable(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnNames(headerRow);
        // No child is added yet. The first showPane call attaches one of the three views.
        this.setLayout(new BorderLayout());
    }

    /**
     * Add styles for formatting
     *
     * @param document style document
     */
    private final void applyStyles(StyledDocument document, Color backgroundColor) {
        // These style names must match the getStyle lookups in appendNode.
        Style tagStyle = document.addStyle("Tag", null);
        Color tagColor = options.getXmlViewerTagColor();
        // Each color is checked against the pane background. A color too close to it throws
        // IllegalArgumentException out of loadXml.
        checkContrast(backgroundColor, tagColor);
        StyleConstants.setForeground(tagStyle,
                tagColor);
        Style plainTextStyle = document.addStyle("PlainText", null);
        Color plainTextColor = options.getXmlViewerTextColor();
        checkContrast(backgroundColor, plainTextColor);
        StyleConstants.setForeground(plainTextStyle,
                plainTextColor);
        Style textStyle = document.addStyle("Text", null);
        StyleConstants.setBold(textStyle, true);
        Color boldTextColor = options.getXmlViewerTextColor();
        checkContrast(backgroundColor, boldTextColor);
        StyleConstants.setForeground(textStyle,
                boldTextColor);
        Style commentStyle = document.addStyle("Comment", null);
        Color commentColor = options.getXmlViewerCommentColor();
        checkContrast(backgroundColor, commentColor);
        StyleConstants.setForeground(commentStyle,
                commentColor);
        Style colonStyle = document.addStyle("Colon", null);
        Color colonColor = options.getXmlViewerColonColor();
        checkContrast(backgroundColor, colonColor);
        StyleConstants.setForeground(colonStyle,
                colonColor);
        Style braceStyle = document.addStyle("Brace", null);
        Color braceColor = options.getXmlViewerBraceColor();
        checkContrast(backgroundColor, braceColor);
        StyleConstants.setForeground(braceStyle,
                braceColor);
        Style commaStyle = document.addStyle("Comma", null);
        Color commaColor = options.getXmlViewerCommaColor();
        checkContrast(backgroundColor, commaColor);
        StyleConstants.setForeground(commaStyle,
                commaColor);
        Style attributenameStyle = document.addStyle("Attributename", null);
        Color attributenameColor = options.getXmlViewerAttributeNameColor();
        checkContrast(backgroundColor, attributenameColor);
        StyleConstants.setForeground(attributenameStyle,
                attributenameColor);
        Style errorStyle = document.addStyle("Error", null);
        Color errorColor = options.getXmlViewerErrorColor();
        checkContrast(backgroundColor, errorColor);
        StyleConstants.setForeground(errorStyle, errorColor);
        StyleConstants.setFontSize(errorStyle, 14);
    }

    private static void checkContrast(Color aColor1, Color aColor2) {
        int iR2 = aColor2.getRed();
        int iG2 = aColor2.getGreen();
        int iB2 = aColor2.getBlue();
        int iR1 = aColor1.getRed();
        int iG1 = aColor1.getGreen();
        int iB1 = aColor1.getBlue();
        // This is the sum of the RGB channel differences; alpha is ignored. On white, gray
        // (200,200,200) gives 165 and passes, while (210,210,210) gives 135 and throws.
        if (Math.abs(iR2 - iR1) + Math.abs(iG2 - iG1) + Math.abs(iB2 - iB1) < 150) {
            throw new IllegalArgumentException("the contrast between the background color " + aColor1 + " and the property color " + aColor2 + " is to small");
        }
    }

    /**
     * Scroll to row in result set
     *
     * @param index destination row index
     */
    public void scrollToRow(int index) {
        // The XML pane goes to the line that shows the row, the text pane to the line with the
        // row's number. A pane with fewer lines keeps its caret.
        moveCaretToLine(textPane, index);
        if (index >= 0 && index < rowLines.size()) {
            moveCaretToLine(xmlPane, rowLines.get(index));
        }
        Rectangle rect = table.getCellRect(index, 0, true);
        table.scrollRectToVisible(rect);
    }

    private static void moveCaretToLine(JTextPane pane, int line) {
        Element root = pane.getDocument().getDefaultRootElement();
        if (line >= 0 && line < root.getElementCount()) {
            pane.setCaretPosition(root.getElement(line).getStartOffset());
        }
    }

    /**
     * Activate specific font
     *
     * @param font font
     */
    @Override
    public void setFont(Font font) {
        // The JPanel constructor sets a font before these fields exist, so null must be allowed
        // here. The panel's own font is never changed.
        if (this.textPane != null) {
            this.textPane.setFont(font);
        }
        if (this.xmlPane != null) {
            this.xmlPane.setFont(font);
        }
    }

    /**
     * Activate specific font
     *
     * @param size size of font
     */
    public void setFontSize(float size) {
        if (this.textPane != null) {
            this.textPane.setFont(textPane.getFont().deriveFont(size));
            this.textPane.revalidate();
        }
        if (this.xmlPane != null) {
            this.xmlPane.setFont(xmlPane.getFont().deriveFont(size));
            this.xmlPane.revalidate();
        }
    }

    /**
     * Show plain text
     *
     * @param text text to be shown
     * @throws BadLocationException error when adding text
     */
    public void setText(String text) throws BadLocationException {
        Document document = this.textPane.getDocument();
        // The whole previous content is replaced.
        document.remove(0, document.getLength());
        document.insertString(0, text, null);
        // Show text pane
        this.showPane(true, false);
    }

    /**
     * Show plain text
     *
     * @param text text to be shown
     * @throws BadLocationException error when adding text
     */
    public void setXmlText(byte[] text, String encoding) throws BadLocationException {
        this.setText(StringUtils.decode(text, encoding));
    }

    /**
     * Show plain text
     *
     * @param xml text to be shown
     * @throws ParseException parsing of document failed
     */
    public void setXmlContent(byte[] xml, String encoding, boolean styled) throws ParseException {
        this.loadXml(xml, encoding, styled);
    }

    /**
     * Show plain text
     *
     * @param text text to be shown
     * @throws BadLocationException error when adding text
     */
    public void appendText(byte[] text, String encoding) throws BadLocationException {
        // Text is written only while the text pane is empty. Otherwise the existing content is
        // shown and the new bytes are not used.
        int length = 0;
        Document document = this.textPane != null ? this.textPane.getDocument() : null;
        if (document != null) {
            length = document.getLength();
        }
        // Daten schon im Dokument, dann nur anzeigen
        if (length > 0) {
            this.showPane(true, false);
        } else {
            // Schreiben und Formatierung beginnen
            this.setXmlText(text, encoding);
        }
    }

    /**
     * Append XML, styled when enabled.
     *
     * @param xml    XML representation
     * @param styled style for XML or plain text
     * @throws ParseException parsing of document failed
     */
    public void appendXml(byte[] xml, String encoding, boolean styled) throws ParseException {
        // The styled path checks the XML pane's document. The unstyled path checks the table rows.
        if (styled) {
            int length = 0;
            Document document = this.xmlPane != null ? this.xmlPane.getDocument() : null;
            if (document != null) {
                length = document.getLength();
            }
            // Daten schon im Dokument, dann nur anzeigen
            if (length > 0) {
                this.showPane(false, styled);
            } else {
                // Schreiben und Formatierung beginnen
                this.setXmlContent(xml, encoding, styled);
            }
        } else {
            // Change pane configuration
            if (table.getRowCount() > 0) {
                this.showPane(false, false);
            } else {
                this.setXmlContent(xml, encoding, styled);
            }
        }
    }

    /**
     * Switch to text, XML or table pane
     *
     * @param text    enable text display
     * @param xmlPane enable XML display
     */
    private final void showPane(boolean text, boolean xmlPane) {
        // Entfernen
        if (this.textPane.getParent() != null) {
            this.remove(this.textPane);
        } else if (this.xmlPane.getParent() != null) {
            this.remove(this.xmlPane);
        } else {
            this.remove(this.table.getTableHeader());
            this.remove(this.table);
        }
        // Select depending on configuration
        if (text) {
            this.add(this.textPane);
        } else if (xmlPane) {
            this.add(this.xmlPane);
        } else {
            this.add(this.table.getTableHeader(), BorderLayout.NORTH);
            this.add(this.table, BorderLayout.CENTER);
        }
        this.revalidate();
    }

    /**
     * Load XML content and apply formatting
     *
     * @param xml    XML representation
     * @param styled style for XML or plain text
     * @throws ParseException error during transformation or
     *                        parsing
     */
    private final void loadXml(final byte[] xml, final String encoding, final boolean styled) throws ParseException {
        // The table is cleared before parsing. If parsing throws, the table stays empty and the
        // XML pane keeps the empty document.
        this.table.clearRows();
        this.rowLines.clear();
        this.xmlLines = 0;
        String xmlEncoding = encoding == null ? "UTF-8" : encoding;
        // Erzeuge neues Dokument und zeige es an, um Arbeitsspeicher freizugeben
        DefaultStyledDocument emptyDocument = new DefaultStyledDocument();
        // The old document is released before the new one is built, so both are never held at
        // once.
        this.xmlPane.setDocument(emptyDocument);
        XmlElement root = XmlParser.parseWithEncoding(xml, xmlEncoding);
        // Farben und Schriftarten initialisieren
        final BufferedStyledDocument prtDocument = new BufferedStyledDocument();
        // Styles must be registered before appendNode looks them up.
        this.applyStyles(prtDocument, this.xmlPane.getBackground());
        this.appendNode(root, 0, prtDocument);
        root.detachChildren();
        // Sorge für Darstellung
        prtDocument.flushAt(0);
        prtDocument.clearSpecs();
        // Zeige Text
        this.showPane(false, styled);
        // Das neue Dokument wird im GUI-Thread dargestellt
        SwingUtilities.invokeLater(new Thread(() -> {
            xmlPane.setDocument(prtDocument);
        }));
        System.gc();
    }

    /**
     * Append to XML node to style document
     *
     * @param parent   parent XML node
     * @param level    element level, starting at 0
     * @param document style document to append text to
     */
    private final void appendNode(final XmlElement parent, int level, final BufferedStyledDocument document) {
        // Text indentation is 3 spaces per level, and the table uses twice that. At level 2 that
        // is 6 and 12 spaces; attribute rows get 3 more.
        String spaces = "";
        for (int i = 0; i < level; i++) {
            spaces += "   ";
        }

        // Set base line of node
        String text = null;
        List<XmlNode> children = new ArrayList<XmlNode>();
        Iterator iterator = parent.iterator();
        while (iterator.hasNext()) {
            XmlNode child = (XmlNode) iterator.next();
            if (child instanceof XmlText) {
                // Only the last text child is kept, trimmed. text stays null if there is none.
                text = ((XmlText) child).getText().trim();
            } else if (child instanceof XmlElement) {
                children.add(child);
            }
        }

        // Look for label attribute for name
        String elementName = parent.getLocalName();
        for (Iterator i = parent.getAttributeNames(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = parent.getAttributeValue(key);
            // An attribute whose key ends in ":label" replaces the element name. If there are
            // several, the last one wins.
            if (key.endsWith(":label")) {
                elementName = value;
            }
        }

        try {
            document.appendText(spaces + elementName, document.getStyle("Tag"));
        } catch (Exception e) {
            Logger.error(e);
        }

        // Add element name for table
        this.table.addRow(new String[]{
                spaces + spaces + elementName,
                text
        });
        this.rowLines.add(this.xmlLines);
        this.table.markLastRow(textMark);

        // Attributes
        boolean openedParen = true;
        for (Iterator i = parent.getAttributeNames(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = parent.getAttributeValue(key);
            try {
                // Set or change separator
                if (openedParen) {
                    document.appendChars(openParen, document.getStyle("Brace"), 0, 2);
                    openedParen = false;
                } else {
                    document.appendChars(listSeparator, document.getStyle("Comma"), 0, 2);
                }
                document.appendText(key, document.getStyle("Attributename"));
                document.appendChars(equalsSign, document.getStyle("Colon"), 0, 1);
                document.appendText(value, document.getStyle("Text"));
                // Add closing parenthesis for attributes
                if (!i.hasNext()) {
                    document.appendChars(closeParen, document.getStyle("Brace"), 0, 1);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            // Add attribute entry with text
            this.table.addRow(new String[]{
                    spaces + spaces + "   " + key,
                    value
            });
            this.rowLines.add(this.xmlLines);
            this.table.markLastRow(attributeMark);
        }

        // Create text when present
        if (text != null) {
            try {
                int length = text.length();
                // Set separator between label and in line text
                if (length > 0) {
                    // The text is cut to maxTextLength characters and the marker is appended.
                    // length is then the full new length, so the marker is written too.
                    if (length > this.maxTextLength) {
                        String cutMessage = "\r\n!!! Text in der SecSigner-Darstellung gekürzt !!!";
                        text = text.substring(0, this.maxTextLength) + cutMessage;
                        length = this.maxTextLength + cutMessage.length();
                    }
                    document.appendChars(colonSeparator, document.getStyle("Colon"), 0, 2);
                    // Text
                    Style textStyle = document.getStyle("Text");
                    char[] c = new char[length];
                    text.getChars(0, length, c, 0);
                    // Paragraph at line breaks
                    int start = 0;
                    // Each '\n' ends a paragraph and is itself dropped, while '\r' stays in the
                    // text. For "a\nb" this writes "a", a paragraph, then "b".
                    for (int i = 0; i < c.length; i++) {
                        if (c[i] == '\n') {
                            document.appendChars(c, textStyle, start, i - start);
                            document.appendParagraph(textStyle);
                            this.xmlLines++;
                            start = i + 1;
                        }
                    }
                    if (start < c.length) {
                        document.appendChars(c, textStyle, start, c.length - start);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        // Iterate over child nodes for table rows and paragraphs
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            XmlElement element = (XmlElement) i.next();
            try {
                // Each child element starts on a new paragraph. Recursion goes as deep as the
                // element nesting.
                document.appendParagraph(document.getStyle("Brace"));
                this.xmlLines++;
            } catch (Exception e) {
                Logger.error(e);
            }
            this.appendNode(element, level + 1, document);
        }
    }
}
