/*
 * Lets BufferedStyledDocument write a whole CharBuffer into Swing's gap storage with one replace
 * at where, removing nothing and taking only the first size() characters of its possibly larger
 * array.
 */
package welroren.secsignerext;

import javax.swing.text.GapContent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class GapTextContent extends GapContent {
    
    public GapTextContent(int size) {
        super(size);
    }
    
    public UndoableEdit insertFrom(int where, BufferedStyledDocument.CharBuffer chars) {
        
        replace(where, 0, chars.chars, chars.size());
        
        return new InsertEdit();
        
    }

    /**
     * Edit returned by insertFrom.
     */
    private class InsertEdit extends AbstractUndoableEdit
    {
    }
    
}
