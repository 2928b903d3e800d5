/*
 * Declares lookups that return signer data as string-keyed maps: procurement patterns for a user's
 * groups, an identity profile with its signature image, and all signature images for an id.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface SignerDataSource {

   @NotNull Map<String, Object> getProcurePatterns(Long orgId) throws ServiceException, WorkflowException, SQLException;
   @NotNull Map<String, Object> getProfileAndSignatures(@NotNull Long orgId) throws ServiceException, WorkflowException, SQLException;
   @NotNull Map<String, Object> getSignatureImages(@NotNull Long orgId) throws ServiceException, SQLException;

}
