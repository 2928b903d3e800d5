/*
 * Supplies the WorkflowCollectionManager that holds signer configuration.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

public interface SignerConfigSupplier {

   @NotNull WorkflowCollectionManager getSignerConfig();
}
