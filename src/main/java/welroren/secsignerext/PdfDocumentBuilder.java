package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows to build a new PDF document to actually write content
 */
public class PdfDocumentBuilder {

  private PdfWriter document;

  private List<PdfPage2> pages;

  public PdfDocumentBuilder() {
    document = new PdfWriter();

    pages = new ArrayList<>();
  }

  /**
   * Adds a Page to the Document
   * 
   * @return Returns the added Page
   */
  public PdfPage2 addPage() {
    // The default size 595 x 842 is A4 portrait in PDF units.
    return addPage(595, 842);
  }

  /**
   * Adds a Page to the Document with a width and a height
   * 
   * @return Returns the added Page
   */
  public PdfPage2 addPage(int width, int height) {
    // A page's index is its position in the list, so indices follow the order in which pages were
    // added.
    PdfPage2 page = new PdfPage2(width, height, pages.size());
    page.initialize(document);
    pages.add(page);

    return page;
  }

  /**
   * Builds the Document
   * 
   * @return The built Document
   */
  public PdfDocument build() throws ParseException, SignerException, IOException {

    // write each page
    for (PdfPage2 page : pages) {
      // Pages write their content in the order they were added, before the writer produces the
      // final document.
      page.writePage(this);
    }

    return document.toDocument();
  }

}
