package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class HexString extends PdfStringObject2
{
  /**
   * @param plain The plain string to convert to a hex string
   * @param wide Whether the hex string should have four digits per character, vs. two.
   *
   * @return A hex string representing the chars in <code>plain</code>.
   */
  public static String encodeHex(String plain, boolean wide)
  {
    int numDigits = wide ? 4 : 2;
    StringBuilder sb = new StringBuilder();
    sb.append('<');
    for (int i = 0; i < plain.length(); i++) {
      String current = Integer.toHexString(plain.charAt(i));
      if (current.length() < numDigits) {
        for (int j = current.length(); j < numDigits; j++) {
          sb.append("0"); // pad if needed
        }
      }
      sb.append(current);
    }

    sb.append('>');
    return sb.toString();
  }


  private final byte[] bytes;


  /**
   * Creates a new HexString from a String representing a Hex string, i.e. a String with hex
   * characters only.
   *
   * @param hex a String with hex characters only.
   */
  public HexString(String hex)
  {
    // an odd number of hex digits gets a trailing 0
    if (hex.length() % 2 > 0) {
      hex += '0';
    }
    bytes = HexUtil.decode(hex);
  }


  public HexString(byte[] bytes)
  {
    this.bytes = bytes;
  }


  @Override
  public byte[] getBytes2()
  {
    return bytes;
  }


  @Override
  public String getString()
  {
    // a byte order mark selects UTF-16BE or UTF-8
    String hexString = HexUtil.toHex(bytes);
    // FEFF marks UTF-16BE and EFBBBF marks UTF-8. The mark bytes are stripped before decoding, and
    // all other bytes use PdfCharset.
    if (hexString.startsWith("FEFF")) {
      return new String(Arrays.copyOfRange(bytes, 2, bytes.length), StandardCharsets.UTF_16BE);
    }
    if (hexString.startsWith("EFBBBF")) {
      return new String(Arrays.copyOfRange(bytes, 3, bytes.length), StandardCharsets.UTF_8);
    }
    return new String(bytes, new PdfCharset());
  }


  /**
   * Write the element to an output stream.
   *
   * @param out The output stream to write to.
   * @param handler The current security handler
   *
   * @throws IOException If an IO error occurs while writing the string.
   */
  @Override
  public void writeTo(@NotNull ByteArrayOutputStream out, EncryptionHandler handler) throws IOException
  {
    out.write('<');
    // Hex digits are ASCII, so the default charset writes them unchanged.
    out.write(HexUtil.toHex(bytes).getBytes());
    out.write('>');
  }


  /**
   * Tests that two HexString are deeply equal.
   *
   * @param o the other HexString.
   *
   * @return true if the bytes are equal, otherwise false.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof HexString)) {
      return false;
    }
    HexString that = (HexString) o;
    return Arrays.equals(this.bytes, that.bytes);
  }


  /**
   * The string representation of the object.
   *
   * @return "&lt;" + string of the bytes + ">"
   */
  @Override
  public String toString()
  {
    return '<' + HexUtil.toHex(bytes) + '>';
  }


  @Override
  public HexString copy()
  {
    byte[] copyBytes = new byte[bytes.length];
    System.arraycopy(bytes, 0, copyBytes, 0, copyBytes.length);
    HexString clone = new HexString(copyBytes);
    // The copy keeps the object and generation numbers of this string.
    clone.setObjectRef(objectNumber, generationNumber);
    return clone;
  }

}
