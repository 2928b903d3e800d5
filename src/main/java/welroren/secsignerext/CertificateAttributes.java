package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Certificate extension holding a sequence of general names. Parsing keeps every entry and also
 * picks out single name values; the second constructor encodes DNS names, IP addresses, email and
 * UPN into a new sequence.
 */
public class CertificateAttributes extends CertificateExtension
{
    /**
     * The last <b>surname</b> found in the attribute list. If no general name contains a surname,
     * this is not set.
     */
    private String firstText;

    /**
     * The last <b>givenName</b> found in the attribute list. If no general name contains a givenName,
     * this is not set.
     */
    private String secondText;

    /**
     * Last title found while parsing; the second constructor never sets it.
     */
    private String thirdText;

    /**
     * Last email found while parsing, or the email given to the second constructor.
     */
    private String fourthText;

    /**
     * Last UPN found while parsing, or the UPN given to the second constructor.
     */
    private String fifthText;

    /**
     * All DNS names in sequence order. After parsing this is empty, not null, when there are none;
     * the second constructor stores its argument, so it can be null.
     */
    private String[] textValues;

    /**
     * All IP address octet arrays in sequence order, with the same empty and null behaviour as
     * textValues.
     */
    private byte[][] binaryValues;

    /**
     * All entries found in this attribute.
     */
    private List<GeneralName> entries = new ArrayList<GeneralName>();

    /**
     * The value must be a SEQUENCE of tagged general names; any other type throws
     * ClassCastException rather than ParseException.
     */
    public CertificateAttributes(ObjectIdentifier oid, boolean critical, ASN1Object value)
        throws ParseException
    {
        this.oid      = oid;
        this.critical = critical;
        this.value    = value;

        LinkedList<String> textList = new LinkedList<String>();
        LinkedList<byte[]> binaryList = new LinkedList<byte[]>();
        ASN1Sequence sequence = (ASN1Sequence) value;

        for (int i = 0; i < sequence.size(); i++) {
            GeneralName entry = new GeneralName((ASN1TaggedObject) sequence.get(i));
            entries.add(entry);
            
            // got the entry, now for the setting of the first/second/etc. items
            String surname = entry.getSurname();
            // Later entries overwrite earlier ones, so each single-valued field keeps the last
            // occurrence. For example, surnames "A" then "B" leave "B".
            if (null != surname) {
                firstText = surname;
            }

            String givenName = entry.getGivenName();
            if (null != givenName) {
                secondText = givenName;
            }

            String title = entry.getTitle();
            if (null != title) {
                thirdText = title;
            }

            String email = entry.getEmail();
            if (null != email) {
                fourthText = email;
            }

            String upn = entry.getMsPrincipalName();
            if (null != upn) {
                fifthText = upn;
            }

            // DNS names and IP addresses are collected instead of overwritten, so none is lost.
            String dns = entry.getDnsName();
            if (null != dns) {
                textList.add(dns);
            }

            byte[] ip = entry.getIpAddressBytes();
            if (null != ip) {
                binaryList.add(ip);
            }

        }
        
        textValues   = textList.toArray(new String[0]);
        binaryValues = binaryList.toArray(new byte[0][]);
    }

    /**
     * Construct a new CertificateAttributes from the given names.
     * 
     * @param dns is the array of DNS names
     * @param ip is the array of IP address octet streams
     * @param email is the email address
     * @param upn is the UPN
     */
    public CertificateAttributes(String[] dns, byte[][] ip, String email, String upn)
    {
        this.oid      = ObjectIdentifier.of(ObjectIdentifier.CERTIFICATE_ATTRIBUTES);
        this.critical = false;

        // The arrays are stored by reference, so the caller's later changes show through the
        // getters. The entries list stays empty here, so toDisplayString prints only braces.
        this.textValues  = dns;
        this.binaryValues = ip;
        this.fourthText  = email;
        this.fifthText   = upn;
        ASN1Sequence attributes = new ASN1Sequence(true);
        this.value = attributes;

        // Each DNS name becomes an IA5String (universal tag 0x16) under context tag 2, the dNSName
        // choice. The bytes are UTF-8, and non-ASCII characters are not rejected.
        if (null != dns) {
            for (String s: dns) {
                // create the IA5 string entry
                Asn1Ia5Text ia5 = new Asn1Ia5Text(
                        s.getBytes(StandardCharsets.UTF_8), (byte) 0x16);
                // create the GeneralName to be added to the attribute sequence
                ASN1TaggedObject generalName = new ASN1TaggedObject(ia5, 2, true);
                attributes.add(generalName);
            }
        }
        
        if (null != ip) {
            // Each IP address becomes an octet string under context tag 7, the iPAddress choice.
            // Its length is not checked.
            for (byte[] arr: ip) {
                // create the octet string entry
                ASN1OctetString octets = new ASN1OctetString(arr);
                // create the GeneralName to be added to the attribute sequence
                ASN1TaggedObject generalName = new ASN1TaggedObject(octets, 7, true);
                attributes.add(generalName);
            }
        }

        // The email becomes an IA5String under context tag 1, the rfc822Name choice. It is
        // appended after all DNS names and IP addresses.
        if (null != email) {
            // create the IA5 string entry
            Asn1Ia5Text ia5 = new Asn1Ia5Text(
                    email.getBytes(StandardCharsets.UTF_8), (byte) 0x16);
            // create the GeneralName to be added to the attribute sequence
            ASN1TaggedObject generalName = new ASN1TaggedObject(ia5, 1, true);
            attributes.add(generalName);
        }
        
        
        // The UPN is encoded as an otherName: context tag 0 around a sequence of the type OID and
        // the text under tag 0.
        if (null != upn) {
            ASN1Sequence upnSeq = new ASN1Sequence(true);
            upnSeq.add(ObjectIdentifier.of(ObjectIdentifier.MS_PRINCIPAL_NAME));
            upnSeq.add(new ASN1TaggedObject(new Asn1Ia5Text(upn), 0, false));
            attributes.add(new ASN1TaggedObject(upnSeq, 0, true));
        }

        
    }

    /**
     * Get the last surname found in the general name sequence.
     * 
     * @return the surname; or <b>null</b>
     */
    public String getFirstText() {
        return firstText;
    }

    /**
     * Get the last given name found in the general name sequence.
     * 
     * @return the givenName; or <b>null</b>
     */
    public String getSecondText() {
        return secondText;
    }


    /**
     * Get the last email string found in the general name sequence.
     * 
     * @return the email; or <b>null</b>
     */
    public String getFourthText() {
        return fourthText;
    }

    /**
     * Get the last Microsoft UPN string found in the general name sequence.
     * 
     * @return the UPN; or <b>null</b>
     */
    public String getFifthText() {
        return fifthText;
    }

    /**
     * Get all string values set in the general name sequence.
     * 
     * @return the array
     */
    public String[] getTextValues() {
        return textValues;
    }
    
    /**
     * Get all octet stream values in the general name sequence.
     * 
     * @return the array of octet streams
     */
    public byte[][] getBinaryValues() {
        return binaryValues;
    }

    /**
     * Get all general name entries found in this attribute.
     * 
     * @return the entries
     */
    public List<GeneralName> getEntries() {
        return entries;
    }

    /**
     * Prints one entry per line, four spaces deeper than the braces.
     */
    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException {
        StringBuilder buffer = new StringBuilder();
        String level1Indent = indent + "    ";

        if (doIndentFirst) { buffer.append(indent); }
        buffer.append("{\n");
        
        for (GeneralName entry: entries) {
            buffer.append(entry.toDisplayString(level1Indent, true) + '\n');
        }
        
        buffer.append(indent + '}');
        return buffer.toString();
    }

}
