package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;

/**
 * Rows of table cells to be laid out in a PDF: texts, fonts and colours by row and column.
 */
public interface TableData {

    String[][] getTexts();

    Font[][] getFonts();

    /** @return the cell background colours, or null for none */
    Color[][] getBackgroundColors();

    /** @return the text colours, or null for black */
    Color[][] getTextColors();
}
