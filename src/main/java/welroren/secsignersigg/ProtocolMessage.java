package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Enumerated;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;

/**
 * Generic protocol message.
 *
 */
public abstract class ProtocolMessage {

    /*
     * ProtocolMessage ::= SEQUENCE {
     * header ProtocolHeader,
     * body SEQUENCE
     * }
     * ProtocolHeader ::= SEQUENCE {
     * type ENUMERATED,
     * version INTEGER
     * }
     */

    /** Message type */
    private int type;

    /** Message version */
    private int version;

    /**
     * Type and version are fixed here. Only the type can change later, via setType, which several
     * subclasses use to force their own value.
     */
    protected ProtocolMessage(int type, int version) {
        this.type = type;
        this.version = version;
    }

    /**
     * Encodes the header and body of the protocol message.
     *
     * @return Encoded protocol message as ASNSequence.
     * @throws ParseException Exception if the encoding fails.
     */
    public ASN1Sequence encode() throws ParseException {
        // The header is type then version, and the body is the second element of the outer
        // sequence.
        ASN1Sequence header = new ASN1Sequence(true);
        header.add(new ASN1Enumerated(BigInteger.valueOf(getType())));
        header.add(new ASN1Integer(BigInteger.valueOf(getVersion())));

        ASN1Sequence message = new ASN1Sequence(true);
        message.add(header);
        // The body is built from the current field values on every call.
        message.add(buildBody());

        return message;
    }

    /**
     * Parses the required fields of the message.
     *
     * @param seq Decoded protocol message as an ASNSequence.
     * @return Index of the end of required fields.
     * @throws ParseException Exception if the parsing fails.
     */
    public int parseFields(ASN1Sequence seq) throws ParseException {
        // no required fields at this level
        return 0;
    }

    /**
     * Parses a single optional field of the body.
     *
     * @param obj ASNTaggedObject representing the optional field.
     * @throws ParseException Exception if the parsing fails.
     */
    public void parseOptional(ASN1TaggedObject obj) throws ParseException {
        // unknown tags from 10000 upwards are critical
        if (obj.getTagNo() >= 10000) {
            // Unknown tags below 10000 are silently ignored, while 10000 and above abort the
            // parse. For example, tag 9999 is skipped and tag 10000 is rejected.
            throw new ParseException("Unknown critical parameter with tag: " + obj.getTagNo() + ".", 0);
        }
    }

    /**
     * Parses the optional fields of the body.
     *
     * @param seq Decoded protocol message as an ASNSequence.
     * @param start Index where the optional fields begin.
     * @throws ParseException Exception if the parsing fails.
     */
    public void parseOptionals(ASN1Sequence seq, int start) throws ParseException {
        ASN1Object object;
        // Once the required fields are consumed, every remaining element must be tagged. One
        // untagged element fails the whole message.
        for (int i = start; i < seq.size(); i++) {
            object = seq.get(i);
            if (object instanceof ASN1TaggedObject) {
                parseOptional((ASN1TaggedObject) object);
            } else {
                // every field after the required fields must be an Asn1TaggedObject
                throw new ParseException("Optional parameter is not an ASNTaggedObject", 0);
            }
        }
    }

    /**
     * Writes the required fields into the given sequence.
     *
     * @param seq Sequence to write to.
     * @throws ParseException Exception if the encoding fails.
     */
    public void writeFields(ASN1Sequence seq) throws ParseException {
        // no required fields at this level
    }

    /**
     * Writes the optional fields into the given sequence.
     *
     * @param seq Sequence to write to.
     */
    public void writeOptional(ASN1Sequence seq) {
        // no optional fields at this level
    }

    /**
     * Parses the required and then the optional fields.
     *
     * @param seq Decoded message body.
     * @throws ParseException Exception if the parsing fails.
     */
    public void parseAll(ASN1Sequence seq) throws ParseException {
        // parseFields returns the index just past the required fields. For example, with four
        // required fields and a body of six, elements 4 and 5 go to parseOptionals.
        int next = parseFields(seq);
        // With no elements left, the optional parsing is skipped entirely.
        if (next < seq.size()) {
            parseOptionals(seq, next);
        }
    }

    /**
     * Builds the message body from the required and optional fields.
     *
     * @return Encoded body.
     * @throws ParseException Exception if the encoding fails.
     */
    public ASN1Sequence buildBody() throws ParseException {
        ASN1Sequence body = new ASN1Sequence(true);
        // Required fields are written before optionals, which is the layout parseAll expects.
        writeFields(body);
        writeOptional(body);
        return body;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        // This only changes the header value. It does not alter which fields are read or written.
        this.type = type;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

}
