/*
 * Renders the stored text as a PDF content-stream fragment that paints it at a given point, either
 * as an escaped literal string or as hex codes from the CharMapper set through setFont. Each
 * fragment is wrapped in q/Q so its colour and text state do not leak into later drawing, and
 * fontName is written as the Tf resource name.
 */
package welroren.secsignerext;

public class TextStyle {
    private String      text;
    private String      fontName;
    private float       fontSize;
    private int         style;
    private CharMapper font;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public void setFontName(String fontName) { this.fontName = fontName; }

    public float getFontSize()             { return fontSize; }
    public void  setFontSize(float fontSize) { this.fontSize = fontSize; }
    public CharMapper getFont()               { return font; }
    public void       setFont(CharMapper font) { this.font = font; }
    @Override
    public String toString() {
        return text + "@ size=" + fontSize + " style=" + style + " font=" + fontName;
    }

    /**
     * text must be set, since escapePdfString reads its length; color needs at least three RGB
     * components, and null keeps the current fill colour.
     */
    public String toContentStream(float x, float y, float[] color) {
        StringBuilder sb = new StringBuilder();
        // 'q'
        sb.append("q\n");
        // color
        {
            if(color != null) {
                // Floats append with a decimal point, so {1, 0, 0} gives "1.0 0.0 0.0 rg".
                sb.append(color[0]).append(' ').append(color[1]).append(' ').append(color[2]).append(" rg\n");
            }
        }
        // 'BT'
        sb.append("BT\n");
        {
            // An identity-scaled text matrix places the text origin at exactly (x, y) in user
            // space.
            sb.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm\n");
        }
        // 'Tf'
        {
            sb.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
        }
        // 0 Tr
        {
            // Fill mode makes the glyphs take the rg colour set above.
            sb.append("0 Tr\n");
        }
        // Tj
        {
            sb.append('(').append(escapePdfString(text)).append(") Tj\n");
        }
        // ET
        {
            sb.append("ET\n");
        }
        // restore
        sb.append("Q\n");
        return sb.toString();
    }
    
    
    public String toHexContentStream(float x, float y, float[] color) {
      StringBuilder sb = new StringBuilder();
      // 'q'
      sb.append("q\n");
      // color
      {
          if(color != null) {
              sb.append(color[0]).append(' ').append(color[1]).append(' ').append(color[2]).append(" rg\n");
          }
      }
      // 'BT'
      sb.append("BT\n");
      {
          sb.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm\n");
      }
      // 'Tf'
      {
          sb.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
      }
      // 0 Tr
      {
          sb.append("0 Tr\n");
      }
      // Tj
      {
        CharMapper cm = getFont();
        // getFont() must have been set first, because the mapper turns each character into the hex
        // glyph codes inside the angle brackets.
        sb.append("<").append(PdfTextUtil.toHex(text, cm)).append("> Tj ").append("\n");
      }
      // ET
      {
          sb.append("ET\n");
      }
      // restore
      sb.append("Q\n");
      return sb.toString();
  }

    private static String escapePdfString(String s) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0;  i < s.length(); i++) {
            char c = s.charAt(i);
            // parentheses and backslash are written as octal escapes in literal strings
            switch (c) {
                // For example, "a(b" becomes "a\050b"; all other characters are copied unchanged.
                case '(' : sb.append("\\050"); break;
                case ')' : sb.append("\\051"); break;
                case '\\': sb.append("\\134"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
    
}
