package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UsrCntngntPckg;

/**
 * The remote signature credits of an organisation: what its valid user contingent packages hold
 * for the remote action types.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ActionCreditService {

    @Injected
    private Connection connection;

    /**
     * @return the sum of the action type's remote signatures (18 simple, 8 advanced, 9 qualified,
     *         17 qualified seal) over the org's active packages valid now; Long.MAX_VALUE if one
     *         of them is unlimited, 0 for any other action type
     */
    public long getCredits(int actionTypeId, @NotNull Long orgId) throws SQLException, ValidationException {
        UsrCntngntPckg filter = new UsrCntngntPckg();
        filter.setOrgId(orgId);
        filter.setDeactivated(false);
        filter.addCondition("notValidBefore", Entity.LESS_EQUAL, new Date());
        filter.addCondition("notValidAfter", Entity.GREATER_EQUAL, new Date());
        long credits = 0;
        for (UsrCntngntPckg p : DaoFactory.getDao(UserContingentPackageDao.class).findByExample(filter, connection)) {
            Long count;
            Boolean unlimited;
            switch (actionTypeId) {
                case 18: count = p.getSimpleRmtSig(); unlimited = p.getUlSimpleRmtSig(); break;
                case 8: count = p.getAdvancedRmtSig(); unlimited = p.getUlAdvancedRmtSig(); break;
                case 9: count = p.getQualifiedRmtSig(); unlimited = p.getUlQualifiedRmtSig(); break;
                case 17: count = p.getQualifiedRmtSeal(); unlimited = p.getUlQualifiedRmtSeal(); break;
                default: return 0;
            }
            if (Boolean.TRUE.equals(unlimited)) {
                return Long.MAX_VALUE;
            }
            credits += count != null ? count : 0;
        }
        return credits;
    }
}
