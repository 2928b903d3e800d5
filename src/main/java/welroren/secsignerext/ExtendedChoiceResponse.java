/*
 * PersonDataChoiceResponse subtype with only the implicit constructor and its own version id.
 */
package welroren.secsignerext;

public class ExtendedChoiceResponse extends PersonDataChoiceResponse {
	private static final long serialVersionUID = 100001L;
}
