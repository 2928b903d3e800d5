package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Message carrying product, app and device settings.
 *
 */
public class ServiceSettings extends ExtendedMessage {

    /*
     * ServiceSettings ::= SEQUENCE {
     * productName UTF8String,
     * vendorName UTF8String,
     * appID UTF8String,
     * appVersion UTF8String,
     * platform UTF8String,
     * osVersion UTF8String,
     * deviceModel UTF8String,
     * locale UTF8String,
     * timeZone UTF8String,
     * carrier UTF8String,
     * countryCode UTF8String,
     * region UTF8String,
     * ...,
     * settingsBlob [112] EXPLICIT OCTET STRING OPTIONAL
     * }
     */

    /** Software Name. */
    private String productName;

    /** Vendor Name. */
    private String vendorName;

    /** ID of the app. */
    private String appId;

    /** Version of the app. */
    private String appVersion;

    /** Platform. */
    private String platform;

    /** Version of the OS. */
    private String osVersion;

    /** Model of the device. */
    private String deviceModel;

    /** Locale. */
    private String locale;

    /** Time zone. */
    private String timeZone;

    /** Carrier. */
    private String carrier;

    /** Country code. */
    private String countryCode;

    /** Region code. */
    private String region;

    /** Settings Blob */
    private byte[] settingsBlob;

    public ServiceSettings(int type) {
        super(type);
        // The type argument is overwritten, so the header always carries 59.
        setType(59);
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;
        // There are twelve UTF8 strings in a fixed order. For example, if the parent returns 2,
        // product name is read at 2 and region at 13, and 14 is returned.
        ASN1Object object = seq.get(i++);

        // Product Name
        if (object instanceof Asn1Utf8String) {
            productName = object.toString();
        } else {
            // The error messages here do not name the field. The position in the sequence is the
            // only way to tell which one failed.
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // Vendor Name
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            vendorName = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // appId
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            appId = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // appVersion
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            appVersion = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // Platform
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            platform = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // osVersion
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            osVersion = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // deviceModel
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            deviceModel = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // locale
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            locale = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // timeZone
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            timeZone = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // carrier
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            carrier = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // countryCode
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            countryCode = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        // region
        object = seq.get(i++);
        if (object instanceof Asn1Utf8String) {
            region = object.toString();
        } else {
            throw new ParseException("Parameter is not of type ASNUTF8String", 0);
        }

        return i;
    }

    @Override
    public void parseOptional(ASN1TaggedObject obj) throws ParseException {
        switch (obj.getTagNo()) {
        // Settings Blob
        case 112:
            try {
                // Any failure here, including a wrong value type, is logged and swallowed.
                // settingsBlob keeps its earlier value and the rest of the message still parses.
                settingsBlob = ((ASN1OctetString) obj.getObject(4)).getOctets();
            } catch (Exception e) {
                Logger.error(e);
            }
            break;

        // optional parameter
        default:
            super.parseOptional(obj);
            break;
        }
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        // The order below must mirror parseFields, since the receiver reads by position.
        super.writeFields(seq);

        // Product name
        seq.add(new Asn1Utf8String(productName == null ? "" : productName));

        // Vendor name
        seq.add(new Asn1Utf8String(vendorName == null ? "" : vendorName));

        // AppId
        seq.add(new Asn1Utf8String(appId == null ? "" : appId));

        // App Version
        seq.add(new Asn1Utf8String(appVersion == null ? "" : appVersion));

        // Platform
        seq.add(new Asn1Utf8String(platform == null ? "" : platform));

        // OS Version
        seq.add(new Asn1Utf8String(osVersion == null ? "" : osVersion));

        // Device Model
        seq.add(new Asn1Utf8String(deviceModel == null ? "" : deviceModel));

        // locale
        seq.add(new Asn1Utf8String(locale == null ? "" : locale));

        // TimeZone
        seq.add(new Asn1Utf8String(timeZone == null ? "" : timeZone));

        // Carrier
        seq.add(new Asn1Utf8String(carrier == null ? "" : carrier));

        // CountryCode
        seq.add(new Asn1Utf8String(countryCode == null ? "" : countryCode));

        // Region
        seq.add(new Asn1Utf8String(region == null ? "" : region));
    }

    @Override
    public void writeOptional(ASN1Sequence seq) {
        super.writeOptional(seq);

        // Settings Blob
        if (settingsBlob != null) {
            // The blob is written only when non-null. Tag 112 is otherwise absent.
            seq.add(new ASN1TaggedObject(new ASN1OctetString(settingsBlob), 112, true));
        }
    }

    /**
     * @param productName the productName to set
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * @param vendorName the vendorName to set
     */
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @param platform the platform to set
     */
    @Override
    public void setPlatform(String platform) {
        // This overrides the superclass setter. A call through a superclass reference sets only
        // this class's field, which is the one writeFields sends.
        this.platform = platform;
    }

    /**
     * @param osVersion the osVersion to set
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @param deviceModel the deviceModel to set
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * @param carrier the carrier to set
     */
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @param region the region to set
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * @param settingsBlob the settingsBlob to set
     */
    public void setSettingsBlob(byte[] settingsBlob) {
        this.settingsBlob = settingsBlob;
    }

}
