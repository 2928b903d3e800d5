/*
 * Gives read-only access to portfolio meta data for dashboard sessions, while POST and DELETE
 * answer HTTP 501. GET chooses by path segment count. With none it lists every meta data entry of
 * the organization, keyed by name and portfolio id. With two it lists the entries of the portfolio
 * in the Portfolio parameter, keyed by name. With three it returns the single entry whose name is
 * the third segment. render uses the same segment count to choose between a details template with
 * JSON and a list.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfMetaData;

public class WorkflowPortfolioMetaDataHandler extends SignaturePortalBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext context, Connection conn)
            throws SQLException, ServiceException, WorkflowException {

        // The segments only select the mode; the portfolio id always comes from the Portfolio
        // parameter, not from the path.
        if (getPathSegmentCount() == 0) {
            responseData = loadAllPortfolioMetaData(context, conn);
        } else if (getPathSegmentCount() == 2) {
            responseData = loadPortfolioMetaDataById(getLongParameter("Portfolio"), context, conn);
        } else if (getPathSegmentCount() == 3) {
            String metaName = getPathSegment(2);
            responseData = loadPortfolioMetaDataEntry(getLongParameter("Portfolio"),
                    metaName, context, conn);
        } else {
            throw badRequest();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection conn)
            throws WorkflowException {

        throw new WorkflowException("Not implemented yet.",
                HttpURLConnection.HTTP_NOT_IMPLEMENTED);
    }

    @Override
    protected void doDelete(RequestContext context, Connection conn)
            throws WorkflowException {

        throw new WorkflowException("Not implemented yet.",
                HttpURLConnection.HTTP_NOT_IMPLEMENTED);
    }

    private final Map<String, Object> loadPortfolioMetaDataEntry(
            Long portfolioId, String metaName, RequestContext context, Connection conn)
    throws WorkflowException, SQLException, ServiceException {
    	
    	// The right is checked for the portfolio alone, with no step, before the lookup by name.
    	checkPortfolioStepRight(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList");

        WorkflPfMetaData metaData = DaoFactory.getDao(MetaDataDeleter.class).findByName(
                portfolioId, metaName, getOrgId(), conn);
        // When no entry has that name, the request fails with HTTP 404.
        if (metaData == null) {
            throw new WorkflowException("Meta data not found.",
                    HttpURLConnection.HTTP_NOT_FOUND);
        }

        return MetaDataDeleter.toMap(metaData);
    }

    private final Map<String, Object> loadAllPortfolioMetaData(RequestContext context, Connection conn)
    throws WorkflowException, ServiceException, SQLException {

    	// The organization-wide listing is guarded by a data access permission instead of a right
    	// on a single portfolio.
    	checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList");

    	List<WorkflPfMetaData> metaDataList =
    			new MetaDataDeleter(context, getDatabase()).loadAll(getOrgId(), conn);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        for (WorkflPfMetaData metaData : metaDataList) {
            // Joining name and portfolio id keeps equal names from different portfolios apart; for
            // example, name "amount" in portfolio 12 gives the key "amount-12". A second entry
            // with the same name and portfolio replaces the first.
            resultMap.put(metaData.getName() + "-" + metaData.getWorkflPortfolioId(),
                    MetaDataDeleter.toMap(metaData));
        }

        return resultMap;
    }

    private final Map<String, Object> loadPortfolioMetaDataById(Long portfolioId,
            RequestContext context, Connection conn)
    throws WorkflowException, ServiceException, SQLException {

    	checkPortfolioStepRight(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList");

		List<WorkflPfMetaData> metaDataList =
				ServiceLocator.getInstance().getPortfolioMetadataService().getPortfolioMetadata(
				portfolioId, getOrgId());

		Map<String, Object> resultMap = new HashMap<String, Object>();
		for (WorkflPfMetaData metaData : metaDataList) {
			// Keyed by name only, so if two entries share a name, the one later in the list
			// replaces the earlier.
			resultMap.put(metaData.getName(),
					MetaDataDeleter.toMap(metaData));
		}

		return resultMap;
	}

    @Override
    public StringBuilder render() {

        StringBuilder sb = new StringBuilder();
        // Mode 3 appends the result as JSON to the details template. All other modes render the
        // map directly.
        if (getPathSegmentCount() == 3) {
            sb.append(loadPattern("pattern/pattern_workflow_portfolio_metadata_details.html"));
            StringUtils.appendBlock(sb, JsonUtil.toJson(responseData));
        } else {
            sb.append(PatternRenderer.buildDetailsList(this, responseData, "workflow_portfolio_metadata", true));
        }

        return sb;
    }
}
