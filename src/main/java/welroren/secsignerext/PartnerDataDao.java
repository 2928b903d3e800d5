package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.PartnerData;

/**
 * Data access for the business partner data of portfolios.
 */
public class PartnerDataDao extends AbstractDao<PartnerData> {

    @Override
    protected PartnerData newEntity() {
        return new PartnerData();
    }

    /**
     * @return the portfolio's partner data by key (partnerNumber, contractNumber, infoData), or an
     *         empty map when the portfolio has none in the organisation
     */
    @NotNull
    public Map<String, Object> getPartnerData(Long portfolioId, Long orgId, Connection con) throws SQLException {
        PartnerData filter = new PartnerData();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOrgId(orgId);
        List<PartnerData> found = findByExample(filter, con);
        Map<String, Object> data = new LinkedHashMap<>();
        if (!found.isEmpty()) {
            PartnerData partner = found.get(0);
            data.put("partnerNumber", partner.getPartnerNumber());
            data.put("contractNumber", partner.getContractNumber());
            data.put("infoData", partner.getInfoData());
        }
        return data;
    }
}
