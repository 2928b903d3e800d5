package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflApprovData;

/**
 * Data access for the signer data of portfolio approvals.
 */
public class ApprovDataDeleter extends AbstractDao<WorkflApprovData> {

    public ApprovDataDeleter(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflApprovData newEntity() {
        return new WorkflApprovData();
    }

    /** How a signer hands on a step; the type id is what the approval data stores. */
    public enum DelegationScenario {
        DELEGATE_TO_OTHER_SIGNER(1L),
        DELEGATE_FIRST_TO_CHECKER(2L),
        DELEGATE_ALSO_TO_SECOND_SIGNER(3L);

        private final long typeId;

        DelegationScenario(long typeId) {
            this.typeId = typeId;
        }

        public long getTypeId() {
            return typeId;
        }

        /** The scenario named by a request value (its name or type id); the plain delegation without one. */
        public static DelegationScenario fromValue(String value) {
            for (DelegationScenario scenario : values()) {
                if (scenario.name().equalsIgnoreCase(value) || String.valueOf(scenario.typeId).equals(value)) {
                    return scenario;
                }
            }
            return DELEGATE_TO_OTHER_SIGNER;
        }
    }

    /** The salutation of a delegate; the code is what the approval data stores. */
    public enum Salutation {
        NONE(""),
        MR("mr"),
        MS("ms");

        private final String code;

        Salutation(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The salutation named by a request value (its name or code); NONE for any other. */
        public static Salutation fromValue(String value) {
            for (Salutation salutation : values()) {
                if (salutation.name().equalsIgnoreCase(value) || salutation.code.equalsIgnoreCase(value)) {
                    return salutation;
                }
            }
            return NONE;
        }
    }

    /** @return the name of the scenario stored under the type id, or null for none */
    public static String scenarioName(Long typeId) {
        for (DelegationScenario scenario : DelegationScenario.values()) {
            if (typeId != null && scenario.getTypeId() == typeId) {
                return scenario.name();
            }
        }
        return null;
    }

    /** Deletes the rows of the portfolio. @return the number of deleted rows */
    public long deleteByPortfolioId(Long portfolioId, Connection con) throws SQLException, ServiceException {
        WorkflApprovData filter = new WorkflApprovData();
        filter.setPortfolioId(portfolioId);
        return delete(filter, con);
    }
}
