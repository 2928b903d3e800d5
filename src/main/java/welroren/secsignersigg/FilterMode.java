package welroren.secsignersigg;

/**
 * Which side of an LLM exchange a filter checks: the prompt sent or the answer received.
 */
public enum FilterMode {
    INPUT, OUTPUT
}
