package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The <b>AttributeTable</b> is a certificate extension holding a table of attributes,
 * keyed by their type OID.
 */
public class AttributeTable extends CertificateExtension
{
    /**
     * All attributes found in this attribute table.
     */
    private Hashtable<ObjectIdentifier, ASN1Sequence> attributes;

    /**
     * The date attribute, if present.
     */
    private Date date;

    /**
     * The first label attribute, if present.
     */
    private String firstLabel;

    /**
     * The second label attribute, if present.
     */
    private String secondLabel;
    
    /**
     * The third label attribute, if present.
     */
    private String thirdLabel;
    
    /**
     * Construct the AttributeTable by parsing the contents of the extension.
     * 
     * @param oid is the OID of the extension
     * @param critical flags criticality
     * @param value is the extension value
     */
    public AttributeTable(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        // Parses a SEQUENCE of (type OID, value SEQUENCE) pairs. A repeated type replaces the
        // earlier one, both in the table and in the matching field.
        this.oid      = oid;
        this.critical = critical;
        this.value    = value;
        // A Hashtable keeps no insertion order, so toDisplayString may list attributes in a
        // different order from the encoding.
        this.attributes = new Hashtable<>();

        ASN1Sequence sequence = (ASN1Sequence) value;

        for (int i = 0; i < sequence.size(); i++) {
            ASN1Sequence entry = (ASN1Sequence) sequence.get(i);
            ObjectIdentifier entryType = (ObjectIdentifier) entry.get(0);
            // Only the first value of each set feeds the date and label fields; any further values
            // are kept only in the table.
            ASN1Sequence entryValue = (ASN1Sequence) entry.get(1);
            attributes.put(entryType, entryValue);
            
            // got the entry, now for the setting of the date and label items
            ASN1Object value1 = entryValue.get(0);
            
            // Types other than the date and the three labels are kept only in the table.
            if (entryType.matches(ObjectIdentifier.DATE_ATTRIBUTE)) {
                // The date attribute must hold an Asn1Time, otherwise a ClassCastException
                // escapes.
                this.date = ((Asn1Time) value1).getDate();
            } else if (entryType.matches(ObjectIdentifier.FIRST_LABEL_ATTRIBUTE)) {
                this.firstLabel = value1.toString();
            } else if (entryType.matches(ObjectIdentifier.SECOND_LABEL_ATTRIBUTE)) {
                this.secondLabel = value1.toString();

            } else if (entryType.matches(ObjectIdentifier.THIRD_LABEL_ATTRIBUTE)) {
                this.thirdLabel = value1.toString();
            }

        }
    }
    
    /**
     * Get the date
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return the firstLabel
     */
    public String getFirstLabel() {
        return firstLabel;
    }

    /**
     * @return the secondLabel
     */
    public String getSecondLabel() {
        return secondLabel;
    }

    /**
     * @return the thirdLabel
     */
    public String getThirdLabel() {
        return thirdLabel;
    }

    /**
     * Prints one line per attribute, with all values of a set appended without a separator. The
     * closing brace ends with a newline.
     */
    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException
    {
        String level1Indent = indent + "    ";
        StringBuilder buffer = new StringBuilder();

        if (doIndentFirst) {
            buffer.append(indent);
        }

        buffer.append("{\n");

        Set<Entry<ObjectIdentifier, ASN1Sequence>> entrySet = attributes.entrySet();
        Iterator<Entry<ObjectIdentifier, ASN1Sequence>> iterator = entrySet.iterator();

        while (iterator.hasNext())
        {
            Entry<ObjectIdentifier, ASN1Sequence> entry = iterator.next();
            ObjectIdentifier typeId = entry.getKey();
            buffer.append(typeId.toDisplayString(level1Indent, true));
            buffer.append(" = ");

            ASN1Sequence values = entry.getValue();

            for (int i = 0; i < values.size(); i++)
            {
                ASN1Object item = values.get(i);
                String itemString;
                
                // Date values go through toDisplayDateString; all other values use their own
                // display.
                if (typeId.matches(ObjectIdentifier.DATE_ATTRIBUTE)) {
                    // the date attribute holds an Asn1Time value
                    itemString = ((Asn1Time) item).toDisplayString(level1Indent, false);
                    
                } else {
                    itemString = item.toDisplayString(level1Indent, false);
                }
                
                buffer.append(itemString);
            }

            buffer.append('\n');
        }

        buffer.append(indent);
        buffer.append("}\n");

        return buffer.toString();
    }

}
