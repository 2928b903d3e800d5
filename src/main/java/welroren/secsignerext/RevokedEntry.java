/*
 * Holds one revoked-certificate entry of a CRL, either built from values or read from an ASN.1
 * sequence, and writes it back in the same layout. When reading, callers pass one map shared
 * across the entries, so an extension encoding met again is parsed only once and its object is
 * reused. Encoding writes the serial number and the date, then the extensions only if there are
 * any.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One entry of a CRL: serial number, revocation date and entry extensions.
 */
public class RevokedEntry extends ASN1Object implements ASN1Encodable {

    /** Dates before 2050 are written as UTCTime. */
    private static final long UTC_TIME_END = 2524608000000L;

    private final BigInteger serialNumber;

    private final Date revocationDate;

    private final List<CertificateExtension> extensions = new ArrayList<>();

    public RevokedEntry(BigInteger serialNumber, Date revocationDate, List<CertificateExtension> extensions) {
        this.serialNumber = serialNumber;
        this.revocationDate = revocationDate;
        // The caller's list is copied into the entry's own list; a null list leaves the entry
        // without extensions.
        if (extensions != null) {
            this.extensions.addAll(extensions);
        }
    }

    /**
     * Reads an entry.
     *
     * @param seq the entry
     * @param parsed extensions already read, by their encoding; new ones are added
     */
    public RevokedEntry(ASN1Sequence seq, Map<ASN1Sequence, CertificateExtension> parsed) throws ParseException {
        // A sequence of the wrong shape fails here on a cast or an index and is rethrown as a
        // ParseException with offset 0.
        try {
            serialNumber = ((ASN1Integer) seq.get(0)).getValue();
            revocationDate = ((Asn1Time) seq.get(1)).getDate();
            // The extensions are optional: a two-element sequence yields an entry without any.
            if (seq.size() > 2) {
                ASN1Sequence exts = (ASN1Sequence) seq.get(2);
                for (int i = 0; i < exts.size(); i++) {
                    ASN1Sequence ext = (ASN1Sequence) exts.get(i);
                    // A hit reuses the object parsed for an earlier entry; a miss parses the
                    // extension and stores it for the entries after this one.
                    CertificateExtension ce = parsed.get(ext);
                    if (ce == null) {
                        ce = CertificateExtension.parse(ext);
                        parsed.put(ext, ce);
                    }
                    extensions.add(ce);
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Invalid CRL entry: " + e, 0);
        }
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    /** Returns the first entry extension with the identifier, or null. */
    public CertificateExtension findExtension(ObjectIdentifier oid) {
        // The list keeps the input order, so a repeated identifier returns its earliest
        // occurrence.
        return extensions.stream().filter(e -> oid.equals(e.getOid())).findFirst().orElse(null);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(new ASN1Integer(serialNumber));
        // True selects UTCTime, which applies only to dates before the cutoff.
        seq.add(new Asn1Time(revocationDate, revocationDate.getTime() < UTC_TIME_END));
        // With no extensions the field is left out, just as the reader accepts a two-element
        // sequence.
        if (!extensions.isEmpty()) {
            ASN1Sequence exts = new ASN1Sequence(true);
            extensions.forEach(exts::add);
            seq.add(exts);
        }
        seq.encode(out);
    }
}
