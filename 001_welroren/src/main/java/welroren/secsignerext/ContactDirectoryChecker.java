package welroren.secsignerext;

/** Checks contact directories. */
public class ContactDirectoryChecker {
}
