/*
 * Mutable set of switches that chooses which parts of a portfolio go into a ZIP export and whether
 * unsafe characters in file names are replaced; every switch starts false.
 */
package welroren.secsignerext;

public class ZipOptions {
    private boolean addDocumentsToZip;
    private boolean addSignaturesToZip;
    private boolean addVerificationReport;
    private boolean addWorkflowProtocol;
    private boolean addInvalidatedDocuments;
    private boolean replaceUnsafeFilenameChars;

    public boolean getAddDocumentsToZip() {
        return addDocumentsToZip;
    }

    public void setAddDocumentsToZip(boolean addDocumentsToZip) {
        this.addDocumentsToZip = addDocumentsToZip;
    }

    public boolean getAddSignaturesToZip() {
        return addSignaturesToZip;
    }

    public void setAddSignaturesToZip(boolean addSignaturesToZip) {
        this.addSignaturesToZip = addSignaturesToZip;
    }

    public boolean getAddVerificationReport() {
        return addVerificationReport;
    }

    public void setAddVerificationReport(boolean addVerificationReport) {
        this.addVerificationReport = addVerificationReport;
    }

    public boolean getAddWorkflowProtocol() {
        return addWorkflowProtocol;
    }

    public void setAddWorkflowProtocol(boolean addWorkflowProtocol) {
        this.addWorkflowProtocol = addWorkflowProtocol;
    }

    public boolean getAddInvalidatedDocuments() {
        return addInvalidatedDocuments;
    }

    public void setAddInvalidatedDocuments(boolean addInvalidatedDocuments) {
        this.addInvalidatedDocuments = addInvalidatedDocuments;
    }

    public boolean getReplaceUnsafeFilenameChars() {
        return replaceUnsafeFilenameChars;
    }

    public void setReplaceUnsafeFilenameChars(boolean replaceUnsafeFilenameChars) {
        this.replaceUnsafeFilenameChars = replaceUnsafeFilenameChars;
    }

    /**
     * True when at least one content switch is on. replaceUnsafeFilenameChars does not count, so a
     * new instance, or one with only that switch on, gives false.
     */
    public boolean hasAnyItemToZip() {
        return this.addVerificationReport || this.addWorkflowProtocol || this.addDocumentsToZip || this.addSignaturesToZip || this.addInvalidatedDocuments;
    }

    @Override
    public String toString() {
        // Lists all six switches in declaration order inside parentheses, for example
        // (addDocumentsToZip=true, addSignaturesToZip=false, ...).
        return "(" +
                "addDocumentsToZip=" + addDocumentsToZip +
                ", addSignaturesToZip=" + addSignaturesToZip +
                ", addVerificationReport=" + addVerificationReport +
                ", addWorkflowProtocol=" + addWorkflowProtocol +
                ", addInvalidatedDocuments=" + addInvalidatedDocuments +
                ", replaceUnsafeFilenameChars=" + replaceUnsafeFilenameChars +
                ')';
    }
}
