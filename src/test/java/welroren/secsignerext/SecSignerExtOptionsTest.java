package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/** The desktop signer's options from a properties file, shown in the XML viewer; PDF thumbnails. */
class SecSignerExtOptionsTest {

	@Test
	void optionsComeFromThePropertiesWithDefaultsAndFeedTheXmlViewer() throws Exception {
		PropertyUtil props = new PropertyUtil();
		props.load(new StringReader("welroren.secsigner.pdfannotationwidth=300\nwelroren.secsigner.addpdfannotation=off\n"));
		SecSignerExtOptions options = new SecSignerExtOptions(props);
		assertEquals(300, options.getPdfSigWidth());
		assertFalse(options.isAddPdfAnnotation());
		assertTrue(new SecSignerExtOptions(new PropertyUtil()).isAddPdfAnnotation());

		XmlViewer viewer = new XmlViewer(options);
		viewer.setXmlContent("<doc id=\"a &amp; b\"><text>Hello &lt;you&gt;</text></doc>".getBytes(StandardCharsets.UTF_8), "UTF-8", true);
		SwingUtilities.invokeAndWait(() -> {});
		// the viewer shows the texts and attribute values, not their escapes
		String shown = ((JTextPane) viewer.getComponent(0)).getText();
		assertTrue(shown.contains("a & b") && shown.contains("Hello <you>"), shown);
	}

	/** The thumbnail viewer shows each page of a PDF 70 pixels wide. */
	@Test
	void pdfThumbnailIsSeventyPixelsWide() throws Exception {
		ThumbnailViewer viewer = new ThumbnailViewer();
		// one page of 200 x 100 points: 70 x 35 pixels, with 20 pixels above and below
		viewer.setSource(new PdfDocument(PdfDocumentTest.smallPdf("1 0 0 rg 0 0 200 100 re f")));
		long end = System.currentTimeMillis() + 10000;
		while (viewer.getPreferredSize().height == 20 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(75, viewer.getPreferredSize().height);
		viewer.setSelectedIndex(0);
		// the PDF renderer panel's message when a page does not fit into memory
		assertFalse(Messages.getText(10600028).startsWith("["));
	}
}
