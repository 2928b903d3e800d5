package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the configuration changes of an organization to the servers. This server is the only one,
 * so each change is applied here.
 */
public class ConfigUpdateBroadcaster {

    public void broadcast(@NotNull Long orgId, @NotNull List<ConfigUpdateAction> actions) {
        for (ConfigUpdateAction action : actions) {
            Logger.debug("Applying configuration update of org " + orgId);
            action.apply(orgId);
        }
    }
}
