package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * Utility class to join several {@link PdfOperator}s to valid content streams according to PDF
 * specification.
 */
public final class ContentStreamJoiner {

  /**
   * Creates an unfiltered, not encrypted content stream from several {@link PdfOperator}s
   *
   * @param operators an iterable of {@link PdfOperator}
   * @return a byte array representing the content stream from all given operators
   */
  public static byte[] joinStreams(Iterable<PdfOperator> operators) {
    // Operators are separated by a single newline, with none after the last one. An empty iterable
    // yields an empty array.
    ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
    Iterator<PdfOperator> operatorIterator = operators.iterator();
    while (operatorIterator.hasNext()) {
      PdfOperator operator = operatorIterator.next();
      ContentStreamWriter.writeOperation(contentStream, operator);
      if (operatorIterator.hasNext()) {
        contentStream.write('\n');
      }
    }
    return contentStream.toByteArray();
  }

}
