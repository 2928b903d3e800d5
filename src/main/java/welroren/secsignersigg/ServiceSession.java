package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import welroren.secsignerext.ASN1Boolean;
import welroren.secsignerext.ASN1Enumerated;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Message describing a service session.
 *
 */
public class ServiceSession extends ExtendedMessage {

    /*
     * ServiceSession ::= SEQUENCE {
     * sessionID INTEGER,
     * passIconPNGData OCTET STRING,
     * otherIcon1PNGData OCTET STRING,
     * otherIcon2PNGData OCTET STRING,
     * otherIcon3PNGData OCTET STRING,
     * serviceName UTF8String,
     * serviceAddress UTF8String,
     * serverTrust ENUMERATED,
     * ...,
     * enabled [105] EXPLICIT BOOLEAN,
     * authToken [109] EXPLICIT OCTET STRING OPTIONAL,
     * clientInfo [113] EXPLICIT UTF8String OPTIONAL,
     * transactionMetaInfo [114] EXPLICIT SEQUENCE OF SEQUENCE {
     * key UTF8String,
     * value UTF8String } OPTIONAL,
     * confirmed [123] EXPLICIT BOOLEAN OPTIONAL
     * }
     */

    /** Session identifier [required] */
    private long sessionId;

    /** PNG data of the pass icon. [required] */
    private byte[] passIconPngData;

    /** PNG data of the first other icon. [required] */
    private byte[] otherIcon1PngData;

    /** PNG data of the second other icon. [required] */
    private byte[] otherIcon2PngData;

    /** PNG data of the third other icon. [required] */
    private byte[] otherIcon3PngData;

    /** Name of the service. [required] */
    private String serviceName;

    /** Address of the service. [required] */
    private String serviceAddress;

    /** Trust level of the server. [required] */
    private int serverTrust = 0;

    /** Whether the session is enabled. */
    private boolean enabled;

    /** Auth token. [optional] */
    private byte[] authToken;

    /** Client information. [optional] */
    private String clientInfo;

    /* transactionMetaInfo [optional] */

    /** A list of key/value pairs holding meta data. */
    private List<String[]> transactionMetaInfo;

    /** Confirmed flag. [optional] */
    private boolean confirmed;

    public ServiceSession(int type, SessionInfo sessionInfo) {
        super(type);
        // The type passed in is overwritten, so the header always carries 29 whatever the argument
        // was.
        setType(29);
        // Only the session ID comes from sessionInfo. Icons, name, address and trust must be set
        // before writing, because writeFields writes all eight unconditionally.
        this.sessionId = sessionInfo.getSessionId();
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        // sessionId [required]
        ASN1Object object = seq.get(i++);
        if (object instanceof ASN1Integer) {
            // longValue keeps the low 64 bits of the decoded integer.
            sessionId = ((ASN1Integer) object).getValue().longValue();

            // This try covers only the four icon fields. An IOException from any of them becomes
            // one ParseException naming the PNG data.
            try {
                // passIconPngData [required]
                object = seq.get(i++);
                if (object instanceof ASN1OctetString) {
                    passIconPngData = ((ASN1OctetString) object).getOctets();
                } else {
                    throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);
                }

                // otherIcon1PngData [required]
                object = seq.get(i++);
                if (object instanceof ASN1OctetString) {
                    otherIcon1PngData = ((ASN1OctetString) object).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);
                }

                // otherIcon2PngData [required]
                object = seq.get(i++);
                if (object instanceof ASN1OctetString) {
                    otherIcon2PngData = ((ASN1OctetString) object).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);
                }

                // otherIcon3PngData [required]
                object = seq.get(i++);
                if (object instanceof ASN1OctetString) {
                    otherIcon3PngData = ((ASN1OctetString) object).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);
                }
            } catch (IOException e) {
                throw new ParseException("Could not decode 'PNG image data': " + e.getMessage(), 0);
            }

            // serviceName [required]
            object = seq.get(i++);
            if (object instanceof Asn1Utf8String) {
                serviceName = object.toString();
            } else {
                throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
            }

            // serviceAddress [required]
            object = seq.get(i++);
            if (object instanceof Asn1Utf8String) {
                serviceAddress = object.toString();
            } else {
                throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
            }

            // serverTrust [required]
            object = seq.get(i++);
            if (object instanceof ASN1Enumerated) {
                serverTrust = ((ASN1Integer) object).getValue().intValue();
            } else {
                throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);
            }
        } else {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);

        // all required parameters
        seq.add(new ASN1Integer(BigInteger.valueOf(sessionId)));
        // The write order must match parseFields exactly, because required fields are read by
        // position, not by tag.
        seq.add(new ASN1OctetString(passIconPngData));
        seq.add(new ASN1OctetString(otherIcon1PngData));
        seq.add(new ASN1OctetString(otherIcon2PngData));
        seq.add(new ASN1OctetString(otherIcon3PngData));
        seq.add(new Asn1Utf8String(serviceName));
        seq.add(new Asn1Utf8String(serviceAddress));
        seq.add(new ASN1Enumerated(BigInteger.valueOf(serverTrust)));
    }

    @Override
    public void parseOptional(ASN1TaggedObject obj) throws ParseException {
        // Tags not listed here are passed up to ExtendedMessage. A repeated tag overwrites the
        // earlier value.
        switch (obj.getTagNo()) {
        // enabled
        case 105:
            // The cast is unchecked. A value of another type throws ClassCastException, not
            // ParseException.
            enabled = ((ASN1Boolean) obj.getObject(1)).getValue();
            break;

        // authToken
        case 109:
            ASN1OctetString authTokenOctets = (ASN1OctetString) obj.getObject(4);
            try {
                authToken = authTokenOctets.getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
            }
            break;

        // clientInfo
        case 113:
            clientInfo = ((Asn1Utf8String) obj.getObject(12)).toString();
            break;

        // transactionMetaInfo
        case 114:
            ASN1Sequence metaInfos = (ASN1Sequence) obj.getObject(16);
            // A fresh list replaces any earlier one, so only the last tag 114 in a body survives.
            transactionMetaInfo = new LinkedList<>();
            for (int i = 0; i < metaInfos.size(); i++) {
                ASN1Sequence pair = (ASN1Sequence) metaInfos.get(i);
                // Pairs that do not have exactly two elements are logged and skipped. They do not
                // fail the parse, so the list can be shorter than what was sent.
                if (pair.size() == 2) {
                    // Key and value are taken via toString without checking that they are UTF8
                    // strings.
                    transactionMetaInfo.add(new String[] { pair.get(0).toString(), pair.get(1).toString() });
                } else {
                    Logger.warn("transactionMetaInfo element " + i + " has a size of " + pair.size()
                            + " but should have a size of 2: " + pair);
                }
            }
            break;

        // confirmed
        case 123:
            confirmed = ((ASN1Boolean) obj.getObject(1)).getValue();
            break;

        // default case
        default:
            super.parseOptional(obj);
            break;
        }
    }

    @Override
    public void writeOptional(ASN1Sequence seq) {
        super.writeOptional(seq);

        // enabled
        seq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(enabled), 105, true));

        // authToken
        if (authToken != null) {
            seq.add(new ASN1TaggedObject(new ASN1OctetString(authToken), 109, true));
        }

        // clientInfo
        if (clientInfo != null) {
            seq.add(new ASN1TaggedObject(new Asn1Utf8String(clientInfo), 113, true));
        }

        // transactionMetaInfo
        if (transactionMetaInfo != null) {
            // The list is written even when empty. A set but empty list therefore still produces
            // tag 114.
            ASN1Sequence metaInfos = new ASN1Sequence(true);
            for (int i = 0; i < transactionMetaInfo.size(); i++) {
                String[] strings = transactionMetaInfo.get(i);
                // Null entries and arrays not of length two are logged and dropped. The receiver
                // sees only the well-formed pairs.
                if (strings != null) {
                    if (strings.length == 2) {
                        ASN1Sequence pair = new ASN1Sequence(true);
                        // String.valueOf turns a null key or value into the text "null" instead of
                        // failing.
                        pair.add(new Asn1Utf8String(String.valueOf(strings[0])));
                        pair.add(new Asn1Utf8String(String.valueOf(strings[1])));
                        metaInfos.add(pair);
                    } else {
                        Logger.warn("transactionMetaInfo element " + i + " has a size of " + strings.length
                                + " but should have a size of 2: " + strings);
                    }
                } else {
                    Logger.warn("transactionMetaInfo element " + i + " is null.");
                }
            }
            seq.add(new ASN1TaggedObject(metaInfos, 114, true));
        }

        // confirmed
        if (confirmed) {
            seq.add(new ASN1TaggedObject(ASN1Boolean.valueOf(confirmed), 123, true));
        }
    }

    /**
     * @param passIconPngData the passIconPngData to set
     */
    public void setPassIconPngData(byte[] passIconPngData) {
        this.passIconPngData = passIconPngData;
    }

    /**
     * @param otherIcon1PngData the otherIcon1PngData to set
     */
    public void setOtherIcon1PngData(byte[] otherIcon1PngData) {
        this.otherIcon1PngData = otherIcon1PngData;
    }

    /**
     * @param otherIcon2PngData the otherIcon2PngData to set
     */
    public void setOtherIcon2PngData(byte[] otherIcon2PngData) {
        this.otherIcon2PngData = otherIcon2PngData;
    }

    /**
     * @param otherIcon3PngData the otherIcon3PngData to set
     */
    public void setOtherIcon3PngData(byte[] otherIcon3PngData) {
        this.otherIcon3PngData = otherIcon3PngData;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @param serviceAddress the serviceAddress to set
     */
    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param authToken the authToken to set
     */
    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }

    /**
     * @param clientInfo the clientInfo to set
     */
    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * @param transactionMetaInfo the transactionMetaInfo to set
     */
    public void setTransactionMetaInfo(List<String[]> transactionMetaInfo) {
        // The list is kept by reference. Changes the caller makes afterwards appear in the next
        // writeOptional.
        this.transactionMetaInfo = transactionMetaInfo;
    }

    /**
     * @param confirmed the confirmed to set
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

}
