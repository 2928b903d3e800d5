/*
 * Produces a downloadable export of Stripe invoices or payments for the current organization over
 * a date range. Only doGet does work: after a permission check it parses begin and end, picks the
 * exporter by the single path segment and stores the resulting file under "download" in
 * responseData. PUT and DELETE are refused with the exception from methodNotAllowed, and render
 * loads a fixed pattern without substituting anything from responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;

/**
 * Endpoint to export the Stripe invoices or payments of a time frame.
 */
public class StripeInvoicingEndpoint extends LoginStepBase {

    /**
     * Get the allowed REST methods
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Export the invoices ("getinvoices") or payments ("getpayments") of the time frame given by
     * the parameters begin and end.
     */
    @Override
    protected void doGet(RequestContext axeContext, Connection conn) throws SQLException,
                                                                             ServiceException,
                                                                             WorkflowException {
        // The permission is checked before any path or parameter handling, so a caller without it
        // gets 403 even for a malformed request; no licence check is made in this endpoint.
        if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions")) {
            throw new WorkflowException("User is not allowed to get Stripe invoicing data", 403);
        }
        // With any other number of path segments the method returns without putting anything into
        // responseData.
        if (getPathSegmentCount() == 1) {
            Date begin, end;
            try {
                begin = DateUtils
                        .parseDate(getParameter("begin"));
                end = DateUtils
                        .parseDate(getParameter("end"));
            } catch (ParseException ex) {
                throw new WorkflowException("Can't parse dates", 400, ex);
            }
            // A ParseException and a null date both end in 400, so begin and end must both be
            // present and parseable.
            if (begin == null || end == null) {
                throw new WorkflowException("Can't parse the dates", 400);
            }
            // The segment is matched case-insensitively; a segment other than the two names passes
            // the date checks but leaves responseData empty. The paid-only flag is true only for
            // Boolean.TRUE, so a missing or false parameter passes false.
            if ("getinvoices".equalsIgnoreCase(getPathSegment(0))) {
                final UploadedFile resultFile = InvoiceExporter
                        .exportInvoices(begin, end, Boolean.TRUE.equals(getBooleanParameter("getonlypaidinvoices")), getOrgId());
                responseData.put("download", resultFile);
            } else if ("getpayments".equalsIgnoreCase(getPathSegment(0))) {
                // Seven integer parameters and the text parameter buschluessel are passed by
                // position in exactly this order, so any change to the exporter's parameter list
                // must be mirrored here.
                final UploadedFile resultFile = InvoiceExporter
                        .exportPayments(begin, end, getIntParameter("beraternummer").intValue(), getIntParameter
                                        ("mandantennummer").intValue(), getIntParameter("sachkontenlaenge").intValue(), getIntParameter
                                        ("clearingkonto").intValue(), getIntParameter("bankkonto").intValue(), getIntParameter("gebuehrenkonto").intValue(), getIntParameter
                                        ("erloesekonto").intValue(), getParameter("buschluessel"), getOrgId());
                responseData.put("download", resultFile);
            }
        }
    }

    /**
     * Not implemented
     */
    @Override
    protected void doPut(RequestContext axeContext, Connection conn) throws SQLException,
                                                                             ServiceException,
                                                                             WorkflowException {
        throw methodNotAllowed();
    }

    /**
     * Not implemented
     */
    @Override
    protected void doDelete(RequestContext axeContext, Connection conn) throws SQLException,
                                                                                ServiceException,
                                                                                WorkflowException {
        throw methodNotAllowed();
    }

    /**
     * Generate XHTML for this endpoint from its pattern.
     */
    @Override
    public StringBuilder render() {
        final StringBuilder pageBuilder = loadPattern(
                "pattern/pattern_stripeinvoicing.html");
        return pageBuilder;
    }
}
