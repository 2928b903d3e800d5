/*
 * Provides a styled document whose paragraphs start with font size 12 and whose RTF editor kit
 * renders text through views that may shrink to zero width horizontally. The view factory maps
 * each element name to a Swing view, giving content runs the zero-minimum label view and any
 * unknown or unnamed element a plain label view. The view classes are inner classes, so each
 * instance is tied to its document.
 */
package welroren.secsignerext;

import java.io.Serializable;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/*
 RTF-Dokument-Verarbeitung
 */
public class RtfStyledDocument extends DefaultStyledDocument implements Cloneable {

    private RtfEditorKit editorKit;
    
    private MutableAttributeSet defaultAttributes;
    
    public RtfStyledDocument(){
        editorKit = new RtfEditorKit();
        defaultAttributes = new SimpleAttributeSet();
        defaultAttributes.addAttribute(StyleConstants.FontSize, 12);
        // With replace false, FontSize 12 is merged into the paragraph's existing attributes
        // instead of replacing them.
        this.setParagraphAttributes(0, getLength(), defaultAttributes, false);
    }

    /**
     * Label view whose minimum span along the X axis is zero.
     */
    class ZeroMinLabelView extends LabelView implements Serializable {

        public ZeroMinLabelView(Element p0) {
            super(p0);
        }

        @Override
        public float getMinimumSpan(int acrossAxis) {
            // X returns 0 so an enclosing layout can narrow the label as far as it likes; Y keeps
            // the inherited minimum; any other axis value throws.
            switch (acrossAxis) {
                case View.X_AXIS:
                    return 0f;
                case View.Y_AXIS:
                    return super.getMinimumSpan(acrossAxis);
                default:
                    throw new IllegalArgumentException("Invalid axis: " + acrossAxis);
            }
        }

    }

    class RtfViewFactory implements ViewFactory, Serializable {
        
        RtfViewFactory(){}
        
        @Override
        public View create(Element elem) {
            
            String kind = elem.getName();
            if (kind != null) {
                switch (kind) {
                    case AbstractDocument.ContentElementName:
                        return new ZeroMinLabelView(elem);
                    case AbstractDocument.ParagraphElementName:
                        return new ParagraphView(elem);
                    case AbstractDocument.SectionElementName:
                        return new BoxView(elem, View.Y_AXIS);
                    case StyleConstants.ComponentElementName:
                        return new ComponentView(elem);
                    case StyleConstants.IconElementName:
                        return new IconView(elem);
                }
            }

            // Null or unrecognised element names fall back to a plain LabelView, which keeps the
            // normal minimum width.
            return new LabelView(elem);
        }
    }
    
    class RtfEditorKit extends RTFEditorKit
    {

        ViewFactory viewFactory;
        
        RtfEditorKit() {
            // The factory is created once per kit and returned on every getViewFactory call.
            this.viewFactory = new RtfViewFactory();
        }
        
        @Override
        public ViewFactory getViewFactory() {
            return (viewFactory);
        }
    }

    
}
