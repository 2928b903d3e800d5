package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Text manipulation functions: Hex-encoding and escaping of text, text wrapping
 */
public final class PdfTextUtil {

  public static CharSequence escapeString(String text, CharMapper font) {
    if (text == null) {
      return "";
    }
    int len = text.length();
    StringBuilder output = new StringBuilder(len);
    char c;
    for (int i = 0; i < len; ++i) {
      c = text.charAt(i);
      if (font != null) {
        output.append('\\').append(String.format("%03o", font.map(c)));
      } else {
        if (c == '(') {
          output.append("\\050");
        } else if (c == ')') {
          output.append("\\051");
        } else if (c == '\\') {
          output.append("\\\\");
        } else if (c >= 0x20 && c <= 0x7e) {
          output.append(c);
        } else if (PdfCharset.isEncodable(c)) {
          output.append('\\').append(String.format("%03o", (int) c));
        } else {
          output.append("\\x").append(String.format("%04X", (int) c));
        }
      }
    }
    return output;
  }

  public static String toHex(String s, CharMapper font) {
    if (s == null) {
      return "";
    }
    if (font != null) {
      StringBuilder hexString = new StringBuilder();
      for (int i = 0, l = s.length(); i < l; ++i) {
        char c = s.charAt(i);
        c = (char) font.map(c);
        hexString.append(String.format("%02X", (int) c));
      }

      return hexString.toString();
    } else {
      String result = "";
      try {
        byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
        if (b.length < 2) {
          return HexUtil.toHex(b);
        }
        byte[] b1 = new byte[b.length / 2];
        for (int i = 0, j = 1; i < b1.length; i++, j += 2) {
          b1[i] = b[j];
        }
        result = HexUtil.toHex(b1);
      } catch (Exception e) {
        byte[] b = s.getBytes(StandardCharsets.UTF_16);
        if (b.length < 2) {
          return HexUtil.toHex(b);
        }
        boolean hasBOM = b[0] == -2 && b[1] == -1;
        byte[] bWObom = new byte[b.length - 2];
        System.arraycopy(b, 2, bWObom, 0, bWObom.length);
        byte[] b1 = new byte[bWObom.length / 2];
        for (int i = 0, j = hasBOM ? 1 : 0; i < b1.length; i++, j += 2) {
          b1[i] = bWObom[j];
        }
        result = HexUtil.toHex(b1);
      }
      return result;
    }
  }

  /**
   * Wraps text into lines and adds one TextStyle per line to the given list.
   *
   * @param text string to be wrapped to multiple lines
   * @param maxWidth maxWidth maximum allowed width of text
   * @param fontSize size of font used
   */
  static void addWrappedLines(String text, int maxWidth, float fontSize, String fontFile, List<TextStyle> out) {
    addWrappedLines(text, maxWidth, fontSize, fontFile, null, out);
  }

  static void addWrappedLines(String text, int maxWidth, float fontSize, String fontFile, CharMapper font, List<TextStyle> out) {
    List<String> lines = wrapText(text, maxWidth, fontSize);
    for (String line: lines) {
      TextStyle style = new TextStyle();
      style.setText(line);
      style.setFontSize(fontSize);
      style.setFontName(fontFile);
      style.setFont(font);
      out.add(style);
    }
  }

  @NotNull
  public static List<String> wrapText(String text, int maxWidth, float fontSize) {
    if (StringUtils.isEmpty(text)) {
      return Collections.emptyList();
    }
    if (maxWidth < 1) {
      return CollectionUtil.toList(new String[]{text});
    }
    List<String> lines = new ArrayList<>();
    String remain = text;
    while (measureWidth(remain, fontSize) > maxWidth) {
      int wp = -1;
      int cr = 0;
      String current = remain;
      boolean fb = false;

      while (measureWidth(current, fontSize) > maxWidth) {
        int l = current.length();
        if (l == 1) {
          return CollectionUtil.toList(text.split(""));
        }
        if (fb) {
          // once no break character was found, cut one character at a time
          wp = l - 1;
        } else {
          int p1 = current.lastIndexOf('/');
          int p2 = current.lastIndexOf('-');
          int p3 = current.lastIndexOf(' ');
          wp = ByteArrayUtil.max(p3, p2, p1);
          if (wp > p3) {
            if (p2 > p1) {
              cr = '-';
            } else {
              cr = '/';
            }
          } else {
            cr = 0;
          }
        }
        if (wp < 0) {
          wp = l - 1;
          fb = true;
        }
        current = current.substring(0, wp);
      }
      if (cr > 0) {
        current += (char) cr;
      }
      lines.add(current);

      if (fb) {
        remain = remain.substring(current.length());
      } else {
        remain = remain.substring(wp + 1);
      }
    }
    lines.add(remain);
    return lines;
  }

  /**Counting width which text would take if set into PDF
   *
   * @param text1 string of text content
   * @param fontSize font size in TEXT units
   **/
  static float measureWidth(String text1, float fontSize) {
    if (null == text1) {
      return 0.0f;
    }
    int l = text1.length();
    if (l == 0) {
      return 0.0f;
    }
    float w = 0;
    int c;
    int lw = FontWidths.WIDTHS.length - 1;
    //cycle over symbols, get char code and width from array
    for (int k = 0; k < l; ++k) {
      c = Math.min(text1.charAt(k), lw);
      w += FontWidths.WIDTHS[c] * fontSize;
    }
    return w / 1000;
  }

  /**
   * Counting width which text would take if set into PDF
   *
   * @param fontSize   font size in TEXT units
   * @param text       string of text content
   * @param bold indicator if font is bold
   * @return size of text as float value
   **/
  public static float stringWidth(float fontSize, String text, boolean bold) {
    return FontFactory.getStringWidth(fontSize, text, bold);
  }

  /**
   * Fits font size for specified text and maxWidth. Start with specified fontSize
   * and reduces it by decimal steps in case if text takes more lines than one
   */
  public static float fitFontSize(String text, int maxWidth, float fontSize) {
    if (measureWidth(text, 0.5f) > maxWidth) {
      return 0.5f;
    }
    float size = fontSize;
    List<String> lines = wrapText(text, maxWidth, size);
    while(lines.size() > 1 && size > 0.5f) {
      size -= 0.1;
      lines = wrapText(text, maxWidth, size);
    }
    return size;
  }
}
