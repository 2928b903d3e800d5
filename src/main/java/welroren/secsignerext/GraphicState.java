/*
 * GraphicState holds the current drawing state for rendering PDF content: line geometry, stroke
 * and fill color, color space, pattern and alpha, the transformation matrix, the clip area and the
 * text state. Color operators first select a color space and then pass component values, which
 * resolveColor turns into a Color through the selected space. createStroke combines the line width
 * with the matrix scale into a java.awt Stroke. copy gives the clip, matrix and text state their
 * own copies but shares the other object fields by reference, and applyExtGState overlays only the
 * entries an ExtGState supplies. The static createColorSpace builds a ColorSpace2 from a parsed
 * color space array, dispatching on the type code of its first name.
 */
package welroren.secsignerext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GraphicState
{
  /**
   * Width in user-space units; it stays 0 until set, and createStroke scales it by the matrix
   * before use.
   */
  protected float lineWidth;

  /**
   * Starts fully opaque at 1 and changes only through applyExtGState.
   */
  private float strokeAlpha = 1;

  private Color strokeColor;
  private PdfName strokePattern;
  private ColorSpace2 strokeColorSpace;


  /**
   * Starts fully opaque at 1 and changes only through applyExtGState.
   */
  private float fillAlpha = 1;

  private Color fillColor;
  private PdfName fillPattern;
  private ColorSpace2 fillColorSpace;
  private Matrix matrix;
  private float[] dashArray;
  /**
   * Starts at 0; createStroke raises it to 1 in place, because BasicStroke rejects a miter limit
   * below 1.
   */
  private float miterLimit;
  private int dashPhase;
  private int lineCap;
  private int lineJoin;
  /**
   * Null means no clip; copy clones the Area, so changing a copy's clip leaves this one unchanged.
   */
  private Area clip;
  private FontState textState;


  public Matrix getMatrix()
  {
    return matrix;
  }


  public void setMatrix(@NotNull Matrix matrix)
  {
    this.matrix = matrix;
  }


  public ColorSpace2 getStrokeColorSpace()
  {
    return strokeColorSpace;
  }


  public void setStrokeColorSpace(ColorSpace2 colorSpace)
  {
    this.strokeColorSpace = colorSpace;
  }


  /**
   * Resolves the type code through ColorSpace2.forType; the current stroke color is kept, not
   * reset.
   */
  public void setStrokeColorSpace(int colorSpaceType)
  {
    this.strokeColorSpace = ColorSpace2.forType(colorSpaceType);
  }


  /**
   * Sets the stroke color.
   */
  public void setStrokeColor(Color color)
  {
    this.strokeColor = color;
  }


  /**
   * The values are read in the current stroke color space, so that space must be set before the
   * values arrive.
   */
  public void setStrokeColorValues(float[] values)
  {
    setStrokeColor(resolveColor(values, false));
  }


  public Color getStrokeColor()
  {
    return strokeColor;
  }


  public void setStrokePattern(PdfName strokePattern)
  {
    this.strokePattern = strokePattern;
  }


  public PdfName getStrokePattern()
  {
    return strokePattern;
  }


  public ColorSpace2 getFillColorSpace()
  {
    return fillColorSpace;
  }


  public void setFillColorSpace(ColorSpace2 colorSpace)
  {
    this.fillColorSpace = colorSpace;
  }


  public void setFillColorSpace(int colorSpaceType)
  {
    // Resolves the type code through ColorSpace2.forType; the current fill color is kept, not
    // reset.
    this.fillColorSpace = ColorSpace2.forType(colorSpaceType);
  }


  public Color getFillColor()
  {
    return fillColor;
  }


  public PdfName getFillPattern()
  {
    return fillPattern;
  }

  public void setFillPattern(PdfName fillPattern)
  {
    this.fillPattern = fillPattern;
  }


  public void setFillColor(Color color)
  {
    this.fillColor = color;
  }


  /**
   * The values are read in the current fill color space, so that space must be set before the
   * values arrive.
   */
  public void setFillColorValues(float[] values)
  {
    setFillColor(resolveColor(values, true));
  }


  /**
   * Picks the fill or stroke color space by the flag and lets that space convert the component
   * values.
   */
  private final Color resolveColor(float[] values, boolean forFill)
  {
    ColorSpace2 cs = forFill ? fillColorSpace : strokeColorSpace;
    return cs.toColor(values);
  }


  /**
   * An empty dash array means a solid line; both color spaces start as type code 1 with black, and
   * the matrix starts as the 3x3 identity.
   */
  public GraphicState()
  {
    dashArray = new float[0];
    lineCap = BasicStroke.CAP_BUTT;
    lineJoin = BasicStroke.JOIN_MITER;
    matrix = Matrix.identity(3);

    strokeColorSpace = ColorSpace2.forType(1);
    strokeColor = Color.black;

    fillColorSpace = ColorSpace2.forType(1);
    fillColor = Color.black;
    textState = new FontState();
  }


  /**
   * The line width is scaled by matrix entry [0][0], or by [0][1] when [0][0] is zero. Example:
   * width 2 with [0][0] = 1.5 gives 3; width 2 with [0][0] = 0 and [0][1] = -2 gives -4, which the
   * sign flip turns into 4.
   */
  public Stroke createStroke()
  {
    double[][] values = matrix.values;
    float lw = lineWidth;

    if (values[0][0] != 0) {
      lw *= (float) values[0][0];
    } else if (values[0][1] != 0) { // TODO: does this really make sense?
      lw *= (float) values[0][1];
    }
    if (lw < 0)
      lw = -lw; // negative linewidth not allowed
    // This writes the field, so the clamped limit also stays in this state and in later copies.
    if (miterLimit < 1)
      miterLimit = 1;
    // A non-empty dash array selects the dashed BasicStroke constructor with the stored phase.
    if (dashArray.length > 0)
      return new BasicStroke(lw, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
    else
      return new BasicStroke(lw, lineCap, lineJoin, miterLimit);
  }


  public void setLineCap(int lineCap)
  {
    this.lineCap = lineCap;
  }


  public void setLineWidth(float lineWidth)
  {
    this.lineWidth = lineWidth;
  }


  public void setMiterLimit(float miterLimit)
  {
    this.miterLimit = miterLimit;
  }


  public void setLineJoin(int lineJoin)
  {
    this.lineJoin = lineJoin;
  }


  /**
   * The array is stored as given, and copy shares it, so changing its contents later affects every
   * state holding it.
   */
  public void setDash(float[] dashArray, int dashPhase)
  {
    this.dashArray = dashArray;
    this.dashPhase = dashPhase;
  }


  public void setClip(Area clip)
  {
    this.clip = clip;
  }


  public Area getClip()
  {
    return clip;
  }


  /**
   * The hints come from DocumentRenderer; this state stores none of its own.
   */
  public static RenderingHints getDefaultRenderingHints()
  {
    return DocumentRenderer.createRenderingHints();
  }


  /**
   * Starts from a default state and overwrites every field. Clip, matrix and text state are
   * duplicated, while the dash array, colors, color spaces and patterns are shared references.
   */
  public GraphicState copy()
  {
    GraphicState clone = new GraphicState();
    clone.clip = clip == null ? null : (Area) clip.clone();
    clone.lineCap = lineCap;
    clone.lineJoin = lineJoin;
    clone.lineWidth = lineWidth;
    clone.miterLimit = miterLimit;
    clone.dashArray = dashArray;
    clone.dashPhase = dashPhase;

    clone.strokePattern = strokePattern;
    clone.strokeAlpha = strokeAlpha;
    clone.strokeColor = strokeColor;
    clone.strokeColorSpace = strokeColorSpace;

    clone.fillPattern = fillPattern;
    clone.fillAlpha = fillAlpha;
    clone.fillColor = fillColor;
    clone.fillColorSpace = fillColorSpace;

    clone.matrix = matrix.copy();
    clone.textState = textState.copy();
    return clone;
  }


  public float getStrokeAlpha()
  {
    return strokeAlpha;
  }


  public float getFillAlpha()
  {
    return fillAlpha;
  }


  /**
   * Each line state and alpha value passes the current value as the fallback for an absent entry;
   * font size and font are handed to the text state only when present.
   */
  public void applyExtGState(@NotNull ExtGState fontDescriptor)
  {
    lineWidth = ObjectUtil.defaultIfNull(fontDescriptor.getLineWidth(), lineWidth);
    lineCap = ObjectUtil.defaultIfNull(fontDescriptor.getLineCap(), lineCap);
    lineJoin = ObjectUtil.defaultIfNull(fontDescriptor.getLineJoin(), lineJoin);
    miterLimit = ObjectUtil.defaultIfNull(fontDescriptor.getMiterLimit(), miterLimit);
    fillAlpha = ObjectUtil.defaultIfNull(fontDescriptor.getFillAlpha(), fillAlpha);
    strokeAlpha = ObjectUtil.defaultIfNull(fontDescriptor.getStrokeAlpha(), strokeAlpha);

    if (fontDescriptor.getFontSize() != null) {
      textState.setFontSize(fontDescriptor.getFontSize());
    }
    if (fontDescriptor.getFont() != null) {
      textState.setFont(fontDescriptor.getFont());
    }
  }


  /**
   * @return the current text state
   */
  @NotNull
  public FontState getTextState()
  {
    return textState;
  }


  /**
   * A null list gives the space of type -1. A list whose first name maps to a handled code gets
   * that code's parameters, and an empty list falls through to type 1.
   */
  public static ColorSpace2 createColorSpace(List<PdfObject2> objects)
  {
    ColorSpace2 cs = null;
    if (objects == null) {
      return ColorSpace2.forType(-1);
    }

    int cnt = objects.size();
    if (cnt > 0) {
      // The first element must be a PdfName; any other object fails the cast with a
      // ClassCastException.
      PdfName colorSpaceName = (PdfName) objects.get(0);
      int csType = ColorSpace2.typeOf(colorSpaceName.getName());
      // case labels are the color space type codes returned by ColorSpace2.typeOf
      switch (csType)
      {
        // Reads elements 1 and 2 without a size check, so a list with fewer than three elements
        // throws IndexOutOfBoundsException. The base name may come from a string, a name or the
        // first name in an array.
        case 5:
          cs = ColorSpace2.byName(colorSpaceName.getName());
          cs.setColorantName(((PdfName) objects.get(1)).getName());

          Object hival = objects.get(2);
          if (hival instanceof String) {
            cs.setBaseName((String) hival);
          } else if (hival instanceof PdfName) {
            cs.setBaseName(((PdfName) hival).getName());
          } else if (hival instanceof PdfArray) {
            cs.setBaseName(((PdfName) ((PdfArray) hival).get(0)).getName());
          }

          // With exactly four elements the fourth is a details dictionary; with five or more,
          // element 3 supplies Range and Values and element 4 the details.
          if (cnt == 4) {
            PdfDictionary imageDict = null;
            PdfObject2 obj = objects.get(3);
            if (obj instanceof PdfDictionary) {
              imageDict = (PdfDictionary) obj;
            }
            if (imageDict != null) {
              applyImageDetails(cs, imageDict);
            }
          } else if (cnt >= 5) {
            Object imLookup = objects.get(3);
            if (imLookup instanceof PdfDictionary) {
              applyImageParams(cs, (PdfDictionary) imLookup);
            }
            Object compressedLookup = objects.get(4);
            if (compressedLookup instanceof PdfDictionary) {
              applyImageDetails(cs, (PdfDictionary) compressedLookup);
            }
          }
          break;

        // Reads base name, maximum index and lookup from elements 1 to 3, which must all exist.
        case 7:
          cs = ColorSpace2.forType(csType);
          // first parameter
          Object obj = objects.get(1);
          if (obj instanceof PdfName) {
            cs.setBaseName(((PdfName) obj).getName());
          }

          // second parameter
          obj = objects.get(2);
          if (obj instanceof PdfInteger) {
            cs.setMaxIndex(((PdfNumber) obj).intValue());
          }

          // third parameter
          obj = objects.get(3);
          if (obj instanceof PdfDictionary) {
            try {
              byte[] bytes = ((PdfDictionary) obj).getDecodedBytes();
              // Each three bytes pack into one int, e.g. 0x12, 0x34, 0x56 give 0x123456; one or
              // two trailing bytes are dropped because the array holds bytes.length / 3 entries.
              int[] ia = new int[bytes.length / 3];
              int x = 0;
              for (int i = 0; i < bytes.length - 2; i += 3, x++) {
                ia[x] = ((bytes[i] & 0xFF) << 16) + ((bytes[i + 1] & 0xFF) << 8) + (bytes[i + 2] & 0xFF);
              }
              cs.setLookup(ia);
            } catch (ParseException e) {
              // the lookup stays unset
            }
          } else if (obj instanceof PdfLiteralString) {
            // The string is split on spaces and each token parsed as hex, e.g. "FF 0A" gives 255
            // and 10; empty tokens stay 0. A parse failure is logged and leaves the lookup unset.
            String[] lookUp = StringUtils.split(((PdfStringObject2) obj).getString(), ' ');
            int[] ia = new int[lookUp.length];
            try {
              for (int i = 0; i < lookUp.length; i++) {
                if (!lookUp[i].isEmpty()) {
                  ia[i] = Integer.parseInt(lookUp[i], 16);
                }
              }
              cs.setLookup(ia);
            } catch (Exception e) {
              Logger.error(e);
            }

          } else if (obj instanceof HexString) {
            // hex string lookups are not handled
          }

          break;


        // Both type codes take an optional dictionary at element 1 for Decode, Range and Values.
        case 8:
        case 10:
          cs = ColorSpace2.forType(csType);
          obj = objects.get(1);
          if (obj instanceof PdfDictionary) {
            PdfDictionary colorSpaceDetails = (PdfDictionary) obj;
            PdfArray decodeArray = (PdfArray) colorSpaceDetails.getObject(PdfName.DECODE);
            if (decodeArray != null) {
              cs.setDecode(decodeArray.toFloatArray());
            }

            applyImageParams(cs, colorSpaceDetails);
          }
          break;

        // The base name is set only once the ICC profile loads, while N is read from the
        // dictionary either way.
        case 6:
          cs = ColorSpace2.forType(csType);
          obj = objects.get(1);
          if (obj instanceof PdfDictionary) {
            PdfDictionary colorSpaceDetails = (PdfDictionary) obj;
            try {
              byte[] streamBytes = colorSpaceDetails.getDecodedBytes();
              cs.setIccColorSpace(new ICC_ColorSpace(ICC_Profile.getInstance(streamBytes)));
              cs.setBaseName("ICCBased");
            } catch (ParseException e) {
              // the stream cannot be decoded, the profile stays unset
            } catch (Exception e) {
              Logger.info("error while loading icc profile from pdf for colorspace in object "
                  + colorSpaceDetails.getObjectNumber());
            }
            PdfObject piece = colorSpaceDetails.getObject(PdfName.N);
            if (piece != null) {
              cs.setNumber(((PdfNumber) piece).doubleValue());
            }
          }
          break;

        default:
          // Any other type code takes no parameters beyond its name.
          cs = ColorSpace2.forType(csType);
      }
    }

    if (cs == null) {
      return ColorSpace2.forType(1);
    }
    return cs;
  }


  /**
   * Place any properties in the passed ColorSpace parsed from PdfObject list
   */
  private static void applyImageParams(ColorSpace2 colorSpace, PdfDictionary imLookup)
  {
    Object obj;
    PdfArray range = (PdfArray) imLookup.getObject(PdfName.RANGE);
    if (range != null) {
      colorSpace.setRange(range.toFloatArray());
    }

    obj = imLookup.getObject(PdfName.VALUES);
    if (obj != null) {
      if (obj instanceof PdfArray) {

        colorSpace.setValues(((PdfArray) obj).toFloatArray());

      } else {
        // a single number stands for a one-element array
        float[] ia = new float[1];
        ia[0] = (float) ((PdfNumber) obj).doubleValue();
        colorSpace.setValues(ia);

      }
    }
  }


  /**
   * Copies each entry that is present onto the color space; absent entries leave the space
   * unchanged.
   */
  private static void applyImageDetails(ColorSpace2 colorSpace, PdfDictionary colorSpaceDetails)
  {
    PdfArray decodeArray = (PdfArray) colorSpaceDetails.getObject(PdfName.DECODE);
    if (decodeArray != null) {
      colorSpace.setDecode(decodeArray.toFloatArray());
    }

    PdfArray widthsArray = (PdfArray) colorSpaceDetails.getObject(PdfName.DOMAIN);
    if (widthsArray != null) {
      colorSpace.setDomain(widthsArray.toFloatArray());
    }

    widthsArray = (PdfArray) colorSpaceDetails.getObject(PdfName.ENCODE);
    if (widthsArray != null) {
      colorSpace.setEncode(widthsArray.toFloatArray());
    }

    widthsArray = (PdfArray) colorSpaceDetails.getObject(PdfName.C0);
    if (widthsArray != null) {
      colorSpace.setLowValues(widthsArray.toFloatArray());
    }

    widthsArray = (PdfArray) colorSpaceDetails.getObject(PdfName.C1);
    if (widthsArray != null) {
      colorSpace.setHighValues(widthsArray.toFloatArray());
    }

    // Padding is converted element by element to ints, while Bounds and Size are read as float
    // arrays.
    PdfArray intArray = (PdfArray) colorSpaceDetails.getObject(PdfName.PADDING);
    if (intArray != null) {
      int[] padding = new int[intArray.size()];
      for (int i = 0; i < intArray.size(); i++) {
        padding[i] = ((PdfNumber) intArray.get(i)).intValue();
      }
      colorSpace.setPadding(padding);
    }
    intArray = (PdfArray) colorSpaceDetails.getObject(PdfName.BOUNDS);
    if (intArray != null) {
      colorSpace.setBounds(intArray.toFloatArray());
    }
    intArray = (PdfArray) colorSpaceDetails.getObject(PdfName.SIZE);
    if (intArray != null) {
      colorSpace.setSampleRange(intArray.toFloatArray());
    }


    PdfInteger intValue = (PdfInteger) colorSpaceDetails.getObject(PdfName.FUNCTION_TYPE);
    if (intValue != null) {
      colorSpace.setFunctionType(intValue.intValue());
    }
    intValue = (PdfInteger) colorSpaceDetails.getObject(PdfName.ORDER);
    if (intValue != null) {
      colorSpace.setOrder(intValue.intValue());
    }

    PdfObject ptr = colorSpaceDetails.getObject(PdfName.N);
    if (ptr != null) {
      colorSpace.setNumber(((PdfNumber) ptr).doubleValue());
    }

    // Eight bits per component is assumed when the dictionary has no BitsPerComponent entry.
    int bitsPerComponent = 8;
    PdfInteger cAtt = (PdfInteger) colorSpaceDetails.getObject(PdfName.BITS_PER_COMPONENT);
    if (cAtt != null) {
      bitsPerComponent = (cAtt).intValue();
    }

    byte[] streamBytes = null;
    try {
      streamBytes = colorSpaceDetails.getDecodedBytes();
    } catch (ParseException e) {
      Logger.error(e.getMessage());
    }
    // setSamples runs before setStream, so if it throws, the stream is left unset and the raw
    // bytes are logged as UTF-8 text.
    if (streamBytes != null) {
      try {
        colorSpace.setSamples(streamBytes, bitsPerComponent);
        colorSpace.setStream(streamBytes);
      } catch (Exception e) {
        Logger.error(e, "error getting separation colorspace stream  " + new String(streamBytes, StandardCharsets.UTF_8));
      }
    }
  }

}
