/*
 * Computes a Sha256Digest over a document's bytes for the workflow history. It reads them from the
 * file at the storage path when one is set, otherwise from the in-memory content bytes. A read
 * failure is logged and rethrown as an unchecked exception.
 */
package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implementation of a document hasher that hashes the contents of the document's storage file,
 * or the document's content bytes if it has no storage file.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.STATELESS)
public class FileDocumentHasher implements DocumentHasher {

    @Override
    public Sha256Digest createHash(SignableDocument doc) {
        Sha256Digest digest = new Sha256Digest();
        String storagePath = doc.getStoragePath();
        // A storage path takes precedence over content bytes; when both are null, the digest is
        // returned with nothing fed into it.
        if (null != storagePath) {
            Logger.info("Reading the document from the storage file " + storagePath + " to compute its hash for the workflow history.");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(storagePath);
                StreamUtil.feedDigests(fis, null, new Digest[]{digest});
            } catch (IOException e) {
                Logger.error(e);
                Logger.error("Could not read the workflow document with ID " + doc + " from " + storagePath + " to compute its hash: " + e.getMessage());
                // An unreadable file aborts with the IOException as cause rather than returning a
                // partial hash.
                throw new IllegalStateException("Could not compute the hash of the workflow document from " + storagePath, e);
            } finally {
                // fis is still null if the constructor threw, so close is skipped; a close failure
                // is only logged, and the digest is still returned.
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.error(e);
                        Logger.error("Could not close the FileInputStream after computing the hash over the workflow document with ID " + doc.getId()
                                + " from " + storagePath + ": " + e.getMessage());
                    }
                }
            }
        } else if (doc.getContentBytes() != null) {
            digest.update(doc.getContentBytes());
        }
        return digest;
    }
}
