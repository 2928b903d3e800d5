package welroren.secsignerext;

import java.util.List;

/**
 * A change of the observers of a portfolio, recorded with the names of the new observers.
 */
public class ObserversChange extends DocumentHistoryEntry {

    private final List<String> observerNames;

    public ObserversChange(List<String> observerNames) {
        this.observerNames = observerNames;
    }

    public List<String> getObserverNames() {
        return observerNames;
    }
}
