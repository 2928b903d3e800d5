package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PdfDocumentTest {

    /** A one-page PDF with a classic xref table; the content stream is Flate-compressed. */
    static byte[] smallPdf(String content) throws ParseException {
        byte[] stream = PdfDeflater.deflate(content.getBytes(StandardCharsets.ISO_8859_1));
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] >> >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
                "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << >> /Annots [5 0 R] >>",
                "<< /Length " + stream.length + " /Filter /FlateDecode >>\nstream\n",
                "<< /FT /Tx /T (name) /V (Jane \\(J\\)) /Rect [10 10 90 30] /P 3 0 R >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]);
            if (i == 3)
                sb.append(new String(stream, StandardCharsets.ISO_8859_1)).append("\nendstream");
            sb.append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 6\n0000000000 65535 f \n");
        for (int o : off)
            sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size 6 /Root 1 0 R /ID [<0102> <0304>] >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void readsPagesObjectsAndFields() throws Exception {
        PdfDocument doc = new PdfDocument(smallPdf("1 0 0 rg 10 10 50 50 re f"));
        assertEquals(1, doc.getPageCount());
        assertEquals(200f, doc.getPage(0).getMediaBox().width);
        PdfDictionary contents = (PdfDictionary) doc.getObject(4);
        assertEquals("1 0 0 rg 10 10 50 50 re f", new String(contents.getDecodedBytes(), StandardCharsets.ISO_8859_1));
        PdfDictionary field = doc.findFormField("name");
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
        byte[] update = doc.writeXrefAndTrailer(changed, doc.getTrailer(), doc.getRootCatalog().getReference(),
                doc.pdfData.length, doc.xrefOffsets.get(0));
        byte[] all = ByteArrays.concat(doc.pdfData, update);

        PdfDocument updated = new PdfDocument(all);
        PdfObject value = updated.findFormField("name").getObject(PdfName.VALUE);
        assertEquals("John", ((PdfStringObject2) value).getString());
        assertEquals(2, updated.getObjectStore().size());
        assertEquals(1, updated.getPageCount());
    }

    @Test
    void brokenXrefIsRebuiltAndGarbageIsRejected() throws Exception {
        String pdf = new String(smallPdf("0 g"), StandardCharsets.ISO_8859_1);
        String broken = pdf.substring(0, pdf.lastIndexOf("startxref")) + "startxref\n999999\n%%EOF\n";
        assertEquals(1, new PdfDocument(broken.getBytes(StandardCharsets.ISO_8859_1)).getPageCount());

        ParseException e = assertThrows(ParseException.class,
                () -> new PdfDocument("%PDF-1.4\nnot a pdf at all".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("No PDF objects found", e.getMessage());
    }
}
