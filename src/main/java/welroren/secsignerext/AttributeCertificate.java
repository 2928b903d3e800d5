/*
 * Parses a DER attribute certificate into the fields of Certificate2, following the
 * AttributeCertificateInfo layout of RFC 5755. info() checks the first element, and the innermost
 * constructor takes the serial (index 4), the signature algorithm (3), the names at indexes 2 and
 * 1, the validity (5) and the trailing extensions.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An attribute certificate (RFC 5755): attributes of a holder, signed by an attribute authority.
 * The holder's name stands in the subject name; it has no public key.
 */
public class AttributeCertificate extends Certificate2 {

    public AttributeCertificate(byte[] encoded) throws ParseException {
        this((ASN1Sequence) AsnReader.read(encoded));
    }

    private AttributeCertificate(ASN1Sequence seq) throws ParseException {
        // Chains through a third constructor so the checked info sequence is computed once and
        // handed on, since the call to super must come first.
        this(seq, info(seq));
    }

    private AttributeCertificate(ASN1Sequence seq, ASN1Sequence info) throws ParseException {
        super(seq.getEncoded(), ((ASN1Integer) info.get(4)).getValue(), new AlgorithmIdentifier((ASN1Sequence) info.get(3)),
                directoryName(info.get(2)), directoryName(info.get(1)),
                ((Asn1Time) ((ASN1Sequence) info.get(5)).get(0)).getDate(), ((Asn1Time) ((ASN1Sequence) info.get(5)).get(1)).getDate(),
                extensions(info));
    }

    private static ASN1Sequence info(ASN1Sequence seq) throws ParseException {
        try {
            ASN1Sequence info = (ASN1Sequence) seq.get(0);
            // Seven elements are version through attributes, so the indexes 1 to 6 read later
            // exist; the first must be the version integer.
            if (!(info.get(0) instanceof ASN1Integer) || info.size() < 7) {
                throw new ParseException("Not an attribute certificate", 0);
            }
            return info;
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Not an attribute certificate: " + e, 0);
        }
    }

    /** Returns the first directory name ([4] Name) within the structure, or an empty name. */
    private static DistinguishedName directoryName(ASN1Object obj) throws ParseException {
        if (obj instanceof ASN1TaggedObject) {
            ASN1TaggedObject tagged = (ASN1TaggedObject) obj;
            // Tag 4 is the directoryName choice of GeneralName; other tags are opened as
            // implicitly tagged SEQUENCEs (universal tag 16) and searched further.
            ASN1Object inner = tagged.getTagNo() == 4 ? tagged.getObject() : tagged.getObject(16);
            if (tagged.getTagNo() == 4 && inner instanceof ASN1Sequence) {
                return new DistinguishedName((ASN1Sequence) inner);
            }
            return directoryName(inner);
        }
        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) obj;
            for (int i = 0; i < seq.size(); i++) {
                DistinguishedName name = directoryName(seq.get(i));
                // An empty Name encodes as two bytes (30 00), so empty hits are skipped and the
                // depth-first search goes on with the next element.
                if (name.getEncodedLength() > 2) {
                    return name;
                }
            }
        }
        return new DistinguishedName();
    }

    private static List<CertificateExtension> extensions(ASN1Sequence info) throws ParseException {
        List<CertificateExtension> list = new ArrayList<>();
        ASN1Object last = info.get(info.size() - 1);
        // With exactly seven elements the last one is the attributes, so it is not read as
        // extensions. In a nine-element info, index 8 is read; an eight-element one ending in a
        // bit string yields none.
        if (info.size() > 7 && last instanceof ASN1Sequence) {
            ASN1Sequence exts = (ASN1Sequence) last;
            for (int i = 0; i < exts.size(); i++) {
                try {
                    list.add(CertificateExtension.parse((ASN1Sequence) exts.get(i)));
                } catch (IOException e) {
                    throw new ParseException(e.getMessage(), 0);
                }
            }
        }
        return list;
    }

    /** Returns the name of the issuing attribute authority. */
    public String getIssuerInfo() {
        return getIssuerName().getStringForm();
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        // The indent is written only when first is true; the serial is shown in hex, so 255 gives
        // SN=0xff.
        return (first ? indent : "") + "Attribute certificate of " + getSubjectName().getStringForm() + ", SN=0x"
                + getSerialNumber().toString(16) + ", issuer " + getIssuerInfo();
    }
}
