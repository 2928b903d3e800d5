package welroren.secsignerext;

/**
 * XML text node that is written as a CDATA section in mode 1.
 *
 */
public class CdataText extends XmlText {

    public CdataText(String text_) {
        super(text_);
    }

    /**
     * Get the content of the XML text node, wrapped in a CDATA section for mode 1.
     *
     * @return The content.
     *
     */
    @Override
    public String getTextAt(int t) {
        if(t==1) {
            return "<![CDATA["+getText()+"]]>";
        }
        return getText();
    }

    /** @return the text of the CDATA section, which holds no escapes, as it stands */
    @Override
    public String getText() {
        return super.getTextAt(0);
    }

    /**
     * Clone the node, but not the children.
     *
     * @return The clone.
     *
     */
    @Override
    public Object clone()
    {
        return new CdataText(getText());
    }
}
