package welroren.secsignerext;

import java.util.List;

/**
 * A change of the managers of a portfolio, recorded with the names of the new managers.
 */
public class ManagersChange extends DocumentHistoryEntry {

    private final List<String> managerNames;

    public ManagersChange(List<String> managerNames) {
        this.managerNames = managerNames;
    }

    public List<String> getManagerNames() {
        return managerNames;
    }
}
