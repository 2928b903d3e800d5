package welroren.secsignerext;

/**
 * The kinds of resource a notification's licence context can be bound to.
 */
public enum ResourceKind {
    SHARED_ACCESS_RESSOURCE
}
