/*
 * Returns one shared WorkflowCollectionManager from a cache obtained for this interface and the
 * injected ServerConfig.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignerConfigSupplierImpl implements SignerConfigSupplier {

   @Injected @NotNull private ServerConfig userContext;

   @Override @NotNull public WorkflowCollectionManager getSignerConfig() {
      // Only key 0 is ever used, so the first call builds the manager with its no-argument
      // constructor and later calls get that same object.
      return CacheManager.getInstance()
                         .getCache(SignerConfigSupplier.class, this.userContext, Long.class, WorkflowCollectionManager.class)
                         .getOrCompute(0L, WorkflowCollectionManager::new);
   }
}
