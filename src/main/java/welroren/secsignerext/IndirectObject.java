package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Objects;

/**
 * An <code>IndirectObject</code> consists of a PdfObject-header as unique identifier
 * and the actual PdfObject itself.
 */
public class IndirectObject extends PdfObject2 {

  /** The actual PDF Object*/
  private PdfObject object;

  /**
   * Parse an indirect object from bytes.
   *
   * @param stream the stream to read from
   * @param document The document for reference resolving, may be null if not available
   * @param doXrefScan passed on to the parsing of the contained object
   *
   * @return A new indirect object with a number and object input.
   *
   * @throws ParseException If there is an error reading the input stream or the object number.
   */
  public static IndirectObject parse(PdfInputStream stream, PdfDocument document,
      boolean doXrefScan) throws ParseException {
    PdfTokenizer tokenizer = new PdfTokenizer(stream);
    int objNr = -1;
    int objGen = -1;
    tokenizer.nextToken();
    // token type -3 carries numbers and keywords
    if (tokenizer.ttype == PdfTokenizer.TT_WORD) {
      PdfNumber number = PdfNumber.parse(tokenizer.sval);
      if (number instanceof PdfInteger) {
        objNr = number.intValue();
      }
    }

    // Object number and generation must be non-negative integers. A real number leaves them at -1
    // and so throws.
    if (objNr < 0) {
      throw new ParseException(
          "PDF object tokenizer found type '" + tokenizer.ttype + "'='" + tokenizer.sval + '\'' +
              " where an object number was expected at offset " + tokenizer.offset, 0);
    }

    // the generation number should follow
    tokenizer.nextToken();
    if (tokenizer.ttype == PdfTokenizer.TT_WORD) {
      PdfNumber number = PdfNumber.parse(tokenizer.sval);
      if (number instanceof PdfInteger) {
        objGen = number.intValue();
      }
    }
    if (objGen < 0) {
      throw new ParseException(
          "PDF object tokenizer found type '" + tokenizer.ttype + "'='" + tokenizer.sval + '\'' +
              " where an object generation was expected", 0);
    }

    // "obj" keyword shall follow
    tokenizer.nextToken();
    if (tokenizer.ttype != PdfTokenizer.TT_WORD) {
      throw new ParseException(
          "PDF object tokenizer found type '" + tokenizer.ttype + "'='" + tokenizer.sval + '\'' +
              " where an object start tag was expected", 0);
    }

    String line = tokenizer.sval;
    if (!"obj".equals(line)) {
      throw new ParseException("Found '" + line + "' where 'obj' was expected", 0);
    }

    // The tokenizer is left after the contained object, so the next token should be endobj.
    PdfObject pdfObject = PdfObject.parse(tokenizer, document, true, false, false,
        doXrefScan);

    // use a new indirect object so the number and generation are correct
    IndirectObject parsedObject = new IndirectObject(pdfObject, objNr, objGen);

    tokenizer.nextToken();
    // A missing endobj is only warned about. Tokens are skipped until one equals "endobj" or the
    // data ends.
    if (tokenizer.ttype != PdfTokenizer.TT_WORD) {
      Logger.warn(
          "PDF object tokenizer found type " + tokenizer.ttype + " where an endobj was expected (obj="
              + objNr + ")");

      // keep reading tokens until reaching an end flag.
      while (tokenizer.ttype != PdfTokenizer.TT_EOF && !"endobj".equals(tokenizer.sval)) {
        tokenizer.nextToken();
      }
    }
    line = tokenizer.sval;
    if (!"endobj".equals(line)) {
      Logger.warn("Found '" + line + "' where 'endobj' was expected for object " + objNr);
    }
    tokenizer.pushBack();
    return parsedObject;
  }


  /**
   * Default constructor.
   *
   * @param object the object for this object
   */
  public IndirectObject(PdfObject object) {
    this.object = object;
    if (this.object != null) {
      objectNumber = this.object.getObjectNumber();
      generationNumber = this.object.getGenerationNumber();
    }
  }


  /**
   * @param obj the object wrapped by this object
   * @param objectNumber the object number
   * @param generationNumber the generation number
   */
  public IndirectObject(PdfObject obj, int objectNumber, int generationNumber) {
    this.object = obj;
    if (this.object != null) {
      this.object.setObjectRef(objectNumber, generationNumber);
    }
    this.objectNumber = objectNumber;
    this.generationNumber = generationNumber;
  }

  /**
   * Get the object.
   *
   * @return The wrapped object.
   */
  public PdfObject getObject() {
    return object;
  }

  /**
   * Writes the object header, the wrapped object and the end tag.
   */
  public void writeTo(ByteArrayOutputStream out, EncryptionHandler encHandler) throws IOException {

    String startObj = objectNumber + " " + generationNumber + " obj\n";
    out.write(startObj.getBytes(StandardCharsets.UTF_8));
    if (this.object != null) {
      this.object.writeTo(out, encHandler);
    } else {
      out.write("<<>>\n".getBytes(StandardCharsets.UTF_8));
    }
    out.write("\nendobj\n".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns a serialized representation of an entire object in the pdf document.
   *
   * @param encHandler The handler for encrypted objects.
   * @throws IOException If there is an error writing to the stream.
   */
  final byte[] toBytes(EncryptionHandler encHandler) throws IOException {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    writeTo(buffer, encHandler);
    return buffer.toByteArray();
  }

  /**
   * For Object, String representation.
   */
  @Override
  public String toString() {
    return objectNumber + " " + generationNumber + " obj";
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof IndirectObject) {
      IndirectObject that = (IndirectObject) o;

      return objectNumber == that.objectNumber && generationNumber == that.generationNumber && Objects.equals(object, that.object);
    }
    return false;
  }
}
