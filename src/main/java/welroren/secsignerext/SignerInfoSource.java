package welroren.secsignerext;

import java.util.Date;

/**
 * The signer infos of a signature container (CMS SignedData or similar), by index.
 */
public interface SignerInfoSource {

    /** Returns the certificate of the signer with the index. */
    Certificate2 getCertificate(int index);

    /** Returns the signing time claimed by the signer with the index, or null. */
    Date getSigningTime(int index);

    /** Returns the signature value of the signer with the index. */
    byte[] getSignatureBytes(int index);

    /** Returns the kind of the signature container. */
    Integer getSignatureType();
}
