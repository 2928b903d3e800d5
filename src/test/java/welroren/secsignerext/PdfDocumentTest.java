/*
 * Builds a minimal one-page PDF as text and drives PdfDocument through reading, incremental
 * updates, signing, form filling, appending, RC4 decryption and xref recovery, and also covers the
 * table renderer, date parser, object parser, predictor and image conversion. smallPdf is the
 * shared fixture: PdfSignatureTest and PdfPageRendererTest call it too, and they rely on its
 * object numbers (catalog 1, pages 2, page 3, content stream 4, field 5) and on its empty
 * /Resources. Most cases write bytes with one PdfDocument and parse them with a fresh one, so what
 * was written must read back.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;

class PdfDocumentTest {

    /** A one-page PDF with a classic xref table; the content stream is Flate-compressed. */
    static byte[] smallPdf(String content) throws ParseException {
        // The literal value has escaped parentheses, which readsPagesObjectsAndFields expects to
        // come back unescaped; no trailer entries are added.
        return smallPdf(content, "(Jane \\(J\\))", "");
    }

    static byte[] smallPdf(String content, String value, String trailerExtra) throws ParseException {
        // Keeps the field in the page's inline /Annots array.
        return smallPdf(content, value, trailerExtra, false);
    }

    /** @param ownAnnots true to keep the page's /Annots array as an object of its own (object 6) */
    static byte[] smallPdf(String content, String value, String trailerExtra, boolean ownAnnots) throws ParseException {
        // The content is deflated first so that /Length in object 4 can give the compressed byte
        // count.
        byte[] stream = PdfDeflater.deflate(content.getBytes(StandardCharsets.ISO_8859_1));
        // Object i+1 is objs[i]; the fourth entry holds only the stream dictionary and the stream
        // keyword, and its bytes are appended in the loop. The field also serves as its own widget
        // annotation, with /P pointing back to page 3.
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] >> >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
                "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> /Annots " + (ownAnnots ? "6 0 R" : "[5 0 R]") + " >>",
                "<< /Length " + stream.length + " /Filter /FlateDecode >>\nstream\n",
                "<< /FT /Tx /T (name) /V " + value + " /Rect [10 10 90 30] /P 3 0 R >>"};
        // The separate array becomes object 6, placed last so that objects 1 to 5 keep their
        // numbers.
        if (ownAnnots)
            objs = new String[] {objs[0], objs[1], objs[2], objs[3], objs[4], "[5 0 R]"};
        // ISO-8859-1 maps each char to one byte, so lengths counted on this builder equal byte
        // offsets in the result.
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // off[i] is where object i+1 starts, for its xref entry.
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]);
            // Index 3 is object 4: the deflated bytes pass through ISO-8859-1 both ways, which
            // gives back the same bytes.
            if (i == 3)
                sb.append(new String(stream, StandardCharsets.ISO_8859_1)).append("\nendstream");
            sb.append("\nendobj\n");
        }
        // startxref must give the offset of the xref keyword, so the offset is taken before the
        // table is written.
        int xref = sb.length();
        // The subsection starts with object 0, the head of the free list with generation 65535, so
        // five objects need six entries.
        sb.append("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes: a 10-digit offset, space, 5-digit generation, space, n,
        // space and newline.
        for (int o : off)
            sb.append(String.format("%010d 00000 n \n", o));
        // trailerExtra goes in before the closing >>, as the /Encrypt dictionary does in
        // decryptsRc4EncryptedDocument; the second /ID string is the one getSecondaryHash is
        // expected to return.
        sb.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R /ID [<0102> <0304>]" + trailerExtra + " >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void readsPagesObjectsAndFields() throws Exception {
        // The stream is stored deflated, so getDecodedBytes must inflate it back to this text.
        PdfDocument doc = new PdfDocument(smallPdf("1 0 0 rg 10 10 50 50 re f"));
        assertEquals(1, doc.getPageCount());
        assertEquals(200f, doc.getPage(0).getMediaBox().width);
        PdfDictionary contents = (PdfDictionary) doc.getObject(4);
        assertEquals("1 0 0 rg 10 10 50 50 re f", new String(contents.getDecodedBytes(), StandardCharsets.ISO_8859_1));
        PdfDictionary field = doc.findFormField("name");
        // The value is read from a copy and from the field itself, so both paths must yield the
        // decoded string.
        assertEquals("Jane (J)", ((PdfStringObject2) field.copy().getObject(PdfName.VALUE)).getString());
        assertEquals("Jane (J)", ((PdfStringObject2) field.getObject(PdfName.VALUE)).getString());
        assertArrayEquals(new byte[] {3, 4}, doc.getSecondaryHash());
        assertEquals(0, doc.getSignatureCount());
    }

    @Test
    void incrementalUpdateReplacesObjectAndKeepsRevisions() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("0 g"));
        PdfDictionary field = (PdfDictionary) doc.getObject(5).copy();
        field.put(PdfName.VALUE, PdfStringObject.fromText("John"));
        Map<Integer, IndirectObject> changed = new LinkedHashMap<>();
        changed.put(5, new IndirectObject(field, 5, 0));
        // The update is appended after the existing bytes, so its offsets start at
        // doc.pdfData.length; the xref offset read from the original is passed along with it.
        byte[] update = doc.writeXrefAndTrailer(changed, doc.getTrailer(), doc.getRootCatalog().getReference(),
                doc.pdfData.length, doc.xrefOffsets.get(0));
        byte[] all = ByteArrays.concat(doc.pdfData, update);

        PdfDocument updated = new PdfDocument(all);
        PdfObject value = updated.findFormField("name").getObject(PdfName.VALUE);
        assertEquals("John", ((PdfStringObject2) value).getString());
        // A store size of 2 matches the original section plus the one appended update.
        assertEquals(2, updated.getObjectStore().size());
        assertEquals(1, updated.getPageCount());
    }

    @Test
    void signaturePlaceholderIsFilledAndCoveredByByteRange() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("0 g"));
        PDFAnnotationDataItem adi = new PDFAnnotationDataItem();
        adi.setPdfSigReason("approved");
        // 64 sizes the signature placeholder. The call writes the visible signature and the field
        // value, and returns the bytes the signature must cover.
        byte[] covered = doc.signDocument(64, new Date(), new PDFAnnotationDataItem[] {adi},
                new FormFieldDataItem[] {new FormFieldDataItem("name", "Max")}, false);
        // A short DER SEQUENCE holding the integer 5; it fits the reserved room, and the rest of
        // /Contents stays padding, so only its first cms.length bytes are compared.
        byte[] cms = {0x30, 0x03, 0x02, 0x01, 0x05};
        doc.fillSignature(cms);

        PdfDocument signed = new PdfDocument(doc.getRawData());
        assertEquals(1, signed.getSignatureCount());
        assertEquals("Max", ((PdfStringObject2) signed.findFormField("name").getObject(PdfName.VALUE)).getString());
        PdfDictionary sig = null;
        for (FormField f : signed.getFormFields())
            if (PdfDocument.isSignatureType(f.getDictionary()))
                sig = f.getDictionary().getTyped(PdfName.VALUE, PdfDictionary.class);
        // ByteRange gives offset and length of the part before the /Contents gap and of the part
        // after it: range[1] is where the gap starts, and range[2] + range[3] must reach the end
        // of the file.
        int[] range = sig.getTyped(new PdfName("ByteRange"), PdfArray.class).toIntArray();
        byte[] data = signed.getRawData();
        assertEquals(data.length, range[2] + range[3]);
        assertArrayEquals(covered, ByteArrays.concat(Arrays.copyOfRange(data, 0, range[1]), Arrays.copyOfRange(data, range[2], data.length)));
        assertArrayEquals(cms, Arrays.copyOf(((PdfStringObject2) sig.getObject(PdfName.CONTENTS)).getBytes2(), cms.length));
        // Filling a second time is refused, so each signDocument allows one fillSignature.
        assertThrows(ParseException.class, () -> doc.fillSignature(cms));
    }

    /** The visible signature shows the signing date in the item's language, and none where the item hides it. */
    @Test
    void signatureAppearanceShowsDateUnlessHidden() throws Exception {
        // One date serves both rounds, so the expected text matches the one drawn.
        Date now = new Date();
        // null leaves the item at its default, which must show the date; false must hide it.
        for (Boolean show : new Boolean[] {null, false}) {
            PdfDocument doc = new PdfDocument(smallPdf("0 g"));
            PDFAnnotationDataItem adi = new PDFAnnotationDataItem();
            adi.setPdfSigShowDate(show);
            adi.setLanguageCode("de");
            doc.sign(now, new PDFAnnotationDataItem[] {adi}, new FormFieldDataItem[0], false);
            String appearance = null;
            for (FormField f : new PdfDocument(doc.getRawData()).getFormFields())
                if (PdfDocument.isSignatureType(f.getDictionary()))
                    appearance = new String(f.getDictionary().getTyped(PdfName.APPEARANCE, PdfDictionary.class)
                            .getTyped(PdfName.NORMAL_APPEARANCE, PdfDictionary.class).getDecodedBytes(), StandardCharsets.ISO_8859_1);
            // The date is looked for as a parenthesised string operand, formatted for German
            // because the item's language code is de.
            assertEquals(show == null, appearance.contains("(" + DateUtils.formatShortDateTime(now, Locale.GERMAN) + ")"), appearance);
        }
    }

    /** Positions 13 to 18 put the visible signature on one blank page added after the last page. */
    @Test
    void signatureOnBlankPageAfterTheLast() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("0 g"));
        PDFAnnotationDataItem adi = new PDFAnnotationDataItem();
        // 15 lies in the 13 to 18 range, so the signature goes on an added page, not on page 1.
        adi.setPdfSigPosition(15);
        doc.sign(new Date(), new PDFAnnotationDataItem[] {adi}, new FormFieldDataItem[0], false);
        PdfDocument signed = new PdfDocument(doc.getRawData());
        assertEquals(2, signed.getPageCount());
        assertEquals(1, signed.getPage(1).getAnnotations().size());
        assertEquals(1, signed.getSignatureAnnotationCount());
    }

    @Test
    void tableRendererWritesProtocolPdf() throws Exception {
        Font plain = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        TableData table = new TableData() {
            public String[][] getTexts() { return new String[][] {{"Signer", "Jane Doe"}, {"Signed", "yes"}}; }
            // The one bold cell must bring the /TFB name into the content stream next to the Tj
            // operators.
            public Font[][] getFonts() { return new Font[][] {{plain, plain}, {plain, plain.deriveFont(Font.BOLD)}}; }
            public Color[][] getBackgroundColors() { return null; }
            public Color[][] getTextColors() { return null; }
        };
        PdfDocument doc = PdfTableRenderer.buildDocument(table);
        assertEquals(1, doc.getPageCount());
        String content = new String(doc.getPage(0).getContents().getDecodedBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(content.contains("/TFB") && content.contains("Tj"), content);
    }

    /** A row taller than a page is written on a page of its own instead of adding empty pages without end. */
    @Test
    void tableRowTallerThanPage() throws Exception {
        Font plain = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        TableData table = new TableData() {
            // 4000 repeats of a word make the first row taller than a page, so it gets a page to
            // itself and the end row a second page.
            public String[][] getTexts() { return new String[][] {{"word ".repeat(4000)}, {"end"}}; }
            public Font[][] getFonts() { return new Font[][] {{plain}, {plain}}; }
            public Color[][] getBackgroundColors() { return null; }
            public Color[][] getTextColors() { return null; }
        };
        // The preemptive timeout makes a loop that keeps adding pages fail the case instead of
        // hanging it.
        assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> PdfTableRenderer.buildDocument(table)).getPageCount());
    }

    /** Two signatures in a row on one document: the second update builds on the first. */
    @Test
    void signsTwiceInARow() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("0 g"));
        // Both rounds sign the same doc, so the second update must build on the raw data the first
        // one left.
        for (int i = 0; i < 2; i++)
            doc.sign(new Date(), new PDFAnnotationDataItem[] {new PDFAnnotationDataItem()}, new FormFieldDataItem[0], false);
        assertEquals(2, new PdfDocument(doc.getRawData()).getSignatureAnnotationCount());
    }

    /** A date whose offset lacks the closing quote keeps its offset. */
    @Test
    void readsDateOffsetWithoutClosingQuote() {
        // Without the closing quote, the offset must still give the same instant as the complete
        // +01'00' form.
        assertEquals(PdfDateParser.parseDate("D:20240131120000+01'00'"), PdfDateParser.parseDate("D:20240131120000+01'00"));
    }

    @Test
    void appendsPagesAndFillsForm() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("0 g"));
        // The appended document's page follows this one's, with its own content stream.
        doc.append(smallPdf("1 g"));
        assertEquals(2, doc.getPageCount());
        assertEquals("1 g", new String(doc.getPage(1).getContents().getDecodedBytes(), StandardCharsets.ISO_8859_1));

        // fillForm works on raw bytes; the result is flagged modified here because the field gets
        // a new value.
        ResolvedObject filled = PdfDocument.fillForm(smallPdf("0 g"), new FormFieldDataItem[] {new FormFieldDataItem("name", "Eve")});
        assertTrue(filled.isModified());
        assertEquals("Eve", ((PdfStringObject2) filled.getDocument().findFormField("name").getObject(PdfName.VALUE)).getString());
    }

    @Test
    void decryptsRc4EncryptedDocument() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] pad = HexUtil.decode("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");
        Rc4Cipher rc4 = new Rc4Cipher();
        // The owner key is the first 5 bytes of the MD5 of pad, and /O is pad RC4-encrypted under
        // it.
        rc4.setKey(Arrays.copyOf(md5.digest(pad), 5));
        byte[] owner = rc4.encrypt(pad);
        // digest resets the MessageDigest, so this chain starts fresh: pad, /O, /P as four
        // little-endian bytes (-4 is FC FF FF FF), then the first /ID string 01 02, cut to 5 bytes
        // for /V 1.
        md5.update(pad);
        md5.update(owner);
        md5.update(new byte[] {-4, -1, -1, -1});
        byte[] key = Arrays.copyOf(md5.digest(new byte[] {1, 2}), 5);
        rc4.setKey(key);
        // For revision 2, /U is pad encrypted under the file key; the reader compares it with the
        // key it computes.
        byte[] user = rc4.encrypt(pad);
        md5.update(key);
        // The key for object 5, generation 0, is the MD5 of the file key plus three little-endian
        // bytes of the object number and two of the generation, cut to 5 + 5 = 10 bytes.
        rc4.setKey(Arrays.copyOf(md5.digest(new byte[] {5, 0, 0, 0, 0}), 10));
        String encrypt = " /Encrypt << /Filter /Standard /V 1 /R 2 /P -4 /O <" + HexUtil.toHex(owner) + "> /U <" + HexUtil.toHex(user) + "> >>";

        // Only the field value is encrypted, and it is decrypted through the security handler with
        // object 5 and generation 0.
        PdfDocument doc = new PdfDocument(smallPdf("0 g", "<" + HexUtil.toHex(rc4.encrypt("Jane".getBytes())) + ">", encrypt));
        assertTrue(doc.isEncrypted());
        assertEquals("Jane", new String(doc.getSecurityHandler().decrypt(((PdfStringObject2) ((PdfDictionary) doc.getObject(5))
                .getObject(PdfName.VALUE)).getBytes2(), 5, 0, true), StandardCharsets.ISO_8859_1));
        // With /U replaced by pad itself, the computed key no longer matches and opening fails
        // with PdfFormatException.
        String wrongUser = encrypt.replace(HexUtil.toHex(user), HexUtil.toHex(pad));
        assertThrows(PdfFormatException.class, () -> new PdfDocument(smallPdf("0 g", "(x)", wrongUser)));
    }

    @Test
    void brokenXrefIsRebuiltAndGarbageIsRejected() throws Exception {
        String pdf = new String(smallPdf("0 g"), StandardCharsets.ISO_8859_1);
        // startxref now points far past the end of the data, yet the reader must still find the
        // objects and the one page.
        String broken = pdf.substring(0, pdf.lastIndexOf("startxref")) + "startxref\n999999\n%%EOF\n";
        assertEquals(1, new PdfDocument(broken.getBytes(StandardCharsets.ISO_8859_1)).getPageCount());

        ParseException e = assertThrows(ParseException.class,
                () -> new PdfDocument("%PDF-1.4\nnot a pdf at all".getBytes(StandardCharsets.ISO_8859_1)));
        // Data with a header but no obj keyword is refused with exactly this message.
        assertEquals("No PDF objects found", e.getMessage());
    }

    /** An object cut off before its endobj is read up to the end of the data and kept. */
    @Test
    void objectWithoutEndobjAtEndOfDataIsRead() throws Exception {
        // With no endobj the parser must stop at the end of the data; the timeout fails the case
        // if it loops instead.
        IndirectObject io = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> IndirectObject.parse(
                new PdfInputStream("7 0 obj\n<< /A 1 >>".getBytes(StandardCharsets.ISO_8859_1)), null, false));
        // toString gives the object's header, number and generation.
        assertEquals("7 0 obj", io.toString());
        assertTrue(io.getObject() instanceof PdfDictionary);
    }

    /** A TIFF-predicted RGB row adds each sample to the same colour of the pixel before it. */
    @Test
    void tiffPredictorAddsTheSameColourOfThePreviousPixel() throws Exception {
        PdfDictionary parms = new PdfDictionary();
        parms.put(PdfName.COLORS, PdfNumber.parse("3"));
        parms.put(PdfName.COLUMNS, PdfNumber.parse("2"));
        // Colors 3 and Columns 2 make a row of 6 bytes, and predictor 2 adds each byte to the one
        // three bytes before it, so 1, 2, 3 become 11, 22, 33.
        assertArrayEquals(new byte[] {10, 20, 30, 11, 22, 33}, new PredictorDecoder(new byte[] {10, 20, 30, 1, 2, 3}, 2, parms).decode());
    }

    /** A multi-page image that is no EditableMultiPageImage still becomes one page per image. */
    @Test
    void multiPageImageBecomesOnePagePerImage() throws Exception {
        // Implements MultiPageImage only, so ImagePdfBuilder must take the pages from getPages.
        class TwoPageImage extends BufferedImage implements MultiPageImage {
            TwoPageImage() {
                super(20, 10, BufferedImage.TYPE_INT_RGB);
            }

            @Override
            public List<RenderedImage> getPages() {
                return List.of(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB));
            }
        }
        PdfDocument pdf = ImagePdfBuilder.convert(new TwoPageImage(), null);
        assertEquals(2, pdf.getPageCount());
        // The expected 130 for the 30-pixel-wide second image pins the page width ImagePdfBuilder
        // gives that page.
        assertEquals(130f, pdf.getPage(1).getMediaBox().width);
    }
}
