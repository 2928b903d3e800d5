package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The XML DOM reads a document with namespaces, text and attributes and writes it back. */
class XmlElementTest {

	@Test
	void parseAndSerialize() throws Exception {
		String xml = "<s:Envelope xmlns:s=\"urn:s\" xml:lang=\"EN\"><s:Body><Req Id=\"7\">a &amp; b</Req></s:Body></s:Envelope>";
		XmlElement root = XmlParser.parseText(xml, null, null, false);
		assertEquals("urn:s", root.resolveNamespaceUri(root.getPrefix()));
		XmlElement req = root.getChild("Body").getChild("Req");
		assertEquals("a & b", req.getTextContent());
		assertEquals("7", req.getAttributeValue("Id"));
		assertNull(root.getChild("Header"));
		assertEquals(xml, root.toXmlString());
	}

	@Test
	void removedElementIsNotPutBack() throws Exception {
		XmlElement root = XmlParser.parseText("<a><b/><c/></a>", null, null, false);
		XmlElement b = root.getChild("b");
		root.removeChild(b);
		assertThrows(IllegalArgumentException.class, () -> b.getAxis(7));
		assertEquals(1, root.getChildren().size());
	}
}
