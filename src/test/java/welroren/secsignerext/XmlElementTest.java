/*
 * Tests `XmlParser` and `XmlElement`: parsing from text or bytes, finding children by local name,
 * reading text and attributes, and writing back character for character. Further cases cover
 * removing, cloning, CDATA, comments, line ends and charsets. One test builds a location path by
 * hand, selecting the child elements "c", and runs it with and without the descendant flag of
 * `AbsoluteLocationPathExpr`.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The XML DOM reads a document with namespaces, text and attributes and writes it back; location paths select its nodes. */
class XmlElementTest {

	@Test
	void parseAndSerialize() throws Exception {
		String xml = "<s:Envelope xmlns:s=\"urn:s\" xml:lang=\"EN\"><s:Body><Req Id=\"7\">a &amp; b</Req></s:Body></s:Envelope>";
		XmlElement root = XmlParser.parseText(xml, null, null, false);
		// The root's prefix "s" resolves to the URI declared on the same element.
		assertEquals("urn:s", root.resolveNamespaceUri(root.getPrefix()));
		// Children are found by local name without their prefix, so "Body" finds "s:Body".
		XmlElement req = root.getChild("Body").getChild("Req");
		assertEquals("a & b", req.getTextContent());
		assertEquals("7", req.getAttributeValue("Id"));
		assertNull(root.getChild("Header"));
		// Serialising gives back the input exactly, with "&" escaped again as "&amp;".
		assertEquals(xml, root.toXmlString());
	}

	@Test
	void removedElementIsNotPutBack() throws Exception {
		XmlElement root = XmlParser.parseText("<a><b/><c/></a>", null, null, false);
		XmlElement b = root.getChild("b");
		root.removeChild(b);
		// A removed element no longer answers `getAxis(7)` and throws `IllegalArgumentException`.
		assertThrows(IllegalArgumentException.class, () -> b.getAxis(7));
		assertEquals(1, root.getChildren().size());
	}

	@Test
	void absolutePathWithDescendantFlagSelectsDeeperElements() throws Exception {
		XmlElement root = XmlParser.parseText("<a><b><c/></b><c/></a>", null, null, false);
		LocationPathExpr c = new LocationPathExpr(new StepExpr(new AxisSpecifier("child"), new NodeTest(new QNameExpr(new StringLiteralExpr("c"))), new PredicateExpr[0]));
		// With the descendant flag, both "c" elements are selected, at depths one and two; without
		// it, none are.
		assertEquals(2, new AbsoluteLocationPathExpr(c, true).select(new EvalContext(root, 1, 1, root, null), null).size());
		assertEquals(0, new AbsoluteLocationPathExpr(c, false).select(new EvalContext(root, 1, 1, root, null), null).size());
	}

	@Test
	void cdataWithGreaterThanKeepsItsContent() throws Exception {
		String xml = "<a><![CDATA[1>2]]>x</a>";
		XmlElement root = XmlParser.parseText(xml, null, null, false);
		// `getText` returns the CDATA content with its ">" intact, not the "x" after it, and
		// serialising keeps the CDATA section.
		assertEquals("1>2", root.getText());
		assertEquals(xml, root.toXmlString());
	}

	@Test
	void commentsAreCutOutOfTheText() throws Exception {
		XmlElement root = XmlParser.parseText("<a>x<!--1-->y<!--2-->z<!--3--><b/></a>", null, null, false);
		// Comments are removed and the text pieces between them are joined.
		assertEquals("xyz", root.getText());
	}

	@Test
	void carriageReturnsBecomeLineFeeds() throws Exception {
		String xml = "<a>p\rq\r\nr</a>";
		byte[] data = xml.getBytes(StandardCharsets.UTF_8);
		// A lone "\r" and "\r\n" both become "\n", whether the parse starts from a string or from
		// bytes of a given length.
		assertEquals("p\nq\nr", XmlParser.parseText(xml, null, null, false).getText());
		assertEquals("p\nq\nr", XmlParser.parseWithLength(data, data.length, "UTF-8").getText());
	}

	@Test
	void documentWithoutDeclarationKeepsItsCharset() throws Exception {
		byte[] data = "<a>\u00e4\u00f6</a>".getBytes(StandardCharsets.ISO_8859_1);
		// With no XML declaration, the given charset decides how the bytes are decoded.
		assertEquals("\u00e4\u00f6", XmlParser.parseWithEncoding(data, "ISO-8859-1").getText());
	}

	@Test
	void cloneLeavesTheOriginalTreeAsItWas() throws Exception {
		String xml = "<a xmlns:p=\"urn:p\"><p:b><p:c>t</p:c></p:b></a>";
		XmlElement root = XmlParser.parseText(xml, null, null, false);
		XmlElement clone = root.clone();
		assertEquals(xml, clone.toXmlString());
		clone.getChild("b").setAttribute("x", "1");
		clone.removeChild(clone.getChild("b"));
		// Changes to the clone leave the original tree, its parent links and its serialised form
		// unchanged.
		assertSame(root, root.getChild("b").getParent());
		assertEquals(xml, root.toXmlString());
	}
}
