/*
 * Serializable carrier of a document's signatures and a date, read through getters; the
 * package-private constructor restricts creation to this package.
 */
package welroren.secsignerext;

import java.io.Serializable;
import java.util.Date;

import welroren.secpki.bo.DocumentSig;

public class SignedDocumentInfo implements Serializable {
    private static final long serialVersionUID = 100001L;

    private DocumentSig[] signatures;
    private Date date;

    SignedDocumentInfo() {
    }

    /**
     * Returns the stored array reference itself, not a copy.
     */
    public DocumentSig[] getSignatures() {
	return this.signatures;
    }

    public Date getDate() {
	return this.date;
    }
}
