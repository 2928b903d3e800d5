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

/** J39: a PDF signed through PdfDocument with a detached CMS is checked by PdfSignature. */
class PdfSignatureTest {

    static byte[] signed;

    @BeforeAll
    static void sign() throws Exception {
        LicenceTest.dir = java.nio.file.Files.createTempDirectory("pdfsig");
        LicenceTest.makeSigner();
        PdfDocument doc = new PdfDocument(PdfDocumentTest.smallPdf("0 g"));
        byte[] covered = doc.signDocument(2000, new Date(), new PDFAnnotationDataItem[] {new PDFAnnotationDataItem()},
                new FormFieldDataItem[0], false);
        ASN1Sequence cert = (ASN1Sequence) AsnReader.read(LicenceTest.key.getCertificate().getEncoded());
        ASN1Sequence tbs = (ASN1Sequence) cert.get(0);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(LicenceTest.key.getPrivateKey());
        s.update(covered);
        ASN1Sequence signerInfo = LicenceTest.seq(true, new ASN1Integer(BigInteger.ONE), LicenceTest.seq(true, tbs.get(3), tbs.get(1)),
                LicenceTest.seq(true, ObjectIdentifier.of("2.16.840.1.101.3.4.2.1")),
                LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.1.1")), new ASN1OctetString(s.sign()));
        ASN1Sequence sd = LicenceTest.seq(true, new ASN1Integer(BigInteger.ONE), LicenceTest.seq(false),
                LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.1")),
                new ASN1TaggedObject(LicenceTest.seq(false, cert), 0, true), LicenceTest.seq(false, signerInfo));
        doc.fillSignature(LicenceTest.seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.2"), new ASN1TaggedObject(sd, 0, false)).getEncoded());
        signed = doc.getRawData();
    }

    /** Reads the signature of the PDF the way a checker does: byte range and CMS from the signature dictionary. */
    static PdfSignature read(byte[] pdf) throws Exception {
        PdfDocument doc = new PdfDocument(pdf);
        PdfDictionary sig = null;
        for (FormField f : doc.getFormFields())
            if (PdfDocument.isSignatureType(f.getDictionary()))
                sig = f.getDictionary().getTyped(PdfName.VALUE, PdfDictionary.class);
        int[] r = sig.getTyped(new PdfName("ByteRange"), PdfArray.class).toIntArray();
        byte[] cms = ((PdfStringObject2) sig.getObject(PdfName.CONTENTS)).getBytes2();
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

    @Test
    void tamperedByteIsRefused() throws Exception {
        byte[] bad = Arrays.copyOf(signed, signed.length);
        bad[7] = '5';
        assertFalse(read(bad).verify(new Date(), null, false, new ArrayList<>()));
    }
}
