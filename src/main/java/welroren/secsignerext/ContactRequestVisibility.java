/*
 * Whether a contact request is shown to the user who sent it. The value is passed unchanged to the
 * repository when a request is created.
 */
package welroren.secsignerext;

public enum ContactRequestVisibility {
    VISIBILE_TO_REQUESTER,
    HIDDEN_FROM_REQUESTER
}
