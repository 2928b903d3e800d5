package welroren.secsignerext;

/**
 * Marks a transfer object that stands for one identifiable configuration entry.
 */
public interface Identifiable {
}
