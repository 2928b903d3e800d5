/*
 * Data access for UcPayLog records that insists on a request context when it is built.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.UcPayLog;

public class UcPayLogBL extends AbstractDao<UcPayLog> {

    public UcPayLogBL( @NotNull RequestContext secService, @Nullable DbSessionConfig dbSessionConfig ) {
        // A null request context fails here with "secService is null"; the session config may be
        // null.
        super( Objects.requireNonNull( secService, "secService is null" ), dbSessionConfig );
    }

    @NotNull
    @Override
    protected UcPayLog newEntity() {
        return new UcPayLog();
    }
}
