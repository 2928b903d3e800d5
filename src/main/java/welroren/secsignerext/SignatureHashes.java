package welroren.secsignerext;

import java.util.ArrayList;

/**
 * Hash and signature pairs to be verified together, in order.
 */
public class SignatureHashes extends ArrayList<SignatureHash> {

    private static final long serialVersionUID = 20260301001L;
}
