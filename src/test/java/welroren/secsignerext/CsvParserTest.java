package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CSV uploads (contact and user imports): separators, quoting and malformed data. */
class CsvParserTest {

	@Test
	void semicolonFileWithQuotesAndRepeatedHeader() throws Exception {
		String csv = "\uFEFFName;E-Mail;Tag;Tag\r\n\"Lovelace; Ada\";ada@example.org;a;b\r\n\r\n\"Say \"\"hi\"\"\nthere\";x@example.org;c\n";
		CsvFile file = CsvParser.parse(csv.getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(new String[] { "Name", "E-Mail", "Tag", "Tag" }, file.getHeaders());
		assertEquals(2, file.getNumberOfUsers());
		assertEquals("Lovelace; Ada", file.getRows().get(0).get("Name")[0]);
		assertArrayEquals(new String[] { "a", "b" }, file.getRows().get(0).get("Tag"));
		assertEquals("Say \"hi\"\nthere", file.getRows().get(1).get("Name")[0]);
		assertEquals(List.of("a", "b", "c"), file.getFieldToValues().get("Tag"));
	}

	@Test
	void malformedDataIsRefused() {
		assertThrows(ParseException.class, () -> CsvParser.parse("a,b\n1,2,3\n".getBytes()));
		assertThrows(ParseException.class, () -> CsvParser.parse("a,b\n\"1,2\n".getBytes()));
	}
}
