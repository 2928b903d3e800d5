package welroren.secsignersigg;

/**
 * Payload object without parameters of its own.
 */
public class BasicPayload extends TaggedPayload {

  /**
   * Constructor
   * 
   * @param tagClass integer representation of the tag class
   * @param tag integer representation of the tag
   */
  public BasicPayload(int tagClass, int tag) {
    // Adds no fields; parsing and encoding are TaggedPayload's alone.
    super(tagClass, tag);
  }

}
