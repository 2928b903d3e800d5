package welroren.secsignerext;

import java.util.Objects;

public class XmlText extends XmlNode {

    private String text;

    public XmlText(String text) {
        this(text, false);
    }

    /**
     * Without compress, a null text is rejected with a NullPointerException.
     */
    public XmlText(String text, boolean compress) {
        this.text = (compress) ? StringUtils.compress(text) : text;
        Objects.requireNonNull(text, "Text of XmlTextNode is null.");
    }
    
    /** @return the text with its XML escapes (as parsed) decoded */
    public String getText() {
        return StringUtils.unescapeXml(text);
    }

    /**
     * The text is trimmed before unescaping; getText returns it untrimmed. null is returned only
     * after dispose.
     */
    public String getUnescapedText() {
        return null == text ? null : StringUtils.unescapeXml(text.trim());
    }

    public String getEscapedText() {
        return null == text ? null : StringUtils.escapeXml(getText().trim());
    }

    @Override
    public NodeList getChildren() {
        return new NodeList();
    }

    @Override
    public NodeList getAttributeNodes() {
        return new NodeList();
    }

    /** 
     * Returns the text; the level is not used.
     * @return The text.
     */
    public String getTextAt(int level) {
        return text;
    }


    /** 
     * Copies this text node.
     * @return The copied node. 
     */
    @Override
    public Object clone() {
        // The stored text is copied as it is and not compressed again.
        return new XmlText(text);
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public void dispose() {
        super.dispose();
        this.text = null;
    }

}
