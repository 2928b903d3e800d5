package welroren.secsignerext;

import java.io.Serial;

/**
 * Class for reporting a state entity in getCountryRegions, getCountries and getStates
 */
public class StateInfo extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250625001L;

    private Long stateId;

    private String stateName;

    private Long parentStateId;

    public Long getStateId() {
        return stateId;
    }

    public String getStateName() {
        return stateName;
    }

    /**
     * Refers to another state's stateId; as a Long it can be null.
     */
    public Long getParentStateId() {
        return parentStateId;
    }

}
