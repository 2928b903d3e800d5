/*
 * Builds styled text in batches. The append methods only queue ElementSpecs, and flushAt hands the
 * whole queue to the overridden insert. That insert copies all spec text into the content in one
 * call, then lets the inherited element buffer build the paragraph structure, all under the write
 * lock. flushAt leaves the queue intact, so clearSpecs must run before the next batch or the
 * earlier specs are inserted again. The content must be a GapTextContent, because insert casts to
 * it.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

/**
 * Variante des DefaultStyledDocument:
 * ElementSpecs werden in einem Puffer gesammelt, bevor sie in das Document eingefügt werden.
 */

public class BufferedStyledDocument extends DefaultStyledDocument {
    
    private static final char[] NEWLINE_CHARS = {'\n'};
            
    private ArrayList<ElementSpec> specs = new ArrayList<ElementSpec>();
    
    /**
     * This initializer runs after the superclass constructor has created the first paragraph, so
     * every paragraph opened through startSpec copies that paragraph's attributes.
     */
    private AttributeSet rootAttributes = getParagraphElement(0).getAttributes();
    
    private DefaultStyledDocument.ElementSpec startSpec =
        new ElementSpec(rootAttributes, ElementSpec.StartTagType);

    private DefaultStyledDocument.ElementSpec endSpec =
        new DefaultStyledDocument.ElementSpec(null, DefaultStyledDocument.ElementSpec.EndTagType);
    
    /**
     * Creates a document with a gap content storage
     * implementation and a new StyleContext.
     */
    public BufferedStyledDocument() {
        this(new GapTextContent(4096), new StyleContext());
    }

    /**
     * Creates a document with the given content storage and styles.
     *
     * @param c  the content
     * @param styles  the styles
     */
    public BufferedStyledDocument(AbstractDocument.Content c, StyleContext styles) {
        super(c, styles);
    }
    
    public void appendText(String s, AttributeSet a){
        
        char[] chars = s.toCharArray();
        
        appendChars(chars, a, 0, chars.length);
        
    }
    
    public void appendChars(char[] chars, AttributeSet a, int offset, int length){
        
        specs.add(new ElementSpec(a, ElementSpec.ContentType, chars, offset, length));
        
    }
    
    public void appendParagraph(AttributeSet a){
        
        specs.add(new ElementSpec(a, ElementSpec.ContentType, NEWLINE_CHARS, 0, 1));
        // Closing the current paragraph and opening a new one after the newline makes each
        // appendParagraph end a paragraph; the same two spec instances are queued every time.
        specs.add(endSpec);
        specs.add(startSpec);
        
    }
    
    public void flushAt(int offset){
        
        ElementSpec[] elSpecs = new ElementSpec[specs.size()];
        specs.toArray(elSpecs);
        insert(offset, elSpecs);
        
    }

    @Override
    protected void insert(int offset, ElementSpec[] specs) {
        try {
            
            writeLock();
            
            // check total insert length:
            CharBuffer appender = new CharBuffer();
            
            // Only content specs add characters; start and end tags have length 0. Example:
            // appendText("ab") followed by appendParagraph gives 3 characters.
            for(ElementSpec spec : specs) {
                if ( spec.getLength() > 0 ){
                    appender.append(spec.getArray(), spec.getOffset(), spec.getLength());
                }
            }
            
            int length = appender.size();
            // Returning here still passes through finally, so the lock is released.
            if ( length < 1 ) return;
            
            ((GapTextContent)getContent()).insertFrom(offset, appender);
            
            DefaultDocumentEvent ev = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.INSERT);

            // This runs after the text is in the content, so the elements built from specs cover
            // the length characters now starting at offset.
            buffer.insert(offset, length, specs, ev);
            
        } finally {
            writeUnlock();
        }
    }
    
    public void clearSpecs(){
        
        specs.clear();
        
    }
    
    /**
     * Growing character buffer collecting the text of all element specs.
     */
    class CharBuffer {
        
        public char[] chars;
        
        public int length;
        
        public CharBuffer(){
            
            chars = new char[16];
            length = 0;
            
        }
        
        public void append(char[] str, int offset, int len){
            
            int end = length + len;
            
            if ( end > chars.length ){
                // p = length/end is below 1 whenever len > 0, so ceil(p) is 0 for an empty buffer
                // and 1 otherwise; the array doubles when empty and quadruples otherwise, never
                // ending below end. Example: 16 slots holding 10, appending 10 gives end 20, p
                // 0.5, factor 4, so 64 slots.
                int newLen = chars.length*2;
                double p = (double)length/(double)end;
                if (p < 1.0) {
                    double x = Math.ceil(p);
                    x += 1;
                    double pw = Math.pow(2, x);
                    newLen = chars.length * (int)pw;
                }
                int minLen = Math.max(end, newLen);
                chars = Arrays.copyOf(chars, minLen);
            }
            
            System.arraycopy(str, offset, this.chars, length, len);
            length = end;
            
        }
        
        public int size(){
            return length;
        }
        
    }
    
}
