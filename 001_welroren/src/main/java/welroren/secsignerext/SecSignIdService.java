package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdService {

    Set<Long> getUserIds(SecSignID secsignId) throws ServiceException;

    List<? extends ExternalGroup> getSigners(SecSignID secsignId, Long orgId);

    /**
     * May return null when no signer matches, so callers must check.
     */
    @Nullable ExternalGroup findSigner(Long orgId, String signerName) throws ServiceException;
}
