/*
 * Lets implementers expose a SecSign ID use; by default none is provided.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignIDUse;

public interface SecSignIdUseProvider {

    @Nullable
    default SecSignIDUse getSecSignIdUse() {
        return null;
    }
}
