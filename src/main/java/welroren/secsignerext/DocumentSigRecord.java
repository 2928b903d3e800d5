/*
 * Pairs a name with a DocumentSig and collects SignatureEntry objects in the order addEntry
 * receives them. The list starts empty for each record.
 */
package welroren.secsignerext;

import java.util.LinkedList;

import welroren.secpki.bo.DocumentSig;

public class DocumentSigRecord {
    private String name;
    private DocumentSig documentSig;
    private LinkedList<SignatureEntry> entries = new LinkedList<>();

    public DocumentSigRecord(String name, DocumentSig documentSig){
        this.name=name;
        this.documentSig=documentSig;
    }

    public String getName() {
        return name;
    }

    public DocumentSig getDocumentSig() {
        return documentSig;
    }

    public void addEntry(SignatureEntry e) {
        entries.add(e);
    }
}
