package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/** J47: the desktop signer's options from a properties file, shown in the XML viewer. */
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
		viewer.setXmlContent("<doc id=\"1\"><text>Hello</text></doc>".getBytes(StandardCharsets.UTF_8), "UTF-8", true);
	}
}
