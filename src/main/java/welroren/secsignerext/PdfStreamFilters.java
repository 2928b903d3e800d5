package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Decoding of PDF stream filters (FlateDecode, LZWDecode, CCITT, RunLength,ASCII filters).
 */
public final class PdfStreamFilters {


  /**
   * decode byte content of stream dictionary according to one filter
   */
  public static byte[] decode(byte[] data, PdfName filter, PdfDictionary dictionary) throws ParseException, PdfFormatException {

    if (PdfName.FLATE_DECODE.equals(filter)) {
      return decodeFlate(data, dictionary);
    } else if (PdfName.CCITT_FAX_DECODE.equals(filter)) {
      return decodeCcitt(data, dictionary);
    } else if (PdfName.RUN_LENGTH_DECODE.equals(filter)) {
      return decodeRunLength(data);
    } else if (PdfName.LZW_DECODE.equals(filter)) {
      return decodeLzwWithParams(data, dictionary);
    } else if (PdfName.ASCII85_DECODE.equals(filter)) {
      return decodeAscii85(data);
    } else if (PdfName.ASCII_HEX_DECODE.equals(filter)) {
      return decodeAsciiHex(data);
    }

    throw new ParseException("Filter " + filter + " is not supported", -1);
  }


  /**
   * Decode streams with RunLength decoding
   *
   * @param data stream data
   * @return byte array contains data
   */
  private static byte[] decodeRunLength(byte[] data) {
    if (null == data) {
      return null;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);

    for (int i = 0, length = data.length; i < length; ++i) {
      int v = data[i];
      if (v < 0) {
        v += 256;
      }
      if (v == 128) {
        i = length;
      } else if (v > 128) {
        int j = 257 - v;
        byte b = data[++i];
        for (int k = 0; k < j; ++k) {
          output.write(b);
        }
      } else {
        ++i;
        int j = v + 1;
        for (int k = 0; k < j; ++k) {
          output.write(data[i + k]);
        }
        i += v;
      }
    }
    try {
      output.close();
    } catch (IOException ioe) {
    }
    return output.toByteArray();
  }

  /**
   * Decode LZW data with predictors
   *
   * @param data byte array with data
   * @return byte array contains decoded data
   */
  private static byte[] decodeLzwWithParams(byte[] data, PdfDictionary dictionary) {
    // if no decode parms are present - do default LZW
   if (dictionary == null) {
     return decodeLzw(data);
   }

    // get predictor parms. see the PDF specification
    int predictor = 1;
    int width = 0;
    int height = 0;

    PdfObject dcpPredictor = dictionary.getObject(PdfName.PREDICTOR);
    if (dcpPredictor instanceof PdfInteger) {
      predictor = ((PdfNumber) dcpPredictor).intValue();
    }
    PdfObject dcpWidth = dictionary.getObject(PdfName.WIDTH);
    if (dcpWidth instanceof PdfInteger) {
      width = ((PdfNumber) dcpWidth).intValue();
    }
    PdfObject dcpHeight = dictionary.getObject(PdfName.HEIGHT);
    if (dcpHeight instanceof PdfInteger) {
      height = ((PdfNumber) dcpHeight).intValue();
    }
    return decodeLzwPredicted(data, predictor, width, height);
  }

  /**
   * decodeLZW without predictors.
   */
  private static byte[] decodeLzw(byte[] data) {
    if (data[0] == 0 && data[1] == 1) {
      Logger.warn("LZW flavour (00 01 ...) is not supported");
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    LzwDecoder lzwDecoder = new LzwDecoder(0, 0, 0, 0);
    try {
      lzwDecoder.decode(data, output);
    } catch (IOException e) {
      Logger.warn(e);
    }
    return output.toByteArray();
  }


  private static byte[] decodeLzwPredicted(byte[] in, int predictor, int width, int height) {
    int bitsPerComponent = 8;
    byte[] out = new byte[decodedImageSize(height, ((long) width * bitsPerComponent + 7) >> 3, in == null ? 0 : in.length)];
    LzwDecoder lzw = new LzwDecoder(width, height, predictor, bitsPerComponent);
    lzw.decode(in, out);
    return out;
  }

  /**
   * decode data in ASCIIHEX format. conversion to byte array
   */
  private static byte[] decodeAsciiHex(byte[] data) throws ParseException {

    StringBuilder input = new StringBuilder();
    /*
     * read all lines of the stream into one string
     */
    try {
      BufferedReader buf_reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
      String line;
      while ((line = buf_reader.readLine()) != null) {
        input.append(line);
      }
      buf_reader.close();
    } catch (Exception ioe) {
      throw new ParseException("error reading stream data in asci-mode:" + ioe.getMessage(), -2);
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
    char[] symbolBuffer = new char[2];
    int i = 0;
    for (int k = 0, l = input.length(); k < l; ) {
      char c = input.charAt(k++);
      if (c >= '0' & c <= '9'
        | c >= 'a' & c <= 'f'
        | c >= 'A' & c <= 'F') {
        symbolBuffer[i++] = c;
        if (i == symbolBuffer.length) {
          output.write(Integer.parseInt(new String(symbolBuffer), 16));
          i = 0;
        }
      }
      if (c == '>') {
        break;
      }
    }
    if (i == 1) {
      symbolBuffer[1] = '0';
      output.write(Integer.parseInt(new String(symbolBuffer), 16));
    }
    try {
      output.close();
    } catch (IOException ioe) {
    }
    return output.toByteArray();
  }

  /**
   * Decodes data compressed with ASCII85 filter.
   */
  private static byte[] decodeAscii85(byte[] data) throws ParseException {
    ByteArrayOutputStream output;
    InputStream in;

    in = new ByteArrayInputStream(data);
    output = new ByteArrayOutputStream();

    boolean isEndStream = false;
    while (!isEndStream) {
      ByteResult decodeResult = readAscii85Group(in);
      isEndStream = decodeResult.isFlag();

      try {
        output.write(decodeResult.getData());
      } catch (Exception e) {
        throw new ParseException("IOException in decodeASCII85Decode on BAOS: " + e.getMessage(), 0);
      }
    }
    return output.toByteArray();
  }

  /**
   * Reads next group of symbols (5 or less, if end is reached) and returns ByteResult object,
   * which contains decoded byte array and flag of end stream.
   */
  private static ByteResult readAscii85Group(InputStream in) throws ParseException {
    int first = readAscii85Char(in);
    if (first == 0x7A) { // 'z' stands for four zero bytes
      return new ByteResult(new byte[4], false);
    }
    int second = readAscii85Char(in);
    if (second == 0x7A) { // 'z'
      throw new ParseException("ASCII85 group contains z at pos 1.", 0);
    }
    if (first == 0x7E) { // '~'
      if (second != 0x3E) { // '>'
        throw new ParseException("ASCII85 group contains ~ at pos 0 but '" + (char) second + "' at pos 2.", 0);
      }
      return new ByteResult(new byte[0], true);
    }
    int digit1 = first - 33;
    if (second == 0x7E) { // '~'
      throw new ParseException("ASCII85 group contains ~ at pos 1.", 0);
    }
    int digit2 = second - 33;
    int third = readAscii85Char(in);
    if (third == 0x7A) { // 'z'
      throw new ParseException("ASCII85 group contains z at pos 2.", 0);
    }
    int fourth = readAscii85Char(in);
    if (fourth == 0x7A) { // 'z'
      throw new ParseException("ASCII85 group contains z at pos 3.", 0);
    }

    // missing digits of a partial group are padded with the highest digit
    int digit3 = 84;
    int digit4 = 84;
    int digit5 = 84;
    int bytesPerGroup;
    if (third == 0x7E) { // '~'
      if (fourth != 0x3E) { // '>'
        throw new ParseException("ASCII85 group contains ~ at pos 3 but '" + (char) fourth + "' at pos 4.", 0);
      }
      bytesPerGroup = 1;
    } else {
      digit3 = third - 33;
      int fifth = readAscii85Char(in);
      if (fifth == 0x7A) { // 'z'
        throw new ParseException("ASCII85 group contains z at pos 4.", 0);
      }
      if (fourth == 0x7E) { // '~'
        if (fifth != 0x3E) { // '>'
          throw new ParseException("ASCII85 group contains ~ at pos 4 but '~' at pos 5.", 0);
        }
        bytesPerGroup = 2;
      } else {
        digit4 = fourth - 33;
        if (fifth == 0x7E) { // '~'
          if (readAscii85Char(in) != 0x3E) { // '>'
            throw new ParseException("ASCII85 group contains ~ at pos 5 but '" + (char) fourth + "' at pos 6.", 0);
          }
          bytesPerGroup = 3;
        } else {
          digit5 = fifth - 33;
          bytesPerGroup = 4;
        }
      }
    }

    long value = digit1 * 52200625 + digit2 * 614125 + digit3 * 7225 + digit4 * 85 + digit5;
    if (value > (2L * Integer.MAX_VALUE + 1L)) {
      throw new ParseException("Value of ASCII85 group is too large: " + value, 0);
    }
    // preparing ByteResult data
    byte[] data = new byte[bytesPerGroup];
    for (int i = 0; i < bytesPerGroup; i++) {
      data[i] = (byte) ((value >> 8 * (3 - i)) & 0xFF);
    }

    // returning decoded data and flag which reflects is '~>' sequence reached or not
    return new ByteResult(data, bytesPerGroup < 4);
  }

  /**
   * Searches in the input stream the significant symbol of ASCII85, skipping blanks. Throws an exception
   * if it is a wrong symbol.
   */
  private static int readAscii85Char(InputStream in) throws ParseException {
    int currentByte;

    // skipping all the blanks if any
    do {
      try {
        currentByte = in.read();
      } catch (Exception e) {
        throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(), 0);
      }
      if (currentByte < 0) {
        throw new ParseException("Premature ASCII85 input end", 0);
      }
    } while (currentByte == 0 || currentByte == 9 || currentByte == 10 ||
      currentByte == 12 || currentByte == 13 || currentByte == 32);

    // in case of wrong symbol throwing an exception
    if (currentByte < 0x21 || (currentByte > 0x75 && currentByte != 0x7A && currentByte != 0x7E)) {
      throw new ParseException("Illegal ASCII 85 character: " + (char) currentByte, 0);
    }

    return currentByte;
  }

  /**
   * decodeCCITT encoded data to byte array according to information from stream dictionary
   */
  private static byte[] decodeCcitt(byte[] data, PdfDictionary dictionary) {


    int columns = 0;

    PdfObject obj = dictionary.getObject(PdfName.WIDTH);
    if (obj instanceof PdfInteger) {
      columns = ((PdfNumber) obj).intValue();
    }
    int ii = 0;

    PdfObject rws = dictionary.getObject(PdfName.HEIGHT);
    if (rws instanceof PdfInteger) {
      ii = ((PdfNumber) rws).intValue();
    }

    return decodeCcittWithParams(data, columns, ii, dictionary);
  }

  /**
   * common method for decoding of CCITT derivatives
   */
  private static byte[] decodeCcittWithParams(byte[] data, int columns, int ii, PdfDictionary dictionary) {
    PdfObject akF = null;
    int akFint = 0;
    if (null != dictionary) {
      akF = dictionary.getObject(PdfName.K);
    }
    if (null != akF) {
      akFint = ((PdfNumber) akF).intValue();
    }
    // compression type of the decoder, selected by the K parameter
    int ccittType;
    if (akFint > 0) {
      ccittType = 2;
    } else if (akFint < 0) {
      ccittType = 4;
    } else {
      ccittType = 3;
    }
    int ii2 = ii;
    if (null != dictionary) {
      akF = dictionary.getObject(PdfName.ROWS);
      if (null != akF && 0 != ((PdfNumber) akF).intValue()) {
        ii2 = ((PdfNumber) akF).intValue();
      }
    }
    int columns2 = 1728;
    if (null != dictionary) {
      akF = dictionary.getObject(PdfName.COLUMNS);
    }
    if (null != akF) {
      columns2 = ((PdfNumber) akF).intValue();
    }

    boolean blackIs1 = false;
    if (null != dictionary) {
      akF = dictionary.getObject(PdfName.BLACK_IS_1);
    }
    if (akF != null) blackIs1 = ((PdfBoolean) akF).booleanValue();

    byte[] decoded = new byte[decodedImageSize(ii2, ((long) columns2 + 7) >> 3, data == null ? 0 : data.length)];

    // creating the standard fax decoder from CCITT decoding class
    CcittFaxDecoder ccittFaxDecoder = new CcittFaxDecoder(columns2, ii2, 1, ccittType);

    /*
     * Errors thrown by the decoder are logged only; the output in the byte array
     * may be partly decoded in this case.
     */
    try {
      ccittFaxDecoder.decode(data, decoded);
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.error("ArrayIndexOutOfBoundsException: " + e.getMessage());
    } catch (NullPointerException e) {
      Logger.error("NullPointerException: " + e.getMessage());
    } catch (Exception e) {
      Logger.warn(e);
    }
    if (!blackIs1) {
      for (int j = 0; j < decoded.length; j++) {
        decoded[j] = (byte) (255 - decoded[j]);
      }
    }
    return decoded;
  }

  private static byte[] decodeFlate(byte[] data, PdfDictionary dictionary) throws PdfFormatException, ParseException {
    return inflate(data, dictionary, true, false);
  }

  /**
   * Size of a decoded image buffer, limited by the same heap space error prevention threshold as Flate decoding.
   */
  private static int decodedImageSize(long rows, long bytesPerRow, int dataLength) {
    long threshold = Math.max(dataLength * 10L, 500000000 / 10);
    if (rows < 0 || bytesPerRow < 0 || rows * bytesPerRow > threshold) {
      throw new IllegalArgumentException("Decoded image size of " + rows + " rows with " + bytesPerRow
        + " bytes each exceeds heap space error prevention threshold " + threshold);
    }
    return (int) (rows * bytesPerRow);
  }

  private static byte[] inflate(byte[] data, PdfDictionary dictionary, boolean firstTry,
                                boolean withExtraByteAtTheEnd) throws PdfFormatException, ParseException {
    if (null == data || data.length == 0) {
      return null;
    }
    // Trim a leading carriage return before starting Flate algorithm
    if (data[0] == 13) {
      byte[] bytes = new byte[data.length - 1];
      System.arraycopy(data, 1, bytes, 0, bytes.length);
      data = bytes;
    }
    // If it's the second time, remove the last byte
    if (withExtraByteAtTheEnd) {
      byte[] bytes = new byte[data.length - 1];
      System.arraycopy(data, 0, bytes, 0, data.length - 1);
      data = bytes;
    }
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    int dataLength = data.length;
    ByteArrayOutputStream output = new ByteArrayOutputStream(dataLength);
    // Huge values can lead to JVM out of heap space error
    // FlateDecode or other stream can be corrupted to trigger so huge impact, so we limit it here
    int sizeThreshold = Math.max(dataLength * 10, 500000000 / 10);
    try {
      byte[] buf = new byte[Math.min(dataLength, 512000)];
      while (!inflater.finished()) {
        int bytesRead = inflater.inflate(buf);
        output.write(buf, 0, bytesRead);
        if (output.size() > sizeThreshold) {
          Logger.error("Stop inflating of FlateDecode Filter as heap space error prevention threshold " + sizeThreshold +
            " has been reached. Current size of decompressed stream is: " + output.size());
          break;
        }
        if ((inflater.getRemaining() == 0)) {
          break;
        }
      }

    } catch (DataFormatException exc) {
      Logger.warn("Could not deflate stream content due to: " + exc.getMessage() + ". Will try a second run using GZIPInputStream.");
      try {
        // Fall back to GZIPInputStream
        StreamUtil.copy(new GZIPInputStream(new ByteArrayInputStream(data)), output);
      } catch (IOException ioex) {
        Logger.warn(ioex);

        // If it is the first try, then try again without the last byte
        if (firstTry) {
          Logger.warn("Could not deflate stream content using GZIPInputStream due to: " + ioex.getMessage()
            + ". Will try a second run without last byte.");
          try {
            return inflate(data, dictionary, false, true);
          } catch (Exception e) {
            Logger.warn("Second try to deflate stream content failed too: " + e.getMessage());
          }
        }

        Logger.warn(exc);
        throw new ParseException("Decompress error in " + (firstTry ? "first" : "second") + " run: " + exc, 0);
      }
    } catch (Exception err) {
      inflater.end();
      // If the run is first, then make a second run using the same parameters, but remove the last byte 0xXX
      if (firstTry) {
        Logger.warn("Could not deflate stream content due to: " + err.getMessage()
          + ". Will try a second run without last byte.");
        try {
          return inflate(data, dictionary, false, true);
        } catch (Exception e) {
          Logger.warn("Second try to deflate stream content failed too: " + e.getMessage());
        }
      }

      Logger.warn(err);
      throw new ParseException("Decompress error in " + (firstTry ? "first" : "second") + " run: " + err, 0);

    } finally {
      inflater.end();
    }

    byte[] outputByte = output.toByteArray();

    int predictor = 1;
    if (null == dictionary) {
      return outputByte;
    } else {
      PdfInteger pred1 = (PdfInteger) dictionary.getObject(PdfName.PREDICTOR);
      if (pred1 != null) predictor = pred1.intValue();
    }
    switch (predictor) {
      case 1:
        return outputByte;
      default:
        return new PredictorDecoder(outputByte, predictor, dictionary).decode();
    }
  }
}
