package welroren.secsignerext;

import java.io.Serial;
import java.util.Map;

/**
 * Class for reporting a state entity in getCountryRegions, getCountries and getStates
 */
public class StateInfo extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250625001L;

    private Long stateId;

    private String stateName;

    private Long parentStateId;

    /** Copies a contact directory's id, name and owner id into stateId, stateName and parentStateId; its stateId column is left out. */
    public static final FieldNameMapping CONTACT_DIRECTORY = new FieldNameMapping(
            Map.of("id", "stateid", "name", "statename", "ownerid", "parentstateid", "stateid", ""));

    public Long getStateId() {
        return stateId;
    }

    public void setStateId(Long stateId) {
        this.stateId = stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * Refers to another state's stateId; as a Long it can be null.
     */
    public Long getParentStateId() {
        return parentStateId;
    }

    public void setParentStateId(Long parentStateId) {
        this.parentStateId = parentStateId;
    }

}
