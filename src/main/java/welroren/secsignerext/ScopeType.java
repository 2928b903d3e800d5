package welroren.secsignerext;

/**
 * Lifetime of a bound instance: one per request, or one without state shared by all.
 */
public enum ScopeType {
	REQUEST,
	STATELESS
}
