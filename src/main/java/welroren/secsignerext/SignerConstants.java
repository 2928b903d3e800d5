package welroren.secsignerext;

import welroren.secsignersigg.SecSignerConstants;

/**
 *  Constants for the signer.
 * 
 */
public interface SignerConstants extends SecSignerConstants {
}
