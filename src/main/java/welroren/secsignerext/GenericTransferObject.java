package welroren.secsignerext;

/**
 * Generic transfer object for things that would normally not need their own TO yet not be a AbstractTO or contact (or have a different hierarchy placement)
 */
public class GenericTransferObject extends BaseContactTO {

}
