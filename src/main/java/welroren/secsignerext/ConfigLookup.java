package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Makes config values available.
 */
public interface ConfigLookup {

    /**
     * Retrieves a config value.
     *
     * @param key the key that identifies the desired config key
     * @return the value
     */
    String lookup(@NotNull String key) throws ConfigException;

    /**
     * Sets the config path.
     * @param configDirFile the configured path, which may or not exist.
     */
    void setPath(String configDirFile);

}
