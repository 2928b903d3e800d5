package welroren.secsignerext;

import java.util.Properties;

/**
 * Extension of Properties that uses the given properties as defaults.
 */
public class ConfigProperties extends Properties {

    public ConfigProperties(Properties parent) {
        // The given object stays the defaults by reference. The removals below therefore change
        // the caller's properties and hide these keys from lookups here.
        super(parent);
        // Removes the config and log directory entries from the given properties.
        parent.remove("welroren.configdir");
        parent.remove("log.dir");
    }
}
