package welroren.secsignerext;

/**
 * Possible login process states.
 */
public enum LoginProcessState {
    /**
     * Read from the loginProcessState node through getEnumValue in LoginProcess.
     */
    REQUESTED,
    SUCCESSFUL,
    ERROR,
    TIMEOUT
}
