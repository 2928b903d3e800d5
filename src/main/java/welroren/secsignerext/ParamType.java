package welroren.secsignerext;

/**
 * JSON schema type of a tool parameter.
 */
public enum ParamType {
	STRING, NUMBER, INTEGER, BOOLEAN
}
