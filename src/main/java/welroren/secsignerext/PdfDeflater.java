package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate content of byte array
 */
public final class PdfDeflater {

  /**
   * Compresses the given bytes with the Deflate algorithm.
   */
  public static byte[] deflate(byte[] data) throws ParseException {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeflaterOutputStream def = new DeflaterOutputStream(out);
    try {
      def.write(data);
      def.flush();
      def.close();
    } catch (IOException e) {
      throw new ParseException("Compress error: " + e, 0);
    }
    return out.toByteArray();

  }

}
