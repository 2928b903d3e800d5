/*
 * Checked exception for a soft rejection that carries the message, a non-null list of reasons, a
 * flag saying whether the submitter may override them, and a byte array passed in as the subject
 * DN.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CertSignSoftRejectException extends Exception {
    private static final long serialVersionUID = 20221125001L;
    private List<String> rejectReasons;
    boolean submitterOverridable;
    private byte[] data;

    public CertSignSoftRejectException(String message, @NotNull List<String> remarkList,
                                       boolean submitterOverridable, byte[] subjectDn) {
        super(message);
        Objects.requireNonNull(remarkList, "No rejectReasonList to construct a CertSignReqSoftRejectException.");
        // The list is kept by reference, so later changes the caller makes to it show up in
        // getRejectReasons and toString.
        this.rejectReasons = remarkList;
        this.submitterOverridable = submitterOverridable;
        data = subjectDn;
    }

    /**
     * @return the list of the reject reasons
     */
    public List<String> getRejectReasons() {
        return rejectReasons;
    }

    public boolean isSubmitterOverridable() {
        return submitterOverridable;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Example: message "Rejected", reasons [a, b] and overridable true give "Rejected a b The
        // submitter may override the remarks."
        String ret = getLocalizedMessage();
        if (rejectReasons != null)
            for (String remark : rejectReasons)
                ret += " " + remark;
        if (submitterOverridable)
            ret += " The submitter may override the remarks.";
        return ret;
    }
}
