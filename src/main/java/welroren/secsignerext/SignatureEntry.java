package welroren.secsignerext;

/**
 * One signature of a document, as a {@link DocumentSigRecord} collects them.
 */
public class SignatureEntry {
}
