/*
 * Transaction history data access with three operations on top of the inherited DAO: fetch a
 * user's newest entry, purge an org's entries older than a retention period read from its user
 * config, and delete every entry that references a user. The purge writes an audit log entry only
 * after it has removed rows.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserConfig;

/**
 * Business Logic Process for this Object Type.
 */
public class TransRelHstryBL extends AbstractDao<TransRelHstry> {

    public TransRelHstryBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @Override
    protected TransRelHstry newEntity() {
        return new TransRelHstry();
    }

    /**
     * Returns the newest entry for the user or null when there is none; a null id throws
     * NullPointerException.
     */
    public TransRelHstry findLatestByUser( @NotNull Long secIdId, @NotNull Connection con ) throws SQLException {
        Objects.requireNonNull( secIdId, "The userIdId is null -> can't get TransRelHstry item" );
        TransRelHstry trh = new TransRelHstry();
        trh.setUserIdId( secIdId );
        // Sorting newest first and limiting the result to one row makes the only returned element
        // the latest by creation date.
        trh.setOrderBy( "dateCreated DESC" );
        trh.setMaxRows( 1L );
        List<TransRelHstry> body = findByExample( trh, con );
        if ( !body.isEmpty() ) {
            return body.get( 0 );
        } else {
            return null;
        }
    }

    /**
     * Delete the transaction history older than the configured setting in the user config
     *
     * @param orgSchedule     the org schedule. Will be used to determine the org
     * @param primaryDatabase a database connection. Must not be null.
     */
    public void deleteOldTransactionHistory( OrgSchedule orgSchedule, Connection primaryDatabase ) throws ServiceException, SQLException, ValidationException, WorkflowException {

        // orgSchedule must be non-null; only its org id is used.
        final Long orgId = orgSchedule.getOrgId();
        final UserConfig config = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig( orgId );

        if ( config == null ) {
            Logger.debug( "Did not find a user config for org with ID '" + orgId + "'. Cannot delete old transaction history." );
            return;
        }

        final Long transactionHistoryDeleteAfterPeriodInDays = config.getDltTransHistOlder();
        // A null, zero or negative period turns the purge off and nothing is deleted.
        if ( transactionHistoryDeleteAfterPeriodInDays == null || transactionHistoryDeleteAfterPeriodInDays <= 0 ) {
            Logger.info( "Did not delete any transaction history because no time period is configured in the user config" );
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat( "dd MMM yyyy HH:mm:ss z" );
        // The period is narrowed to int and negated before addDays, so a period of 30 passes -30.
        Date deleteBeforeDate = DateUtils.addDays( -1 * transactionHistoryDeleteAfterPeriodInDays.intValue() );
        Logger.info( "Deleting transaction history of org '" + orgId + "' which is older than " + dateFormat.format( deleteBeforeDate ) + "." );

        TransRelHstry filter = new TransRelHstry();
        filter.setOrgId( orgId );
        // The comparison is less-or-equal, so rows created exactly at the cutoff are deleted too.
        filter.addCondition( "DateCreated", Entity.LESS_EQUAL, deleteBeforeDate );
        long deletedItems = delete( filter, primaryDatabase );

        Logger.info( "Deleted " + deletedItems + " transaction history entries of org '" + orgId + "' because they were older than " + dateFormat.format( deleteBeforeDate ) + "." );

        // The audit entry is written only when at least one row was removed.
        if ( deletedItems > 0 ) {
            new ScheduleTaskRunner( requestContext, dbSessionConfig ).writeAuditLog( 2, deletedItems, "Schedule TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers", orgId, primaryDatabase );
        }
    }



    public long deleteTransactionHistoryForUser(@NotNull Long userId, @NotNull Connection connection )
            throws ServiceException, SQLException
    {
        Objects.requireNonNull( userId, "The userIdId is null -> can't delete TransRelHstry" );

        TransRelHstry filter = new TransRelHstry();
        filter.setUserIdId( userId );
        long transHistDeleted = delete( filter, connection );
        Logger.info( "Deleted " + transHistDeleted + " transaction history entries of userIdId '" + userId );

        // A second filter matches rows where the user is the PIN user; a row that matches both
        // filters is removed by the first delete, so it is not counted twice.
        TransRelHstry pinFilter = new TransRelHstry();
        pinFilter.setPinUserIdId( userId );
        long pinTransHistDeleted = delete( pinFilter, connection );
        Logger.info( "Deleted " + pinTransHistDeleted + " transaction history entries of pinUserIdId '" + userId );

        return transHistDeleted + pinTransHistDeleted;
    }
}
