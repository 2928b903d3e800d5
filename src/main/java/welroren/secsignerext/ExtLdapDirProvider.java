package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Provides access to an {@link ExtLdapDir}.
 */
public interface ExtLdapDirProvider {

    /**
     * Get the {@link ExtLdapDir}.
     * The default implementation returns null.
     * @return The {@link ExtLdapDir} or null.
     */
    @Nullable
    default ExtLdapDir getExtLdapDir() {
        // Implementations without an LDAP directory can keep this default. Callers must handle
        // null.
        return null;
    }
}
