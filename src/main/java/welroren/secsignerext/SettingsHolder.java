/*
 * Creates a PdfDocumentBuilder on construction and keeps the page added to it.
 */
package welroren.secsignerext;

public class SettingsHolder {
    private final PdfDocumentBuilder objectFactory = new PdfDocumentBuilder();
    private PdfPage2 defaultSettings = objectFactory.addPage();
}
