package welroren.secsignerext;

/** Looks up contacts. */
public class ContactLookup {
}
