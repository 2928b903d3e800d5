package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ContentStreamWriter {

  /**
   * Writes each operand followed by a space, then the operator keyword, for example "0 0 m".
   */
  static void writeOperation(ByteArrayOutputStream stream, PdfOperator operator) {
    try {
      for (PdfObject operand : operator.getOperands()) {
        operand.writeTo(stream, null);
        stream.write(' ');
      }
      byte[] bytes = operator.getOperator().toBytes();
      stream.write(bytes);
    } catch (IOException exception) {
      // very unlikely to happen while writing to a ByteArrayOutputStream -> just ignore
    }
  }

}
