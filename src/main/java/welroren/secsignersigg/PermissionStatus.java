/*
 * Carries a single granted-or-denied flag. parseFields reads it as a boolean after the parent's
 * required fields, and writeFields appends it at that same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Boolean;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * Message informing about the permission status.
 *
 */
public class PermissionStatus extends ExtendedMessage {

    /*
     * Permissionstatus ::= SEQUENCE {
     * permissionGranted BOOLEAN,
     * ...
     * }
     */

    /** Permission status [required] */
    private boolean permissionGranted;

    public PermissionStatus(int type, boolean permissionGranted) {
        super(type);
        // Whatever type is passed in, it is replaced by 55 right after the parent constructor
        // runs.
        setType(55);
        this.permissionGranted = permissionGranted;
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        try {
            // permissionGranted [required]
            ASN1Object object = seq.get(i++);
            if (object instanceof ASN1Boolean) {
                permissionGranted = ((ASN1Boolean) object).getValue();
            } else {
                throw new ParseException("Parameter 'permissionGranted' is not of type ASNBoolean", 0);
            }
        } catch (Exception e) {
            // The catch wraps both the type error above and any failure of get, such as a missing
            // element, into one ParseException at offset 0.
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(ASN1Boolean.valueOf(permissionGranted));
    }

}
