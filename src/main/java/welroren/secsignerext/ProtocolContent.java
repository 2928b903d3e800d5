/*
 * Turns protocol messages into the parallel arrays that a table renderer reads: per row the cell
 * texts, and per cell a font, a text colour and optionally a background colour. The constructor
 * does all the work once, so the getters hand out the same arrays each time. Each inner array has
 * the same length as that row's cells.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * The rows of a workflow protocol as table data: a label and a value cell per message, one cell for
 * a title or a message without value, and the message number's text in the language for a coded
 * message.
 */
public class ProtocolContent implements TableData {

    private static final float DEFAULT_FONT_SIZE = 10.0F;

    private static final float TITLE_FONT_SIZE = 14.0F;

    private final String[][] texts;

    private final Font[][] fonts;

    private final Color[][] backgroundColors;

    private final Color[][] textColors;

    /**
     * @param withBackgrounds whether the rows' background colours are painted
     */
    public ProtocolContent(List<ProtocolMessage> messages, String language, boolean withBackgrounds) {
        // Rows are allocated up front, but each row's length is set only once its cell count, one
        // or two, is known.
        int count = messages.size();
        this.texts = new String[count][];
        this.fonts = new Font[count][];
        // Without backgrounds this stays null and getBackgroundColors returns null, so a renderer
        // must allow for that.
        this.backgroundColors = withBackgrounds ? new Color[count][] : null;
        this.textColors = new Color[count][];
        for (int row = 0; row < count; row++) {
            ProtocolMessage message = messages.get(row);
            // Four spaces per indent level, with negative levels clamped to none; level 2 gives
            // eight spaces. Coded messages below don't get the indent.
            String indent = "    ".repeat(Math.max(0, message.getIndentLevel()));
            String[] cells;
            // A message without a label is a coded one: its text comes from Messages in the given
            // language, with the parameter filled in when there is one.
            if (message.getLabel() == null) {
                Object parameter = message.getParameter();
                cells = new String[] { parameter == null ? Messages.getMessage(language, message.getCode()) : Messages.getMessage(language, message.getCode(), parameter) };
            } else if (message.getParameter() == null) {
                cells = new String[] { indent + message.getLabel() };
            } else {
                cells = new String[] { indent + message.getLabel(), String.valueOf(message.getParameter()) };
            }
            this.texts[row] = cells;
            // An explicit positive size wins, otherwise titles get 14 and other rows 10. Font
            // takes an int, so a size of 10.6 is rounded to 11.
            float size = message.getFontSize() > 0 ? message.getFontSize() : (message.isTitle() ? TITLE_FONT_SIZE : DEFAULT_FONT_SIZE);
            int style = (message.isBold() || message.isTitle()) ? Font.BOLD : Font.PLAIN;
            Font font = new Font(Font.SANS_SERIF, style, Math.round(size));
            this.fonts[row] = new Font[cells.length];
            this.textColors[row] = new Color[cells.length];
            if (this.backgroundColors != null) {
                this.backgroundColors[row] = new Color[cells.length];
            }
            for (int column = 0; column < cells.length; column++) {
                this.fonts[row][column] = font;
                this.textColors[row][column] = toColor(message.getTextColor(), Color.BLACK);
                if (this.backgroundColors != null) {
                    // The first cell takes the label background and a second cell the value
                    // background. Either falls back to the row background, then to white.
                    String cellBackground = column == 0 ? message.getLabelBackground() : message.getValueBackground();
                    this.backgroundColors[row][column] = toColor(cellBackground != null ? cellBackground : message.getRowBackground(), Color.WHITE);
                }
            }
        }
    }

    private static Color toColor(String hexRgb, Color defaultColor) {
        // Colours are parsed as hex RGB, so "F3F3F3" becomes 0xF3F3F3. A string that is not hex
        // throws NumberFormatException.
        return hexRgb == null ? defaultColor : new Color(Integer.parseInt(hexRgb, 16));
    }

    @Override
    public String[][] getTexts() {
        return this.texts;
    }

    @Override
    public Font[][] getFonts() {
        return this.fonts;
    }

    @Override
    public Color[][] getBackgroundColors() {
        return this.backgroundColors;
    }

    @Override
    public Color[][] getTextColors() {
        return this.textColors;
    }
}
