/*
 * Checks the JBIG2 decoder at two levels: the MQ arithmetic decoder alone, fed a coded byte
 * sequence and compared bit for bit with a known output, and the whole segment parser, which turns
 * a byte stream into a page image whose pixels are sampled. The second test also requires
 * decodeDocument to throw UnsupportedOperationException for a stream the decoder does not handle.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** JBIG2 images of PDF pages decoded. */
class Jbig2DecoderTest {

    /**
     * Narrows each int to a byte, so values above 0x7F can be written as unsigned literals; (byte)
     * 0xC7 keeps the low 8 bits and gives -57.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void arithmeticDecoderMatchesT88TestSequence() {
        byte[] coded = bytes(0x84, 0xC7, 0x3B, 0xFC, 0xE1, 0xA1, 0x43, 0x04, 0x02, 0x20, 0x00, 0x00, 0x41, 0x0D, 0xBB, 0x86,
                0xF4, 0x31, 0x7F, 0xFF, 0x88, 0xFF, 0x37, 0x47, 0x1A, 0xDB, 0x6A, 0xDF, 0xFF, 0xAC);
        Jbig2Decoder.MqDecoder mq = new Jbig2Decoder.MqDecoder(coded, 0, coded.length);
        // A single context slot, index 0, is shared by every decision, and decode updates it, so
        // each bit depends on the ones decoded before it.
        byte[] context = new byte[1];
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            int v = 0;
            // Bits are packed most significant first, so after eight calls v holds one output
            // byte.
            for (int j = 0; j < 8; j++) v = v << 1 | mq.decode(context, 0);
            // %02X keeps leading zeros, so each byte gives exactly two hex digits and the 32 bytes
            // give a 64-character string.
            out.append(String.format("%02X", v));
        }
        assertEquals("00020051000000C00352872AAAAAAAAA82C02000FCD79EF6BF7FED904F46A3BF", out.toString());
    }

    @Test
    void mmrRegionReplacesPartOfBlackPage() throws Exception {
        Jbig2Decoder decoder = new Jbig2Decoder();
        // page 16x4, default pixel black; region 8x2 at (4,1), REPLACE, MMR: two white rows; end of page
        decoder.setData(bytes(0, 0, 0, 0, 0x30, 0, 1, 0, 0, 0, 19, 0, 0, 0, 16, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0,
                0, 0, 0, 1, 0x26, 0, 1, 0, 0, 0, 19, 0, 0, 0, 8, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 1, 4, 1, 0xC0,
                0, 0, 0, 2, 0x31, 0, 1, 0, 0, 0, 0));
        BufferedImage image = decoder.decodeDocument().getPage(0).toImage();
        // getRGB carries alpha in the top byte; masking with 0xFFFFFF compares only the colour.
        // Column 3 lies just left of the region, which spans x 4 to 11, so it stays black.
        assertEquals(0x000000, image.getRGB(3, 1) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(4, 1) & 0xFFFFFF);
        // (11,2) is the region's last pixel: x 4+8-1 and y 1+2-1. (12,2), just to its right, keeps
        // the page's black.
        assertEquals(0xFFFFFF, image.getRGB(11, 2) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(12, 2) & 0xFFFFFF);
        // Row 3 lies below the region's rows 1 and 2, so it keeps the default black.
        assertEquals(0x000000, image.getRGB(5, 3) & 0xFFFFFF);
        Jbig2Decoder text = new Jbig2Decoder();
        text.setData(bytes(0, 0, 0, 0, 0x30, 0, 1, 0, 0, 0, 19, 0, 0, 0, 16, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0,
                0, 0, 0, 1, 0x06, 0, 1, 0, 0, 0, 0));
        // The method reference lets assertThrows make the call itself, so the exception must come
        // from decoding and not from setData.
        assertThrows(UnsupportedOperationException.class, text::decodeDocument);
    }
}
