/*
 * Signs the smallPdf fixture in an incremental update with a hand-built detached CMS over the
 * covered bytes, then reads each signature back from its ByteRange and /Contents and verifies it.
 * The key and certificate come from LicenceTest, which must create them in a temporary folder
 * before any signing, hence the @BeforeAll. One signed file is shared by all cases, and one case
 * signs it a second time.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;

/** A PDF signed through PdfDocument with a detached CMS is checked by PdfSignature. */
class PdfSignatureTest {

    static byte[] signed;

    @BeforeAll
    static void sign() throws Exception {
        LicenceTest.dir = java.nio.file.Files.createTempDirectory("pdfsig");
        LicenceTest.makeSigner();
        signed = sign(PdfDocumentTest.smallPdf("0 g"));
    }

    /** Signs the PDF as the signer of LicenceTest, in an incremental update with a visible signature. */
    static byte[] sign(byte[] pdf) throws Exception {
        PdfDocument doc = new PdfDocument(pdf);
        // 2000 is the room reserved for the CMS, which must exceed the encoded structure built
        // below.
        byte[] covered = doc.signDocument(2000, new Date(), new PDFAnnotationDataItem[] {new PDFAnnotationDataItem()},
                new FormFieldDataItem[0], false);
        // With the explicit version first in the tbsCertificate, index 1 is the serial number and
        // index 3 the issuer, which together identify the signer.
        ASN1Sequence cert = (ASN1Sequence) AsnReader.read(LicenceTest.key.getCertificate().getEncoded());
        ASN1Sequence tbs = (ASN1Sequence) cert.get(0);
        // Without signed attributes, the signature value is computed directly over the covered
        // bytes.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(LicenceTest.key.getPrivateKey());
        s.update(covered);
        // SignerInfo in CMS order: version 1, issuer and serial, digest algorithm, signature
        // algorithm and signature value.
        ASN1Sequence signerInfo = LicenceTest.seq(true, new ASN1Integer(BigInteger.ONE), LicenceTest.seq(true, tbs.get(3), tbs.get(1)),
                LicenceTest.seq(true, ObjectIdentifier.of("2.16.840.1.101.3.4.2.1")),
                LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.1.1")), new ASN1OctetString(s.sign()));
        // SignedData: version 1, an empty digest algorithm collection, content info with no
        // content because the signature is detached, the certificate under tag 0, and the one
        // signer info.
        ASN1Sequence sd = LicenceTest.seq(true, new ASN1Integer(BigInteger.ONE), LicenceTest.seq(false),
                LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.1")),
                new ASN1TaggedObject(LicenceTest.seq(false, cert), 0, true), LicenceTest.seq(false, signerInfo));
        // The outer ContentInfo wraps SignedData under tag 0, and its DER bytes fill the
        // placeholder.
        doc.fillSignature(LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.2"), new ASN1TaggedObject(sd, 0, false)).getEncoded());
        return doc.getRawData();
    }

    /** Reads the last signature of the PDF the way a checker does: byte range and CMS from the signature dictionary. */
    static PdfSignature read(byte[] pdf) throws Exception {
        List<PdfSignature> all = readAll(pdf);
        return all.get(all.size() - 1);
    }

    /** Reads all signatures of the PDF, in the order of the form fields. */
    static List<PdfSignature> readAll(byte[] pdf) throws Exception {
        PdfDocument doc = new PdfDocument(pdf);
        List<PdfSignature> all = new ArrayList<>();
        for (FormField f : doc.getFormFields())
            if (PdfDocument.isSignatureType(f.getDictionary()))
                all.add(read(pdf, f.getDictionary().getTyped(PdfName.VALUE, PdfDictionary.class)));
        return all;
    }

    static PdfSignature read(byte[] pdf, PdfDictionary sig) throws Exception {
        // r[0], r[1] and r[2], r[3] are offset and length of the two covered parts.
        int[] r = sig.getTyped(new PdfName("ByteRange"), PdfArray.class).toIntArray();
        byte[] cms = ((PdfStringObject2) sig.getObject(PdfName.CONTENTS)).getBytes2();
        // Only the data, the range, the CMS and the signature dictionary come from the file; the
        // other arguments are fixed values.
        return new PdfSignature(pdf, r[0], r[1], r[2], r[3], new SignedData(new ByteArrayInputStream(cms)), cms, null,
                null, null, null, 1, new Date(), "ETSI.CAdES.detached", sig, List.of(sig), 1, true);
    }

    @Test
    void signedPdfVerifies() throws Exception {
        PdfSignature sig = read(signed);
        assertTrue(sig.verify(new Date(), null, false, new ArrayList<>()));
        assertEquals("Licence Test", sig.getSignerCertificate().getSubjectName().getCommonName());
        assertEquals("SHA-256", sig.getVerifier().getAlgorithmName());
        assertTrue(PdfSignature.hasAdobeMarker(signed));
    }

    /** A signed PDF signed again keeps its page, its form field and both visible signatures, and both verify. */
    @Test
    void pdfSignedTwiceKeepsPagesAndBothSignaturesVerify() throws Exception {
        // Signing the signed bytes adds a second incremental update on top of the first.
        byte[] twice = sign(signed);
        PdfDocument doc = new PdfDocument(twice);
        assertEquals(1, doc.getPageCount());
        // Three annotations: the form field's widget and the two signature widgets.
        assertEquals(3, doc.getPage(0).getAnnotations().size());
        assertNotNull(doc.findFormField("name"));
        List<PdfSignature> signatures = readAll(twice);
        assertEquals(2, signatures.size());
        for (PdfSignature sig : signatures)
            assertTrue(sig.verify(new Date(), null, false, new ArrayList<>()));
        // At scale 1 the image width is still between 200 and 399 pixels, so the 200-point media
        // box survived both updates.
        assertEquals(1, new PdfPageRenderer(doc).renderPage(0, 1f).getWidth() / 200);
        // the modification date with the time zone as +hh'mm'
        assertTrue(java.util.regex.Pattern.compile("/ModDate\\(D:\\d{14}[-+]\\d\\d'\\d\\d'\\)")
                .matcher(new String(twice, java.nio.charset.StandardCharsets.ISO_8859_1)).find());

        // a page whose /Annots array is an object of its own
        byte[] own = sign(PdfDocumentTest.smallPdf("0 g", "(Jane)", "", true));
        doc = new PdfDocument(own);
        assertEquals(1, doc.getPageCount());
        // With /Annots as object 6, the field and one signature give 2 annotations, so the widget
        // reached the separate array.
        assertEquals(2, doc.getPage(0).getAnnotations().size());
        assertTrue(read(own).verify(new Date(), null, false, new ArrayList<>()));
    }

    @Test
    void tamperedByteIsRefused() throws Exception {
        byte[] bad = Arrays.copyOf(signed, signed.length);
        // Byte 7 lies in the header, inside the first covered part, so the signed digest no longer
        // matches.
        bad[7] = '5';
        assertFalse(read(bad).verify(new Date(), null, false, new ArrayList<>()));
    }
}
