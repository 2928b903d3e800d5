package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Lays out TableData rows on pages with a fixed 768 x 1094 media box. It starts a new page
 * whenever the next row would reach the 50 unit bottom margin.
 */
public class PdfTableRenderer {

  /**
   * Builds a single or multi page pdf document from the given data source.
   *
   * @param tableData the data source to print
   * @return a {@link PdfDocument} instance representing the input data source as pdf document
   */
  public static final PdfDocument buildDocument(TableData tableData)
      throws IOException, ParseException, SignerException {
    // Uses a default spacing of 5 between text lines and between rows.
    return buildDocument(tableData, 5);
  }

  /**
   * Builds a single or multi page pdf document from the given data source.
   *
   * @param tableData    the data source to print
   * @param tableSpacing the vertical spacing between text lines and rows
   * @return a {@link PdfDocument} instance representing the input data source as pdf document
   */
  public static final PdfDocument buildDocument(TableData tableData, int tableSpacing)
      throws IOException, ParseException, SignerException {
    return buildDocument(tableData, Collections.emptyMap(), tableSpacing);
  }

  /**
   * Builds a single or multi page pdf document from the given data source.
   *
   * @param tableData               the data source to print
   * @param additionalDocumentInfoMap map of additional document info entries; each key is set as
   *                                name in the document info dictionary.
   * @param tableSpacing            the vertical spacing between text lines and rows
   * @return a {@link PdfDocument} instance representing the input data source as pdf document
   */
  public static final PdfDocument buildDocument(TableData tableData,
      @NotNull
          Map<String, String> additionalDocumentInfoMap, int tableSpacing)
      throws IOException, ParseException, SignerException {
    Objects.requireNonNull(additionalDocumentInfoMap, "additionalDocumentInfoMap cannot be null");
    PdfDocument doc = new PdfDocument();
    PdfDictionary trailer = new PdfDictionary(doc);
    PdfDictionary root = new PdfDictionary(doc);
    PdfDictionary documentInfoDict = new PdfDictionary(doc);
    PdfDictionary pageTreeRoot = new PdfDictionary(doc);
    PdfDictionary rootResources = new PdfDictionary(doc);
    PdfDictionary fontDictionary = new PdfDictionary(doc);

    // The same freshly created id fills both entries of the trailer ID array, since this document
    // has no earlier revision.
    PdfStringObject documentId = PdfStringObject
        .fromBytes(PdfWriter.createDocumentId(), PdfString.StringForm.HEX);

    // Root and Info are registered as indirect objects because the trailer must refer to them by
    // reference.
    trailer.put(PdfName.ROOT, doc.addIndirectObject(root));
    trailer.put(PdfName.INFO, doc.addIndirectObject(documentInfoDict));
    trailer.put(PdfName.ID, new PdfArray(new PdfObject[]{documentId, documentId}));
    root.put(PdfName.TYPE, PdfName.CATALOG);
    // This must happen before any page is created, because newPage reads this PAGES entry to set
    // each page's Parent.
    root.put(PdfName.PAGES, doc.addIndirectObject(pageTreeRoot));

    documentInfoDict.put(PdfName.CREATOR, PdfStringObject.fromText("WelroRen PDFConverter"));
    documentInfoDict.put(PdfName.PRODUCER, PdfStringObject.fromText("WelroRen PDFConverter"));
    PdfDateString creationDate = new PdfDateString();
    documentInfoDict.put(PdfName.CREATION_DATE, creationDate);
    documentInfoDict.put(PdfName.MODIFICATION_DATE, creationDate);

    additionalDocumentInfoMap
        .forEach((k, v) -> documentInfoDict.putByName(k, PdfStringObject.fromText(v)));

    int pageCount = 0;
    int rowsWritten = 0;
    int rowCount = tableData.getTexts().length;
    PdfArray pageTree = new PdfArray();
    // Each pass fills one page. appendTableRows returns the index of the first row it did not
    // write, and the next page starts from there.
    while (rowsWritten < rowCount) {
      PdfDictionary contents = newPage(doc, root, rootResources, pageTree);

      StringBuilder stream = new StringBuilder();
      // The page's drawing is wrapped in q/Q, so colour changes made by the rows are restored at
      // the end of the stream.
      stream.append("q\n");
      rowsWritten = appendTableRows(stream, tableData, rowsWritten, tableSpacing);
      stream.append("Q\n");

      byte[] bytes = stream.toString().getBytes(new PdfCharset());
      contents.setEncodedStream(bytes);
      pageCount++;
    }
    // A table with no rows still yields one blank page, so the page tree never has zero kids.
    if (pageCount < 1) {
      newPage(doc, root, rootResources, pageTree);
      pageCount = 1;
    }

    // write page tree
    pageTreeRoot.put(PdfName.TYPE, PdfName.PAGES);
    pageTreeRoot.put(PdfName.KIDS, pageTree);
    pageTreeRoot.put(PdfName.COUNT, PdfInteger.valueOf(pageCount));

    rootResources.put(PdfName.FONT, fontDictionary);

    // The names TF, TFO and TFB must match the font names appendTableRows writes into the content
    // streams.
    String fontName = "TF";
    PdfDictionary font = createFont(fontName, doc);
    fontDictionary.putByName(fontName, doc.addIndirectObject(font));

    String fontNameOutline = "TFO";
    PdfDictionary fontOutline = FontFactory.createItalicFont(fontNameOutline, doc);
    fontDictionary.putByName(fontNameOutline, doc.addIndirectObject(fontOutline));

    String fontNameBold = "TFB";
    PdfDictionary fontBold = FontFactory.createBoldFont(fontNameBold, doc);
    fontDictionary.putByName(fontNameBold, doc.addIndirectObject(fontBold));

    doc.setTrailer(trailer);
    byte[] bytes = doc.toBytes();
    return new PdfDocument(bytes);
  }

  /**
   * Appends a new page to pageTree and returns its empty contents dictionary for the caller to
   * fill. Every page gets the same rootResources and the 768 x 1094 media box. Requires root to
   * already hold its PAGES entry.
   */
  private static PdfDictionary newPage(PdfDocument doc,
      PdfDictionary root,
      PdfDictionary rootResources,
      PdfArray pageTree) {
    PdfDictionary page = new PdfDictionary(doc);
    PdfDictionary contents = new PdfDictionary(doc);
    pageTree.add(new PdfObject[]{doc.addIndirectObject(page)});
    PdfArray mediaBox = new PdfArray();
    mediaBox.add(new PdfObject[]{PdfInteger.valueOf(0L)});
    mediaBox.add(new PdfObject[]{PdfInteger.valueOf(0L)});
    mediaBox.add(new PdfObject[]{PdfInteger.valueOf(768L)});
    mediaBox.add(new PdfObject[]{PdfInteger.valueOf(1094L)});
    page.put(PdfName.TYPE, PdfName.PAGE);
    page.put(PdfName.RESOURCES, rootResources);
    page.put(PdfName.MEDIA_BOX, mediaBox);
    page.put(PdfName.CONTENTS, doc.addIndirectObject(contents));
    page.put(PdfName.PARENT, root.getObject(PdfName.PAGES));
    return contents;
  }

  private static PdfDictionary createFont(String fontName, PdfDocument doc) throws ParseException {
    return FontFactory.createRegularFont(fontName, doc);
  }

  /**
   * Writes rows from offset down the page until one no longer fits, and returns the index of the
   * next unwritten row. A row that does not fit is left out entirely, so it never ends up split
   * across pages. Only the first row of a page is written even when it does not fit.
   */
  private static int appendTableRows(StringBuilder stream,
      TableData tableData,
      int offset,
      int rowSpacing) {
    int rowsWritten = offset;
    final String[][] rows = tableData.getTexts();
    final Font[][] fonts = tableData.getFonts();
    final Color[][] cellColors = tableData.getBackgroundColors();
    final Color[][] textColors = tableData.getTextColors();
    int rowCount = rows.length;
    // The first row starts 50 units below the 1094 page top.
    int startY = 1044;
    int cellSpacing = 5;

    while (rowsWritten < rowCount && startY > 50) {
      // Moves down by the row's largest font size, so the tallest text fits under the previous
      // row.
      startY = startY - maxFontSize(fonts[rowsWritten]);
      int startX = 50;
      // The printable width is 768 minus 50 units of margin on each side, which gives 668.
      int printWidth = (768 - 50 - 50);
      int columnCount = rows[rowsWritten].length;
      // For 3 columns: (668 - 2 * 5) / 3 = 219 by integer division. A row with zero columns would
      // divide by zero here.
      int cellWidth = (printWidth - (columnCount - 1) * cellSpacing) / columnCount;
      int rowMinY = startY;

      //lookups for faster build
      List<List<String>> wrappedLines = new ArrayList<>();
      int[] fontSizes = new int[columnCount];
      int[] fontStyles = new int[columnCount];
      int[] cellMaxY = new int[columnCount];
      for (int column = 0; column < columnCount; column++) {
        fontSizes[column] = fonts[rowsWritten][column].getSize();
        fontStyles[column] = fonts[rowsWritten][column].getStyle();
        List<String> wrappedText =
            PdfTextUtil.wrapText(rows[rowsWritten][column], cellWidth, fontSizes[column]);
        wrappedLines.add(wrappedText);
        // Gives the lowest y used by this cell's text. For example, startY 1000, 3 lines, font
        // size 10 and spacing 5 give 1000 - 3 * 15 + 5 = 960.
        cellMaxY[column] = startY - wrappedText.size() * (fontSizes[column] + rowSpacing)
            + rowSpacing;
        // Checked for every cell before anything is drawn, so the row is either written whole or
        // not at all. The first row of a page is always written, even when it runs past the margin.
        if (cellMaxY[column] <= 50 && rowsWritten > offset) {
          return rowsWritten;
        }
      }

      //draw cell backgrounds and texts
      for (int column = 0; column < columnCount; column++) {
        if (null != cellColors) {
          stream.append(PdfColorFormatter.format(cellColors[rowsWritten][column]))
              .append(" rg").append("\n");
          // The rectangle's height reaches from cellMaxY up to startY + fontSize + spacing. With
          // the numbers above it runs from 960 to 1015.
          stream.append(startX)
              .append(" ").append(cellMaxY[column]).append(" ").append(cellWidth)
              .append(" ").append(startY - cellMaxY[column] + fontSizes[column] + rowSpacing)
              .append(" re").append("\n");
          stream.append("h f*").append("\n");
        }
        if (null != textColors) {
          stream.append(PdfColorFormatter.format(textColors[rowsWritten][column]))
              .append(" rg").append("\n");
        } else {
          stream.append("0 0 0 rg").append("\n");
        }
        // Wraps again with the same inputs as the first pass, so the line count matches the one
        // used for cellMaxY.
        List<String> wrappedText =
            PdfTextUtil.wrapText(rows[rowsWritten][column], cellWidth, fontSizes[column]);
        int cellStartY = startY;
        for (String line : wrappedText) {
          TextStyle textStyle = new TextStyle();
          textStyle.setText(line);
          textStyle.setFontSize(fontSizes[column]);
          // A combined bold and italic style equals neither constant and falls through to the
          // regular TF font.
          if (fontStyles[column] == Font.BOLD) {
            textStyle.setFontName("TFB");
          } else if (fontStyles[column] == Font.ITALIC) {
            textStyle.setFontName("TFO");
          } else {
            textStyle.setFontName("TF");
          }
          stream.append(textStyle.toContentStream(startX, cellStartY, null));
          cellStartY = cellStartY - (fontSizes[column] + rowSpacing);
        }
        // Tracks the lowest cell, so the next row starts below the tallest cell in this one.
        if (cellStartY < rowMinY) {
          rowMinY = cellStartY;
        }
        startX += cellWidth + cellSpacing;
      }

      startY = rowMinY - rowSpacing;
      rowsWritten++;
    }
    return rowsWritten;
  }

  /**
   * Returns 0 for a null row; a row with no fonts also gives 0.
   */
  private static int maxFontSize(Font[] fonts) {
    if (fonts == null) {
      return 0;
    }
    int maxSize = 0;
    for (Font font : fonts) {
      if (font.getSize() > maxSize) {
        maxSize = font.getSize();
      }
    }
    return maxSize;
  }
}
