package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * What a signature field shows of a CMS signer: the signer's name and the signing time.
 */
public class SignatureFieldInfo {

    @Nullable
    private final String signerName;
    @Nullable
    private final Date signingTime;

    public SignatureFieldInfo(@Nullable String signerName, @Nullable Date signingTime) {
        this.signerName = signerName;
        this.signingTime = signingTime;
    }

    @Nullable
    public String getSignerName() {
        return signerName;
    }

    @Nullable
    public Date getSigningTime() {
        return signingTime;
    }
}
