/*
 * Represents one drawn glyph as a page element of kind 2. It carries its char code and the group
 * index that PageTextIndex assigns when it splits lines into words.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

public class TextGlyph extends PageElement {
    private final CharCode charCode;
    private final char character;
    private int wordIndex;

    public TextGlyph(Rectangle2D bounds, int order, CharCode charCode) {
        super(bounds, order);
        this.charCode = charCode;
        // Only the first character of the text is kept, while toString returns all of it; an empty
        // text makes charAt throw.
        this.character = charCode.getText().charAt(0);
        this.kind = 2;  // Mark as glyph type
        this.wordIndex = 0;
    }

    public char getCharacter() {
        return character;
    }

    @Override
    public String toString() {
        return charCode.getText();
    }

    public void setWordIndex(int wordIndex) {
        this.wordIndex = wordIndex;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public boolean isSpace() {
        return character == ' ';
    }
}
