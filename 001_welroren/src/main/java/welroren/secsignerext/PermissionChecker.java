package welroren.secsignerext;

/** Checks permissions. */
public class PermissionChecker {
}
