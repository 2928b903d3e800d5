/*
 * Data access for TenantVisibility records, plus static helpers that turn a visibility code into
 * text. The codes 1, 2 and 3 appear both as constants and as switch cases. describeLocalized
 * translates the known codes through the org's theme and otherwise falls back to describe's
 * English text.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.TenantVisibility;

/**
 * Business Logic Process for this Object Type.
 */
public class TenantVisibilityBL extends AbstractDao<TenantVisibility> {

    /**
     * These three values match the cases handled in describe and describeLocalized.
     */
    @NotNull
    public static final Long VISIBLE_ON_PARENT_AND_TENANTS = 1L;
    @NotNull
    public static final Long VISIBLE_ONLY_ON_PARENT = 2L;
    @NotNull
    public static final Long VISIBLE_ONLY_ON_TENANTS = 3L;

    public TenantVisibilityBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @Override
    protected TenantVisibility newEntity() {
        return new TenantVisibility();
    }

    @NotNull
    public static String describe( @NotNull Number typeId ) {

        Objects.requireNonNull( typeId, "Can't get visiblity type string because it's null" );

        // intValue narrows the Number, so a Double of 2.7 selects case 2 and a Long outside int
        // range wraps before it is matched.
        switch ( typeId.intValue() ) {
            case 1:
                return "Visible on Parent and Tenants";

            case 2:
                return "Visible only on Parent";

            case 3:
                return "Visible only on Tenants";
        }

        return "Unknown";
    }

    public static String describeLocalized( @NotNull Number typeId, String language, @NotNull Long orgId ) {

        Objects.requireNonNull( typeId, "Can't get visiblity type localized string because it's null" );
        Objects.requireNonNull( orgId, "Can't get visiblity type localized string because orgId is  null" );
        // A theme object is built for the org on every call, even when the code is unknown and no
        // translation is used.
        OrgTheme lz = new OrgTheme( orgId );

        switch ( typeId.intValue() ) {
            case 1:
                return lz.translate( "71000633", language );

            case 2:
                return lz.translate( "71000634", language );

            case 3:
                return lz.translate( "71000635", language );
        }

        // Codes other than 1 to 3 reach describe, which returns "Unknown".
        return describe( typeId );
    }
}
