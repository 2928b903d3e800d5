/*
 * Checks that content stream bytes, read as ISO-8859-1, are split into operators and operands,
 * with tokensToString printing one operator per line. Operands that are no operator's are dropped,
 * and inline image data is skipped.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A page's content stream split into operators with their operands. */
class PdfContentParserTest {

    private static String tokens(String content) {
        return PdfContentParser.tokensToString(PdfContentParser.parseContentTokens(content.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void operatorsWithOperandsStringsArraysAndComments() {
        assertEquals("q\n1 0 0 1 5 5 cm\n/F1 12 Tf\n(a\\)b) Tj\n(x) -20 (y) TJ\nQ\n",
                tokens("q % comment ( [\n1 0 0 1 5 5 cm /F1 12 Tf (a\\)b) Tj [(x) -20 (y)] TJ Q"));
    }

    @Test
    void inlineImageDataIsSkippedAndUnknownWordsDropped() {
        // The data after ID runs past the EI glued to the preceding byte, up to the EI after cd,
        // so only one EI is printed; foo is dropped, and 1 stays as the operand of f.
        assertEquals("BI\nID\nEI\n1 f\n", tokens("BI /W 1 /H 1 ID ab\u00ffEI cd EI foo 1 f"));
        assertEquals("", tokens(""));
    }
}
