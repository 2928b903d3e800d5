/*
 * Holds the text parameters of the graphics state with their starting values (size 1, scaling 1,
 * fill rendering, zero spacing, rise and leading). Setters change one value at a time, and copy
 * snapshots all of them, so a saved state can be restored without later setter calls changing it.
 */
package welroren.secsignerext;

/**
 * The text state of the graphics state: font and size, spacing, horizontal scaling, rise and
 * rendering mode, as the text operators set them.
 */
public class FontState
{
  private PdfFont font;
  /**
   * Starts at 1, not 0, so the text scale is never zero before a size is set.
   */
  private float fontSize = 1;
  private float charSpacing;
  private float wordSpacing;
  private float horizontalScaling = 1;
  private float rise;
  /**
   * Fill is the starting rendering mode, so glyphs are painted filled until another mode is set.
   */
  private TextRenderMode renderMode = TextRenderMode.FILL;
  private float leading;

  public PdfFont getFont()
  {
    return font;
  }

  public void setFont(PdfFont font)
  {
    this.font = font;
  }

  public float getFontSize()
  {
    return fontSize;
  }

  public void setFontSize(float fontSize)
  {
    this.fontSize = fontSize;
  }

  public float getCharSpacing()
  {
    return charSpacing;
  }

  public float getWordSpacing()
  {
    return wordSpacing;
  }

  /** @return the horizontal scaling as a factor, 1 for 100 percent */
  public float getHorizontalScaling()
  {
    return horizontalScaling;
  }

  public float getRise()
  {
    return rise;
  }

  public TextRenderMode getRenderMode()
  {
    return renderMode;
  }

  public void setCharSpacing(float charSpacing)
  {
    this.charSpacing = charSpacing;
  }

  public void setWordSpacing(float wordSpacing)
  {
    this.wordSpacing = wordSpacing;
  }

  public void setHorizontalScaling(float horizontalScaling)
  {
    this.horizontalScaling = horizontalScaling;
  }

  public void setRise(float rise)
  {
    this.rise = rise;
  }

  public void setRenderMode(TextRenderMode renderMode)
  {
    this.renderMode = renderMode;
  }

  public float getLeading()
  {
    return leading;
  }

  public void setLeading(float leading)
  {
    this.leading = leading;
  }

  /**
   * Copies every field; the PdfFont reference is shared, not duplicated, while the other fields
   * are values, so setters on the copy leave the original unchanged.
   */
  public FontState copy()
  {
    FontState clone = new FontState();
    clone.font = font;
    clone.fontSize = fontSize;
    clone.charSpacing = charSpacing;
    clone.wordSpacing = wordSpacing;
    clone.horizontalScaling = horizontalScaling;
    clone.rise = rise;
    clone.renderMode = renderMode;
    clone.leading = leading;
    return clone;
  }
}
