package welroren.secsignerext;

/**
 * An object with a label, a value and a description.
 */
public interface Labeled
{
  /**
   * Each accessor stands alone; this interface sets no rule on null returns.
   */
  String getLabel();

  String getValue();

  String getDescription();
}
