package welroren.secsignerext;

import java.text.ParseException;

/**
 * Class for extensions whose value is kept as a generic ASN.1 object.
 * <p>
 * The value of this extension is printed as it was decoded, without further interpretation.
 * </p>
 *
 */
public class GenericExtensionValue extends CertificateExtension {

    /**
     * Represents the ASN.1 object.
     */
    private ASN1Object value1;

    /**
     * Creates an instance of the extensions from its ASN.1 representation.
     *
     * @param oid      the oid of the extension
     * @param critical whether this extension is critical or not
     * @param value1   the ASN.1 value object
     */
    public GenericExtensionValue(final ObjectIdentifier oid, boolean critical, final ASN1Object value1) {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = value1;
        // The value may be any ASN.1 type. It is also kept as the base class value.
        this.value1 = value1;
    }

    @Override
    public ObjectIdentifier getOid() {
        // Always reports GENERIC_EXTENSION, while the oid field keeps what was passed in.
        return ObjectIdentifier.of(ObjectIdentifier.GENERIC_EXTENSION);
    }

    /**
     * Returns a pretty printed and indented representation of the ASN object inside this container.
     *
     * @param indentation  the current indentation
     * @param indentFirst whether to append an indentation before appending the first line.
     * @return the human readable representation of the value object
     */
    @Override
    public String toDisplayString(final String indentation, boolean indentFirst) throws ParseException {
        final String indentation2 = indentation + "    ";
        final StringBuilder result = new StringBuilder();

        if (indentFirst) {
            result.append(indentation);
        }
        result.append('{').append('\n');
        // The inner value is indented one level deeper and framed by braces at the caller's
        // indentation.
        result.append(this.value1.toDisplayString(indentation2, true)).append('\n');
        result.append(indentation).append('}');

        return result.toString();
    }
}
